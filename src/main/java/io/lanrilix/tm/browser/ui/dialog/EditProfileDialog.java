/*
 * Offers three photo actions (camera, album and remove photo). Each one calls the matching method
 * on the static listener, if one is set, and then closes the dialog. onResume sizes the dialog to
 * 80% of the screen width.
 */
package io.lanrilix.tm.browser.ui.dialog;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseDialogFragment;

/**
 * 프로필 메뉴 Modal
 */
public class EditProfileDialog extends BaseDialogFragment {
	
	public final static String TAG = "EditProfileDialog";
	
	LinearLayout cameraLayout;
	LinearLayout albumLayout;
	LinearLayout removeLayout;
	
	public interface EditProfileDialogListener {
		void onCameraButtonClicked();
		void onAlbumButtonClicked();
		void onRemovePhotoButtonClicked();
	}
	/**
	 * Static, so one listener is shared by every instance. setListener on any instance replaces it
	 * for all, and it stays set after the dialog closes.
	 */
	public static EditProfileDialogListener listener;
	
	public static EditProfileDialog newInstance(String tag) {
		EditProfileDialog fragment = new EditProfileDialog();
		fragment.createArguments(tag);
		return fragment;
	}

	public EditProfileDialog() {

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
		// Width is 80% of the screen with no tablet check, e.g. 1080 px gives 864 px.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		lp.width = (int)(displaymetrics.widthPixels * 0.8f);
		getDialog().getWindow().setAttributes(lp);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public int getLayoutId() {
		return R.layout.dialog_edit_profile;
	}
	
	private void initView() {
		albumLayout = fv(R.id.layout_album);
		albumLayout.setOnClickListener(view -> {
				if(listener != null) {
					listener.onAlbumButtonClicked();
				}
				// Dismiss runs even when no listener is set, so a tap always closes the dialog.
				dismiss();
		});
		
		cameraLayout = fv(R.id.layout_camera);
		cameraLayout.setOnClickListener(view -> {
				if(listener != null) {
					listener.onCameraButtonClicked();
				}
				dismiss();
		});
		
		removeLayout = fv(R.id.layout_remove_photo);
		removeLayout.setOnClickListener(view -> {
				if(listener != null) {
					listener.onRemovePhotoButtonClicked();
				}
				dismiss();
		});
	}
	
	/**
	 * Returns this so the call can be chained onto newInstance.
	 */
	public EditProfileDialog setListener(EditProfileDialogListener listener) {
		EditProfileDialog.listener = listener;
		return this;
	}
}
