/*
 * Shows one video from the controller's active feed in a header area (image, title, linked
 * description, details line) above a grid of the same feed's items, and adds a share action when
 * the video carries social info. onCreateView binds the header views and fills them through
 * setActiveVideoItem using the feed's current index; a grid click writes the new index back to the
 * feed and refills the header. The base adapter fragment drives the grid: getRowViewTypesMap names
 * the row layouts, processNewRowType attaches a holder to each new row view, and bindRow reads it
 * back. mIsMulti is assigned in getLayoutRes and decides the layout, the colour pass, the action
 * clearing and which orientation code setConfiguration runs.
 */
package com.zalnovio.app.pages.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.IPageEnvironment.Action.Builder;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.CheckedFrameLayout;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.CheckedRelativeLayout;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;
import java.util.Map;

public class VideoDetailsFragment extends BaseAdapterFragment<IVideoFeedData, IVideoFeedItemData> {

	

	/**
	 * Source of the active feed; it supplies the starting index and receives the index chosen in
	 * the grid.
	 */
	private IVideoController 				mController;
	/**
	 * True when the R.bool.isMultipane resource is true; selects tablet layouts and the multipane
	 * orientation branch.
	 */
	private boolean							mIsMulti;

	private ImageView 						mVideoImage;
	private TextView						mVideoTitle;
	private TextView						mVideoDetails;
	private EllipsizingTextView				mVideoDescription;
	/**
	 * Item currently shown in the header. Click listeners and the share responder read this field
	 * when pressed, so after a grid click they act on the newly chosen item.
	 */
	private IVideoFeedItemData 				mVideoItemData;

	public VideoDetailsFragment(IVideoController controller)
	{
		super(controller);
		mController = controller;
	}
	
	@Override
	protected boolean shouldHaveOverlay()
	{
		return true;
	}
	
	@Override
	protected boolean shouldOverrideOverlay()
	{
		return false;
	}

	@Override
	protected int getLayoutRes()
	{
		mIsMulti = getResources().getBoolean(R.bool.isMultipane);
		// Four layouts from two flags, pane mode first and then direction: multipane with RTL
		// gives video_details_fragment_tablet_rtl, single pane without RTL gives
		// video_details_fragment.
		return mIsMulti ? mIsRTL ? R.layout.video_details_fragment_tablet_rtl : R.layout.video_details_fragment_tablet : mIsRTL ? R.layout.video_details_fragment_rtl : R.layout.video_details_fragment;
	}

	@Override
	protected int getStubId()
	{

		return R.layout.feed_display_grid;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Header lookups are scoped to the R.id.video container, because grid rows use the same
		// ids (image, title, description).
		ViewGroup currentVideoView = (ViewGroup) view.findViewById(R.id.video);

		mVideoImage = (ImageView) currentVideoView.findViewById(R.id.image);
		mVideoTitle = (TextView) currentVideoView.findViewById(R.id.title);
		mVideoDescription = (EllipsizingTextView) currentVideoView.findViewById(R.id.description);
		mVideoDetails = (TextView) currentVideoView.findViewById(R.id.count_time_video_details);
		// Must run after the four header fields are assigned, since setActiveVideoItem writes into
		// them.
		setActiveVideoItem(mController.getActiveFeed().getCurrentItemIndex());
		if(!mIsMulti)
		{
			// Colours are applied to the inflated view only in single pane mode.
			LayoutApplier.getInstance().applyColors(view);
		}
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		// multi pane specific
		if (mIsMulti)
		{
			TwoWayGridView grid = (TwoWayGridView)view.findViewById(R.id.adapter_view);
			// Scrolls the grid to the item shown in the header. setConfiguration is called here
			// because it returns early while the fragment has no view.
			grid.setSelection(mController.getActiveFeed().getCurrentItemIndex());
			setConfiguration(getResources().getConfiguration());
			
			// The "title" entry fills the placeholder of the translated "more from channel"
			// heading with the feed title.
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("title", mController.getActiveFeed().getTitle());
			((TextView)view.findViewById(R.id.more_text)).setText(getFeedTranslatedString("HtmlTextVideoMoreFromChannelTitle", parameters));
		}
	}

