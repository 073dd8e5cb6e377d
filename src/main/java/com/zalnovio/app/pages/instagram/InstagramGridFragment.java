/*
 * Shows an Instagram feed as a grid of square thumbnails below a profile header that carries the
 * picture, name and photo, follower and following counts. BaseAdapterFragment drives the flow: it
 * takes layouts from the header and row type maps, calls processNewRowType once per new row view,
 * then calls bindHeaderView and bindRow to fill views. Tapping a thumbnail stores the tapped index
 * on the feed data and opens the details fragment. Tapping the follower or following label opens
 * that list. The grid's column count depends on orientation and the multi-pane flag.
 */
package com.zalnovio.app.pages.instagram;

import android.content.res.Configuration;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.instagram.IInstagramController.InstagramFragmentType;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedItemData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramHeader;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.AspectRatioImageView;
import com.zalnovio.app.views.HeaderGridView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

import java.util.HashMap;

public class InstagramGridFragment extends BaseAdapterFragment<IInstagramFeedData, IInstagramFeedItemData>{

	/**
	 * Passed to AspectRatioImageView.setAspectRatio; a ratio of 1 keeps every thumbnail square.
	 */
	private static final float IMAGE_ASPECT_RATIO = 1f;

	/**
	 * Translation keys resolved through getFeedTranslatedString for the label text beside each
	 * count.
	 */
	private static final String HTML_TEXT_INSTAGRAM_FOLLOWERS_COUNT = "{$HtmlTextInstagramFollowersCount}";
	private static final String HTML_TEXT_INSTAGRAM_FOLLOWING_COUNT = "{$HtmlTextInstagramFollowingCount}";
	private static final String HTML_TEXT_INSTAGRAM_PHOTOS_COUNT = "{$HtmlTextInstagramPhotosCount}";
	
	public InstagramGridFragment(IInstagramController controller) {
		super(controller);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}
	
	@Override
	public SparseArray<Pair<Integer,Integer>> getHeaderViewTypesMap() {
	    // Header view type 0 maps to a pair of layouts, an LTR and an RTL variant, so the header
	    // can follow text direction.
	    SparseArray<Pair<Integer,Integer>> result = new SparseArray<Pair<Integer,Integer>>();
	    result.put(0, new Pair<Integer,Integer>(R.layout.instagram_page_header_ltr, R.layout.instagram_page_header_rtl));
	    return result;
	}

	@Override
	public boolean bindHeaderView(View view, IInstagramFeedData feedData, int feedIndex) {
		IInstagramHeader headerData = feedData.getHeader();
		// With no header data the view is left exactly as it was and nothing is bound.
		if (headerData!=null) {
			String displayName = headerData.getDisplayName(); 
			String userName = headerData.getUsername();
			String imageUrl = headerData.getProfilePictureUrl();
			// getTotalFollowers feeds the followers views and getTotalFollows feeds the following
			// views.
			int totalFollows = headerData.getTotalFollowers();
			int totalFollowing = headerData.getTotalFollows();
			int totalPhotos = headerData.getTotalPhotos();
			TextView titleView = (TextView) view.findViewById(R.id.title); 
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			TextView totalPhotosView = (TextView) view.findViewById(R.id.totalPhotos); 
			TextView photosView = (TextView) view.findViewById(R.id.photos);
			TextView totalFollowsView = (TextView) view.findViewById(R.id.totalFollowers); 
			TextView followersView = (TextView) view.findViewById(R.id.followers);
			TextView totalFollowingView = (TextView) view.findViewById(R.id.totalFollowing); 
			TextView followingView = (TextView) view.findViewById(R.id.following);
			Utils.Strings.setTextToTextView(displayName, titleView, userName);
			Utils.Strings.setImageUrlToImageView(imageUrl, imageView);
			ILocalization localizer = Injector.getInstance().inject(ILocalization.class);
			// A single empty map is shared by all three label lookups, so the keys are translated
			// with no placeholder substitution.
			HashMap<String,String> replacements = new HashMap<String, String>();
			Utils.Strings.setTextToTextView(localizer.formatAsUnits(totalPhotos), totalPhotosView);
			Utils.Strings.setTextToTextView(getFeedTranslatedString(HTML_TEXT_INSTAGRAM_PHOTOS_COUNT,replacements), photosView);
			Utils.Strings.setTextToTextView(localizer.formatAsUnits(totalFollows), totalFollowsView);
			// Each bind installs a fresh listener, replacing the one a recycled header view
			// already had.
			followersView.setOnClickListener(createClickListener(InstagramFragmentType.FOLLOWERS));
			Utils.Strings.setTextToTextView(getFeedTranslatedString(HTML_TEXT_INSTAGRAM_FOLLOWERS_COUNT,replacements), followersView);
			Utils.Strings.setTextToTextView(localizer.formatAsUnits(totalFollowing), totalFollowingView);
			followingView.setOnClickListener(createClickListener(InstagramFragmentType.FOLLOWING));
			Utils.Strings.setTextToTextView(getFeedTranslatedString(HTML_TEXT_INSTAGRAM_FOLLOWING_COUNT,replacements), followingView);
		}
		return false;
	}
	
