/*
 * Binds feed entries of four kinds (video, bookmark, memo and reading list) into recycler rows,
 * choosing for each entry type which texts, thumbnails and type icon the row shows. The
 * constructor keeps the caller's list and the login id, and switches selection to multiple choice.
 * onCreateViewHolder inflates the row layout, caches its child views in a FeedingHolder, and wires
 * a click that passes the position and its entry to the listener. onBindViewHolder then fills
 * those cached views each time a row is shown or reused. setDeleteMode stores a flag, clears the
 * selection and redraws every row.
 */
package io.lanrilix.tm.browser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.FeedingItem;

import java.util.ArrayList;

public class FeedingAdapter extends ReSelectableAdapter<FeedingItem, FeedingAdapter.FeedingHolder> {
	private Context context;
	private ArrayList<FeedingItem> items = new ArrayList<>();

	private boolean deleteMode = false;
	/**
	 * Compared in onBindViewHolder with each entry's creator id, so it must be non-null before the
	 * first bind.
	 */
	private String loginId;

	public FeedingAdapter(Context context, int layoutId, String loginId, ArrayList<FeedingItem> items, FeedingAdapterListener listener) {
		super(layoutId, items, context);

		this.context = context;
		// This field refers to the caller's list, and binds and clicks read from it. After
		// changing that list, tell the adapter so the rows are refreshed.
		this.items = items;
		// Assigns the inherited listener field. It may be null, which the click handler checks
		// before forwarding.
		this.listener = listener;
		this.loginId = loginId;

		setSelectMode(CHOICE_MULTIPLE);
	}

