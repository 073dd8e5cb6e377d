/*
 * Shows the followers or the following list of a user, one row type with the profile picture and
 * the title. Each new row view gets a ViewHolder once, and bindRow reads it back through
 * VIEW_HOLDER_TAG. A tap asks the controller to open the tapped user's photo grid, passing the
 * item id as the feed name. The fragment type given at construction is used only for the usage
 * label sent on a tap.
 */
package com.zalnovio.app.pages.instagram;

import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.instagram.IInstagramController.InstagramFragmentType;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedItemData;

/**
 * The followers or following list of a user, a page at a time. Tapping a user opens that user's
 * photo grid.
 */
public class InstagramFollowListFragment extends BaseListFragment<IInstagramFeedData, IInstagramFeedItemData> {

	private final InstagramFragmentType mFragmentType;

	public InstagramFollowListFragment(IInstagramController controller, InstagramFragmentType fragmentType) {
		super(controller);
		mFragmentType = fragmentType;
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> result = new SparseArray<Pair<Integer, Integer>>();
		// Row type 0 maps to a pair of layouts: the first for left-to-right text, the second for
		// right-to-left.
		result.put(0, new Pair<Integer, Integer>(R.layout.instagram_social_list_ltr, R.layout.instagram_social_list_rtl));
		return result;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		// bindRow casts this tag without a check, so each row view must pass through here before
		// it is bound.
		rowView.setTag(VIEW_HOLDER_TAG, new ViewHolder(rowView));
	}

	@Override
	public void bindRow(View rowView, int rowType, IInstagramFeedItemData item, int position, ViewGroup parent) {
		ViewHolder holder = (ViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		Utils.Strings.setImageUrlToImageView(item.getProfilePictureUrl(), holder.mImageView);
		// The item's title goes into the username view.
		Utils.Strings.setTextToTextView(item.getTitle(), holder.mUsernameView);
		// Every row hides the display name, so only the title shows.
		holder.mDisplayNameView.setVisibility(View.GONE);
	}

	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the active feed's items; a null item makes the tap do nothing.
		IInstagramFeedItemData item = mController.getActiveFeed().getFeedItem(position);
		// The item id is passed as the feed name, so GRID opens that user's photos.
		if (item != null) {
			((IInstagramController) mController).openInnerFragment(getActivity(), InstagramFragmentType.GRID,
					mController.getActiveFeed(), item.getId());
			// The label is "followed-by" for FOLLOWERS and "follows" for any other type, including
			// FOLLOWING.
			Utils.Usages.sendItemViewUsage(item.getId(), true, mFragmentType == InstagramFragmentType.FOLLOWERS ? "followed-by" : "follows", null);
		}
	}

	private static class ViewHolder {
		private final ImageView mImageView;
		private final TextView mUsernameView;
		private final TextView mDisplayNameView;

		ViewHolder(View rowView) {
			mImageView = (ImageView) rowView.findViewById(R.id.image);
			mUsernameView = (TextView) rowView.findViewById(R.id.username);
			mDisplayNameView = (TextView) rowView.findViewById(R.id.display_name);
		}
	}
}
