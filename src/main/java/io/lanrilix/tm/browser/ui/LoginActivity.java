/*
 * Presents an email and password login screen plus Facebook and Google sign-in, and turns each
 * into a bearer token saved in preferences. Email login is checked by checkEmpty and sent by
 * startLogin. Each social login runs its provider SDK first, then requestFacebookInfo or
 * requestGoogleInfo builds a JSON payload that startOAuthLogin sends to the server. Every
 * successful path ends in getUserInfo, which fetches the member record, stores it as the master
 * member and opens MainActivity. The progress field holds the one shared dialog, and
 * failOAuthLogin resets stored login fields and signs out of the provider when a social login
 * fails.
 */
package io.lanrilix.tm.browser.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.network.TMB_network;

import java.util.Arrays;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class LoginActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Properties & Layouts
     */
    private static final int RC_SIGN_IN = 100;

    TextView emailText;

    View emailLine;

    EditText emailEdit;

    ImageButton emailDelButton;

    CheckBox rememberCheck;

    CheckBox autoCheck;

    TextView passwordText;

    View passwordLine;

    EditText passwordEdit;

    ImageButton passwordDelButton;

    Button loginButton;

    Button signupButton;

    RelativeLayout fLoginButton;

    RelativeLayout gLoginButton;

    Button googleLogoutButton;

    //fb login
    CallbackManager fbCallbackManager;
    LoginButton fbLoginButton;

    //google login
    GoogleSignInClient googleSignInClient;
    GoogleApiClient googleApiClient;

    /**
     * The progress dialog currently showing, or null when none is. showProgress and
     * dismissProgress both test this, so repeated calls neither stack dialogs nor dismiss one
     * twice.
     */
    Dialog progress;

    /**
     * Activity Functions & override functions
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_login);
        initView();
        fbInitView();
        googleInitView();
        // Prefills the email only when "remember" is on and the last login used the app's own
        // email provider, so an email saved from a social login is not placed in the field.
        if (sp.isRememberLoginEmail() && sp.getLoginProviderType().equalsIgnoreCase(Common.PROVIDER_TM)) {
            emailEdit.setText(sp.getLoginEmail());
        }
    }

    private void initView() {
        emailText = fv(R.id.text_email);
        emailLine = fv(R.id.view_email_line);
        emailEdit = fv(R.id.edit_email);
        emailEdit.setOnFocusChangeListener((v, hasFocus) -> {
            emailText.setTextColor(r.c(LoginActivity.this, (hasFocus) ? R.color.main : R.color.main_tm));
            emailLine.setVisibility((hasFocus) ? View.VISIBLE : View.GONE);
            // emailDelButton is assigned only further down in initView, which works because this
            // listener first runs on a later focus change. The clear button shows whenever the
            // field has text, whatever the focus.
            emailDelButton.setVisibility((TextUtils.isEmpty(emailEdit.getText().toString())) ? View.GONE : View.VISIBLE);
        });

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // After each edit the clear button is shown only while the field has text.
            @Override
            public void afterTextChanged(Editable s) {
                boolean empty = TextUtils.isEmpty(s.toString());
                emailDelButton.setVisibility((empty) ? View.GONE : View.VISIBLE);
            }
        });
        emailDelButton = fv(R.id.button_email_del);
        emailDelButton.setOnClickListener(v -> {
            if (emailEdit != null) emailEdit.setText("");
        });

        rememberCheck = fv(R.id.check_remember);
        // Both checkboxes start from the stored preferences and write every change straight back
        // to them.
        rememberCheck.setChecked(sp.isRememberLoginEmail());
        rememberCheck.setOnCheckedChangeListener((buttonView, isChecked) -> sp.setRememberLoginEmail(isChecked));

        autoCheck = fv(R.id.check_auto);
        autoCheck.setChecked(sp.isAutoLogin());
        // The auto-login flag also decides whether startLogin and requestFacebookInfo store a
        // password value.
        autoCheck.setOnCheckedChangeListener((buttonView, isChecked) -> sp.setAutoLogin(isChecked));

        passwordText = fv(R.id.text_password);
        passwordLine = fv(R.id.view_password_line);
        passwordEdit = fv(R.id.edit_password);
        passwordEdit.setOnFocusChangeListener((v, hasFocus) -> {
            passwordText.setTextColor(r.c(LoginActivity.this, (hasFocus) ? R.color.main : R.color.main_tm));
            passwordLine.setVisibility((hasFocus) ? View.VISIBLE : View.GONE);
            // Same pattern as the email field; passwordDelButton is assigned below, before any
            // focus change can occur.
            passwordDelButton.setVisibility((TextUtils.isEmpty(passwordEdit.getText().toString())) ? View.GONE : View.VISIBLE);
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean empty = TextUtils.isEmpty(s.toString());
                passwordDelButton.setVisibility((empty) ? View.GONE : View.VISIBLE);
            }
        });
        passwordDelButton = fv(R.id.button_password_del);
        passwordDelButton.setOnClickListener(v -> {
            if (passwordEdit != null) passwordEdit.setText("");
        });

        loginButton = fv(R.id.button_login);
        loginButton.setOnClickListener(v -> {
            // checkEmpty returns true after showing a toast for the first problem it finds, so
            // login starts only when every check passes.
            if (checkEmpty()) return;
            startLogin();
        });
        signupButton = fv(R.id.button_sign_up);
        signupButton.setOnClickListener(v -> {
            startActivity(new Intent(LoginActivity.this, AccountActivity.class));
            // Finishing here keeps this screen from reappearing when the user presses back from
            // sign-up.
            finish();
        });
    }

    private void fbInitView() {
        fLoginButton = fv(R.id.layout_login_fb);
        // The custom layout forwards its clicks to the SDK's LoginButton, so the SDK login flow
        // starts from the app's own styled view.
        fLoginButton.setOnClickListener(v -> fbLoginButton.performClick());
        // The callback manager must exist before registerCallback below, and onActivityResult
        // hands it every activity result.
        fbCallbackManager = CallbackManager.Factory.create();
        fbLoginButton = fv(R.id.button_login_fb);
        // The "email" permission is needed because requestFacebookInfo reads the email field from
        // the Graph response.
        fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        fbLoginButton.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                requestFacebookInfo(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
    }

    private void googleInitView() {
        gLoginButton = fv(R.id.layout_login_google);
        gLoginButton.setOnClickListener(v -> {
            // Works as a toggle: when a Google account is already signed in, a tap signs it out,
            // and the next tap opens the sign-in screen.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null) {
                googleSignOut();
            } else {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        // requestIdToken with the server client id makes account.getIdToken() return the token
        // that requestGoogleInfo sends to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(r.s(R.string.google_server_client_id))
                .requestEmail()
                .build();

        // googleSignInClient handles sign-out, while googleApiClient below supplies the sign-in
        // intent.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        googleLogoutButton = fv(R.id.button_logout_google);
        googleLogoutButton.setOnClickListener(v -> googleSignOut());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook manager first. The Google result is picked out by its
        // request code.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // The task holds the account or an error. requestGoogleInfo unwraps it and handles the
            // ApiException on failure.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            requestGoogleInfo(task);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Custom Functions
     */
    private boolean checkEmpty() {
        if (TextUtils.isEmpty(emailEdit.getText().toString())) {
            Util.showToast(this, r.s(R.string.message_empty_email), true);
            return true;
        } else if (!Util.emailvalidate(emailEdit.getText().toString())) {
            Util.showToast(this, r.s(R.string.message_error_email_pattern), true);
            return true;
        } else if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
            Util.showToast(this, r.s(R.string.message_empty_password), true);
            return true;
        } else if (passwordEdit.getText().toString().length() < 6) {
            Util.showToast(this, r.s(R.string.hint_password), true);
            return true;
        }
        return false;
    }

    private void startLogin() {
        try {
            showProgress();
            // Both values are trimmed before sending. The pair's first element is the success
            // flag. Its second element is a JsonObject on success and an error message String
            // otherwise.
            TMB_network.tokenLogin(emailEdit.getText().toString().trim(), passwordEdit.getText().toString().trim())
                    .flatMap(Observable::just)
                    .doOnError(throwable -> dismissProgress())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(pair -> {
                        dismissProgress();
                        if (pair.first) {
                            //login success
                            String token = "Bearer " + ((JsonObject) pair.second).getAsJsonObject("result").get("access_token").getAsString();
                            sp.setLoginProviderType(Common.PROVIDER_TM);
                            sp.setLoginToken(token);
                            sp.setLoginEmail(emailEdit.getText().toString().trim());
                            // The plain password is stored only when auto-login is enabled.
                            if (sp.isAutoLogin()) sp.setLoginPassword(passwordEdit.getText().toString().trim());
                            // Runs only after the provider type, token and email are saved.
                            getUserInfo();
                        } else {
                            Util.showToast(this, (String) pair.second, false);
                        }
                    }, throwable -> {
                        dismissProgress();
                        throwable.printStackTrace();
                    });
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
            dismissProgress();
        }
    }

    /**
     * param carries the provider name and a data object with the user's name, email, id and
     * provider token, as built by the two request*Info methods.
     */
    private void startOAuthLogin(String provider, JsonObject param) {
        //show progress
        //send userdata with token
        //get member info
        try {
            showProgress();
            TMB_network.joinByOAuth(param).flatMap(stringObjectPair -> Observable.just(stringObjectPair))
                    .doOnError(throwable -> failOAuthLogin(provider))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(pair -> {
                        if (pair.first) {
                            // The dialog is closed here and getUserInfo then opens a fresh one,
                            // since dismissProgress leaves the field null.
                            dismissProgress();
                            String token = "Bearer " + ((JsonObject) pair.second).getAsJsonObject("result").get("access_token").getAsString();
                            sp.setLoginProviderType(provider);
                            sp.setLoginToken(token);
                            getUserInfo();
                        } else {
                            LogUtil.log((String) pair.second);
                            Util.showToast(this, (String) pair.second, false);
                            // On a server-side rejection the toast shows the server's message,
                            // then the provider session is reset.
                            failOAuthLogin(provider);
                        }
                    }, throwable -> {
                        throwable.printStackTrace();
                        failOAuthLogin(provider);
                    });
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
            failOAuthLogin(provider);
        }
    }

    /**
     * Records the provider but blanks the stored email, name and password. It signs out of Google
     * or logs out of Facebook so the next attempt starts a new SDK session. The stored token is
     * not touched here.
     */
    private void failOAuthLogin(String provider) {
        sp.setLoginProviderType(provider);
        sp.setLoginEmail("");
        sp.setLoginName("");
        sp.setLoginPassword("");
        if (provider.equalsIgnoreCase(Common.PROVIDER_g)) {
            googleSignOut();
        } else if (provider.equalsIgnoreCase(Common.PROVIDER_fb)) {
            LoginManager.getInstance().logOut();
        }
        dismissProgress();
    }

    /**
     * On success it reads result.name as the login name and saves the whole result as a MemberItem
     * marked master. It then opens MainActivity and finishes this screen. Every failure path,
     * including a server rejection, resets the stored token to empty.
     */
    private void getUserInfo() {
        try {
            showProgress();
            TMB_network.getUserInfo().flatMap(Observable::just).doOnError(throwable -> {
                dismissProgress();
                sp.setLoginToken("");
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(pair -> {
                dismissProgress();
                if (pair.first) {
                    JsonObject userData = ((JsonObject) pair.second).getAsJsonObject("result");
                    String uName = userData.get("name").getAsString();
                    sp.setLoginName(uName);
                    MemberItem memberItem = new MemberItem(userData, false);
                    memberItem.setMaster(true);
                    db.insertOrUpdateMemberItem(memberItem);
                    Intent intent = new Intent(this, MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the top and
                    // clears the activities above it, instead of stacking a second copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    sp.setLoginToken("");
                    Util.showToast(this, (String) pair.second, false);
                }

            }, throwable -> {
                dismissProgress();
                sp.setLoginToken("");
                throwable.printStackTrace();
            });
        } catch (Exception e) {
            dismissProgress();
            LogUtil.log(e.getMessage());
        }
    }

    private void showProgress() {
        // A new dialog is created only when none is showing.
        if (progress == null) {
            progress = Util.Progress(this, r.s(R.string.button_login), false);
            progress.show();
        }
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    private void googleSignOut() {
        // Sign-out runs asynchronously and its completion listener does nothing, so callers do not
        // wait for it.
        googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            }
        });
    }

    private void googleRevokeAccess() {
        googleSignInClient.revokeAccess().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            }
        });
    }

    public void requestFacebookInfo(AccessToken accessToken) {
        // Asks the Graph API for the current user's profile. The callback builds param with
        // provider fb and data holding name, email, id and the Facebook token, then hands it to
        // startOAuthLogin.
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                (object, response) -> {
                    Log.e("result", object.toString());
                    try {
                        // JSONObject.getString throws when a key is absent, for example when no
                        // email is granted. The catch then resets the Facebook session and shows a
                        // failure toast.
                        String uName = object.getString("name");
                        String uEmail = object.getString("email");
                        String uID = object.getString("id");

                        JsonObject param = new JsonObject();
                        param.addProperty(Common.PARAM_PROVIDER, Common.PROVIDER_fb);
                        JsonObject dataObj = new JsonObject();
                        dataObj.addProperty(Common.PARAM_U_NAME, uName);
                        dataObj.addProperty(Common.PARAM_U_EMAIL, uEmail);
                        dataObj.addProperty(Common.PARAM_U_ID, uID);
                        dataObj.addProperty(Common.PARAM_ACCESS_TOKEN, accessToken.getToken());
                        param.add(Common.PARAM_DATA, dataObj);
                        sp.setLoginEmail(uEmail);
                        sp.setLoginName(uName);
                        // With auto-login on, the Facebook token is what gets stored in the
                        // password preference.
                        if (sp.isAutoLogin()) sp.setLoginPassword(accessToken.getToken());
                        startOAuthLogin(Common.PROVIDER_fb, param);
                    } catch (Exception e) {
                        e.printStackTrace();
                        failOAuthLogin(Common.PROVIDER_fb);
                        Util.showToast(this, "Facebook Login failed ....", false);
                    }
                });
        Bundle parameters = new Bundle();
        // Limits the response to the three fields the callback reads.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        // Runs asynchronously; the callback above fires when the response arrives.
        request.executeAsync();
    }

    private void requestGoogleInfo(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which sends
            // control to the catch below.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String uEmail = account.getEmail();
            String uAuth = account.getIdToken();
            String uID = account.getId();
            String uName = account.getDisplayName();
            JsonObject param = new JsonObject();
            param.addProperty(Common.PARAM_PROVIDER, Common.PROVIDER_g);

            JsonObject dataObj = new JsonObject();
            dataObj.addProperty(Common.PARAM_U_NAME, uName);
            dataObj.addProperty(Common.PARAM_U_EMAIL, uEmail);
            dataObj.addProperty(Common.PARAM_U_ID, uID);
            // The Google ID token, not an OAuth access token, is sent under the access-token key.
            // Unlike the Facebook path, nothing is stored as a password.
            dataObj.addProperty(Common.PARAM_ACCESS_TOKEN, uAuth);
            param.add(Common.PARAM_DATA, dataObj);
            sp.setLoginEmail(uEmail);
            sp.setLoginName(uName);
            startOAuthLogin(Common.PROVIDER_g, param);
        } catch (ApiException e) {
            e.printStackTrace();
            Log.e("Google Login Error :: ", e.getMessage());
            failOAuthLogin(Common.PROVIDER_g);
            Util.showToast(this, "Google Login failed ....", false);
        }
    }
}