	/**
	 * Loads the item at index from the active feed and refills the header. A blank image URL skips
	 * loading and a blank description skips setting text, so those views keep whatever they showed
	 * for the previous item.
	 */
	private void setActiveVideoItem(int index)
	{
		mVideoItemData = mController.getActiveFeed().getFeedItem(index);
		if (!Utils.Strings.isBlankString(mVideoItemData.getVideoImage()))
			ImageLoader.getInstance().loadImage(mVideoImage, mVideoItemData.getVideoImage(), Utils.UI.VIDEO_PLACEHOLDER_ICON_ID);

		
		// A new listener is set on each call. It reads the video URL at click time, opens it with
		// an ACTION_VIEW intent, and does nothing when the URL is blank.
		mVideoImage.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (!Utils.Strings.isBlankString(mVideoItemData.getVideoUrl()))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoItemData.getVideoUrl()));
					startActivity(intent);
				}
			}
		});
		setValueIfNotEmpty(mVideoTitle, mVideoItemData.getVideoTitle());

		if (!Utils.Strings.isBlankString(mVideoItemData.getVideoDescription()))
		{
			TwitterUtils.setTextLinks(mVideoDescription, mVideoItemData.getVideoDescription(), new VideoDetailsLinkedText(),
					mVideoDescription.getRootView());
		}

		// The details line is joined from up to three optional parts: time-ago, then a space and
		// the "by author" text, then " • " and the view count. With a time, an uploader and 1234
		// views it reads like "2 hours ago by X • 1,234 views". With only a view count it is just
		// the count. A time of 0 drops the first part.
		String detailsString = null;

		if (mVideoItemData.getVideoTime() != 0)
		{
			detailsString = Utils.DateTime.toTimeAgo(mVideoItemData.getVideoTime(), getFeedOverrideTranslation());
		}

		Map<String, String> values = new HashMap<String, String>();
		String uploader = mVideoItemData.getVideoUploader();

		if (!Utils.Strings.isBlankString(uploader))
		{
			values.put("author", uploader);
			String uploaderString = getFeedTranslatedString("HtmlTextVideoByAuthor", values);
			if (detailsString != null)
			{
				detailsString += " " + uploaderString;
			}
			else
				detailsString = uploaderString;
		}
		// A negative view count omits the count; zero is still shown.
		if (mVideoItemData.getNumberOfViews() >= 0)
		{
			// The map is reused, so it is cleared to keep "author" out of the view-count
			// translation.
			values.clear();
			values.put("number", Injector.getInstance().inject(ILocalization.class).formatNumber(mVideoItemData.getNumberOfViews()));
			String viewsString = getFeedTranslatedString("HtmlTextYoutubeViewsCount", values);
			if (detailsString == null)
				detailsString = viewsString;
			else
				detailsString += " \u2022 "
						+ viewsString;
		}

		setValueIfNotEmpty(mVideoDetails, detailsString);

		// Registers a share action with id 3 and priority 4 on the injected page environment.
		// socialInfo is captured as a final local, while the id is read from mVideoItemData when
		// the action is pressed.
		if (mVideoItemData.getSocialInfo() != null)
		{
			final SocialInfo socialInfo = mVideoItemData.getSocialInfo();
			Injector.getInstance().inject(IPageEnvironment.class)
					.addAction(
							new Builder().setActionResponder(new ActionResponder()
							{

								@Override
								public void onActionPressed(Action action)
								{
									Utils.UI.openShareIntent(socialInfo, null, getActivity(), getFeedOverrideTranslation(),
											mVideoItemData.getId());

								}
							})
									.setActionTitle("HtmlTextShareButtonText", getFeedOverrideTranslation())
									.setActionIcon(R.drawable.ic_action_share)
									.setActionId(3)
									.setActionPriority(4)
									.build());
		}
	}
	
	@Override
	protected void buildActions(IPageEnvironment environment)
	{
		// In single pane mode the actions built by the base class are cleared, leaving only the
		// share action added below. mVideoItemData is null until onCreateView has run, and then no
		// share action is added.
		super.buildActions(environment);
		
		if(!mIsMulti)
		{
			environment.emptyActions();
		}
		
		final IVideoFeedItemData videoItem = mVideoItemData;
		if(videoItem != null && videoItem.getSocialInfo() != null)
		{
			final SocialInfo socialInfo = videoItem.getSocialInfo();
					Injector.getInstance().inject(IPageEnvironment.class)
							.addAction(
									new Builder().setActionResponder(new ActionResponder()
									{

										@Override
										public void onActionPressed(Action action)
										{
											Utils.UI.openShareIntent(socialInfo, null, getActivity(), getFeedOverrideTranslation(),
													mVideoItemData.getId());

										}
									})
											.setActionTitle("HtmlTextShareButtonText", getFeedOverrideTranslation())
											.setActionIcon(R.drawable.ic_action_share)
											.setActionId(3)
											.setActionPriority(4)
											.build());
		}
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap()
	{
		SparseArray<Pair<Integer, Integer>> typeMap = new SparseArray<Pair<Integer, Integer>>();
		// One row type, key 0, mapped to a pair of layouts: the LTR item layout first, the RTL one
		// second.
		typeMap.put(0, new Pair<Integer, Integer>(R.layout.video_details_page_grid_item, R.layout.video_details_page_grid_item_rtl));
		return typeMap;
	}

	@Override
	public void processNewRowType(View v, int rowViewType)
	{

		// The holder is stored under VIEW_HOLDER_TAG, and bindRow casts it back. A row must pass
		// through this method before it is bound.
		VideoDetailsHolder holder = new VideoDetailsHolder();
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.count = (TextView) v.findViewById(R.id.count);
		holder.time = (TextView) v.findViewById(R.id.time);
		holder.description = (TextView) v.findViewById(R.id.description);
		holder.videoDuration = (TextView) v.findViewById(R.id.duration);
		holder.mQuery = new AQuery(v);
		v.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View v, int position, IVideoFeedItemData videoItemData, int rowViewtype, ViewGroup parent)
	{
			VideoDetailsHolder holder = (VideoDetailsHolder) v.getTag(VIEW_HOLDER_TAG);
			if (!Utils.Strings.isBlankString(videoItemData.getVideoImage()))
				ImageLoader.getInstance().loadImage(holder.image, videoItemData.getVideoImage(), Utils.UI.VIDEO_PLACEHOLDER_ICON_ID);

			setValueIfNotEmpty(holder.title, videoItemData.getVideoTitle());
			
			// tricky part to change layout according to orientation/ designs
			Configuration config = getResources().getConfiguration();
			CheckedLinearLayout rootLayout = (CheckedLinearLayout)v.findViewById(R.id.video_list_item_root);
			CheckedFrameLayout paddingLayout = (CheckedFrameLayout)v.findViewById(R.id.video_list_item_padding_layout);
			final int leftPadding =  Utils.UI.convertDpToPx(12);
			
			ViewGroup.LayoutParams rootLayoutParams = rootLayout.getLayoutParams();
			CheckedFrameLayout imageContainer = (CheckedFrameLayout)v.findViewById(R.id.image_container);
			ViewGroup.LayoutParams imageContainerParams = imageContainer.getLayoutParams();
			LinearLayout.LayoutParams descParams = (LinearLayout.LayoutParams)((TextView)v.findViewById(R.id.description)).getLayoutParams();
			
			View deviderView = v.findViewById(R.id.count_time_devider);
			CheckedLinearLayout textConatiner = (CheckedLinearLayout)v.findViewById(R.id.text_container);
			switch (config.orientation)
			{
				case Configuration.ORIENTATION_LANDSCAPE:
					
					// In RTL landscape the image container is moved to the end of the horizontal
					// row.
					if(mIsRTL)
					{
						rootLayout.bringChildToFront(imageContainer);
					}
					
					paddingLayout.setPadding(leftPadding, 0, leftPadding, leftPadding);
					rootLayout.setOrientation(LinearLayout.HORIZONTAL);
					rootLayoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78, getResources().getDisplayMetrics());
					rootLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					
					imageContainerParams.height = Utils.UI.convertDpToPx( 78);
					imageContainerParams.width = Utils.UI.convertDpToPx(140);
					
					descParams.setMargins(0, Utils.UI.convertDpToPx(5), 0, 0);
					
					holder.description.setVisibility(View.GONE);
					holder.time.setVisibility(View.GONE);
					deviderView.setVisibility(View.GONE);
					
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					if(mIsRTL)
					{
						// In RTL portrait the text container is moved to the end, and the padding
						// is placed on the right instead of the left.
						rootLayout.bringChildToFront(textConatiner);
						paddingLayout.setPadding(0, 0, leftPadding, 0);
					}
					else
					{
						paddingLayout.setPadding(leftPadding, 0, 0, 0);
					}
					rootLayout.setOrientation(LinearLayout.VERTICAL);
					rootLayoutParams.height = Utils.UI.convertDpToPx(262);
					rootLayoutParams.width = Utils.UI.convertDpToPx(241);
					imageContainerParams.height = Utils.UI.convertDpToPx(136);
					imageContainerParams.width = Utils.UI.convertDpToPx(241);
					descParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(9));
					
					holder.description.setVisibility(View.VISIBLE);
					holder.time.setVisibility(View.VISIBLE);
					// The time is filled only in portrait, where it is visible. It is prefixed
					// with a middle dot and is formatted even when the video time is 0.
					setValueIfNotEmpty(holder.time, "\u00b7  " + Utils.DateTime.toTimeAgo(videoItemData.getVideoTime(), getFeedOverrideTranslation()));
					setValueIfNotEmpty(holder.description, videoItemData.getVideoDescription());
					deviderView.setVisibility(View.VISIBLE); 			
					break;
					
				default:
					break;
			}
			
			String viewcountString = null; 
			// As in the header, a negative count leaves viewcountString null and zero is shown.
			if (videoItemData.getNumberOfViews() >= 0)
			{
				Map<String, String> values = new HashMap<String, String>();
				values.put("number", Injector.getInstance().inject(ILocalization.class).formatNumber(videoItemData.getNumberOfViews()));
				viewcountString = getFeedTranslatedString("HtmlTextYoutubeViewsCount", values);
			}
			setValueIfNotEmpty(holder.count, viewcountString);			
			setValueIfNotEmpty(holder.title, videoItemData.getVideoTitle());
			
			setValueIfNotEmpty(holder.videoDuration, videoItemData.getVideoDuration());
	}
	
	@Override
	public void onItemClicked(int parentPosition, TwoWayAdapterView<?> parent, View view, int position, long id)
	{
		// The index is stored in the feed before the header is refilled, so the feed's current
		// item matches what the header shows, for example for link clicks in the description.
		mController.getActiveFeed().setCurrentItemIndex(position);
		setActiveVideoItem(position);
	}
	
	/**
	 * Clicks from a standard AdapterView are ignored; only TwoWayAdapterView clicks change the
	 * shown video.
	 */
	@Override
	public void onItemClicked(int groupPosition, AdapterView<?> parent, View view, int position, long id)
	{
	}

	/**
	 * Link span used for the header description. Each link gets its own instance from newInstance.
	 * A click opens mLink in the internal browser, tagged with the id of the feed's current item.
	 */
	private class VideoDetailsLinkedText extends LinkedText
	{
		@Override
		public LinkedText newInstance()
		{
			return new VideoDetailsLinkedText();
		}

		@Override
		public void onClick(View widget)
		{
			Utils.Navigation.openInternalBrowser(getActivity(), mLink, true, null, mController.getActiveFeed().getCurrentFeedItem().getId());

		}

	}

	/**
	 * Per-row cache of child views, so bindRow can avoid repeated findViewById lookups for these
	 * views.
	 */
	public static class VideoDetailsHolder
	{
		AQuery mQuery;
		ImageView image;
		TextView title;
		TextView count;
		TextView time;
		TextView description;
		TextView videoDuration;
	}
	
	/**
	 * Lays out the page for the given orientation. In multipane landscape the grid becomes a
	 * single fading column beside the details, with the vertical divider shown. In multipane
	 * portrait the grid becomes a single row below the details, with the horizontal divider shown.
	 * In single pane only the header image height changes: 135dp in landscape, 165dp in portrait.
	 */
	@Override
	public void setConfiguration(Configuration config)
	{
		View v = getView();
		if (v == null)
			return;
		
		if(mIsMulti)
		{
			CheckedRelativeLayout moreContainer = (CheckedRelativeLayout)v.findViewById(R.id.more);
			
			ScrollView scrollView = (ScrollView)v.findViewById(R.id.scroll_view_video_details);
			View deviderView = v.findViewById(R.id.video_details_devider_horizontal);
			// commonView and moreContainer are both found by R.id.more, so they are the same view.
			CheckedRelativeLayout commonView  = (CheckedRelativeLayout)v.findViewById(R.id.more);
			
			CheckedLinearLayout mainContainer = (CheckedLinearLayout)v.findViewById(R.id.main_video_details);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)moreContainer.getLayoutParams();
			
			TwoWayGridView twoWayGrid = (TwoWayGridView)v.findViewById(R.id.adapter_view);
			twoWayGrid.setPadding(0, 0, 0, 0);
			
			View horizontalDivider = v.findViewById(R.id.video_details_devider_horizontal);
			View verticalDivider = v.findViewById(R.id.video_details_devider_vertical);
			
			TextView timeCountTextView = (TextView)v.findViewById(R.id.count_time_video_details);
			LinearLayout.LayoutParams countParams = (LinearLayout.LayoutParams)timeCountTextView.getLayoutParams();
			FrameLayout moreTextcontaier = (FrameLayout)v.findViewById(R.id.more_text_container);
			RelativeLayout.LayoutParams moreTectLP = (RelativeLayout.LayoutParams)moreTextcontaier.getLayoutParams();
			switch (config.orientation)
			{
				case Configuration.ORIENTATION_LANDSCAPE:
					
					twoWayGrid.setVerticalFadingEdgeEnabled(true);
					
					if(mIsRTL)
					{
						// For RTL the children are removed and re-added in reversed order. In
						// landscape the order is more, divider, scroll view, which puts the
						// details on the right. The same objects are re-added, so layout params
						// read earlier stay attached to them.
						mainContainer.removeAllViewsInLayout();
						mainContainer.addView(commonView, 0);
						mainContainer.addView(deviderView, 1);
						mainContainer.addView(scrollView, 2);
						moreTectLP.setMargins(0, Utils.UI.convertDpToPx(4), Utils.UI.convertDpToPx(12), Utils.UI.convertDpToPx(6));
					}
					else
					{
						moreTectLP.setMargins(Utils.UI.convertDpToPx(12), Utils.UI.convertDpToPx(4), 0, Utils.UI.convertDpToPx(6));
					}
				
					twoWayGrid.setScrollDirectionLandscape(0);
					twoWayGrid.setNumColumns(1);
					
					horizontalDivider.setVisibility(View.GONE);
					verticalDivider.setVisibility(View.VISIBLE);
					mainContainer.setOrientation(LinearLayout.HORIZONTAL);
					mainContainer.setPadding(0,0,0,0);
					params.setMargins(0, Utils.UI.convertDpToPx(1), 0, 0);
					countParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(2));
					
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					
					if(mIsRTL)
					{
						// RTL portrait order: scroll view on top, divider, then the "more" grid
						// below.
						mainContainer.removeAllViewsInLayout();
						mainContainer.addView(scrollView, 0);
						mainContainer.addView(deviderView, 1);
						mainContainer.addView(commonView, 2);
						moreTectLP.setMargins(0, 0, Utils.UI.convertDpToPx(12), Utils.UI.convertDpToPx(4));
					}
					else
					{
						moreTectLP.setMargins(Utils.UI.convertDpToPx(12), 0, 0, Utils.UI.convertDpToPx(4));
					}
					
					mainContainer.setOrientation(LinearLayout.VERTICAL);
					mainContainer.setPadding(0, 0, 0, Utils.UI.convertDpToPx(12));
					params.setMargins(0, 0, 0, 0);
					twoWayGrid.setScrollDirectionPortrait(1);
					twoWayGrid.setNumRows(1);
					
					horizontalDivider.setVisibility(View.VISIBLE);
					verticalDivider.setVisibility(View.GONE);
					countParams.setMargins(0, 0, 0, Utils.UI.convertDpToPx(8));
					
					
					break;
				
				default:
					break;
			}
		}
		else
		{
			ImageView imageView = (ImageView)v.findViewById(R.id.image);
			ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
			TextView timeCountText = (TextView)v.findViewById(R.id.count_time_video_details);
			LinearLayout.LayoutParams countParams = (LinearLayout.LayoutParams)timeCountText.getLayoutParams();
			switch (config.orientation)
			{
				case Configuration.ORIENTATION_LANDSCAPE:
					imageParams.height = Utils.UI.convertDpToPx(135);
					countParams.setMargins(0,  Utils.UI.convertDpToPx(1), 0, Utils.UI.convertDpToPx(3));
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					imageParams.height = Utils.UI.convertDpToPx(165);
					countParams.setMargins(0,  Utils.UI.convertDpToPx(1), 0, Utils.UI.convertDpToPx(3));
					break;
			}
		}		
	}
	
	@Override
	public FeedNavigationController getFeedNavigation(int depth)
	{
		// navigation is always taken from the top level, whatever the depth
		return super.getFeedNavigation(0);
	}


}
