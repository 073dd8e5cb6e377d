/*
 * Shows a photo feed as a grid with one header layout and one row layout, and opens a full-screen
 * gallery when a photo is tapped. The base adapter fragment drives it: it asks for the layout maps
 * and types, calls processNewRowType for a newly created row view to store a view holder under
 * VIEW_HOLDER_TAG, then calls bindRow to fill that row and bindHeaderView to fill the header.
 * Photo counts in the header and in the empty view are formatted through the injected
 * ILocalization and inserted into a translated string as its "number" parameter. The active feed
 * from mController supplies titles, counts and custom translations.
 */
package com.zalnovio.app.pages.photo;

import android.content.res.Configuration;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.photo.data.IPhotoPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoGridFragment extends BaseAdapterFragment <IPhotoPageData.IPhotosFeedData, IPhotoPageData.IPhotosFeedItemData> {
	
	private static final String TAG = "PhotosDetailsFragment";
	
	private static final int ROW_TYPE = 0;
	
	private static final int PHOTOS_PAGE_HEADER = 0;

	/**
	 * Translation key for the share text of a photo; onItemClicked fills its "title" parameter
	 * with the photo title.
	 */
	private static final String PIC_INFO_SHARE = "{$SSharePhotoSubjectWithTitle}";
    
    /**
     * Date pattern for the gallery's time strings; the single M means the month is not
     * zero-padded, while the day, hour, minute and second are.
     */
    private static final String DATE_FORMAT_FOR_SHARE = "dd/M/yyyy HH:mm:ss";

	/**
	 * Caches a row's child views and an AQuery on the row view under VIEW_HOLDER_TAG, so bindRow
	 * does not look them up again on each bind.
	 */
	private static class PhotosViewHolder {
		ImageView photo;
		TextView title;
		TextView timeAgo;
		AQuery mQuery;
	}

	public PhotoGridFragment(IPhotoController controller) {
		super(controller);
	}
	
	@Override
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}

	@Override
	protected int getStubId() {
		return R.layout.photos_page_grid;
	}
	
	@Override
    protected boolean shouldOpenFirstOnMultiPane() {
        return false;
    }
	
	/**
	 * Maps header type 0, which getHeaderType returns for every header, to a pair whose two
	 * members are both the photos header layout.
	 */
	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> viewTypes = new SparseArray<Pair<Integer, Integer>>();
		Pair<Integer, Integer> headerView = new Pair<Integer, Integer>(R.layout.photos_page_header, R.layout.photos_page_header);
		viewTypes.put(0, headerView);
		return viewTypes;
	}

	/**
	 * Maps row type 0, the only value getRowType returns, to the dynamic photo item layout in both
	 * members of the pair.
	 */
	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> viewTypes = new SparseArray<Pair<Integer, Integer>>();
		Pair<Integer, Integer> headerView = new Pair<Integer, Integer>(R.layout.photos_page_item_dynamic, R.layout.photos_page_item_dynamic);
		viewTypes.put(0, headerView);
		return viewTypes;
	}
	
	@Override
	public void onItemClicked(int position, TwoWayAdapterView<?> parent, View view, int headerOffset, long id) {
		
	}

	/**
	 * Builds the view shown when the feed has no items. It sets a fixed "no images" title, the
	 * active feed's title, and the feed's total photo count formatted into the count string; the
	 * message argument is not placed in the view.
	 */
	@Override
	protected View createEmptyView(LayoutInflater inflater, ViewGroup parent, String message, int headerOffset) {
		View view = inflater.inflate(R.layout.photo_grid_empty_album, parent, false);
		AQuery q = new AQuery(view);
        IPhotoPageData.IPhotosFeedData feedData = mController.getActiveFeed();
		ILocalization locFactory = Injector.getInstance().inject(ILocalization.class);
		String formattedPhotoCount = locFactory.formatNumber(feedData.getHeader().getTotalPhotosNum());
		Map<String,String> translationParams = new HashMap<String, String>();
		translationParams.put("number", formattedPhotoCount);
		String messageToView = getFeedTranslatedString("{$HtmlTextPhotosImagesCount}", translationParams);
		((AQuery) q.id(R.id.title)).text(getFeedTranslatedString("{$HtmlTextPhotosNoImages}", null));
		((AQuery) q.id(R.id.nameTextView)).text(feedData.getTitle());
		((AQuery) q.id(R.id.photoCountTextView)).text(messageToView);
		return view;
	}
	

	/**
	 * Fills the header with the feed title and the total photo count. A negative count hides the
	 * count with INVISIBLE, which keeps its space in the layout; zero or more is formatted and
	 * shown.
	 */
	@Override
	public boolean bindHeaderView(View header, IPhotoPageData.IPhotosFeedData header_data, int position) {
		TextView nameTextView = (TextView) header.findViewById(R.id.nameTextView);
		nameTextView.setText(header_data.getTitle());
		TextView photoCountTextView = (TextView) header.findViewById(R.id.photoCountTextView);
		int maxPhotoCount = header_data.getHeader().getTotalPhotosNum();
		if(maxPhotoCount < 0){
			photoCountTextView.setVisibility(View.INVISIBLE);
		} else {
		    ILocalization locFactory = Injector.getInstance().inject(ILocalization.class);
		    String formattedPhotoCount = locFactory.formatNumber(maxPhotoCount);
			Map<String,String> translationParams = new HashMap<String, String>();
			translationParams.put("number", formattedPhotoCount);
			photoCountTextView.setText(getFeedTranslatedString("{$HtmlTextPhotosImagesCount}", translationParams));
			photoCountTextView.setVisibility(View.VISIBLE);
		}
		return false;
	}
	
	/**
	 * Ignores headerType and always asks the base class for the navigation of PHOTOS_PAGE_HEADER,
	 * so every header gets the same navigation.
	 */
	@Override
	public FeedNavigationController getFeedNavigation(int headerType) {
	    return super.getFeedNavigation(PhotoGridFragment.PHOTOS_PAGE_HEADER);
	}
	
	@Override
	public int getRowType(IPhotoPageData.IPhotosFeedItemData rowData, int dataIndex) {
		return ROW_TYPE;
	}

	/**
	 * Runs on a freshly inflated row: collects its views into a PhotosViewHolder, aligns the title
	 * and time for the app's text direction, and tags the row so that bindRow can fetch the
	 * holder.
	 */
	@Override
	public void processNewRowType(View rowView, int rowType) {
		PhotosViewHolder holder = null;
		holder = new PhotosViewHolder();
		holder.photo = (ImageView) rowView.findViewById(R.id.image);
		holder.timeAgo = (TextView) rowView.findViewById(R.id.time_ago);
		holder.title = (TextView) rowView.findViewById(R.id.title);
		setGravity(holder.title);
		setGravity(holder.timeAgo);
		holder.mQuery = new AQuery(rowView);
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}

		/**
		 * Right-aligns text when the app is right-to-left and left-aligns it otherwise; a null
		 * view, from a row layout that lacks that child, is skipped.
		 */
		private void setGravity(TextView textView) {
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		boolean isLocaleRTL = appData.isRtl();
		int gravity = isLocaleRTL ? Gravity.RIGHT : Gravity.LEFT;
		if (textView != null) {
			textView.setGravity(gravity);
		}
	}

	@Override
	public void bindRow(View rowView, int rowType, IPhotoPageData.IPhotosFeedItemData rowData, int dataIndex, ViewGroup parent) {
		IPhotoPageData.IPhotosFeedData feedData;
		PhotosViewHolder holder = (PhotosViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		String thumbnailLink = rowData.getThumbnailImage();
		// A blank thumbnail link shows the placeholder, so a recycled view does not keep the
		// previous image.
		if (!Utils.Strings.isBlankString(thumbnailLink)) {
			ImageLoader.getInstance().loadImage(holder.photo, thumbnailLink, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
		} else {
			ImageLoader.getInstance().loadImage(holder.photo, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID, false);
		}
		// Time text is written only when the item has a positive time and there is an active feed
		// to supply custom translations; otherwise the time view is left unchanged.
		long photoTime = rowData.getPhotoTime();
		feedData = mController.getActiveFeed();
		if (photoTime > 0 && feedData != null && holder.timeAgo != null) {
			String timeAgoString = Utils.DateTime.toTimeAgo(photoTime, feedData.getCustomTranslation());
			Utils.Strings.setTextToTextView(timeAgoString, holder.timeAgo);
		}
		if (holder.title != null) {
			setValueIfNotEmpty(holder.title, rowData.getPhotoTitle());
		}
	}

	@Override
	public int getHeaderType(IPhotoPageData.IPhotosFeedData headerData) {
		return PHOTOS_PAGE_HEADER;
	}

	/**
	 * Gathers seven parallel string lists, one entry for each item of the feed at the tapped
	 * position, and passes them to the gallery together with headerPosition and the photo id of
	 * that feed's current item.
	 */
	@Override
	public void onItemClicked(int position, AdapterView<?> parent, View view, int headerPosition, long id) {
		ArrayList<String> imageURLs = new ArrayList<String>();
		ArrayList<String> thumbImageURLs = new ArrayList<String>();
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> times = new ArrayList<String>();
		ArrayList<String> picInfo = new ArrayList<String>();
		ArrayList<String> emailSubjectInfo = new ArrayList<String>();
		ArrayList<String> twitterText = new ArrayList<String>();
		IPhotoPageData.IPhotosFeedData feedData = mController.getIPageData().getContent(position);
		for (int i = 0; i < feedData.getFeedItemsCount(); i++) {
			try {
				IPhotoPageData.IPhotosFeedItemData photoFeedItem = feedData.getFeedItem(i);
				String imgUrl = photoFeedItem.getLargestImage();
				String imgThumbUrl = photoFeedItem.getThumbnailImage();
				String title = photoFeedItem.getPhotoTitle();
				// An item without a positive time gets an empty time string.
				String time = "";
				if (photoFeedItem.getPhotoTime() > 0) {
					time = Utils.DateTime.dateStringFromUNIXWithFormat(DATE_FORMAT_FOR_SHARE, photoFeedItem.getPhotoTime());
				}
				String sharePicInfo = "";
				String emailSubjectInfoValue = null;
				String twitterTextValue = null;
				// A non-empty title yields share text from PIC_INFO_SHARE; for example, the title
				// "Sunset" fills the "title" parameter with "Sunset". An item without a title
				// keeps "".
				if (photoFeedItem.getPhotoTitle() != null && photoFeedItem.getPhotoTitle().length() > 0) {
					Map<String, String> optionsTwitter = new HashMap<String, String>();
					optionsTwitter.put("title", photoFeedItem.getPhotoTitle());
					sharePicInfo = getFeedTranslatedString(PIC_INFO_SHARE, optionsTwitter);
				}		
				// Email subject and tweet text are filled only when the item has social info. The
				// tweet text is the title, or the social short description when the title is
				// blank; for example, a blank title with short description "Beach" gives "Beach".
				SocialInfo photoSocialInfo = photoFeedItem.getPhotoSocialInfo();
				if (photoSocialInfo != null) {
					emailSubjectInfoValue = photoFeedItem.getPhotoSocialInfo().getEmailSubject();
					twitterTextValue = photoFeedItem.getPhotoTitle();
					if (Utils.Strings.isBlankString(twitterTextValue)) {
						twitterTextValue = photoFeedItem.getPhotoSocialInfo().getShortDesc();
					}
				}
				// Each null becomes "", so every list gets exactly one string per item and the
				// arrays stay index-aligned for the gallery.
				if (imgUrl == null) {
					imgUrl = "";
				}
				imageURLs.add(imgUrl);
				if (imgThumbUrl == null) {
					imgThumbUrl = "";
				}
				thumbImageURLs.add(imgThumbUrl);
				if (title == null) {
					title = "";
				}
				titles.add(title);
				if (time == null) {
					time = "";
				}
				times.add(time);
				if (sharePicInfo == null) {
					sharePicInfo = "";
				}
				picInfo.add(sharePicInfo);
				if (emailSubjectInfoValue == null) {
					emailSubjectInfoValue = "";
				}
				emailSubjectInfo.add(emailSubjectInfoValue);
				if (twitterTextValue == null) {
					twitterTextValue = "";
				}
				twitterText.add(twitterTextValue);
			} catch (Exception ex) {
				Utils.Log.e(TAG, "onItemClicked", ex);
			}
		}
		String[] imageURLsToArray = (String[]) imageURLs.toArray(new String[0]);
		String[] thumbImageURLsToArray = (String[]) thumbImageURLs.toArray(new String[0]);
		String[] titlesToArray = (String[]) titles.toArray(new String[0]);
		String[] timesToArray = (String[]) times.toArray(new String[0]);
		String[] picInfoToArray = (String[]) picInfo.toArray(new String[0]);
		String[] emailSubjectInfoToArray = (String[]) emailSubjectInfo.toArray(new String[0]);
		String[] twitterTextToArray = (String[]) twitterText.toArray(new String[0]);
		Utils.Navigation.showGallery(getActivity(), headerPosition, imageURLsToArray, thumbImageURLsToArray, titlesToArray, timesToArray, picInfoToArray, emailSubjectInfoToArray, twitterTextToArray, feedData.getCurrentFeedItem().getPhotoId());
	}
	
	/**
	 * Builds the same count text as bindHeaderView for a given number.
	 */
	@SuppressWarnings("unused")
	private String getTotalNumberOfPhotos(int numberOfPhotos) {
		ILocalization locFactory = Injector.getInstance().inject(ILocalization.class);
		String photosCount = locFactory.formatNumber(numberOfPhotos);
		Map<String,String> translationParams = new HashMap<String, String>();
		translationParams.put("number", photosCount);
		return getFeedTranslatedString("{$HtmlTextPhotosImagesCount}", translationParams);
	}

	@Override
    public void setConfiguration(Configuration newConfig) {

    }

}