	@Override
	public void onBindViewHolder(final FeedingHolder holder, int position) {
		final FeedingItem feedingItem = items.get(position);

		String regDate = feedingItem.getRegDate();
		String relativeTime = "";

		// Private-team entries keep their date as a number string, parsed here with
		// Long.parseLong, which throws NumberFormatException on non-numeric text. Other teams pass
		// the raw string to the String overload of Util.getDay. A null team id throws
		// NullPointerException.
		if(feedingItem.getTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
			relativeTime = Util.getDay(Long.parseLong(regDate));
		} else {
			relativeTime = Util.getDay(regDate);
		}


		holder.date.setText(relativeTime);


		// Defaults used when the entry's payload is null or its type matches no case: empty title,
		// user and type text, and the bookmark icon. The three flags are read after the switch to
		// pick line limits and the visibility of the content image.
		String bookmarkType = "";
		int iconResId = R.drawable.ic_round_bookmarks_peacock_18;
		String bookmarkName = "";
		String userName = "";
		String userId = "";

		boolean video = false;
		boolean reader = false;
		boolean memo = false;

		// Rows are recycled, so the content line is shown again and image loads still pending for
		// the earlier item are cancelled here, and each branch resets the visibility of the other
		// views it uses. When an item's payload is null, the type text is still set but iconResId
		// stays at the bookmark icon.
		holder.content.setVisibility(View.VISIBLE);
		Glide.clear(holder.thumbnail);
		Glide.clear(holder.bigThumbnail);
		Glide.clear(holder.contentImage);
		switch (feedingItem.getType()) {
			case FeedingItem.TYPE_VIDEO:
				video = true;
				bookmarkType = context.getString(R.string.type_video);

				if(feedingItem.getVideoItem() != null) {
					bookmarkName = feedingItem.getVideoItem().getTitle();
					userName = feedingItem.getVideoItem().getUserName();
					userId = feedingItem.getVideoItem().getUserId();

					holder.content.setText(feedingItem.getVideoItem().getChannelTitle());

					// Video rows use the wide thumbnail instead of the small thumbnail frame, and
					// show the channel avatar beside the channel title.
					holder.thumbnailLayout.setVisibility(View.GONE);
					holder.bigThumbnail.setVisibility(View.VISIBLE);
					holder.contentImage.setVisibility(View.VISIBLE);

					if(!TextUtils.isEmpty(feedingItem.getVideoItem().getThumbnailUrl())) {
						// setResource is overridden so the loaded bitmap is shown as a drawable
						// with 5 dp rounded corners instead of the plain bitmap. The placeholder
						// shows while the load runs.
						Glide.with(context).load(feedingItem.getVideoItem().getThumbnailUrl())
								.asBitmap()
								.centerCrop()
								.placeholder(R.drawable.ic_tm_browser_gray_4_64)
								.into(new BitmapImageViewTarget(holder.bigThumbnail) {
									@Override
									protected void setResource(Bitmap resource) {
										RoundedBitmapDrawable circularBitmapDrawable =
												RoundedBitmapDrawableFactory.create(context.getResources(), resource);
										circularBitmapDrawable.setCornerRadius(Util.convertDpToPixel(5, context));
										holder.bigThumbnail.setImageDrawable(circularBitmapDrawable);
									}
								});
					} else {
						holder.bigThumbnail.setImageResource(R.drawable.ic_tm_browser_gray_4_64);
					}

					// The channel avatar is drawn as a circle. With no URL it is hidden at once,
					// and a failed load hides it later in the callback.
					if(!TextUtils.isEmpty(feedingItem.getVideoItem().getChannelThumbnailUrl())) {

						Glide.with(context).load(feedingItem.getVideoItem().getChannelThumbnailUrl())
								.asBitmap()
								.centerCrop()
								.placeholder(R.drawable.ic_tm_browser_gray_4_64)
								.into(new BitmapImageViewTarget(holder.contentImage) {
									@Override
									protected void setResource(Bitmap resource) {
										RoundedBitmapDrawable circularBitmapDrawable =
												RoundedBitmapDrawableFactory.create(context.getResources(), resource);
										circularBitmapDrawable.setCircular(true);
										holder.contentImage.setImageDrawable(circularBitmapDrawable);
									}

									// A failed channel avatar load hides the image. This callback
									// runs after bind returns, so it overrides the visibility set
									// in onBindViewHolder.
									@Override
									public void onLoadFailed(Exception e, Drawable errorDrawable) {
										super.onLoadFailed(e, errorDrawable);
										holder.contentImage.setVisibility(View.GONE);
									}
								});

					} else {
						holder.contentImage.setVisibility(View.GONE);
					}

					iconResId = R.drawable.ic_videocam_peacock_18;
				}

				break;

			// This branch never changes iconResId, so bookmark rows keep the default bookmark
			// icon.
			case FeedingItem.TYPE_BOOKMARK:
				bookmarkType = context.getString(R.string.type_bookmark);

				if(feedingItem.getBookmarkItem() != null) {
					bookmarkName = feedingItem.getBookmarkItem().getName();
					userName = feedingItem.getBookmarkItem().getUserName();
					userId = feedingItem.getBookmarkItem().getUserId();

					// The initial is set even when an image follows, so the text is ready if the
					// thumbnail load fails and the initial is shown instead.
					holder.initial.setText(feedingItem.getBookmarkItem().getInitial());

					holder.thumbnailLayout.setVisibility(View.VISIBLE);
					holder.bigThumbnail.setVisibility(View.GONE);

					// Folders show only a fixed folder icon and hide the URL line. The image is
					// set directly, without a load.
					if(feedingItem.getBookmarkItem().isFolder()) {
						holder.content.setVisibility(View.GONE);

						holder.thumbnail.setImageResource(R.drawable.ic_round_folder_preacock_24);

						holder.thumbnail.setVisibility(View.VISIBLE);
						holder.initial.setVisibility(View.GONE);
					} else {
						holder.content.setText(feedingItem.getBookmarkItem().getUrl());
						holder.content.setVisibility(View.VISIBLE);

						if(!TextUtils.isEmpty(feedingItem.getBookmarkItem().getThumbnailUrl())) {
							Glide.with(context).load(feedingItem.getBookmarkItem().getThumbnailUrl())
									.asBitmap()
									.centerCrop()
									.placeholder(R.drawable.ic_tm_avator_color_48)
									.into(new BitmapImageViewTarget(holder.thumbnail) {
										@Override
										protected void setResource(Bitmap resource) {
											RoundedBitmapDrawable circularBitmapDrawable =
													RoundedBitmapDrawableFactory.create(context.getResources(), resource);
											circularBitmapDrawable.setCircular(true);
											holder.thumbnail.setImageDrawable(circularBitmapDrawable);
											holder.thumbnail.setVisibility(View.VISIBLE);
											holder.initial.setVisibility(View.GONE);
										}

										@Override
										public void onLoadFailed(Exception e, Drawable errorDrawable) {
											super.onLoadFailed(e, errorDrawable);
											holder.thumbnail.setVisibility(View.GONE);
											holder.initial.setVisibility(View.VISIBLE);
										}
									});

							// Shown at once so the placeholder is visible while loading. If the
							// load fails, the callback swaps back to the initial letter.
							holder.thumbnail.setVisibility(View.VISIBLE);
							holder.initial.setVisibility(View.GONE);
						} else {
							holder.thumbnail.setVisibility(View.GONE);
							holder.initial.setVisibility(View.VISIBLE);
						}
					}
				}

				break;

			// For memos the memo text fills both title and content, but the title is hidden later,
			// so the text appears only once, in the content line.
			case FeedingItem.TYPE_MEMO:
				memo = true;
				bookmarkType = context.getString(R.string.type_memo);

				if(feedingItem.getMemoItem() != null) {
					bookmarkName = feedingItem.getMemoItem().getMemo();
					userName = feedingItem.getMemoItem().getUserName();
					userId = feedingItem.getMemoItem().getUserId();

					holder.content.setText(feedingItem.getMemoItem().getMemo());

					holder.thumbnailLayout.setVisibility(View.VISIBLE);
					holder.bigThumbnail.setVisibility(View.GONE);
					holder.initial.setVisibility(View.GONE);

					// With no profile URL the default avatar resource is shown. There is no
					// failure callback here, so a failed load leaves the Glide target's result in
					// place.
					if(!TextUtils.isEmpty(feedingItem.getMemoItem().getUserProfile())) {
						Glide.with(context).load(feedingItem.getMemoItem().getUserProfile())
								.asBitmap()
								.centerCrop()
								.placeholder(R.drawable.ic_tm_avator_color_48)
								.into(new BitmapImageViewTarget(holder.thumbnail) {
									@Override
									protected void setResource(Bitmap resource) {
										RoundedBitmapDrawable circularBitmapDrawable =
												RoundedBitmapDrawableFactory.create(context.getResources(), resource);
										circularBitmapDrawable.setCircular(true);
										holder.thumbnail.setImageDrawable(circularBitmapDrawable);
										holder.thumbnail.setVisibility(View.VISIBLE);

									}
								});
					} else {
						holder.thumbnail.setVisibility(View.VISIBLE);
						holder.thumbnail.setImageResource(R.drawable.ic_tm_avator_color_48);
					}

					iconResId = R.drawable.ic_notes_peacock_4_18;
				}

				break;

			// Reading rows use the wide thumbnail with 5 dp rounded corners, like videos. The
			// content image stays hidden because the reader flag is not the video flag.
			case FeedingItem.TYPE_READING:
				reader = true;
				bookmarkType = context.getString(R.string.type_readinglist);

				if(feedingItem.getReadingItem() != null) {
					bookmarkName = feedingItem.getReadingItem().getReadingTitle();
					userName = feedingItem.getReadingItem().getUserName();
					userId = feedingItem.getReadingItem().getUserId();

					holder.content.setText(feedingItem.getReadingItem().getReadingContents());

					holder.thumbnailLayout.setVisibility(View.GONE);
					holder.bigThumbnail.setVisibility(View.VISIBLE);

					if(!TextUtils.isEmpty(feedingItem.getReadingItem().getReadingThumbnailPath())) {
						Glide.with(context).load(feedingItem.getReadingItem().getReadingThumbnailPath())
								.asBitmap()
								.centerCrop()
								.placeholder(R.drawable.ic_tm_browser_gray_4_64)
								.into(new BitmapImageViewTarget(holder.bigThumbnail) {
									@Override
									protected void setResource(Bitmap resource) {
										RoundedBitmapDrawable circularBitmapDrawable =
												RoundedBitmapDrawableFactory.create(context.getResources(), resource);
										circularBitmapDrawable.setCornerRadius(Util.convertDpToPixel(5, context));
										holder.bigThumbnail.setImageDrawable(circularBitmapDrawable);
									}
								});
					} else {
						holder.bigThumbnail.setImageResource(R.drawable.ic_tm_browser_gray_4_64);
					}

					iconResId = R.drawable.ic_reader_pecock_4_18;
				}

				break;
		}

		// The creator id is compared case-insensitively with the login id, and the name is replaced
		// by "Me" for the logged-in user. A null loginId throws NullPointerException here.
		if(loginId.equalsIgnoreCase(userId)) {
			userName = "Me";
		}

		holder.title.setText(bookmarkName);
		holder.user.setText(userName);
		holder.typeText.setText(bookmarkType);

		holder.typeImage.setImageResource(iconResId);

		// Worked values: a video title gets up to 2 lines and other titles 1 line. A reading row's
		// content gets 2 lines and the others 3.
		holder.title.setVisibility(memo?View.GONE:View.VISIBLE);
		holder.title.setMaxLines(video?2:1);

		holder.content.setMaxLines(reader?2:3);

		// Video rows set this image's visibility inside their branch. All other types always hide
		// it.
		if(!video) holder.contentImage.setVisibility(View.GONE);
	}

