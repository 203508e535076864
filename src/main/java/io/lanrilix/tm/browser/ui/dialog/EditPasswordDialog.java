/*
 * Shows a three-field change-password form, checks it locally and submits it through
 * TMB_network.changePassword, with a progress dialog up while the request runs. initView wires
 * each field's focus and text listeners and the buttons. The OK button runs checkEmpty, and only
 * when that finds nothing wrong does it call resetPassword. A failed check or a rejected change
 * turns the matching label and underline red and shows a toast. A successful change notifies
 * positiveListener with the tag and closes the dialog. showProgress and dismissProgress share the
 * progress field, so only one progress dialog is open at a time.
 */
package io.lanrilix.tm.browser.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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

public class EditPasswordDialog extends BaseDialogFragment {
	
	public final static String TAG = "EditPasswordDialog";
	
	TextView passwordText;
	View passwordLine;
	EditText passwordEdit;
	ImageButton passwordDelButton;
	TextView passwordNewText;
	View passwordNewLine;
	EditText passwordNewEdit;
	ImageButton passwordNewDelButton;
	TextView passwordConfirmText;
	View passwordConfirmLine;
	EditText passwordConfirmEdit;
	ImageButton passwordConfirmDelButton;
	Button okButton;
	Button cancelButton;
	/**
	 * Non-null only while a progress dialog is showing; dismissProgress sets it back to null so
	 * the next showProgress builds a fresh one.
	 */
	Dialog progress;

	public static EditPasswordDialog newInstance(String tag) {
		EditPasswordDialog fragment = new EditPasswordDialog();
		fragment.createArguments(tag);
		return fragment;
	}

