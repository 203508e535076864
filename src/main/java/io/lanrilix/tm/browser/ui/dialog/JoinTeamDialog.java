/*
 * Shows a form for asking to join a team and sends it. The sender field is filled from
 * sp.getLoginEmail() and locked, and the message field starts with a default request text. The OK
 * button sends teamId and the trimmed message through TMB_network.joinTeamSendEmail. teamId comes
 * from newInstance, is written to the saved state and is read back in onCreate, so it survives
 * re-creation. While the request runs, a progress dialog is held in the progress field. When
 * result.first is true the positive listener is told and the dialog closes; otherwise
 * result.second is shown as a toast and the form stays open.
 */
package io.lanrilix.tm.browser.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseDialogFragment;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.network.TMB_network;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class JoinTeamDialog  extends BaseDialogFragment {
    public static final String TAG = JoinTeamDialog.class.getSimpleName();
    /**
     * Team the request is sent for; it is only restored in onCreate when a saved state exists.
     */
    String teamId;
    EditText senderEdit;

    TextView messageText;
    View messageLine;
    EditText messageEdit;
    ImageButton messageDelButton;

    Button okButton;
    Button cancelButton;

    /**
     * The teamId is set directly on the instance and kept in the saved state. createArguments
     * receives only reqDialogId.
     */
    public static JoinTeamDialog newInstance(String reqDialogId, String teamId) {

        JoinTeamDialog d = new JoinTeamDialog();
        d.teamId = teamId;
        d.createArguments(reqDialogId);
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh create the value set by newInstance stays; after re-creation the saved copy
        // replaces it.
        if (savedInstanceState != null) {
            teamId = savedInstanceState.getString("teamId");
        }
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_request_join_team;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On phones the window width is set to 80% of the display width, e.g. a 1080 px display
        // gives (int)(1080 * 0.8) = 864 px; tablets keep the layout's width.
        if (!Util.isTablet(getActivity())) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (metrics.widthPixels * 0.8f);
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("teamId", teamId);
    }

    private void initView() {

        senderEdit = fv(R.id.edit_sender);
        senderEdit.setText(sp.getLoginEmail());
        senderEdit.setEnabled(false);

        messageText = fv(R.id.text_message);
        messageLine = fv(R.id.view_message_line);

        messageEdit = fv(R.id.edit_message);
        // Focus shows the underline and the highlight colour, and the delete button appears only
        // while the field is focused and non-empty. messageDelButton is assigned further down,
        // which works because this runs only on a later focus change.
        messageEdit.setOnFocusChangeListener((v,hasFocus)->{
            messageText.setTextColor(r.c(getActivity(),hasFocus?R.color.main : R.color.main_tm));
            messageLine.setVisibility(hasFocus?View.VISIBLE: View.GONE);
            messageDelButton.setVisibility(hasFocus&& !TextUtils.isEmpty(messageEdit.getText().toString())?View.VISIBLE: View.GONE);
        });

        // Prefills the default request text and puts the cursor after it, so typing appends to it.
        messageEdit.setText(r.s(R.string.hint_request_message));
        messageEdit.setSelection(messageEdit.getText().toString().length());

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the focus listener, this shows the delete button for any non-empty text,
                // whether or not the field has focus.
                boolean isTextEmpty = TextUtils.isEmpty(s.toString());
                messageDelButton.setVisibility(isTextEmpty?View.GONE: View.VISIBLE);

            }
        });

        messageDelButton = fv(R.id.button_message_del);
        messageDelButton.setOnClickListener((v)->{
            if(messageEdit!=null) messageEdit.setText("");
        });

        okButton = fv(R.id.button_positive);
        okButton.setOnClickListener((v)-> {
            requestJoinEmail();
        });

        cancelButton = fv(R.id.button_negative);
        cancelButton.setOnClickListener((v) -> {
            dismiss();
        });
    }


    private void requestJoinEmail() {
        // Trimmed, so a message of only spaces is sent as an empty string; no emptiness check is
        // made before sending.
        String message = messageEdit.getText().toString().trim();

        showProgress();
        try {
            // doOnError and the error callback both call dismissProgress; the second call does
            // nothing because dismissProgress nulls the field after the first.
            TMB_network.joinTeamSendEmail(teamId,message).flatMap(result -> {
                return Observable.just(result);
            }).doOnError(t -> {
                dismissProgress();
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                dismissProgress();
                // first decides success; second carries the text shown as a toast when it fails.
                if (result.first) {
                    if (positiveListener != null)
                        positiveListener.onDialogPositive(this, tag);
                    JoinTeamDialog.this.dismiss();
                } else {
                    Util.showToast(getActivity(), result.second, false);
                }
            },t->{
                dismissProgress();
                t.printStackTrace();
            });
        }
        catch(Exception e){
            // Catches exceptions thrown while the chain is being built, so the progress dialog
            // does not stay open.
            dismissProgress();
            e.printStackTrace();
        }
    }

    /* PROGRESS */
    Dialog progress;
    private void showProgress(){
        // Only one progress dialog exists at a time; a second call while one is showing does
        // nothing.
        if(progress==null) {
            progress = Util.Progress(getActivity(), r.s(R.string.title_request_join_team),false);
            progress.show();
        }
    }

    private void dismissProgress(){
        if(progress!=null){
            progress.dismiss();
            // Clearing the reference lets dismissProgress be called repeatedly and lets
            // showProgress create a fresh dialog next time.
            progress = null;
        }
    }

}
