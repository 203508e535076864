/*
 * Runs a three-step sign-up screen. Step one sends the email address to ask for a verification
 * code, step two sends the email with the entered code, and step three sends the code, email,
 * password, confirmation and name to create the account. The int currentStep is the shared state:
 * the next button validates the current step's fields with checkEmpty, then calls doStep1, doStep2
 * or doStep3, and a successful response advances currentStep and calls setStepLayout to redraw the
 * indicator and show only that step's fields. After the account is created, the completion dialog
 * calls startLogin, which stores the token and then calls getUserInfo, which saves the member and
 * opens MainActivity.
 */
package io.lanrilix.tm.browser.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.base.BaseDialogFragment;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.network.TMB_network;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 회원가입
 */
public class AccountActivity extends BaseActivity {
    /**
     * These are the only values currentStep takes. The next button's switch and setStepLayout each
     * handle exactly these three, so any other value would match no case and no step would run.
     */
    static final int STEP_1 = 1;
    static final int STEP_2 = 2;
    static final int STEP_3 = 3;

    /**
     * Starts at STEP_1 and only moves forward. doStep1 sets STEP_2 and doStep2 sets STEP_3, each
     * only on a successful response, and nothing in this class moves it back.
     */
    int currentStep = STEP_1;

    ImageButton backButton;
    TextView titleText;
    TextView step1Text;
    TextView step2Text;
    TextView step3Text;
    View line1;
    View line2;

    TextView stepMessageText;

    FrameLayout emailLayout;
    TextView emailText;
    View emailLine;
    EditText emailEdit;
    ImageButton emailDelButton;

    FrameLayout verifyLayout;
    TextView verifyText;
    View verifyLine;
    EditText verifyEdit;
    ImageButton verifyDelButton;

    FrameLayout passwordLayout;
    TextView passwordText;
    View passwordLine;
    EditText passwordEdit;
    ImageButton passwordDelButton;

    FrameLayout passwordConfirmLayout;
    TextView passwordConfirmText;
    View passwordConfirmLine;
    EditText passwordConfirmEdit;
    ImageButton passwordConfirmDelButton;

    FrameLayout nameLayout;
    TextView nameText;
    View nameLine;
    EditText nameEdit;
    ImageButton nameDelButton;

    /**
     * Shown in steps one and two and hidden in step three. The question in askText changes per
     * step in setStepLayout.
     */
    LinearLayout askLyout;
    TextView askText;

    Button loginButton;
    Button reSendButton;

    Button nextButton;

    /**
     * Non-null only while a dialog created by showProgress is held. showProgress and
     * dismissProgress both test this field, so at most one such dialog is held at a time.
     */
    Dialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws. The light
        // status bar flag makes the system draw dark status bar icons.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_account);

