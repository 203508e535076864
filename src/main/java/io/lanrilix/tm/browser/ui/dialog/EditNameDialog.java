/*
 * Shows a dialog with a single name field. On confirm it rejects an empty name, shows a progress
 * dialog and sends the trimmed name to TMB_network.modifyUserInfo. The result pair arrives on the
 * main thread. When its first value is true, the name goes to setLoginName, the positive listener
 * is told and the dialog closes; otherwise the second value is shown as a toast. The focus,
 * clear-button and progress handling work the same way as in CreateTeamDialog, with a different
 * title and messages.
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

public class EditNameDialog extends BaseDialogFragment {

    public static final String TAG = EditNameDialog.class.getSimpleName();
    TextView nameText;
    View nameLine;
    EditText nameEdit;
    ImageButton nameDelButton;

    Button okButton;
    Button cancelButton;
    Dialog progress;

    public static EditNameDialog newInstance(String tag) {
        EditNameDialog fragment = new EditNameDialog();
        fragment.createArguments(tag);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Phones get a window 80% of the screen width, so 720 px gives 576 px. Tablets keep the
        // layout's width.
        if (!Util.isTablet(getActivity())) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (metrics.widthPixels * 0.8f);
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_edit_name;
    }

    private void initView() {
        nameText  = fv(R.id.text_name);
        nameLine = fv(R.id.view_name_line);
        nameEdit = fv(R.id.edit_name);
        // Focus switches the label color and shows the underline. The clear button appears only
        // while focused and non-empty.
        nameEdit.setOnFocusChangeListener((view, hasFocus) -> {
            nameText.setTextColor(r.c(getActivity(), hasFocus ? R.color.main : R.color.main_tm));
            nameLine.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            nameDelButton.setVisibility((hasFocus && !TextUtils.isEmpty(nameEdit.getText().toString())) ? View.VISIBLE : View.GONE);
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This also fires for the clear button's setText(""), so the button hides itself
                // once the field is empty.
                boolean isEmpty = TextUtils.isEmpty(editable.toString());
                nameDelButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        });
        nameDelButton = fv(R.id.button_name_del);
        nameDelButton.setOnClickListener(v -> {
            if (nameEdit != null)
                nameEdit.setText("");
        });
        okButton = fv(R.id.button_positive);
        okButton.setOnClickListener(v -> {
            // A name of only spaces passes this raw-text check. After trimming it is sent as an
            // empty string.
            if (checkEmpty()) return;

            startRename();
        });
        cancelButton = fv(R.id.button_negative);
        cancelButton.setOnClickListener(v -> { dismiss(); });
    }

    private boolean checkEmpty() {
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Util.showToast(getActivity(), r.s(R.string.message_empty_name), true);
            return true;
        }
        return false;
    }

    private void startRename() {
        // The name is trimmed once and captured, so the value saved on success is exactly the one
        // sent, even if the field is edited while the request runs.
        final String name = nameEdit.getText().toString().trim();
        // The progress dialog is shown before the try, so the catch can close it if building the
        // request throws.
        showProgress();
        try {
            TMB_network.modifyUserInfo(name)
                    .flatMap(result -> Observable.just(result))
                    .doOnError(error -> dismissProgress())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        // This runs on the main thread because of observeOn, before any toast or
                        // dismissal.
                        dismissProgress();
                        if (result.first) {
                            // The name is stored only when result.first is true. On failure the
                            // previous name is left as it was.
                            sp.setLoginName(name);
                            if (positiveListener != null) positiveListener.onDialogPositive(this, tag);
                            dismiss();
                        } else {
                            Util.showToast(getActivity(), result.second, false);
                        }
                    }, error -> {
                        // doOnError has already called dismissProgress by this point; this second
                        // call does nothing.
                        dismissProgress();
                        error.printStackTrace();
                    });
        } catch (Exception e) {
            // Reached only for synchronous failures; the request's own errors go to the handler
            // above.
            dismissProgress();
            e.printStackTrace();
        }
    }

    private void showProgress() {
        // If a progress dialog already exists, nothing happens, so repeated taps do not stack
        // dialogs.
        if (progress == null) {
            progress = Util.Progress(getActivity(), r.s(R.string.title_edit_name), false);
            progress.show();
        }
    }

    private void dismissProgress() {
        // Setting progress back to null lets the next showProgress create a fresh dialog.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
}
