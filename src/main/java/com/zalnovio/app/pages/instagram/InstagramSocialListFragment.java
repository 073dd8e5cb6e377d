/*
 * Lists the users who liked or commented on the current item of the controller's active feed.
 * onCreateView picks the likes or comments list according to the fragment type and wraps it in an
 * adapter. Each row shows a profile picture and username, plus the display name for likes or the
 * comment text for comments. Tapping a row opens the grid fragment for that entry's id and sends a
 * usage event. Row layouts follow the app's RTL flag.
 */
package com.zalnovio.app.pages.instagram;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.instagram.IInstagramController.InstagramFragmentType;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedItemData;

import java.util.LinkedList;
import java.util.List;

public class InstagramSocialListFragment extends ConduitFragment {

	private final InstagramController mController;
	
	private final InstagramFragmentType mFragmentType;
	
	/**
	 * Assigned in onCreateView and shared by the adapter and the click listener, which indexes it
	 * by row position.
	 */
	LinkedList<IInstagramFeedItemData> mItemsList;
	
	public InstagramSocialListFragment(InstagramController controller, InstagramFragmentType fragmentType) {
		mController = controller;
		mFragmentType = fragmentType;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		IAppData data = Injector.getInstance().inject(IAppData.class);
		// Only the row layout depends on direction; the outer feed_display_list layout is the same
		// for both.
		int layoutId = getViewLayout(data.isRtl());
		View resultView = inflater.inflate(R.layout.feed_display_list, container, false);   
		IInstagramPageData pageData = (IInstagramPageData) mController.getIPageData();
		// Without page data the list gets no adapter or click handling, but colors are still
		// applied to the empty view.
		if (pageData != null) {
		    // The item is whichever one the active feed currently marks as current, so that index
		    // must be set before this fragment is created.
		    IInstagramFeedItemData currentItem = mController.getActiveFeed().getCurrentFeedItem();
			switch (mFragmentType) {
				case LIKES:
					mItemsList = currentItem.getLikesItemsList();
					break;
				case COMMENTS:
					mItemsList = currentItem.getCommentsItemsList();
					break;
				// Other fragment types leave mItemsList unassigned here.
				default:
					break;
			}
			SocialArrayAdapter adapter = new SocialArrayAdapter(getActivity(), layoutId, 0, mItemsList);
			ListView list = (ListView) resultView.findViewById(R.id.list_view);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        // The entry's id is passed on as the user name, so the grid that opens belongs
			        // to the tapped user.
			        String userName = mItemsList.get(position).getId();
	                IInstagramFeedData activeFeed = (IInstagramFeedData) mController.getActiveFeed();
                    mController.openInnerFragment(getActivity(), InstagramFragmentType.GRID, activeFeed, userName);
                    Utils.Usages.sendItemViewUsage(userName, true, "user", null);
			    }
			});
		}
		LayoutApplier.getInstance().applyColors(resultView);
		return resultView;
	}
	
	private class SocialArrayAdapter extends ArrayAdapter<IInstagramFeedItemData> {
		
		public SocialArrayAdapter(Context context, int layoutId, int textViewId, List<IInstagramFeedItemData> objects) {
            super(context, layoutId, textViewId, objects);
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			View rowView = convertView;
			// Only freshly inflated rows get a holder and colors; recycled rows already carry both
			// under R.id.view_holder.
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
				rowView = layoutInflater.inflate(getViewLayout(rtl),null);
				viewHolder = new ViewHolder();
				viewHolder.mImageView = (ImageView) rowView.findViewById(R.id.image);
				viewHolder.mUsernameView = (TextView) rowView.findViewById(R.id.username);
				viewHolder.mDisplayNameView = (TextView) rowView.findViewById(R.id.display_name);
				rowView.setTag(R.id.view_holder, viewHolder);
				LayoutApplier.getInstance().applyColors(rowView);
			} else {
			    viewHolder = (ViewHolder) rowView.getTag(R.id.view_holder);
			}
			IInstagramFeedItemData item = getItem(position);
			// A null item leaves the recycled row's previous contents in place.
			if (item != null) {
				Utils.Strings.setImageUrlToImageView(item.getProfilePictureUrl(), viewHolder.mImageView);
				Utils.Strings.setTextToTextView(item.getUsername(), viewHolder.mUsernameView);
				// The second text line holds the display name for likes and the comment text for
				// comments; any other type leaves it unchanged.
				switch (mFragmentType) {
					case LIKES:
						Utils.Strings.setTextToTextView(item.getDisplayName(), viewHolder.mDisplayNameView);
						break;
					case COMMENTS:
						Utils.Strings.setTextToTextView(item.getComment(), viewHolder.mDisplayNameView);
						break;
				}
			}
			return rowView;
		}
    }
	
	
	/**
	 * Both onCreateView and getView call this helper, so the adapter's layout id and the rows it
	 * inflates always match.
	 */
	private int getViewLayout(boolean isRTL) {
	    int result;
        if (isRTL) {
            result = R.layout.instagram_social_list_rtl;
        } else {
            result = R.layout.instagram_social_list_ltr;
        }
        return result;
	}
	
	/**
	 * Caches a row's three child views so binding avoids repeated lookups.
	 */
	private static class ViewHolder {
		private ImageView mImageView;
		private TextView mUsernameView;
		private TextView mDisplayNameView;
	}
}
