/*
 * A general message dialog with an optional title, message, notice text, progress bar and up to
 * two buttons. Each setter stores its value in a field and, once the views exist, applies it at
 * once. Setters called before onCreateView only store, and initializeViews replays every stored
 * value through the same setters. The fields are written to the saved state and restored in
 * onCreate, so a re-created dialog shows the same content. Either button calls its listener with
 * tag when one is set, then dismisses.
 */
package io.lanrilix.tm.browser.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseDialogFragment;
import io.lanrilix.tm.browser.common.Util;

public class MessageDialog extends BaseDialogFragment {
    public static final String TAG = MessageDialog.class.getSimpleName();

    /**
     * Bundle keys for the saved state; each field below is saved and restored under its own key.
     */
    private static final String TAG_TITLE = "title";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_POSITIVE_LABEL = "positive_label";
    private static final String TAG_NEGATIVE_LABEL = "negative_label";
    private static final String TAG_SHOW_PROGRESS = "show_progress";
    private static final String TAG_NOTI = "noti";

    private String title;
    private String message;
    private String positiveLabel;
    private String negativeLabel;
    private boolean showProgress;

    private String noti;

    public static MessageDialog newInstance(String reqDialogId) {

        MessageDialog d = new MessageDialog();
        d.createArguments(reqDialogId);
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(TAG_TITLE);
            message = savedInstanceState.getString(TAG_MESSAGE);
            positiveLabel = savedInstanceState.getString(TAG_POSITIVE_LABEL);
            negativeLabel = savedInstanceState.getString(TAG_NEGATIVE_LABEL);
            showProgress = savedInstanceState.getBoolean(TAG_SHOW_PROGRESS);
            noti = savedInstanceState.getString(TAG_NOTI);
        } else {
            // Keeps a title set before onCreate; otherwise it becomes empty, which hides the title
            // bar (see setTitle).
            if (title == null) {
                title = "";
            }
        }
    }

    private TextView titleText;
    private LinearLayout titleLayout;
    private TextView messageText;
    private ProgressBar progressBar;
    private View buttonLayout;
    private Button positiveButton;
    private Button negativeButton;
    private TextView notiText;
    @Override
    public void onCreateView(Bundle savedInstanceState) {
        titleText = fv(R.id.text_dlg_title);
        titleLayout = fv(R.id.layout_dlg_title);

        messageText = fv(R.id.text_message);
        progressBar = fv(R.id.progress);

        buttonLayout = fv(R.id.layout_button);

        positiveButton = fv(R.id.button_positive);
        negativeButton = fv(R.id.button_negative);

        notiText = fv(R.id.text_noti);

        // Must run after every lookup above, since the replayed setters touch all of these views.
        initializeViews();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_message;
    }

    @Override
    public void onResume() {
        super.onResume();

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
        outState.putString(TAG_TITLE, title);
        outState.putString(TAG_MESSAGE, message);
        outState.putString(TAG_POSITIVE_LABEL, positiveLabel);
        outState.putString(TAG_NEGATIVE_LABEL, negativeLabel);
        outState.putBoolean(TAG_SHOW_PROGRESS, showProgress);
        outState.putString(TAG_NOTI, noti);
    }

    public MessageDialog setTitle(String title) {
        this.title = title;
        // isViewCreated stays false until onCreateView has assigned negativeButton, so here the
        // value is only stored for initializeViews to apply later.
        if (!isViewCreated()) {
            return this;
        }

        if (title != null) {
            titleText.setText(title);
        }
        // null hides the text itself, while the whole title bar is hidden for both null and empty.
        // Title "" leaves titleText visible but titleLayout gone, so nothing shows; "Notice" shows
        // both.
        titleText.setVisibility(title != null ? View.VISIBLE : View.GONE);
        titleLayout.setVisibility(TextUtils.isEmpty(title)?View.GONE : View.VISIBLE);
        return this;
    }

    public MessageDialog setMessage(String message) {


        this.message = message;
        if (!isViewCreated()) {
            return this;
        }

        // null clears the text rather than leaving the previous message in place.
        messageText.setText(message!=null? message : "");
        return this;
    }

    public MessageDialog setNoti(String noti) {

        this.noti = noti;
        if (!isViewCreated()) {
            return this;
        }

        // A null notice keeps the old text in the view but hides it.
        if (noti != null) {
            notiText.setText(noti);
        }
        notiText.setVisibility(noti != null ? View.VISIBLE : View.GONE);
        return this;
    }

    public MessageDialog setPositiveLabel(String positiveLabel) {

        this.positiveLabel = positiveLabel;
        if (!isViewCreated()) {
            return this;
        }

        if (positiveLabel != null) {
            positiveButton.setText(positiveLabel);
        }
        positiveButton.setVisibility(positiveLabel != null ? View.VISIBLE : View.GONE);
        // Re-evaluates the button row, since it depends on both label fields and one of them just
        // changed.
        setButtonLayout();
        return this;
    }

    public MessageDialog setNegativeLabel(String negativeLabel) {

        this.negativeLabel = negativeLabel;
        if (!isViewCreated()) {
            return this;
        }

        if (negativeLabel != null) {
            negativeButton.setText(negativeLabel);
        }
        negativeButton.setVisibility(negativeLabel != null ? View.VISIBLE : View.GONE);
        setButtonLayout();
        return this;
    }

    public MessageDialog showProgress(boolean showProgress) {
        this.showProgress = showProgress;
        if (!isViewCreated()) {
            return this;
        }

        // Only toggles the progress bar; the buttons and message stay as they were set.
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        return this;
    }

    private void initializeViews() {
        // The listener runs first, then the dialog dismisses; with no listener the click just
        // closes the dialog.
        positiveButton.setOnClickListener(v -> {
            if (positiveListener != null) {
                positiveListener.onDialogPositive(MessageDialog.this, tag);
            }
            dismiss();
        });

        negativeButton.setOnClickListener(v -> {
            if (negativeListener != null) {
                negativeListener.onDialogNegative(MessageDialog.this, tag);
            }
            dismiss();
        });
        // Replays the stored values. Each label setter recomputes the row from both label fields,
        // so after the chain the row reflects both labels.
        setTitle(title)
                .setMessage(message)
                .setPositiveLabel(positiveLabel)
                .setNegativeLabel(negativeLabel)
                .showProgress(showProgress)
                .setNoti(noti);
    }

    private boolean isViewCreated() {
        return negativeButton != null;
    }

    private void setButtonLayout() {
        // Hidden only when both labels are null; an empty label still counts and keeps the row
        // visible. For example, positive "OK" with negative null shows the row with only OK.
        buttonLayout.setVisibility((positiveLabel == null && negativeLabel == null) ? View.GONE : View.VISIBLE);
    }
}
