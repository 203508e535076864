/*
 * Base for the app's dialog fragments. onAttach finds the dismiss, positive and negative listeners
 * on the target fragment, or otherwise on the activity, unless they are already set. onCreate
 * takes the shared controllers and restores the dialog tag and the Back-dispatch flag.
 * onCreateView inflates getLayoutId and then calls the abstract onCreateView(Bundle) hook. The
 * dialog has no title bar, a transparent background and a 600-pixel width, and it hides the
 * keyboard of the subclass's edit texts before it is cancelled or dismissed. The one-argument
 * setCancelable ties Back dispatch to cancelability: a dialog that cannot be cancelled passes Back
 * to its activity.
 */
package io.lanrilix.tm.browser.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import io.lanrilix.tm.browser.BaseApplication;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.network.Api;

public abstract class BaseDialogFragment extends DialogFragment implements Api.ApiListener {

    /**
     * The argument key under which createArguments stores the tag and onCreate reads it back.
     */
    protected static final String DIALOG_TAG = "DIALOG_TAG";
    private static final String DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED = "dispatch_to_activity_on_back_pressed";
    public interface DialogDismissListener {
        void onDialogDismiss(BaseDialogFragment dialog, String dialogTag, boolean byButtonClick);
    }

    public interface DialogPositiveListener {
        void onDialogPositive(BaseDialogFragment dialog, String dialogTag);
    }

    public interface DialogNegativeListener {
        void onDialogNegative(BaseDialogFragment dialog, String dialogTag);
    }

    public interface BaseFragmentCreator<T extends BaseFragment> {
        T create();

        int getFrameId();
    }

    protected TextView dialogTitleText;
    protected View dialogCloseButton;
    /**
     * This value is passed to the dismiss listener as byButtonClick. This class only reads it, and
     * it starts false.
     */
    protected boolean byCloseButton = false;
    protected DialogDismissListener dismissListener;
    protected DialogPositiveListener positiveListener;
    protected DialogNegativeListener negativeListener;
    protected BaseApplication app;
    protected SPController sp;
    protected DBController db;
    protected BaseApplication.ResourceWrapper r;
    protected String tag;

    private View rootView;

    private boolean softCancel;
    private boolean dispatchToActivityOnBackPressed = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A target fragment takes priority: when one is set, the activity is not checked, even for
        // interfaces the target lacks. Listeners set through the setters before attach are kept.
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            if (fragment instanceof DialogDismissListener && dismissListener == null) {
                dismissListener = (DialogDismissListener) fragment;
            }

            if (fragment instanceof DialogPositiveListener && positiveListener == null) {
                positiveListener = (DialogPositiveListener) fragment;
            }

