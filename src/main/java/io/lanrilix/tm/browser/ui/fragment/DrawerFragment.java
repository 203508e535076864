/*
 * Drives a navigation drawer that shows the signed-in user, their teams and an app banner, and
 * passes each button or row tap to a DrawerFragmentListener set through setListener. onCreateView
 * builds and wires the views in initView. setUserVisibleHint then refreshes those views from the
 * login values in sp and the local profile in db each time the drawer becomes visible. The host
 * pushes teams in through setTeamItems and marks a selection through setTeamItem. onOffsetChanged
 * fades the user info and toolbar as the app bar collapses.
 */
package io.lanrilix.tm.browser.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.TeamAdapter;
import io.lanrilix.tm.browser.base.BaseFragment;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.data.TeamItem;

import java.util.ArrayList;

public class DrawerFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener {

	/**
	 * Hands back a new instance on every call, so no views, listener or team list outlive their
	 * activity.
	 */
	public static DrawerFragment newInstance() {
		return new DrawerFragment();
	}

	LinearLayout homeLayout;
	ImageButton settingButton;
	AppBarLayout appBarLayout;
	CollapsingToolbarLayout collapsing;
	ImageView profileImage;
	ImageView userProfileImage;
	TextView nameText;
	TextView userNameText;
	TextView emailText;
	Toolbar toolbar;
	LinearLayout userInfoLayout;
	ImageButton accountLoginButton;
	ImageButton accountManagerButton;

	LinearLayout teamLayout;
	LinearLayout searchTeamButton;
	LinearLayout createTeamButton;
	RecyclerView lv;
	LinearLayoutManager manager;
	TeamAdapter adapter;
	ArrayList<TeamItem> teamItems;

	FrameLayout bannerLayout;
	LottieAnimationView lottie;
	TextView bannerText;


	@Override
	public int getLayoutId() { return R.layout.layout_drawer; }

	/**
	 * Fades last 200 ms. The two fractions are collapse thresholds, where 0 is fully expanded and
	 * 1 fully collapsed, so the user info hides (at 0.7) before the toolbar title appears (at
	 * 0.9).
	 */
	private static final int ALPHA_ANIMATIONS_DURATION              = 200;
	private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS     = 0.7f;
	private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR  = 0.9f;
	/**
	 * These track the last state each fade was sent to, so a fade starts only when a threshold is
	 * crossed and not on every offset callback. They start matching the initial layout: toolbar
	 * hidden, user info shown.
	 */
	private boolean titleVisible = false;
	private boolean containerVisible = true;

	/**
	 * Fades v in from alpha 0 to 1 when visibility is VISIBLE, and out from 1 to 0 for any other
	 * value. setFillAfter keeps the end alpha after the animation, and the view's own visibility
	 * property is never changed.
	 */
	public static void startAlphaAnimation(View v, long duration, int visibility) {
		AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
				? new AlphaAnimation(0f, 1f)
				: new AlphaAnimation(1f, 0f);

		alphaAnimation.setDuration(duration);
		alphaAnimation.setFillAfter(true);
		v.startAnimation(alphaAnimation);
	}