	@Override
	public FeedingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// layoutId is the layout passed to the constructor and handed to the base class. Child
		// views are looked up once here, not on every bind.
		FeedingHolder holder =  new FeedingHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
		holder.root = holder.fv(R.id.layout_root);
		holder.typeImage = holder.fv(R.id.image_feed_type);
		holder.typeText = holder.fv(R.id.text_feed_type);
		holder.user = holder.fv(R.id.text_user);
		holder.date = holder.fv(R.id.text_date);
		holder.title = holder.fv(R.id.text_title);
		holder.content = holder.fv(R.id.text_content);
		holder.thumbnail = holder.fv(R.id.image_thumbnail);
		holder.initial = holder.fv(R.id.text_initial);
		holder.contentImage = holder.fv(R.id.image_content);
		holder.bigThumbnail = holder.fv(R.id.image_thumbnail_big);
		holder.thumbnailLayout = holder.fv(R.id.layout_thumbnail);

		holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
			@Override
			public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {

				// The size check skips clicks whose position is past the end of the current list,
				// so items.get cannot throw for them.
				if(listener != null && items.size() > position) {
					listener.OnItemClick(position, items.get(position));
				}
			}

			@Override
			public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
				// Long clicks are not handled by this adapter.
				return false;
			}
		});

		return holder;
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, so an entry's id changes whenever entries before it are
		// added or removed.
		return position;
	}

	public class FeedingHolder extends ReAbstractViewHolder {
		LinearLayout root;
		ImageView typeImage;
		TextView typeText;
		TextView user;
		TextView date;
		TextView title;
		TextView content;
		ImageView thumbnail;
		ImageView bigThumbnail;
		FrameLayout thumbnailLayout;
		TextView initial;
		ImageView contentImage;

		public FeedingHolder(View itemView) {
			super(itemView);
		}
	}

	public boolean isDeleteMode() {
		return deleteMode;
	}

	/**
	 * Changing the mode also drops any current selection and rebinds every row through
	 * notifyDataSetChanged.
	 */
	public void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;

		clearSelection();
		notifyDataSetChanged();
	}

	/**
	 * Adds no methods. It only fixes the generic click listener to FeedingItem entries.
	 */
	public interface FeedingAdapterListener extends ReAdapter.ReOnItemClickListener<FeedingItem> {
	}
}
