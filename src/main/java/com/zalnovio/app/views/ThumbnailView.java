/*
 * Builds one inflated item per channel in a horizontal container inside the scroll view and asks
 * each channel for its images through a callback. Selection is an index into that container, so
 * setThumbnails resets it to -1 every time it rebuilds the row. A tap on an item calls selectTab
 * with notify set. Callers can pass notify false to show a selection made elsewhere without
 * hearing it back.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData.IPageContent.IChannel;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.List;

/**
 * A scrolling row of feed thumbnails (the channel's first image over its title); the picked one
 * shows selected and is reported to the listener.
 */
public class ThumbnailView extends HorizontalScrollView {

	public interface OnThumbnailChangedListener {
		public void onThumbnailChanged(int index);
	}

	private final LinearLayout mThumbnailsContainer;
	private OnThumbnailChangedListener mListener;
	/**
	 * -1 means nothing is selected, so the first selectTab with any valid index goes through.
	 */
	private int mSelectedIndex = -1;

	public ThumbnailView(Context context) {
		this(context, null);
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mThumbnailsContainer = new LinearLayout(context);
		mThumbnailsContainer.setOrientation(LinearLayout.HORIZONTAL);
		// The container wraps its content, so the scroll view can scroll once the thumbnails are
		// wider than it.
		addView(mThumbnailsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnThumbnailChanedListener(OnThumbnailChangedListener listener) {
		mListener = listener;
	}

	public void setThumbnails(List<IChannel> channels, boolean isRtl) {
		mThumbnailsContainer.removeAllViews();
		// Right to left only reverses the on-screen order; indices still follow the list order.
		mThumbnailsContainer.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		mSelectedIndex = -1;
		// A null list leaves an empty bar with no selection.
		if (channels == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < channels.size(); i++) {
			View thumbnail = inflater.inflate(R.layout.feed_thumbnail_item, mThumbnailsContainer, false);
			((TextView) thumbnail.findViewById(R.id.thumbnail_title)).setText(channels.get(i).getTitle());
			final ImageView image = (ImageView) thumbnail.findViewById(R.id.thumbnail_image);
			// The callback holds this item's own ImageView, so the image loads into the thumbnail
			// it was asked for. Only the first URL is used, and only when it is not blank;
			// otherwise the image stays as inflated.
			channels.get(i).getImage(new IChannel.ImageCallback() {
				@Override
				public void success(String[] imageUrls) {
					if (imageUrls != null && imageUrls.length > 0 && !Utils.Strings.isBlankString(imageUrls[0])) {
						ImageLoader.getInstance().loadImage(image, imageUrls[0], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
					}
				}
			});
			// Each item's click handler keeps its own copy of the index, so a tap reports that
			// item's position.
			final int index = i;
			thumbnail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index, true);
				}
			});
			LayoutApplier.getInstance().applyColors(thumbnail);
			mThumbnailsContainer.addView(thumbnail);
		}
	}

	/**
	 * The space kept above the bar (its top margin), which the list below it also leaves free.
	 */
	public int getUpperPadding() {
		ViewGroup.LayoutParams params = getLayoutParams();
		// Layout params that are not margin params, or no params at all before the bar is added to
		// a parent, give 0.
		return params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).topMargin : 0;
	}

	/**
	 * @param notify whether the listener hears of the change; picking the shown thumbnail again
	 *               is no change
	 */
	public void selectTab(int index, boolean notify) {
		// Out-of-range indices, including any index before thumbnails are set, are ignored.
		// Picking the current index again changes nothing and sends no notification.
		if (index < 0 || index >= mThumbnailsContainer.getChildCount() || index == mSelectedIndex) {
			return;
		}
		mSelectedIndex = index;
		// Every child is updated, so exactly one item shows as selected.
		for (int i = 0; i < mThumbnailsContainer.getChildCount(); i++) {
			mThumbnailsContainer.getChildAt(i).setSelected(i == index);
		}
		if (notify && mListener != null) {
			mListener.onThumbnailChanged(index);
		}
	}
}