	/**
	 * Null until setListener is called; every click handler checks it before forwarding.
	 */
	DrawerFragmentListener listener;
	public interface DrawerFragmentListener {
		public void onHomeButtonClicked();
		public void onHomeSelected(String teamId);
		public void onAccountManagerButtonClicked();
		public void onTeamManagerButtonClicked(String teamId);
		public void onTeamSearchButtonClicked();
		public void onTeamCreateButtonClicked();
		public void onSettingButtonClicked();
		public void onLoginButtonClicked();
	}

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override public void onCreateView(Bundle savedInstanceState) {
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@SuppressWarnings("deprecation") @Override
	public void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);
		if (isVisible) {
			// Logged in means a non-empty stored token, and each text, button and section below
			// switches on that one flag.
			boolean isLogin = !TextUtils.isEmpty(sp.getLoginToken());
			nameText.setText(isLogin ? sp.getLoginName() : r.s(R.string.tm_browser));
			emailText.setText(isLogin ? sp.getLoginEmail() : r.s(R.string.button_sign_in));
			userNameText.setText(isLogin ? sp.getLoginName() : r.s(R.string.tm_browser));
			accountLoginButton.setVisibility(isLogin ? View.GONE : View.VISIBLE);
			accountManagerButton.setVisibility(isLogin ? View.VISIBLE : View.GONE);


			teamLayout.setVisibility(isLogin ? View.VISIBLE : View.GONE);
			// The home row is hidden on every visible pass, whatever the login state.
			homeLayout.setVisibility(View.GONE);

			// The banner for the file manager package is shown only while that package is not
			// installed.
			boolean isInstalled = Util.isPackageInstalled(getActivity(), Common.PACKAGE_TM_FILEMANAGER);
			bannerLayout.setVisibility(isInstalled ? View.GONE : View.VISIBLE);
			// Looked up again on each visible pass and restarted with a repeat count of 10000 so
			// it keeps looping.
			lottie = fv(R.id.lottie_banner);
			lottie.setRepeatCount(10000);
			lottie.playAnimation();

			if (isLogin) {

				MemberItem me = db.getMyInfo();
				// Fetches the picture only when a local profile row exists and its stored profile
				// is null. The same URL is loaded twice, once per image view, each cropped to a
				// circle through RoundedBitmapDrawable with the group icon as placeholder.
				if (me != null && me.getProfile() == null) {
					Glide.with(this).load(me.getProfileUrl()).asBitmap().centerCrop().placeholder(R.drawable.ic_group_peacock_64).into(new BitmapImageViewTarget(profileImage) {
						@Override protected void setResource(Bitmap resource) {
							RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
							circularBitmapDrawable.setCircular(true);
							profileImage.setImageDrawable(circularBitmapDrawable);
						}
					});
					Glide.with(this).load(me.getProfileUrl()).asBitmap().centerCrop().placeholder(R.drawable.ic_group_peacock_64).into(new BitmapImageViewTarget(userProfileImage) {
						@Override protected void setResource(Bitmap resource) {
							RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
							circularBitmapDrawable.setCircular(true);
							userProfileImage.setImageDrawable(circularBitmapDrawable);
						}
					});
				}

			} else {
				// When signed out, both avatars fall back to the bundled default icon.
				profileImage.setImageResource(R.drawable.ic_tm_avator_color_48);
				userProfileImage.setImageResource(R.drawable.ic_tm_avator_color_48);
			}
		}
	}

	/**
	 * Finds each view, hooks its clicks to the matching listener method and builds the team list.
	 * setUserVisibleHint and setTeamItems depend on the fields assigned here.
	 */
	private void initView() {

		homeLayout = fv(R.id.layout_home);
		homeLayout.setOnClickListener(v -> {
			if (listener != null) listener.onHomeButtonClicked();
		});
		settingButton = fv(R.id.button_setting);
		settingButton.setOnClickListener(v -> {
			if (listener != null) listener.onSettingButtonClicked();
		});
		appBarLayout = fv(R.id.appbar_layout);
		collapsing = fv(R.id.collapsing_toolbar_android_layout);
		profileImage = fv(R.id.image_profile);
		userProfileImage = fv(R.id.image_user_profile);
		nameText = fv(R.id.text_name);
		emailText = fv(R.id.text_email);
		userNameText = fv(R.id.text_user_name);
		toolbar = fv(R.id.toolbar);
		userInfoLayout = fv(R.id.layout_user_info);
		accountLoginButton = fv(R.id.button_account_login);
		accountLoginButton.setOnClickListener(v -> {
			if (listener != null) listener.onLoginButtonClicked();
		});
		accountManagerButton = fv(R.id.button_account_info);
		accountManagerButton.setOnClickListener(v -> {
			if (listener != null) listener.onAccountManagerButtonClicked();
		});
		teamLayout = fv(R.id.layout_team_drawer);
		// Stays hidden until setUserVisibleHint confirms a login.
		teamLayout.setVisibility(View.GONE);
		searchTeamButton = fv(R.id.layout_team_search);
		searchTeamButton.setOnClickListener(v -> {
			if (listener != null) listener.onTeamSearchButtonClicked();
		});
		createTeamButton = fv(R.id.layout_team_create);
		createTeamButton.setOnClickListener(v -> {
			if (listener != null) listener.onTeamCreateButtonClicked();
		});


		appBarLayout.addOnOffsetChangedListener(this);
		// A zero-length fade with fill-after makes the toolbar transparent at once, matching
		// titleVisible starting false.
		startAlphaAnimation(toolbar, 0, View.INVISIBLE);

		lv = fv(R.id.lv_team_drawer);
		teamItems = new ArrayList<>();
		// A one-column grid behaves as a vertical list.
		manager = new GridLayoutManager(getActivity(), 1);
		lv.setLayoutManager(manager);
		adapter = new TeamAdapter(getActivity(), R.layout.item_team_drawer, teamItems, new TeamAdapter.TeamAdapterListener() {
			@Override public void OnItemClick(int position, TeamItem item) {
				// Saves the tapped team as current before telling the listener, so anything that
				// reads sp in response already sees the new id.
				sp.setCurrentTeamId(item.getTeamId());
				if (listener != null) listener.onHomeSelected(item.getTeamId());

			}

			@Override public void OnItemLongClick(int position, TeamItem item) {
			}

			@Override public void onInfoButtonClicked(int position, TeamItem item) {
				if (listener != null) listener.onTeamManagerButtonClicked(item.getTeamId());
			}
		});
		lv.setAdapter(adapter);


		bannerLayout = fv(R.id.layout_banner_tmfm);
		bannerLayout.setOnClickListener(v -> Util.launchApp(getActivity(), Common.PACKAGE_TM_FILEMANAGER));
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// Turns the offset into a collapse fraction. With a scroll range of 300 and an offset of
		// -240, percentage is 0.8: this hides the user info (at or above 0.7) but keeps the
		// toolbar title hidden (below 0.9).
		int maxScroll = appBarLayout.getTotalScrollRange();
		float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

		handleAlphaOnTitle(percentage);
		handleToolbarTitleVisibility(percentage);
	}

	private void handleToolbarTitleVisibility(float percentage) {
		if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {

			if(!titleVisible) {
				startAlphaAnimation(toolbar, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
				titleVisible = true;
			}

		} else {

			if (titleVisible) {
				startAlphaAnimation(toolbar, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
				titleVisible = false;
			}
		}
	}

	private void handleAlphaOnTitle(float percentage) {
		if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
			if(containerVisible) {
				startAlphaAnimation(userInfoLayout, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
				containerVisible = false;
			}

		} else {

			if (!containerVisible) {
				startAlphaAnimation(userInfoLayout, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
				containerVisible = true;
			}
		}
	}

	/**
	 * Stores the id as the current team and redraws the rows without changing the list.
	 */
	public void setTeamItem(String teamId) {
		sp.setCurrentTeamId(teamId);
		adapter.notifyDataSetChanged();
	}

	public void setTeamItems(ArrayList<TeamItem> list) {
		// Does nothing before initView has built the adapter.
		if (adapter == null) return;
		if (teamItems == null) teamItems = new ArrayList<>();
		teamItems.clear();
		// teamItems is the list given to TeamAdapter in initView, so it is refilled in place
		// rather than replaced.
		teamItems.addAll(list);

		boolean isLeader = false;
		// isLeader ends true if the user leads any team, and the create button is then hidden.
		for (TeamItem team : teamItems) { isLeader = team.isTeamLeader(); if (isLeader) break; }
		if (createTeamButton != null) createTeamButton.setVisibility(isLeader ? View.GONE : View.VISIBLE);

		// Added after the leader check, so this private entry's leader role never hides the create
		// button; it always sits at position 0.
		teamItems.add(0, new TeamItem().setName("me (private)").setMyRole("leader").setTeamId(Common.TMBR_PRIVATE_TEAM_ID));
		adapter.notifyDataSetChanged();
	}

	public void setListener(DrawerFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public void handleApiMessage(Message msg) {
	}
}
