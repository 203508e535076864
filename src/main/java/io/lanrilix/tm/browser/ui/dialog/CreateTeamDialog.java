/*
 * Shows a dialog with a single team-name field. On confirm it rejects an empty name, hides the
 * keyboard, shows a progress dialog and sends the trimmed name to TMB_network.createTeam. The
 * result comes back on the main thread as a pair whose first value is a success flag. On success a
 * toast appears, the positive listener is told and the dialog closes; otherwise the pair's second
 * value is shown as a toast. The progress field holds at most one progress dialog, created by
 * showProgress and cleared by dismissProgress, which each path out of the request calls.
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
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.network.TMB_network;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class CreateTeamDialog extends BaseDialogFragment {

    public static final String TAG = CreateTeamDialog.class.getSimpleName();
    TextView nameText;
    View nameLine;
    EditText nameEdit;
    ImageButton nameDelButton;
    Button okButton;
    Button cancelButton;
    Dialog progress;

    public static CreateTeamDialog newInstance(String tag) {
        CreateTeamDialog fragment = new CreateTeamDialog();
        fragment.createArguments(tag);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        nameText  = fv(R.id.text_name);
        nameLine = fv(R.id.view_name_line);
        nameEdit = fv(R.id.edit_name);
        // Passes a private IME option string that a keyboard may read to choose English as its
        // starting input mode.
        nameEdit.setPrivateImeOptions("defaultInputmode=english;");
        // When the field gains focus, the label takes the main color, the underline appears, and
        // the clear button shows only if there is text. Losing focus hides the line and the
        // button.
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
                // Runs after every edit, including the clear button's setText(""), so the clear
                // button hides as soon as the field is empty. Unlike the focus listener, it does
                // not check focus.
                boolean isEmpty = TextUtils.isEmpty(editable.toString());
                nameDelButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        });
        nameDelButton = fv(R.id.button_name_del);
        // Clearing the text triggers afterTextChanged, which then hides this button.
        nameDelButton.setOnClickListener(v -> {
            if (nameEdit != null)
                nameEdit.setText("");
        });
        cancelButton = fv(R.id.button_negative);
        cancelButton.setOnClickListener(v -> { dismiss(); });
        okButton = fv(R.id.button_positive);
        okButton.setOnClickListener(v -> {
            // checkEmpty has already shown its toast when it returns true, so the click simply
            // ends here.
            if (checkEmpty()) return;

            startCreateTeam();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // On phones the window becomes 80% of the screen width, so 1080 px gives 864 px. On
        // tablets the width from the layout is kept.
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
        return R.layout.dialog_create_team;
    }

    private boolean checkEmpty() {
        // This tests the raw text, before the trimming done in startCreateTeam.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Util.showToast(getActivity(), r.s(R.string.message_empty_team_name), true);
            return true;
        }
        return false;
    }

    private void startCreateTeam() {
        // The keyboard is hidden before the progress dialog appears.
        if (nameEdit != null) Util.hideKeyBoard(nameEdit);
        try {
            showProgress();
            // Surrounding spaces are trimmed before sending, so "  Blue " is sent as "Blue".
            TMB_network.createTeam(nameEdit.getText().toString().trim())
                    .flatMap(teamResult -> Observable.just(teamResult))
                    .doOnError(error -> dismissProgress())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        // observeOn moves this handler to the main thread, where it can touch
                        // views and show toasts.
                        dismissProgress();
                        // If the flag is false, the dialog stays open with the entered name, so
                        // the user can try again.
                        if (result.first) {
                            Util.showToast(getActivity(), r.s(R.string.message_team_create_complete), false);
                            if (positiveListener != null) positiveListener.onDialogPositive(this, TAG);
                            dismiss();
                        } else {
                            Util.showToast(getActivity(), result.second, false);
                        }
                    }, error -> {
                        // Errors are only printed once progress has closed. No toast is shown and
                        // the dialog stays open.
                        dismissProgress();
                        error.printStackTrace();
                    });
        } catch (Exception e) {
            // Catches only exceptions thrown synchronously while building or subscribing the
            // request. Errors raised later reach the subscribe error handler.
            dismissProgress();
            LogUtil.log(e.getMessage());
        }
    }

    private void showProgress() {
        // A call while a progress dialog exists does nothing, so only one is ever shown.
        if (progress == null) {
            progress = Util.Progress(getActivity(), r.s(R.string.title_create_team), false);
            progress.show();
        }
    }

    private void dismissProgress() {
        // On error both doOnError and the error handler call this. The second call does nothing,
        // because progress is already null.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
}
