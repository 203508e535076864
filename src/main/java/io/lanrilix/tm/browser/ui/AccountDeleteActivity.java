/*
 * Lets a signed-in user delete their account. The delete button needs the agreement box checked,
 * then asks for confirmation in a dialog, and only that dialog's positive button calls
 * deleteMyAccount. That method shows a progress dialog and calls TMB_network.leaveMember. On the
 * main thread it then either clears the stored login user and offers a dialog leading back to
 * LoginActivity, or shows the server's message as a toast. showProgress and dismissProgress share
 * the progress field, so those two keep at most one progress dialog open.
 */
package io.lanrilix.tm.browser.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.network.TMB_network;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class AccountDeleteActivity extends BaseActivity {
    TextView titleText;
    ImageButton backButton;
    Button keepButton;
    Button deleteButton;
    CheckBox agreeCheck;
    Dialog progress;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is colored only above API 19, and translucent status is cleared so the
        // color set on the window can show.
        if (Build.VERSION.SDK_INT > 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.main));
        }
        setContentView(R.layout.activity_account_delete);
        initView();
    }

    private void initView() {
        titleText = fv(R.id.text_title);
        titleText.setText(r.s(R.string.title_delete_account));
        backButton = fv(R.id.button_back);
        // Back reports RESULT_CANCELED with an empty intent, while the keep button below finishes
        // without setting any result.
        backButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        });
        agreeCheck = fv(R.id.check_agree);
        keepButton = fv(R.id.button_keep_account);
        keepButton.setOnClickListener(v -> finish());
        deleteButton = fv(R.id.button_delete_account);
        deleteButton.setOnClickListener(v -> {
                    // With the box unchecked no dialog opens; the user only gets a toast asking
                    // them to agree.
                    if (agreeCheck != null && agreeCheck.isChecked()) {
                        MessageDialog d = MessageDialog.newInstance(MessageDialog.TAG);
                        d.setMessage(r.s(R.string.message_delete_account1));
                        d.setNegativeLabel(r.s(R.string.cancel));
                        d.setPositiveLabel(r.s(R.string.delete));
                        d.setPositiveListener((dialog, id) -> deleteMyAccount());
                        sdf(d);
                    } else {
                        Util.showToast(this, r.s(R.string.message_delete_account_agree_require), true);
                    }
                }
        );
    }

    private void deleteMyAccount() {
        // Exceptions thrown while setting up the call land in the catch below; errors emitted by
        // the observable go to the error callbacks instead.
        try {
            showProgress();
            // On an error, doOnError and then the subscriber's error callback both run, so
            // dismissProgress is called twice (the second call finds null and does nothing) and
            // the login token is blanked twice.
            TMB_network.leaveMember().flatMap(response -> Observable.just(response)).doOnError(throwable -> {
                dismissProgress();
                sp.setLoginToken("");
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(res -> {
                dismissProgress();
                // res is a pair: first says whether the call succeeded, and second holds the
                // server message, cast to String on failure.
                if (res.first) {
                    // The stored login user is cleared as soon as the server confirms, not when OK
                    // is tapped.
                    sp.clearLoginUser(true);
                    MessageDialog d = MessageDialog.newInstance(MessageDialog.TAG);
                    d.setMessage(r.s(R.string.message_delete_account_confirm));
                    d.setPositiveLabel(r.s(R.string.ok));
                    d.setPositiveListener((dialog, id) -> {
                        Intent intent = new Intent(this, LoginActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing
                        // LoginActivity in the task, and this activity also finishes itself.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    });
                    sdf(d);
                } else {
                    Util.showToast(this, (String) res.second, false);
                }
            }, throwable -> {
                dismissProgress();
                sp.setLoginToken("");
                throwable.printStackTrace();
            });
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgress();
        }
    }

    private void showProgress() {
        // The dialog is built only while the field is null, so repeated calls keep one dialog;
        // dismissProgress resets the field so the next call builds a fresh one.
        if (progress == null) {
            progress = Util.Progress(this, r.s(R.string.title_delete_account), false);
            progress.show();
        }
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
}
