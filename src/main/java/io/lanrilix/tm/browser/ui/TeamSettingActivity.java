/*
 * Edits a team's join privacy ("private", "public" or "protect") and, for "protect", its domain.
 * It starts from the values passed in the launching Intent. setPrivacy updates the radio images,
 * enables or disables the domain field, and records the pick in changedPrivacy. The save button
 * sends that pick through ModifyTeamInfo. A successful save returns RESULT_OK and back returns
 * RESULT_CANCELED. onCreate must run initView before setPrivacy, because setPrivacy touches views
 * that initView assigns, including domainLine, which is assigned last.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.network.TMB_network;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class TeamSettingActivity extends BaseActivity {

    ImageButton backButton;
    ImageButton domainDelButton;
    LinearLayout privateLayout;
    LinearLayout publicLayout;
    LinearLayout protectedLayout;
    ImageView privateImage;
    ImageView publicImage;
    ImageView protectedImage;
    TextView domainText;
    EditText domainEdit;
    View domainLine;
    Button saveButton;
    TextView titleText;

    Dialog progress;
    String teamId;
    String curPrivacy;
    String changedPrivacy;
    String curDomain;
    boolean changed = false;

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
        setContentView(R.layout.activity_team_setting);

        Intent intent = getIntent();
        // All three extras may be absent, in which case the fields are null. A null curPrivacy
        // reaches setPrivacy unchanged.
        teamId = intent.getStringExtra("team_id");
        curPrivacy = intent.getStringExtra("team_privacy");
        curDomain = intent.getStringExtra("team_privacy_domain");

        initView();
        setPrivacy(curPrivacy);
    }

    private void initView() {
        titleText = fv(R.id.text_title);
        titleText.setText(r.s(R.string.title_privacy_settings));

        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        });

        saveButton = fv(R.id.button_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(v -> {
            Util.hideKeyBoard(domainEdit);
            // Non-protect choices always send the domain "0". A protect choice with an empty
            // domain field stops here with a toast and never reaches the network call.
            String privacy = changedPrivacy;
            String domain = "0";
            if(changedPrivacy.equalsIgnoreCase("protect")){
                if(checkEmpty())
                    return;
                domain = domainEdit.getText().toString();
            }

            setTeamInfo(privacy, domain);
        });

        privateLayout = fv(R.id.layout_private);
        privateLayout.setOnClickListener(v -> setPrivacy("private"));
        privateImage = fv(R.id.image_private);
        publicLayout = fv(R.id.layout_public);
        publicLayout.setOnClickListener(v -> setPrivacy("public"));
        publicImage = fv(R.id.image_public);
        protectedLayout = fv(R.id.layout_protected);
        protectedLayout.setOnClickListener(v -> setPrivacy("protect"));
        protectedImage = fv(R.id.image_protected);
        domainText = fv(R.id.text_domain);
        domainDelButton = fv(R.id.button_domain_del);
        domainDelButton.setOnClickListener(val -> {
            domainEdit.setText("");
        });
        domainEdit = fv(R.id.edit_domain);
        // The watcher is attached before the field is prefilled, so the prefill already updates
        // the clear button. setPrivacy later hides that button again for non-protect choices.
        domainEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isEmpty = TextUtils.isEmpty(editable.toString());
                domainDelButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        });
        if(!TextUtils.isEmpty(curDomain))
            domainEdit.setText(curDomain);
        else{
            String email = sp.getLoginEmail();
            String[] token = email.split("@");
            if(token.length > 1)
                domainEdit.setText(token[1]);
        }
        domainLine = fv(R.id.view_domain_line);
    }

    /**
     * Returns true and reopens the keyboard on the domain field when it is empty. Callers must
     * abort in that case.
     */
    private boolean checkEmpty(){
        String domain = domainEdit.getText().toString();
        if(TextUtils.isEmpty(domain)){
            Util.showToast(TeamSettingActivity.this, r.s(R.string.message_empty_domain), true);
            Util.showKeyBoard(domainEdit);
            return true;
        }
        return false;
    }

    /**
     * Any value other than the three known ones takes the non-protect branch. That disables the
     * domain field but leaves all radio images as they were.
     */
    private void setPrivacy(String privacy){
        changedPrivacy = privacy;
        if(privacy.equalsIgnoreCase("protect")){
            privateImage.setImageResource(R.drawable.ic_radio_button_unchecked_gray_4_24);
            publicImage.setImageResource(R.drawable.ic_radio_button_unchecked_gray_4_24);
            protectedImage.setImageResource(R.drawable.ic_radio_button_checked_gray_4_24);
            domainEdit.setEnabled(true);
            domainText.setTextColor(ContextCompat.getColor(this, R.color.main));
            domainDelButton.setVisibility(TextUtils.isEmpty(domainEdit.getText().toString()) ? View.GONE : View.VISIBLE);
            domainLine.setVisibility(View.VISIBLE);
            Util.showKeyBoard(domainEdit);
        }
        else{
            domainEdit.setEnabled(false);
            domainText.setTextColor(ContextCompat.getColor(this, R.color.gray5_a100));
            domainDelButton.setVisibility(View.GONE);
            domainLine.setVisibility(View.GONE);
            Util.hideKeyBoard(domainEdit);
            if(privacy.equalsIgnoreCase("private")){
                privateImage.setImageResource(R.drawable.ic_radio_button_checked_gray_4_24);
                publicImage.setImageResource(R.drawable.ic_radio_button_unchecked_gray_4_24);
                protectedImage.setImageResource(R.drawable.ic_radio_button_unchecked_gray_4_24);
            }
            else if(privacy.equalsIgnoreCase("public")){
                privateImage.setImageResource(R.drawable.ic_radio_button_unchecked_gray_4_24);
                publicImage.setImageResource(R.drawable.ic_radio_button_checked_gray_4_24);
                protectedImage.setImageResource(R.drawable.ic_radio_button_unchecked_gray_4_24);
            }
        }

        // The comparison is case-insensitive. Picking the stored privacy again counts as changed
        // only if the domain text differs from curDomain. For example, "Public" against a stored
        // "public" with the same domain gives false.
        changed = !privacy.equalsIgnoreCase(curPrivacy) ? true : false;
        if(!changed)
            changed = !domainEdit.getText().toString().equalsIgnoreCase(curDomain) ? true : false;
    }
    
    private void setTeamInfo(String privacy, String domain){
        try{
            showProgress();
            // Only the team id, privacy and domain come from this screen; the other arguments are
            // fixed values.
            TMB_network.ModifyTeamInfo(teamId, -1, privacy, domain, "0",0)
                    .flatMap(x->Observable.just(x))
                    .doOnError(throwable -> {
                        dismissProgress();
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(resultPair -> {
                        dismissProgress();
                        // As in the search screen, second holds a String message when first is
                        // false, and it is shown as a toast.
                        if(resultPair.first){
                            if(fdf(MessageDialog.TAG) == null){
                                MessageDialog md = MessageDialog.newInstance(MessageDialog.TAG);
                                md.setMessage(r.s(R.string.message_setting_changed));
                                md.setTitle(r.s(R.string.title_success));
                                md.setPositiveLabel(r.s(R.string.ok));
                                md.setPositiveListener((dialog, obj) -> {
                                    setResult(Activity.RESULT_OK, new Intent());
                                    finish();
                                });
                                sdf(md);
                            }
                        }
                        else{
                            Util.showToast(TeamSettingActivity.this, (String) resultPair.second, false);
                        }
                    }, throwable -> {
                        dismissProgress();
                        throwable.printStackTrace();
                    });
        }catch (Exception e){
            dismissProgress();
            LogUtil.log(e.getMessage());
        }
    }

    /**
     * The guard keeps a repeat save tap from opening a second dialog while a request is running.
     */
    private void showProgress(){
        if(progress == null){
            progress = Util.Progress(TeamSettingActivity.this, r.s(R.string.title_privacy_settings), false);
            progress.show();
        }
    }

    /**
     * Clearing the field after dismissing makes repeated calls from doOnError and the error
     * subscriber harmless. It also lets a later save show a new dialog.
     */
    private void dismissProgress(){
        if(progress != null){
            progress.dismiss();
            progress = null;
        }
    }
}