	public EditPasswordDialog() {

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
		// On non-tablets the dialog width is pinned to 80% of the screen width, e.g. 1080 px
		// becomes 864 px; on tablets the layout's own width is left in place.
		if(!Util.isTablet(getActivity())) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
			lp.width = (int)(displaymetrics.widthPixels * 0.8f);
			getDialog().getWindow().setAttributes(lp);
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public int getLayoutId() {
		return R.layout.dialog_edit_password;
	}
	
	private void initView() {
		
		passwordText = fv(R.id.text_password);
    	passwordLine = fv(R.id.view_password_line);
    	passwordEdit = fv(R.id.edit_password);
    	// A focused field gets the main label color and a visible underline, and losing focus
    	// hides the underline and dims the label. The delete button shows only while the field is
    	// focused and holds text.
    	passwordEdit.setOnFocusChangeListener((view, hasFocus) -> {
			passwordText.setTextColor(r.c(getActivity(), hasFocus ? R.color.main : R.color.main_tm));
			// Resetting the background to main here also clears a red underline left by checkEmpty
			// or a rejected change once the field gains or loses focus.
			passwordLine.setBackgroundResource(R.color.main);
			passwordLine.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			passwordDelButton.setVisibility(hasFocus && !TextUtils.isEmpty(passwordEdit.getText().toString()) ? View.VISIBLE : View.GONE);
		});
    	// Unlike the focus listener, this shows the delete button whenever the field has text,
    	// whether or not it is focused.
    	passwordEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				boolean empty = TextUtils.isEmpty(s.toString());
				passwordDelButton.setVisibility(empty ? View.GONE : View.VISIBLE);
			}
		});
    	
    	// Clears the current-password field; the text watcher then hides this button again because
    	// the text is now empty.
    	passwordDelButton = fv(R.id.button_password_del);
    	passwordDelButton.setOnClickListener(v -> {
				if (passwordEdit != null) {
					passwordEdit.setText("");
				}
		});
    	
    	passwordNewText = fv(R.id.text_password_new);
    	passwordNewLine = fv(R.id.view_password_new_line);
    	passwordNewEdit = fv(R.id.edit_password_new);
    	// Same focus handling as the current-password row, applied to the new-password row.
    	passwordNewEdit.setOnFocusChangeListener((view, hasFocus) -> {
			passwordNewText.setTextColor(r.c(getActivity(), hasFocus ? R.color.main : R.color.main_tm));
			passwordNewLine.setBackgroundResource(R.color.main);
			passwordNewLine.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			passwordNewDelButton.setVisibility(hasFocus && !TextUtils.isEmpty(passwordNewEdit.getText().toString()) ? View.VISIBLE : View.GONE);
		});
    	passwordNewEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				boolean empty = TextUtils.isEmpty(s.toString());
				passwordNewDelButton.setVisibility(empty ? View.GONE : View.VISIBLE);
			}
		});
    	
    	passwordNewDelButton = fv(R.id.button_password_new_del);
    	passwordNewDelButton.setOnClickListener(v -> {
				if (passwordNewEdit != null) {
					passwordNewEdit.setText("");
				}
		});
    	
    	passwordConfirmText = fv(R.id.text_password_confirm);
    	passwordConfirmLine = fv(R.id.view_password_confirm_line);
    	passwordConfirmEdit = fv(R.id.edit_password_confirm);
    	// Same focus handling again, for the confirmation row.
    	passwordConfirmEdit.setOnFocusChangeListener((view, hasFocus) -> {
			passwordConfirmText.setTextColor(r.c(getActivity(), hasFocus ? R.color.main : R.color.main_tm));
			passwordConfirmLine.setBackgroundResource(R.color.main);
			passwordConfirmLine.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			passwordConfirmDelButton.setVisibility(hasFocus && !TextUtils.isEmpty(passwordConfirmEdit.getText().toString()) ? View.VISIBLE : View.GONE);
		});
    	passwordConfirmEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				boolean empty = TextUtils.isEmpty(s.toString());
				passwordConfirmDelButton.setVisibility(empty ? View.GONE : View.VISIBLE);
			}
		});
    	
    	passwordConfirmDelButton = fv(R.id.button_password_confirm_del);
    	passwordConfirmDelButton.setOnClickListener(v -> {
				if (passwordConfirmEdit != null) {
					passwordConfirmEdit.setText("");
				}
		});
    	
    	okButton = fv(R.id.button_positive);
    	// Submission happens only when checkEmpty returns false; any failed check has already
    	// marked its field and shown a toast.
    	okButton.setOnClickListener(view -> {
				if(checkEmpty()) {
					return;
				}
				resetPassword();
		});
    	
    	cancelButton = fv(R.id.button_negative);
    	// Cancel closes the dialog without calling positiveListener.
    	cancelButton.setOnClickListener(view -> dismiss());
    	
	}
	
	/**
	 * Returns true when the form must not be sent. The checks run in a fixed order and stop at the
	 * first failure, so each press marks one field red and shows one toast. The order is: current
	 * password empty, new password blank after trimming, new password shorter than 6 characters
	 * after trimming, confirmation empty, then new and confirmation differing.
	 */
	private boolean checkEmpty() {
		
		if(TextUtils.isEmpty(passwordEdit.getText().toString())) {
			passwordText.setTextColor(r.c(getActivity(), R.color.red_a100));
			passwordLine.setBackgroundResource(R.color.red_a100);
			passwordLine.setVisibility(View.VISIBLE);
			Util.showToast(getActivity(), r.s(R.string.message_empty_current_password), true);
			return true;
		}
		
		// Example: a new password of three spaces is blank after trim and fails here, so it never
		// reaches the length check below.
		if(TextUtils.isEmpty(passwordNewEdit.getText().toString().trim())) {
			passwordNewText.setTextColor(r.c(getActivity(), R.color.red_a100));
			passwordNewLine.setBackgroundResource(R.color.red_a100);
			passwordNewLine.setVisibility(View.VISIBLE);
			Util.showToast(getActivity(), r.s(R.string.message_empty_new_password), true);
			return true;
		}
		
		// The length is counted on the trimmed text, which resetPassword sends.
		if(passwordNewEdit.getText().toString().trim().length() < 6) {
			passwordNewText.setTextColor(r.c(getActivity(), R.color.red_a100));
			passwordNewLine.setBackgroundResource(R.color.red_a100);
			passwordNewLine.setVisibility(View.VISIBLE);
			Util.showToast(getActivity(), r.s(R.string.hint_password), true);
			return true;
		}
		
		if(TextUtils.isEmpty(passwordConfirmEdit.getText().toString())) {
			passwordConfirmText.setTextColor(r.c(getActivity(), R.color.red_a100));
			passwordConfirmLine.setBackgroundResource(R.color.red_a100);
			passwordConfirmLine.setVisibility(View.VISIBLE);
			Util.showToast(getActivity(), r.s(R.string.message_empty_confirm_password), true);
			return true;
		}
		
		// Compared exactly, including case and spaces, so "secret1" and "Secret1" do not match.
		if(!passwordNewEdit.getText().toString().equals(passwordConfirmEdit.getText().toString())) {
			passwordConfirmText.setTextColor(r.c(getActivity(), R.color.red_a100));
			passwordConfirmLine.setBackgroundResource(R.color.red_a100);
			passwordConfirmLine.setVisibility(View.VISIBLE);
			Util.showToast(getActivity(), r.s(R.string.message_wrong_confirm_password), true);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sends the trimmed current, new and confirmation passwords and handles the reply on the main
	 * thread. The reply carries a success flag in first and a message in second.
	 */
	private void resetPassword() {
		showProgress();
		try {
			// Progress is dismissed on every path. doOnError and the error callback both call
			// dismissProgress, which does nothing the second time because progress is already
			// null. The catch covers exceptions thrown while building the chain.
			TMB_network.changePassword(passwordEdit.getText().toString().trim(), passwordNewEdit.getText().toString().trim(), passwordConfirmEdit.getText().toString().trim())
			.flatMap(Observable::just)
			.doOnError(e -> dismissProgress())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(response -> {
				dismissProgress();
				// The new password is read from the field again when the reply arrives rather than
				// captured before the request.
				if(response.first) {
					// The trimmed new password is passed on to setLoginPassword only when
					// isAutoLogin is true.
					if(sp.isAutoLogin()) {
						sp.setLoginPassword(passwordNewEdit.getText().toString().trim());
					}
					// The listener is called with this dialog and tag before dismiss closes it.
					if (positiveListener != null) {
						positiveListener.onDialogPositive(this, tag);
					}
					dismiss();
				} else {
					// A rejected change marks the current-password row red and shows the message
					// returned in second.
					passwordText.setTextColor(r.c(getActivity(), R.color.red_a100));
					passwordLine.setBackgroundResource(R.color.red_a100);
					passwordLine.setVisibility(View.VISIBLE);
					Util.showToast(getActivity(), response.second, false);
				}
			}, error -> {
				dismissProgress();
				error.printStackTrace();
			});
		} catch (Exception e) {
			e.printStackTrace();
			dismissProgress();
		}
	}
	
	/**
	 * The null check keeps repeated calls from opening a second progress dialog.
	 */
	private void showProgress() {
		if(progress == null) {
			progress = Util.Progress(getActivity(), r.s(R.string.title_reset_password), false);
			progress.show();
		}
	}
	
	private void dismissProgress() {
		if(progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

}
