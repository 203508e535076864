/*
 * Runs a team search by name, shows the returned team, and lets the user join it. Taps on the
 * search button or the keyboard's search action go through startSearchTeam, which calls
 * TMB_network.findTeam and passes a successful result to setSearchResult. setSearchResult fills
 * the result card and stores teamId and teamName. The join button later reads those two fields,
 * either through JoinTeamDialog or through requestJoin. showProgress and dismissProgress share the
 * progress field, so at most one join dialog exists at a time.
 */
package io.lanrilix.tm.browser.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.network.TMB_network;
import io.lanrilix.tm.browser.ui.dialog.JoinTeamDialog;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class TeamSearchActivity extends BaseActivity {

    ImageButton backButton;
    ImageButton searchButton;
    EditText searchEdit;
    ImageButton deleteButton;
    ProgressBar progressBar;
    LinearLayout messageLayout;
    TextView messageText;
    LinearLayout resultLayout;
    TextView nameText;
    TextView emailText;
    TextView membersText;
    TextView joinedText;
    Button joinButton;

    Dialog progress;
    String teamId;
    String teamName;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colors the status bar
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.main));
        }
        setContentView(R.layout.activity_team_search);

        initView();
    }

    private void initView() {
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v -> onBackPressed());

        searchButton = fv(R.id.button_search);
        searchButton.setOnClickListener(val -> {
            startSearchTeam();
        });

        searchEdit = fv(R.id.edit_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the clear button visible only while there is text. startSearchTeam hides
                // it, and it reappears on the next edit.
                boolean isEmpty = TextUtils.isEmpty(editable.toString());
                deleteButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        });
        // Returning true consumes the search action. Any other IME action returns false and keeps
        // its default handling.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                startSearchTeam();
                return true;
            }
            return false;
        });

        deleteButton = fv(R.id.button_delete);
        deleteButton.setOnClickListener(val -> {
            if(searchEdit != null)
                searchEdit.setText("");
        });

        progressBar = fv(R.id.progress);
        progressBar.setVisibility(View.GONE);

        messageLayout = fv(R.id.layout_message);
        messageLayout.setVisibility(View.GONE);

        messageText = fv(R.id.text_message);

        resultLayout = fv(R.id.layout_result);
        resultLayout.setVisibility(View.GONE);

        nameText = fv(R.id.text_team_name);
        emailText = fv(R.id.text_team_email);
        membersText = fv(R.id.text_team_members);
        joinedText = fv(R.id.text_team_joined);
        joinButton = fv(R.id.button_team_join);
        // The branch is chosen by comparing the button label with the string that setSearchResult
        // assigns to public teams. Public teams open JoinTeamDialog, and protect teams call
        // requestJoin directly. Changing either string resource, or the label assignment, changes
        // which path runs.
        joinButton.setOnClickListener(val -> {
            if(joinButton.getText().toString().equalsIgnoreCase(r.s(R.string.message_search_request_join_send))){
                // The dialog is created only when fdf returns null for its tag, so repeated taps
                // do not stack dialogs.
                if(fdf(JoinTeamDialog.TAG) == null){
                    JoinTeamDialog dl = JoinTeamDialog.newInstance(JoinTeamDialog.TAG, teamId);
                    dl.setPositiveListener((dialog, obj) -> {
                        if(fdf(MessageDialog.TAG) == null){
                            MessageDialog md = MessageDialog.newInstance(MessageDialog.TAG);
                            md.setMessage(r.s(R.string.message_search_request_join_complete));
                            md.setPositiveLabel(r.s(R.string.ok));
                            // Confirming the completion message closes the activity without
                            // setting a result, unlike requestJoin which sets RESULT_OK.
                            md.setPositiveListener((dialog1, obj1) -> {
                                finish();
                            });
                            sdf(md);
                        }
                    });
                    sdf(dl);
                }
            }
            else{
                requestJoin();
            }
        });
    }

    /**
     * Returns true and shows a toast when the field is empty, so callers must stop when it returns
     * true. The text is not trimmed here.
     */
    private boolean checkEmpty() {
        String name = searchEdit.getText().toString();
        if(TextUtils.isEmpty(name)){
            Util.showToast(TeamSearchActivity.this, r.s(R.string.message_empty_team_search), true);
            return true;
        }
        return false;
    }

    /**
     * Hides the card first, so an exception or a join_rule other than "protect" or "public" (e.g.
     * "private") leaves nothing shown and no message. teamId and teamName are assigned before the
     * rule check, so they may hold the last parsed team even when the card stays hidden.
     */
    private void setSearchResult(JsonObject result) {
        resultLayout.setVisibility(View.GONE);
        try{
            JSONObject data = new JSONObject(result.toString());
            JSONObject team = data.getJSONObject("team");
            teamId = Util.optString(team, "team_id");
            teamName = Util.optString(team, "name");
            String joinRule = Util.optString(team, "join_rule");
            Util.optString(team, "join_protect_domain");
            JSONObject leader = data.getJSONObject("leader");
            Util.optString(leader, "role");
            JSONObject user = leader.getJSONObject("User");
            String leaderName = Util.optString(user, "name");
            String leaderEmail = Util.optString(user, "email");

            boolean joinable = data.getBoolean("joinable");
            boolean isMember = data.getBoolean("is_member");
            int members = data.getInt("count");

            // Members count 0 hides the line, while 5 shows the formatted count. If joinable is
            // false, the label shows "joined" when is_member is true and "pending" otherwise.
            if(joinRule.equals("protect") || joinRule.equals("public")){
                resultLayout.setVisibility(View.VISIBLE);
                nameText.setText(teamName);
                emailText.setText(String.format("%s(%s)",leaderName, leaderEmail));
                if(members > 0){
                    membersText.setText(String.format(r.s(R.string.format_members), members));
                    membersText.setVisibility(View.VISIBLE);
                }
                else{
                    membersText.setVisibility(View.GONE);
                }
                if(joinable){
                    joinButton.setVisibility(View.VISIBLE);
                    joinedText.setVisibility(View.GONE);
                    joinButton.setText(r.s(joinRule.equals("public") ? R.string.message_search_request_join_send : R.string.join));
                }
                else{
                    joinButton.setVisibility(View.GONE);
                    joinedText.setVisibility(View.VISIBLE);
                    joinedText.setText(r.s(isMember ? R.string.joined : R.string.pending));
                }
            }
        }catch(Exception e){
            LogUtil.log(e.getMessage());
        }
    }

    private void startSearchTeam() {
        // Clears any previous result before validating, so an empty query also removes the old
        // card.
        resultLayout.setVisibility(View.GONE);
        if(checkEmpty())
            return;

        if(searchEdit != null)
            Util.hideKeyBoard(searchEdit);

        deleteButton.setVisibility(View.GONE);
        messageText.setText(r.s(R.string.message_searching));
        messageLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        try{
            // The result pair carries a success flag in first. When it is true, second is a
            // JsonObject whose "result" member is parsed. When it is false, second is a String
            // message.
            TMB_network.findTeam(searchEdit.getText().toString().trim())
                    .flatMap(x->Observable.just(x))
                    .doOnError(throwable -> {
                        progressBar.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.GONE);
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(resultPair -> {
                        progressBar.setVisibility(View.GONE);
                        messageLayout.setVisibility(View.GONE);
                        if(resultPair.first){
                            JsonObject resultObj = ((JsonObject) resultPair.second).getAsJsonObject("result");
                            setSearchResult(resultObj);
                        }
                        else{
                            String msg = (String) resultPair.second;
                            // Only the exact string "403" selects the private-team message; null
                            // or any other value shows the no-team message.
                            if(msg != null && msg.equals("403")){
                                messageText.setText(r.s(R.string.message_search_team_private));
                            }
                            else{
                                messageText.setText(r.s(R.string.message_search_no_team));
                            }
                            messageLayout.setVisibility(View.VISIBLE);
                        }
                    }, throwable -> {
                        progressBar.setVisibility(View.GONE);
                        throwable.printStackTrace();
                    });
        }catch (Exception e){
            progressBar.setVisibility(View.GONE);
            LogUtil.log(e.getMessage());
        }
    }

    /**
     * Uses the teamId and teamName stored by the last setSearchResult. On success, OK returns
     * RESULT_OK to the caller and finishes. On failure, the server message in second is shown as a
     * toast.
     */
    private void requestJoin(){
        showProgress();
        try{
            TMB_network.joinTeam(teamId)
                    .flatMap(x->Observable.just(x))
                    .doOnError(throwable -> dismissProgress())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(resultPair -> {
                        dismissProgress();
                        if(resultPair.first){
                            if(fdf(MessageDialog.TAG) == null){
                                MessageDialog md = MessageDialog.newInstance(MessageDialog.TAG);
                                md.setMessage(teamName + " " + r.s(R.string.message_search_join_complete));
                                md.setPositiveLabel(r.s(R.string.ok));
                                md.setPositiveListener((dialog, obj) -> {
                                    setResult(Activity.RESULT_OK, new Intent());
                                    finish();
                                });
                                sdf(md);
                            }
                        }
                        else{
                            Util.showToast(TeamSearchActivity.this, (String) resultPair.second, false);
                        }
                    }, throwable -> {
                        dismissProgress();
                        throwable.printStackTrace();
                    });
        }catch (Exception e){
            dismissProgress();
            e.printStackTrace();
        }
    }

    /**
     * The null check prevents a second dialog while one is open.
     */
    private void showProgress(){
        if(progress == null){
            progress = Util.Progress(TeamSearchActivity.this, r.s(R.string.title_request_join_team), false);
            progress.show();
        }
    }

    /**
     * Nulling the field after dismissing lets showProgress create a fresh dialog next time. It
     * also makes the second call harmless when both doOnError and the error subscriber call
     * dismissProgress.
     */
    private void dismissProgress(){
        if(progress != null){
            progress.dismiss();
            progress = null;
        }
    }
}
