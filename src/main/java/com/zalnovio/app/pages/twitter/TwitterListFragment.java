/*
 * Renders a Twitter feed as a list with a feed-type header and one row per tweet. The base list
 * asks for view-type maps, a header type, header binding, one-time row setup and per-row binding.
 * Layouts come in left-to-right and right-to-left pairs. Row views cache their child views in a
 * holder stored as a tag at creation, and bindRow reuses that holder. The toolbar gets a follow
 * action only for user feeds.
 */
package com.zalnovio.app.pages.twitter;

import android.app.Activity;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedHeader;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedItemData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

public class TwitterListFragment extends BaseListFragment<ITwitterFeedData, ITwitterFeedItemData>
{
	
	public TwitterListFragment(ITwitterController controller) 
	{
		super(controller);
	}

	@Override
	protected void buildActions(IPageEnvironment env, final ITwitterFeedData feedData) {
		super.buildActions(env, feedData);
		if (feedData != null) {
			final ITwitterFeedHeader header = feedData.getHeader();
			if (header.getType() == TWITTER_LIST) {
				env.addAction(new Action.Builder().
						setActionResponder(new Action.ActionResponder() {

							@Override
							public void onActionPressed(
									Action action) {
								TwitterUtils
								.onFollowPressed(
										getActivity(),
										header.getUser()
										.getAccountName());
							}
						}).
						setActionTitle("HtmlTextTwitterFollowButton",
								getFeedOverrideTranslation()).
						setActionId(6)
						.setActionPriority(5).
						build()
						);
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * getHeaderType returns the header's type unchanged, so the type values in the data must match
	 * these constants.
	 */
	private static final int TWITTER_LIST = 0;
	private static final int TWITTER_QUERY_LIST = 1;
	private static final int TWITTER_HASH_LIST = 2;
	
	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		// Each pair holds the left-to-right layout first and the right-to-left layout second.
		// Query and hash headers share one layout with no right-to-left variant.
		SparseArray<Pair<Integer, Integer>> res = new SparseArray<Pair<Integer, Integer>>();
		res.put(TWITTER_LIST, new Pair<Integer, Integer>(R.layout.twitter_user_list_header, R.layout.twitter_user_list_header_rtl));
		res.put(TWITTER_QUERY_LIST, new Pair<Integer, Integer>(R.layout.twitter_query_list_header, R.layout.twitter_query_list_header));
		res.put(TWITTER_HASH_LIST, new Pair<Integer, Integer>(R.layout.twitter_query_list_header, R.layout.twitter_query_list_header));
		return res;
	}

	@Override
	public int getHeaderType(ITwitterFeedData item) {
		return item.getHeader().getType();
	}

	@Override
	public boolean bindHeaderView(View convertView, ITwitterFeedData pageData, int viewType) 
	{
		AQuery $ = new AQuery(convertView);
		
		final ITwitterFeedHeader header = pageData.getHeader();
		boolean actualBind = true;
		switch (viewType) 
		{
			case TWITTER_LIST :
				$.id(R.id.twitter_list_header_user_follow_btn).
				clicked(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{	
						TwitterUtils.onFollowPressed(getActivity(),header.getUser().getAccountName());
					}

				}).
				text(getFeedTranslatedString("HtmlTextTwitterFollowButton", null));
				final String userImageUrl = header.getUser().getImageUrl();
				ImageLoader.getInstance().loadImage($.id(R.id.twitter_list_header_user_image).getImageView(), userImageUrl);
				$.id(R.id.twitter_list_header_screen_name).text(header.getUser().getName());
				String accountName = header.getUser().getAccountName();
				// Adds "@" only when missing, as in the details fragment.
				if(!accountName.startsWith("@")){
					accountName = "@" + accountName;
				}
				$.id(R.id.twitter_list_header_user_name).text(accountName);
				
				int followersCount = header.getUser().getTotalFollowers();
				// Same as count >= 0. Zero is shown, and -1 or any lower value hides the views.
				if(-1 < followersCount){
					$.id(R.id.twitter_list_header_followers_string).
						visible().
						text(getFeedTranslatedString("{$HtmlTextTwitterFollowers}", null));
					$.id(R.id.twitter_list_header_followers_number).
						text(Injector.getInstance().
						inject(ILocalization.class).
						formatNumber(followersCount)).
						visible();
				}else{
					// Both visible and gone are set explicitly, because a reused header view may
					// keep the state from an earlier bind.
					$.id(R.id.twitter_list_header_followers_string).gone();
					$.id(R.id.twitter_list_header_followers_number).gone();
					actualBind = false;
				}
				
				int tweetsCount = header.getUser().getTotalStatuses();
				if(-1 < tweetsCount){
					$.id(R.id.twitter_list_header_tweets_string).
						visible().
						text(getFeedTranslatedString("{$HtmlTextTwitterTweets}", null));
					$.id(R.id.twitter_list_header_tweets_number).
						text(Injector.getInstance().
						inject(ILocalization.class).
						formatNumber(tweetsCount)).
						visible();
				}else{
					$.id(R.id.twitter_list_header_tweets_string).gone();
					$.id(R.id.twitter_list_header_tweets_number).gone();
					actualBind = false;
				}
				break;
			case TWITTER_QUERY_LIST :
				// Query feeds hide the whole header view instead of filling the shared query
				// layout.
				convertView.setVisibility(View.GONE);
				break;
			default :
				// Reached for hash feeds and for any unmapped type. For example, the account name
				// "android" is shown as "#android", and a null name leaves the text as it is.
				if (header.getUser().getAccountName() != null){
					$.id(R.id.twitter_list_header_query).text("#" + 
							header.getUser().getAccountName());
				}
				break;
		}
		
		return actualBind;
	}

	/**
	 * Both row types map to the same layout pair, so the choice between them does not change the
	 * inflated layout.
	 */
	private static final int TWEET_LIST = 0;
	private static final int TWEET_LIST_RTL = 1;
	
	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> res = new SparseArray<Pair<Integer, Integer>>();
		res.put(TWEET_LIST, new Pair<Integer, Integer>(R.layout.twitter_page_list_item, R.layout.twitter_page_list_item_rtl));
		res.put(TWEET_LIST_RTL, new Pair<Integer, Integer>(R.layout.twitter_page_list_item, R.layout.twitter_page_list_item_rtl));
		return res;
	}