	private View.OnClickListener createClickListener(final InstagramFragmentType fragmentType) {
		return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The feed is read when the tap happens, not captured at bind time, so the list
            	// opens for whatever content is current then.
            	IInstagramFeedData feedData = mController.getIPageData().getCurrentContent();
            	((IInstagramController) mController).openInnerFragment(getActivity(), fragmentType, feedData, feedData.getUserName());
            	// FOLLOWERS maps to "followed-by"; FOLLOWING, the only other type this listener is
            	// built with, maps to "follows".
            	String usageTypeKey = (fragmentType == InstagramFragmentType.FOLLOWERS) ? "followed-by" : "follows";
            	Utils.Usages.sendItemViewUsage(feedData.getUserName(), true, usageTypeKey, null);
            }
        };
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer,Integer>> result = new SparseArray<Pair<Integer,Integer>>();
	    // Both entries name the same layout, so grid cells do not change with text direction.
	    result.put(0, new Pair<Integer,Integer>(R.layout.instagram_page_item_boxes, R.layout.instagram_page_item_boxes));
	    return result;	
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		// Runs once per newly inflated cell; bindRow later reads this holder back under the same
		// VIEW_HOLDER_TAG.
		InstagramViewHolder viewHolder = new InstagramViewHolder();
		viewHolder.mImage = (AspectRatioImageView) rowView.findViewById(R.id.image);
		rowView.setTag(VIEW_HOLDER_TAG, viewHolder);
	}

	@Override
	public void bindRow(View rowView, int rowType, IInstagramFeedItemData itemData, int feedIndex, ViewGroup feedView) {
		InstagramViewHolder viewHolder = (InstagramViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		// Hiding first means a recycled cell never shows an earlier item's picture when the new
		// item or its URL is null.
		viewHolder.mImage.setVisibility(View.GONE);
		if (itemData != null) {
			String imageUrl = itemData.getThumbnailImage();
			if (imageUrl != null) { 
				viewHolder.mImage.setAspectRatio(IMAGE_ASPECT_RATIO);
				ImageLoader.getInstance().loadImage(viewHolder.mImage, imageUrl, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
				viewHolder.mImage.setVisibility(View.VISIBLE);
			}
		} 
	}

	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> feedView, View rowView, int rowIndex, long id) {
		IInstagramFeedData feedData = mController.getIPageData().getContent(feedIndex);
		// The index must be set before opening the details fragment, and before getCurrentFeedItem
		// on the usage line, so both see the tapped item. For example, tapping the cell with
		// rowIndex 4 makes item 4 current.
		feedData.setCurrentItemIndex(rowIndex);
		((IInstagramController) mController).openInnerFragment(getActivity(), InstagramFragmentType.DETAILS, feedData, feedData.getUserName());
		Utils.Usages.sendItemViewUsage(feedData.getCurrentFeedItem().getId(), false, "image", null);
	}
	
	/**
	 * Left empty; taps reach this fragment only through the AdapterView overload above.
	 */
	@Override
	public void onItemClicked(int indexInFeed,TwoWayAdapterView<?> parent, View view, int rowIndex, long id) {
		
	}

	@Override
	public void setMultiPaneDisplay(boolean isDisplay) {
		mIsMultiPane = isDisplay;
	}
	
	@Override
	public boolean isMultiPaneDisplay() {
		return mIsMultiPane;
	}

	/**
	 * Runs the base setup first so these counts override it. Landscape gets 6 columns in
	 * multi-pane and 5 otherwise; portrait gets 4 and 3. Any other orientation, and any view that
	 * is not a HeaderGridView, keeps the column count the base class set.
	 */
	protected void configureAdapterView(ViewGroup feedView, Configuration config) {
		super.configureAdapterView(feedView, config);
		if (feedView instanceof HeaderGridView) {
			HeaderGridView gridview = (HeaderGridView) feedView;
			switch(config.orientation) {
	            case Configuration.ORIENTATION_LANDSCAPE:
	            	if (mIsMultiPane) {
	            		gridview.setNumColumns(6);	
	            	} else {
	            		gridview.setNumColumns(5);	
	            	}
	            	break;
	            case Configuration.ORIENTATION_PORTRAIT:
	            	if (mIsMultiPane) {
	            		gridview.setNumColumns(4);	
	            	} else {
	            		gridview.setNumColumns(3);	
	            	}
	            	break;
	        }
		}
	}
	
	@Override
	protected int getStubId() {
		return R.layout.instagram_page_grid;
	}
	
	@Override
	public boolean shouldSendItemViewUsage() {
		// Returns false; the click handlers in this class call sendItemViewUsage themselves.
		return false;
	}
	
	@Override
    public void setConfiguration(Configuration config) {
        
    }
	
	@Override
	protected boolean shouldOpenFirstOnMultiPane() {
		return false;
	}
	
	/**
	 * Caches the thumbnail view so each bind skips findViewById.
	 */
	private static class InstagramViewHolder {
		public AspectRatioImageView mImage;
	}

}
