/*
 * Launch screen that tries to sign the user in automatically with the provider saved in
 * preferences, then reveals a start button that opens MainActivity. There are three routes. Saved
 * email and password go through tokenLogin. A current Facebook token goes through a Graph "me"
 * request and then joinByOAuth. The last Google account goes straight to joinByOAuth. On success a
 * "Bearer " token is saved to sp and getUserInfo stores the user in db as the master member.
 * Failure handlers clear the token, and OAuth failures also sign out of the provider. Both success
 * and failure end by fading in the start button.
 */
package io.lanrilix.tm.browser.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.gson.JsonObject;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.network.TMB_network;

import java.security.MessageDigest;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class IntroActivity extends BaseActivity {

    Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intro);

        initView();

        // Stays false when auto-login is off, the provider is not recognised, or that provider's
        // credentials, token or account are missing. Then the token is cleared and the button
        // appears after a short delay.
        boolean isAutoLogin = false;

        if (sp.isAutoLogin()) {
            if (sp.getLoginProviderType().equalsIgnoreCase(Common.PROVIDER_TM)) {
                if (!TextUtils.isEmpty(sp.getLoginEmail()) && !TextUtils.isEmpty(sp.getLoginPassword())) {
                    isAutoLogin = true;
                    startLogin();
                }
            } else if (sp.getLoginProviderType().equalsIgnoreCase(Common.PROVIDER_fb)) {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token != null) {
                    isAutoLogin = true;
                    startFBLogin(token);
                }
            } else if (sp.getLoginProviderType().equalsIgnoreCase(Common.PROVIDER_g)) {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                if (account != null) {
                    isAutoLogin = true;
                    startGoogleLogin(account);
                }
            }
        }

        if (!isAutoLogin) {
            sp.setLoginToken("");
            // The delay is 500 ms, posted on the main thread, before the button fades in.
            new Handler().postDelayed(() -> {
                appearStartButton();
            }, 500L);
        }

    }

    private void initView() {

        startButton = fv(R.id.button_start);
        startButton.setVisibility(View.GONE);
        // finish removes the intro, so Back from MainActivity does not return here.
        startButton.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }

    /**
     * Can be called more than once and from several failure handlers. clearAnimation stops any
     * running fade so the new one starts from the beginning.
     */
    private void appearStartButton() {
        startButton.clearAnimation();
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible when the fade starts rather than when it ends, so the button is
                // seen fading in instead of popping up at the end.
                startButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startButton.startAnimation(fadeInAnimation);
    }

    /**
     * Called only after the login token has been saved in sp. It fetches the signed-in user's
     * profile, saves the name and stores the member marked as master. A false result or any error
     * clears the token. Every outcome shows the start button.
     */
    private void getUserInfo() {
        try {
            // flatMap(Observable::just) re-emits each result unchanged. result.first is the
            // success flag, and result.second is either the JSON reply or an error message.
            TMB_network
                    .getUserInfo()
                    .flatMap(Observable::just)
                    .doOnError(throwable -> {
                        sp.setLoginToken("");
                        appearStartButton();
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (result.first) {
                            JsonObject resultJson = ((JsonObject) result.second).getAsJsonObject("result");
                            String name = resultJson.get("name").getAsString();

                            sp.setLoginName(name);

                            MemberItem memberItem = new MemberItem(resultJson, false);
                            memberItem.setMaster(true);
                            db.insertOrUpdateMemberItem(memberItem);

                        } else {
                            sp.setLoginToken("");
                        }
                        appearStartButton();
                    }, error -> {
                        sp.setLoginToken("");
                        error.printStackTrace();
                        appearStartButton();
                    });
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
            sp.setLoginToken("");
            appearStartButton();
        }
    }

    /**
     * Signs in with the saved email and password. On success the access token is stored as "Bearer
     * " plus the server's access_token, and the profile is fetched next. On a false result the
     * server's message, cast to a String, is shown as a toast.
     */
    private void startLogin() {
        try {
            TMB_network
                    .tokenLogin(sp.getLoginEmail(), sp.getLoginPassword())
                    .flatMap(Observable::just)
                    .doOnError(throwable -> {
                        sp.setLoginToken("");
                        appearStartButton();
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (result.first) {
                            JsonObject resultJson = ((JsonObject) result.second).getAsJsonObject("result");
                            String accessToken = "Bearer " + resultJson.get("access_token").getAsString();

                            sp.setLoginToken(accessToken);
                            getUserInfo();
                        } else {
                            sp.setLoginToken("");
                            appearStartButton();
                            Util.showToast(this, (String) result.second, false);
                        }
                    }, error -> {
                        sp.setLoginToken("");
                        error.printStackTrace();
                        appearStartButton();
                    });
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
            sp.setLoginToken("");
            appearStartButton();
        }
    }

    /**
     * Exchanges a provider payload of the form {provider, data:{name, email, id, access_token}}
     * for a session token. On success it saves both the provider type and the token before
     * fetching the profile. All failures go through failOAuthLogin.
     */
    private void startOAuthLogin(String provider, JsonObject body) {
        try {
            TMB_network
                    .joinByOAuth(body)
                    .flatMap(Observable::just)
                    .doOnError(throwable -> {
                        failOAuthLogin(provider);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (result.first) {
                            JsonObject resultJson = ((JsonObject) result.second).getAsJsonObject("result");
                            String accessToken = "Bearer " + resultJson.get("access_token").getAsString();

                            sp.setLoginProviderType(provider);
                            sp.setLoginToken(accessToken);
                            getUserInfo();
                        } else {
                            LogUtil.log((String) result.second);
                            Util.showToast(this, (String) result.second, false);
                            failOAuthLogin(provider);
                        }
                    }, error -> {
                        error.printStackTrace();
                        failOAuthLogin(provider);
                    });
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
            failOAuthLogin(provider);
        }
    }

    /**
     * Keeps the provider type but wipes the saved email, name and password. It also signs out of
     * the provider SDK, so the next attempt does not silently reuse the same account or token.
     */
    private void failOAuthLogin(String provider) {

        sp.setLoginProviderType(provider);
        sp.setLoginEmail("");
        sp.setLoginName("");
        sp.setLoginPassword("");

        if (provider.equalsIgnoreCase(Common.PROVIDER_g)) {
            // The sign-out client is built with the same id-token and email options used for
            // sign-in.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(r.s(R.string.google_server_client_id))
                    .requestEmail()
                    .build();

            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            mGoogleSignInClient.signOut();
        } else if (provider.equalsIgnoreCase(Common.PROVIDER_fb)) {
            LoginManager.getInstance().logOut();
        }

        sp.setLoginToken("");
        appearStartButton();
    }

    /**
     * Asks the Graph API for only id, name and email, then sends them with the token to
     * startOAuthLogin. If the reply lacks a field, getString throws, which is caught and treated
     * as a failed login.
     */
    private void startFBLogin(AccessToken token) {

        if (token != null) {

            GraphRequest request = GraphRequest.newMeRequest(
                    token,
                    (object, response) -> {
                        Log.e("result", object.toString());
                        try {
                            String name = object.getString("name");
                            String email = object.getString("email");
                            String id = object.getString("id");

                            JsonObject body = new JsonObject();
                            body.addProperty(Common.PARAM_PROVIDER, Common.PROVIDER_fb);

                            JsonObject data = new JsonObject();
                            data.addProperty(Common.PARAM_U_NAME, name);
                            data.addProperty(Common.PARAM_U_EMAIL, email);
                            data.addProperty(Common.PARAM_U_ID, id);
                            data.addProperty(Common.PARAM_ACCESS_TOKEN, token.getToken());

                            body.add(Common.PARAM_DATA, data);

                            sp.setLoginEmail(email);
                            sp.setLoginName(name);
                            // The Facebook token is kept as the password only when auto-login is
                            // enabled.
                            if (sp.isAutoLogin()) {
                                sp.setLoginPassword(token.getToken());
                            }

                            startOAuthLogin(Common.PROVIDER_fb, body);
                        } catch (Exception e) {
                            e.printStackTrace();
                            failOAuthLogin(Common.PROVIDER_fb);
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Packs the cached Google account into the same payload shape as Facebook. Its ID token goes
     * in the access-token slot, and the email and name are saved to sp before the exchange.
     */
    private void startGoogleLogin(GoogleSignInAccount account) {

        if (account != null) {

            try {
                String email = account.getEmail();
                String id_token = account.getIdToken();
                String id = account.getId();
                String name = account.getDisplayName();

                JsonObject body = new JsonObject();
                body.addProperty(Common.PARAM_PROVIDER, Common.PROVIDER_g);

                JsonObject data = new JsonObject();
                data.addProperty(Common.PARAM_U_NAME, name);
                data.addProperty(Common.PARAM_U_EMAIL, email);
                data.addProperty(Common.PARAM_U_ID, id);
                data.addProperty(Common.PARAM_ACCESS_TOKEN, id_token);

                body.add(Common.PARAM_DATA, data);

                sp.setLoginEmail(email);
                sp.setLoginName(name);

                startOAuthLogin(Common.PROVIDER_g, body);
            } catch (Exception e) {
                e.printStackTrace();
                failOAuthLogin(Common.PROVIDER_g);
            }
        }
    }

    /**
     * Logs the Base64 SHA-1 digest of each signing certificate, the key hash form the Facebook SDK
     * asks for at app registration. "SHA" resolves to SHA-1, and Base64.DEFAULT appends a line
     * break.
     */
    private void getAppKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.e("Hash key", keyHash);
            }
        } catch (Exception e) {
            Log.e("name not found", e.toString());
        }
    }
}