	@Override
	public void processNewRowType(View view, int type) 
	{
		TwitterViewHolder viewHolder = new TwitterViewHolder();
		
		viewHolder.tweetImage = (ImageView) view.findViewById(R.id.twitter_list_item_icon);
		viewHolder.screenName = (TextView) view.findViewById(R.id.twitter_list_item_screen_name);
		viewHolder.userName = (TextView) view.findViewById(R.id.twitter_list_item_user_name);
		viewHolder.description = (TextView) view.findViewById(R.id.twitter_list_item_description);
		if (mIsMultiPane){
			viewHolder.description.setMaxLines(3);
		}
		viewHolder.time = (TextView) view.findViewById(R.id.twitter_list_item_time);
		viewHolder.retwitterName = (TextView) view.findViewById(R.id.retweeter_name);
		viewHolder.retwitterNameContainer = 
				(LinearLayout) view.findViewById(R.id.retweeter_name_container);
		view.setTag(VIEW_HOLDER_TAG, viewHolder);

		ViewGroup parent = (ViewGroup) view;
		//layout type (0) - bubble look with rounded edges
		if (mLayoutType == 0){	
			// Layout type 0 tags the first child with colour keys, switches the container
			// placeholder to type B and rounds its edges. Type 1 removes the padding and uses type
			// A. Any other value leaves the row unstyled.
			parent.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
			Utils.UI.changeContType(parent, "%contTypeReplace%","contTypeB");
			addRoundEdges(parent);
		}else if (mLayoutType == 1){	//list layout type (1) - no padding
			view.setPadding(0, 0, 0, 0);
			parent.getChildAt(0).setTag("clr_contTypeA_bg clr_contTypeA_brdr");
			Utils.UI.changeContType(parent, "%contTypeReplace%","contTypeA");
		}
	}
	

	@Override
	public void bindRow(View convertView, int position, ITwitterFeedItemData entry, int viewType, ViewGroup parent) {
		// Expects the holder set by processNewRowType. The row text is linked through a helper
		// built on this fragment's controller.
		TwitterViewHolder viewHolder = (TwitterViewHolder) convertView.getTag(VIEW_HOLDER_TAG);
		viewHolder.screenName.setText(entry.getUser().getName());
		TwitterUtils.setTextLinks(viewHolder.description, 
				entry.getDescription(), 
				new TwitterUtils.TwitterLinkedText(getActivity(),(ITwitterController) mController),
				convertView);
		
		String userName = entry.getUser().getAccountName();
		// A blank account name hides the view. Otherwise it gets the "@" prefix and visibility is
		// restored, since the row view may have been hidden in an earlier bind.
		if(Utils.Strings.isBlankString(userName)){
			viewHolder.userName.setVisibility(View.GONE);
		}else{
			if(!userName.startsWith("@")){
				userName = "@" + userName;
			}
			viewHolder.userName.setText(userName);
			viewHolder.userName.setVisibility(View.VISIBLE);
		}
		
		viewHolder.time.setText(Utils.DateTime.toTimeAgo(entry.getTimeInMiliSeconds(),getFeedOverrideTranslation()));
		final String imageUrl = entry.getUser().getImageUrl();
		ImageLoader.getInstance().loadImage(viewHolder.tweetImage, imageUrl);
		
		String retwitterName = entry.getRetweeterName(); 
		// The retweeter container is shown or hidden on every bind, so a reused row never keeps an
		// earlier tweet's retweeter.
		if(!Utils.Strings.isBlankString(retwitterName)){
			viewHolder.retwitterName.setText(retwitterName);
			viewHolder.retwitterNameContainer.setVisibility(View.VISIBLE);
		}else{
			viewHolder.retwitterNameContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Holds the row's child views found once in processNewRowType. Any of them is null if the
	 * inflated layout lacks that id.
	 */
	private static class TwitterViewHolder 
	{
		ImageView tweetImage;
		TextView screenName;
		TextView userName;
		TextView description;
		TextView time;
		LinearLayout retwitterNameContainer;
		TextView retwitterName;
	}
	
}