            if (fragment instanceof DialogNegativeListener && negativeListener == null) {
                negativeListener = (DialogNegativeListener) fragment;
            }
        } else {
            if (activity instanceof DialogDismissListener && dismissListener == null) {
                dismissListener = (DialogDismissListener) activity;
            }

            if (activity instanceof DialogPositiveListener && positiveListener == null) {
                positiveListener = (DialogPositiveListener) activity;
            }

            if (activity instanceof DialogNegativeListener && negativeListener == null) {
                negativeListener = (DialogNegativeListener) activity;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (BaseApplication) getActivity().getApplication();
        sp = app.getSPController();
        db = app.getDBController();
        r = app.getResourceWrapper();

        // If the key is absent, tag keeps its current value.
        if (getArguments() != null) tag = getArguments().getString(DIALOG_TAG, tag);

        // The flag is restored on recreation so that Back dispatch survives a configuration
        // change.
        if (savedInstanceState != null) {
            dispatchToActivityOnBackPressed = savedInstanceState.getBoolean(DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must be set before the hook runs, so that fv works inside it.
        rootView = inflater.inflate(getLayoutId(), container, false);

        onCreateView(savedInstanceState);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // With no title bar and a transparent window background, the layout's own background is
        // the only visible frame.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back goes to the activity only when dispatch is on, once per press on key-up.
                // Returning false still leaves the dialog's own Back handling in place, which does
                // nothing while it is not cancelable.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && dispatchToActivityOnBackPressed) {
                    BaseDialogFragment.this.getActivity().onBackPressed();
                    return false;
                }

                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore it.
        outState.putBoolean(DISPATCH_TO_ACTIVITY_ON_BACK_PRESSED, dispatchToActivityOnBackPressed);
    }

    @Override
    public BaseActivity getApiActivity() {
        return null;
    }

    @Override
    public FragmentManager getApiFragmentManager() {
        return null;
    }

    @Override
    public void handleApiMessage(Message msg) {}

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs after the framework's own dismissal, on every path that reaches
        // onDismiss.
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDialogDismiss(this, tag, byCloseButton);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The keyboard is hidden before the framework handles the cancel.
        hideKeyboard();

        super.onCancel(dialog);
    }

    @Override
    public void dismiss() {
        hideKeyboard();

        // Any exception from the framework's dismiss is swallowed, so a dismiss the framework
        // rejects does nothing.
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists once the dialog has started, so the width is set here. It is 600 raw
        // pixels, whatever the screen density.
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = 600; // width in pixel
        getDialog().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void dismissAllowingStateLoss() {
        hideKeyboard();

        try {
            super.dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // A dialog that can be cancelled leaves Back to the dialog, while one that cannot passes
        // Back to the activity.
        super.setCancelable(cancelable);
        if (cancelable) {
            dispatchToActivityOnBackPressed = false;
        } else {
            dispatchToActivityOnBackPressed = true;
        }
    }

    /**
     * Sets cancelability and Back dispatch independently, for dialogs that need another
     * combination.
     */
    public void setCancelable(boolean cancelable, boolean dispatchToActivityOnBackPressed) {
        super.setCancelable(cancelable);
        this.dispatchToActivityOnBackPressed = dispatchToActivityOnBackPressed;
    }

    public void setPositiveListener(DialogPositiveListener listener) {
        this.positiveListener = listener;
    }

    public void setNegativeListener(DialogNegativeListener listener) {
        this.negativeListener = listener;
    }

    public void setDismissListener(DialogDismissListener listener) {
        this.dismissListener = listener;
    }

    public String getDialogTag() {
        return tag;
    }

    public abstract int getLayoutId();

    public abstract void onCreateView(Bundle savedInstanceState);

    /**
     * A null tag becomes the subclass's simple name. The tag is stored both in the field and in
     * new arguments, which replace any earlier ones, so onCreate can read it back after
     * recreation.
     */
    protected Bundle createArguments(String tag) {
        if (tag == null) {
            tag = getDefaultTag();
        }

        this.tag = tag;

        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_TAG, tag);
        setArguments(bundle);

        return bundle;
    }

    protected <T extends BaseFragment> T ff(String name) {
        return Util.ff(getFragmentManager(), name);
    }

    protected <T extends BaseDialogFragment> T fdf(String name) {
        return Util.fdf(getFragmentManager(), name);
    }

    protected void hdf(String name) {
        Util.hdf(getFragmentManager(), name);
    }

    protected void sdf(BaseDialogFragment baseDialogFragment) {
        Util.sdf(getFragmentManager(), baseDialogFragment);
    }

    /**
     * Searches the inflated layout, so it works only after onCreateView has set rootView.
     */
    protected <T extends View> T fv(int id) {
        try {
            return (T) rootView.findViewById(id);
        } catch (ClassCastException e) {
            return null;
        }
    }

    protected void log(String msg) {
        LogUtil.log(getDefaultTag(), msg);
    }

    protected void log(Throwable e) {
        LogUtil.log(getDefaultTag(), e);
    }

    /**
     * The runtime subclass's simple name, used as the default dialog tag and as the log tag.
     */
    private String getDefaultTag() {
        return BaseDialogFragment.this.getClass().getSimpleName();
    }

    /**
     * Does nothing unless a subclass returns edit texts from getEditTexts. Null entries are
     * skipped.
     */
    private void hideKeyboard() {
        EditText[] editTexts = getEditTexts();
        if (editTexts != null) {
            for (EditText editText : editTexts) {
                if (editText != null) {
                    Util.hideKeyBoard(editText);
                }
            }
        }
    }

    /**
     * Override this to list the fields whose keyboard should close on dismiss or cancel. The
     * default null means none.
     */
    protected EditText[] getEditTexts() {
        return null;
    }
}
