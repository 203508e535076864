/*
 * Shows the home menu as a near full-screen dialog whose rows forward taps to the static listener
 * and then close it. Which rows appear depends on the browser and addReading flags given to
 * newInstance and on isPrivateMode. onSaveInstanceState and onCreate carry the two flags across
 * re-creation under the keys "browser" and "addReading". The two close buttons dismiss without any
 * listener call.
 */
package io.lanrilix.tm.browser.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseDialogFragment;
import io.lanrilix.tm.browser.common.Util;

/**
 * 홈 메뉴 Modal
 */
public class HomeMenuPopup extends BaseDialogFragment {
	
	public final static String TAG = "HomeMenuPopup";
	
	LinearLayout newTabLayout;
	LinearLayout addBookmarkLayout;
	LinearLayout addReadingLayout;
	LinearLayout videosLayout;
	LinearLayout bookmarksLayout;
	LinearLayout readingLayout;
	LinearLayout memosLayout;
	
	LinearLayout shareLayout;
	LinearLayout historyLayout;
	LinearLayout myAppsLayout;
	private Context context;
	private boolean browser;
	private boolean addReading;
	
	public interface HomeMenuPopupListener {
		void onNewTabButtonClicked();
		void onAddBookmarkButtonClicked();
		void onAddReadingButtonClicked();
		void onVideosButtonClicked();
		void onBookmarksButtonClicked();
		void onReadingButtonClicked();
		void onMemosButtonClicked();
		
	}
	/**
	 * Static and shared across instances: setListener on any instance replaces it for all, and it
	 * remains set after dismissal.
	 */
	public static HomeMenuPopupListener listener;
	
	/**
	 * context, browser and addReading are kept only in fields, not in the arguments bundle; the
	 * flags are kept in the saved state. An instance made through the no-arg constructor has both
	 * flags false.
	 */
	public static HomeMenuPopup newInstance(String tag, Context context, boolean browser, boolean addReading) {
		HomeMenuPopup fragment = new HomeMenuPopup();
		fragment.context = context;
		fragment.browser = browser;
		fragment.addReading = addReading;
		fragment.createArguments(tag);
		return fragment;
	}

	public HomeMenuPopup() {

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// savedInstanceState is null on first creation, so the flags set by newInstance are kept.
		// On re-creation they are read back under the same keys that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			browser = savedInstanceState.getBoolean("browser");
			addReading = savedInstanceState.getBoolean("addReading");
		}
	}
	
	@Override
	public void onCreateView(Bundle savedInstanceState) {
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		// Width and height fill the screen minus fixed dp margins. For example, if 12 dp converted
		// to 36 px on a 1080 px wide screen, the width would be 1044 px.
		lp.width = displaymetrics.widthPixels - (int)(Util.convertDpToPixel(12, getActivity()));
		lp.height = displaymetrics.heightPixels - (int)(Util.convertDpToPixel(36, getActivity()));
		getDialog().getWindow().setAttributes(lp);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("browser", browser);
        outState.putBoolean("addReading", addReading);
    }
	
	@Override
	public int getLayoutId() {
		return R.layout.pop_menu_home;
	}
	
	private void initView() {
		newTabLayout = fv(R.id.layout_new_tab);
		// The new-tab and add-bookmark rows appear only when browser is true.
		newTabLayout.setVisibility(browser ? View.VISIBLE : View.GONE);
		newTabLayout.setOnClickListener(view -> {
					if(listener != null) {
						listener.onNewTabButtonClicked();
					}
					dismiss();
			});
		addBookmarkLayout = fv(R.id.layout_add_bookmark);
		addBookmarkLayout.setVisibility(browser ? View.VISIBLE : View.GONE);
		addBookmarkLayout.setOnClickListener(view -> {
				if(listener != null) {
					listener.onAddBookmarkButtonClicked();
				}
				dismiss();
		});
		addReadingLayout = fv(R.id.layout_add_readinglist);
		// Controlled by addReading alone, independent of browser.
		addReadingLayout.setVisibility(addReading ? View.VISIBLE : View.GONE);
		addReadingLayout.setOnClickListener(view -> {
				if(listener != null) {
					listener.onAddReadingButtonClicked();
				}
				dismiss();
		});
		// The videos, bookmarks and reading-list rows are not switched by any flag here.
		videosLayout = fv(R.id.layout_video);
		videosLayout.setOnClickListener(view -> {
				if(listener != null) {
					listener.onVideosButtonClicked();
				}
				dismiss();
		});
		bookmarksLayout = fv(R.id.layout_bookmarks);
		bookmarksLayout.setOnClickListener(view -> {
				if(listener != null) {
					listener.onBookmarksButtonClicked();
				}
				dismiss();
		});
		readingLayout = fv(R.id.layout_readinglist);
		readingLayout.setOnClickListener(view -> {
				if(listener != null) {
					listener.onReadingButtonClicked();
				}
				dismiss();
		});
		memosLayout = fv(R.id.layout_memos);
		// The memos row is hidden when isPrivateMode reports true.
		memosLayout.setVisibility(sp.isPrivateMode() ? View.GONE : View.VISIBLE);
		memosLayout.setOnClickListener(view -> {
					if(listener != null) {
						listener.onMemosButtonClicked();
					}
					dismiss();
			});
		
		// Both close buttons only dismiss; no listener method is called.
		fv(R.id.button_close).setOnClickListener(view -> dismiss());
		fv(R.id.button_close2).setOnClickListener(view -> dismiss());
	}
	
	/**
	 * Returns this so the call can be chained after newInstance.
	 */
	public HomeMenuPopup setListener(HomeMenuPopupListener listener) {
		HomeMenuPopup.listener = listener;
		return this;
	}
}