        // initView looks views up by id, so it must run after the layout is set on the line above.
        initView();
    }

    /**
     * Asks for confirmation instead of closing, and super is never called, so back alone never
     * finishes this screen. Only the dialog's positive choice leaves, going to LoginActivity. The
     * header back button calls this same method.
     */
    @Override
    public void onBackPressed() {
        // The dialog is built only when fdf(MessageDialog.TAG) returns null; otherwise the back
        // press does nothing at all.
        if(fdf(MessageDialog.TAG)==null){
            MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
            dialog.setTitle(r.s(R.string.notice));
            dialog.setMessage(r.s(R.string.message_quit));
            dialog.setPositiveLabel(r.s(R.string.quit));
            dialog.setPositiveListener(new BaseDialogFragment.DialogPositiveListener() {
                @Override
                public void onDialogPositive(BaseDialogFragment dialog, String value) {
                    Intent i = new Intent(AccountActivity.this, LoginActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
                    // LoginActivity in the task, so it is brought forward rather than stacked
                    // again. finish then closes this screen too.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            });
            dialog.setNegativeLabel(r.s(R.string.cancel));
            sdf(dialog);
        }
    }

    /**
     * Binds every view and attaches its listeners, then calls setStepLayout once so the screen
     * starts in the state for currentStep. Each of the five input rows repeats one pattern: a
     * label, an underline, an edit field and a clear button.
     */
    private void initView(){
        titleText = fv(R.id.text_title);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(r.s(R.string.title_register));

        backButton = fv(R.id.button_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(v -> onBackPressed());

        step1Text = fv(R.id.text_step_1);
        step2Text = fv(R.id.text_step_2);
        step3Text = fv(R.id.text_step_3);

        line1 = fv(R.id.line1);
        line2 = fv(R.id.line2);

        stepMessageText = fv(R.id.text_step_message);

        emailLayout = fv(R.id.layout_email);
        emailText = fv(R.id.text_email);
        emailLine = fv(R.id.view_email_line);
        emailEdit = fv(R.id.edit_email);
        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus turns the label to the main color and shows the underline. Losing focus
                // turns the label to main_tm and hides the underline.
                emailText.setTextColor(r.c(AccountActivity.this, hasFocus?R.color.main:R.color.main_tm));
                emailLine.setVisibility(hasFocus?View.VISIBLE:View.GONE);

                boolean visible = hasFocus && !TextUtils.isEmpty(emailEdit.getText().toString());
                emailDelButton.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        });
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable ss) {
                // Unlike the focus listener, this check ignores focus: any non-empty text shows
                // the clear button, and empty text hides it.
                boolean isEmpty = TextUtils.isEmpty(ss.toString());
                emailDelButton.setVisibility(isEmpty?View.GONE:View.VISIBLE);
            }
        });
        emailDelButton = fv(R.id.button_email_del);
        emailDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged above, which hides this button again.
                if(emailEdit!=null) emailEdit.setText("");
            }
        });

        // The verify row uses the same focus, text and clear-button pattern as the email row.
        verifyLayout = fv(R.id.layout_verify);
        verifyText = fv(R.id.text_verify);
        verifyLine = fv(R.id.view_verify_line);
        verifyEdit = fv(R.id.edit_verify);
        verifyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                verifyText.setTextColor(r.c(AccountActivity.this, hasFocus?R.color.main:R.color.main_tm));
                verifyLine.setVisibility(hasFocus?View.VISIBLE:View.GONE);

                boolean visible = hasFocus && !TextUtils.isEmpty(verifyEdit.getText().toString());
                verifyDelButton.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        });
        verifyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable ss) {
                boolean isEmpty = TextUtils.isEmpty(ss.toString());
                verifyDelButton.setVisibility(isEmpty?View.GONE:View.VISIBLE);
            }
        });
        verifyDelButton = fv(R.id.button_verify_del);
        verifyDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(verifyEdit!=null) verifyEdit.setText("");
            }
        });

        // The password row uses the same pattern as the email row.
        passwordLayout = fv(R.id.layout_password);
        passwordText = fv(R.id.text_password);
        passwordLine = fv(R.id.view_password_line);
        passwordEdit = fv(R.id.edit_password);
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                passwordText.setTextColor(r.c(AccountActivity.this, hasFocus?R.color.main:R.color.main_tm));
                passwordLine.setVisibility(hasFocus?View.VISIBLE:View.GONE);

                boolean visible = hasFocus && !TextUtils.isEmpty(passwordEdit.getText().toString());
                passwordDelButton.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable ss) {
                boolean isEmpty = TextUtils.isEmpty(ss.toString());
                passwordDelButton.setVisibility(isEmpty?View.GONE:View.VISIBLE);
            }
        });
        passwordDelButton = fv(R.id.button_password_del);
        passwordDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(passwordEdit!=null) passwordEdit.setText("");
            }
        });

        // The password confirmation row uses the same pattern as the email row.
        passwordConfirmLayout = fv(R.id.layout_password_confirm);
        passwordConfirmText = fv(R.id.text_password_confirm);
        passwordConfirmLine = fv(R.id.view_password_confirm_line);
        passwordConfirmEdit = fv(R.id.edit_password_confirm);
        passwordConfirmEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                passwordConfirmText.setTextColor(r.c(AccountActivity.this, hasFocus?R.color.main:R.color.main_tm));
                passwordConfirmLine.setVisibility(hasFocus?View.VISIBLE:View.GONE);

                boolean visible = hasFocus && !TextUtils.isEmpty(passwordConfirmEdit.getText().toString());
                passwordConfirmDelButton.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        });
        passwordConfirmEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable ss) {
                boolean isEmpty = TextUtils.isEmpty(ss.toString());
                passwordConfirmDelButton.setVisibility(isEmpty?View.GONE:View.VISIBLE);
            }
        });
        passwordConfirmDelButton = fv(R.id.button_password_confirm_del);
        passwordConfirmDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(passwordConfirmEdit!=null) passwordConfirmEdit.setText("");
            }
        });

        // The name row uses the same pattern as the email row.
        nameLayout = fv(R.id.layout_name);
        nameText = fv(R.id.text_name);
        nameLine = fv(R.id.view_name_line);
        nameEdit = fv(R.id.edit_name);
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                nameText.setTextColor(r.c(AccountActivity.this, hasFocus?R.color.main:R.color.main_tm));
                nameLine.setVisibility(hasFocus?View.VISIBLE:View.GONE);

                boolean visible = hasFocus && !TextUtils.isEmpty(nameEdit.getText().toString());
                nameDelButton.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable ss) {
                boolean isEmpty = TextUtils.isEmpty(ss.toString());
                nameDelButton.setVisibility(isEmpty?View.GONE:View.VISIBLE);
            }
        });
        nameDelButton = fv(R.id.button_name_del);
        nameDelButton.setOnClickListener(v -> {
            if(nameEdit!=null) nameEdit.setText("");
        });

        askLyout = fv(R.id.layout_ask);
        askText = fv(R.id.text_ask);

        // Visible only in step one. It goes to LoginActivity directly, without the confirmation
        // that onBackPressed asks for.
        loginButton = fv(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AccountActivity.this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

        // Visible only in step two. It asks for another email for the trimmed address and does not
        // change currentStep or show a progress dialog.
        reSendButton = fv(R.id.button_resend);
        reSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TMB_network.resendEmail(emailEdit.getText().toString().trim())
                            .flatMap(response -> Observable.just(response))
                            .doOnError(th -> {
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                // response.first is the success flag. On success a notice is
                                // shown, but only when fdf finds no dialog under
                                // MessageDialog.TAG. On failure, response.second is cast to String
                                // and shown as a toast.
                                if(response.first){
                                    if(fdf(MessageDialog.TAG)==null){
                                        MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
                                        dialog.setTitle(r.s(R.string.notice));
                                        dialog.setMessage(r.s(R.string.message_re_send));
                                        dialog.setPositiveLabel(r.s(R.string.ok));
                                        sdf(dialog);
                                    }
                                } else {
                                    String message = (String)response.second;
                                    Util.showToast(AccountActivity.this, message, true);
                                }
                            }, th -> {
                                th.printStackTrace();
                            });
                } catch (Exception e){
                    // This catch only sees exceptions thrown while building or subscribing to the
                    // request. Failures of the request itself go to the subscribe error callback
                    // above.
                    LogUtil.log(e.getMessage());
                }
            }
        });

        nextButton = fv(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkEmpty shows its own toast and returns true when the current step's input
                // fails. In that case nothing is sent and the keyboard stays open.
                if(checkEmpty()) return;
                Util.hideKeyBoard(AccountActivity.this);

                // Only the step matching currentStep runs. A success inside it advances
                // currentStep, so the next press goes on to the following step.
                switch (currentStep){
                    case STEP_1:
                        doStep1();
                        break;
                    case STEP_2:
                        doStep2();
                        break;
                    case STEP_3:
                        doStep3();
                        break;
                }
            }
        });

        setStepLayout();
    }

    // 빈값 체크
    private boolean checkEmpty(){
        // Returns true at the first failing check of the current step, after exactly one toast,
        // and returns false when every check passes. Step three checks, in order: password
        // present, password at least 6 characters, confirmation present, confirmation equal, name
        // present.
        switch (currentStep) {
            case STEP_1:
                if (TextUtils.isEmpty(emailEdit.getText().toString())) {
                    Util.showToast(this, r.s(R.string.message_empty_email), true);
                    return true;
                }
                else if(!Util.emailvalidate(emailEdit.getText().toString())) {
                    Util.showToast(this, r.s(R.string.message_error_email_pattern), true);
                    return true;
                }
                break;
            case STEP_2:
                // A code shorter than 4 characters gets the same toast as an empty one. For
                // example, "123" is rejected and "1234" passes. No upper length limit is checked
                // here.
                if (TextUtils.isEmpty(verifyEdit.getText().toString()) || verifyEdit.getText().toString().length() < 4) {
                    Util.showToast(this, r.s(R.string.message_empty_verify), true);
                    return true;
                }
                break;
            case STEP_3:
                if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
                    Util.showToast(this, r.s(R.string.message_empty_password), true);
                    return true;
                }
                else if (passwordEdit.getText().toString().length() < 6) {
                    Util.showToast(this, r.s(R.string.hint_password), true);
                    return true;
                }
                if (TextUtils.isEmpty(passwordConfirmEdit.getText().toString())) {
                    Util.showToast(this, r.s(R.string.message_empty_confirm_password), true);
                    return true;
                }
                // Compares the untrimmed strings, so "abc123 " and "abc123" fail here even though
                // both trim to the same value when sent.
                if (!passwordEdit.getText().toString().equals(passwordConfirmEdit.getText().toString())) {
                    Util.showToast(this, r.s(R.string.message_wrong_confirm_password), true);
                    return true;
                }
                if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                    Util.showToast(this, r.s(R.string.message_empty_name), true);
                    return true;
                }
                break;
        }
        return false;
    }

    // 단계별 레이아웃 설정
    private void setStepLayout(){
        // The email field is editable and focusable only in step one, so the address sent in the
        // later steps is the one that received the code.
        emailEdit.setEnabled(currentStep==STEP_1);
        emailEdit.setFocusable(currentStep==STEP_1);
        // The current and earlier steps get the main circle with white text, and later steps get
        // gray. A connecting line turns main once the step after it is reached. For example, in
        // step two circles 1 and 2 are main, circle 3 is gray, line1 is main and line2 is gray.
        switch (currentStep){
            case STEP_1:
                step1Text.setBackgroundResource(R.drawable.text_circle_main);
                step2Text.setBackgroundResource(R.drawable.text_circle_gray);
                step3Text.setBackgroundResource(R.drawable.text_circle_gray);
                step1Text.setTextColor(r.c(this, R.color.white));
                step2Text.setTextColor(r.c(this, R.color.gray4_a100));
                step3Text.setTextColor(r.c(this, R.color.gray4_a100));
                line1.setBackgroundColor(r.c(this, R.color.gray3_a100));
                line2.setBackgroundColor(r.c(this, R.color.gray3_a100));
                stepMessageText.setText(r.s(R.string.message_reg_step_1));
                askText.setText(r.s(R.string.question_already_sign_up));
                // Focus is requested only in step one. In steps two and three, no field is given
                // focus here.
                emailEdit.requestFocus();
                break;
            case STEP_2:
                step1Text.setBackgroundResource(R.drawable.text_circle_main);
                step2Text.setBackgroundResource(R.drawable.text_circle_main);
                step3Text.setBackgroundResource(R.drawable.text_circle_gray);
                step1Text.setTextColor(r.c(this, R.color.white));
                step2Text.setTextColor(r.c(this, R.color.white));
                step3Text.setTextColor(r.c(this, R.color.gray4_a100));
                line1.setBackgroundColor(r.c(this, R.color.main));
                line2.setBackgroundColor(r.c(this, R.color.gray3_a100));
                stepMessageText.setText(r.s(R.string.message_reg_step_2));
                // Step three sets no askText because askLyout is hidden in that step.
                askText.setText(r.s(R.string.question_verification_code));
                break;
            case STEP_3:
                step1Text.setBackgroundResource(R.drawable.text_circle_main);
                step2Text.setBackgroundResource(R.drawable.text_circle_main);
                step3Text.setBackgroundResource(R.drawable.text_circle_main);
                step1Text.setTextColor(r.c(this, R.color.white));
                step2Text.setTextColor(r.c(this, R.color.white));
                step3Text.setTextColor(r.c(this, R.color.white));
                line1.setBackgroundColor(r.c(this, R.color.main));
                line2.setBackgroundColor(r.c(this, R.color.main));
                stepMessageText.setText(r.s(R.string.message_reg_step_3));
                break;
        }

        // Each input row shows only in its own step. The visibility of emailLayout is not changed
        // here, only the enabled state of its field.
        verifyLayout.setVisibility(currentStep==STEP_2?View.VISIBLE:View.GONE);

        passwordLayout.setVisibility(currentStep==STEP_3?View.VISIBLE:View.GONE);
        passwordConfirmLayout.setVisibility(currentStep==STEP_3?View.VISIBLE:View.GONE);
        nameLayout.setVisibility(currentStep==STEP_3?View.VISIBLE:View.GONE);

        loginButton.setVisibility(currentStep==STEP_1?View.VISIBLE:View.GONE);
        reSendButton.setVisibility(currentStep== STEP_2 ?View.VISIBLE:View.GONE);
        askLyout.setVisibility(currentStep== STEP_3 ?View.GONE:View.VISIBLE);

        // The same button reads "finish" in step three, where the next press calls doStep3.
        nextButton.setText(currentStep==STEP_3? r.s(R.string.button_finish): r.s(R.string.button_next));
    }

    // 이메일을 입력하고 인증메일을 요청한다.
    private void doStep1(){
        // Sends the trimmed email with an empty code to joinAndSendEmailCode. Success moves to
        // step two. A false result always shows the already-signed-up message, and response.second
        // is not read.
        try {
            showProgress();
            TMB_network.joinAndSendEmailCode(emailEdit.getText().toString().trim(), "")
                    .flatMap(response -> Observable.just(response))
                    .doOnError(throwable -> {
                        // doOnError runs before the error reaches the subscribe error callback, so
                        // one failure calls dismissProgress twice. The second call does nothing
                        // because progress is then null.
                        dismissProgress();
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // This callback runs on the main thread because of the observeOn above,
                        // and setStepLayout depends on that since it changes views.
                        dismissProgress();
                        if(response.first){
                            currentStep = STEP_2;
                            setStepLayout();
                        } else {
                            Util.showToast(AccountActivity.this, r.s(R.string.message_already_signed_up), true);
                        }
                    }, throwable -> {
                        dismissProgress();
                        throwable.printStackTrace();
                    });
        } catch (Exception e){
            dismissProgress();
            LogUtil.log(e.getMessage());
        }
    }

    // 받은 인증번호를 확인한다.
    private void doStep2(){
        // Makes the same call as doStep1, but passes the trimmed verification code as the second
        // argument. Success moves to step three. Any false result shows the wrong-code message.
        try {
            showProgress();
            TMB_network.joinAndSendEmailCode(emailEdit.getText().toString().trim(), verifyEdit.getText().toString().trim())
                    .flatMap(response -> Observable.just(response))
                    .doOnError(throwable -> {
                        dismissProgress();
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        dismissProgress();
                        if(response.first){
                            currentStep = STEP_3;
                            setStepLayout();
                        } else {
                            Util.showToast(AccountActivity.this, r.s(R.string.message_wrong_verify), true);
                        }
                    }, throwable -> {
                        dismissProgress();
                        throwable.printStackTrace();
                    });
        } catch (Exception e){
            dismissProgress();
            LogUtil.log(e.getMessage());
        }
    }

    // 회원가입한다.
    private void doStep3(){
        // Sends the code, email, password, confirmation and name, all trimmed, to join. Success
        // shows a completion dialog whose positive button calls startLogin. Failure shows
        // response.second, cast to String, as a toast.
        try {
            showProgress();
            TMB_network.join(verifyEdit.getText().toString().trim(),
                    emailEdit.getText().toString().trim(),
                    passwordEdit.getText().toString().trim(),
                    passwordConfirmEdit.getText().toString().trim(),
                    nameEdit.getText().toString().trim())
                    .flatMap(response -> Observable.just(response))
                    .doOnError(throwable -> {
                        dismissProgress();
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        dismissProgress();
                        if(response.first){
                            // If fdf finds a dialog under MessageDialog.TAG, no completion dialog
                            // is made, and startLogin is not reached from this success.
                            if(fdf(MessageDialog.TAG)==null){
                                MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
                                dialog.setTitle(r.s(R.string.notice));
                                dialog.setMessage(r.s(R.string.message_sign_up_completed));
                                dialog.setPositiveLabel(r.s(R.string.ok));
                                dialog.setPositiveListener((customDialog, value) -> startLogin());
                                sdf(dialog);
                            }
                        } else {
                            Util.showToast(AccountActivity.this, (String)response.second, false);
                        }
                    }, throwable -> {
                        dismissProgress();
                        throwable.printStackTrace();
                    });
        } catch (Exception e){
            dismissProgress();
            LogUtil.log(e.getMessage());
        }
    }

    private void startLogin(){
        // Logs in with the email and password just registered. On success, the access token is
        // stored with a "Bearer " prefix; for example, token abc is stored as "Bearer abc". The
        // provider type and email are always stored, and the password only when sp.isAutoLogin()
        // returns true.
        try {
            showProgress();
            TMB_network.tokenLogin(emailEdit.getText().toString().trim(), passwordEdit.getText().toString().trim())
                    .flatMap(response -> Observable.just(response))
                    .doOnError(throwable -> {
                        dismissProgress();
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        dismissProgress();
                        if(response.first){
                            JsonObject responseObj = (JsonObject)response.second;
                            // Expects response.second to be a JsonObject whose "result" object
                            // holds a string "access_token". Gson's get returns null for a missing
                            // key, so getAsString would then fail on null.
                            String result = responseObj.getAsJsonObject("result").get("access_token").getAsString();

                            sp.setLoginProviderType(Common.PROVIDER_TM);
                            String token = "Bearer "+result;
                            sp.setLoginToken(token);
                            sp.setLoginEmail(emailEdit.getText().toString().trim());
                            if(sp.isAutoLogin()){
                                sp.setLoginPassword(passwordEdit.getText().toString().trim());
                            }
                            // Called only after the token, provider and email are stored. On any
                            // failure, getUserInfo sets the token again, to an empty string.
                            getUserInfo();

                        } else {
                            // This runs only after join succeeded, so a failed login sends the
                            // user to LoginActivity and finishes this screen instead of going back
                            // to the steps.
                            Util.showToast(AccountActivity.this, (String)response.second, true);
                            Intent i = new Intent(this, LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    }, throwable -> {
                        dismissProgress();
                        throwable.printStackTrace();
                    });
        } catch (Exception e){
            dismissProgress();
            LogUtil.log(e.getMessage());
        }
    }

    private void getUserInfo(){
        // Fetches the user, stores the name, saves the "result" object as a MemberItem marked
        // master through db, and then opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP. The
        // doOnError, false-result and error-callback paths each call sp.setLoginToken with an
        // empty string.
        try {
            showProgress();
            TMB_network.getUserInfo()
                    .flatMap(response -> Observable.just(response))
                    .doOnError(throwable -> {
                        dismissProgress();
                        sp.setLoginToken("");
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        dismissProgress();
                        if(response.first){
                            // On success, response.second must be a JsonObject whose "result"
                            // object holds a string "name".
                            JsonObject result = ((JsonObject)response.second).getAsJsonObject("result");
                            String name = result.get("name").getAsString();
                            sp.setLoginName(name);
                            // The whole result object goes to MemberItem. setMaster(true) is
                            // applied before the item is passed to db.insertOrUpdateMemberItem.
                            MemberItem item = new MemberItem(result, false);
                            item.setMaster(true);
                            db.insertOrUpdateMemberItem(item);
                            Intent i = new Intent(this, MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();

                        } else {
                            sp.setLoginToken("");
                            Util.showToast(AccountActivity.this, (String)response.second, false);
                        }
                    }, throwable -> {
                        dismissProgress();
                        sp.setLoginToken("");
                        throwable.printStackTrace();
                    });
        } catch (Exception e){
            dismissProgress();
            LogUtil.log(e.getMessage());
        }
    }

    /**
     * Does nothing while progress is non-null. So a request started before an earlier one
     * dismisses shares the one dialog, and the first dismissProgress closes it for both. The
     * dialog is titled with the register title.
     */
    private void showProgress(){
        if(progress==null){
            progress = Util.Progress(this, r.s(R.string.title_register),false);
            progress.show();
        }
    }

    /**
     * Setting the field to null after dismiss makes repeated calls do nothing and lets the next
     * showProgress create a fresh dialog. This matters because doOnError and the error callback
     * both call it on a single failure.
     */
    private void dismissProgress(){
        if(progress!=null){
            progress.dismiss();
            progress = null;
        }
    }
}
