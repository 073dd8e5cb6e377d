/*
 * Shows one tweet in full: the author header, follower and tweet counts, linked text, relative
 * time, share button and an optional retweeter row. The tweet is taken from the controller's
 * active feed in onCreate, before onCreateView reads it. Toolbar actions for sharing and following
 * are built from the same entry. Translations come from the active feed's custom translation
 * object on each use.
 */
package com.zalnovio.app.pages.twitter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData.ITwitterFeedData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class TwitterDetailsFragment extends ConduitFragment implements IMultiPaneSupport
{
	
	/**
	 * Gives access to the active feed, and is passed on so that links in the tweet text can open
	 * further feeds.
	 */
	private ITwitterController mController;
	/**
	 * Set by setData in onCreate. onCreateView reads it without a null check, so onCreate must
	 * have run first.
	 */
	private ITwitterPageData.ITwitterFeedItemData mEntry;
	
	public TwitterDetailsFragment(ITwitterController controller) 
	{
		this.mController = controller;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) 
	{
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		// The right-to-left variant is chosen from app data, so both layouts must define the same
		// view ids.
		int layoutId = appData.isRtl() ? R.layout.twitter_page_details_view_rtl : R.layout.twitter_page_details_view; 
		View rootView = inflater.inflate(layoutId, container, false);
		
		AQuery $ = new AQuery(getActivity(), rootView);
		
		JSONObject overrideTranslateStrings = getCustomTranslation();
		ImageView tweetImage = (ImageView) rootView.findViewById(R.id.twitter_list_header_user_image);
		ImageLoader.getInstance().loadImage(tweetImage, mEntry.getUser().getImageUrl());
		$.id(R.id.twitter_list_header_screen_name).text(mEntry.getUser().getName());
		String accountName = mEntry.getUser().getAccountName();
		// The handle is shown with a leading "@", for example "name" becomes "@name", and "@name"
		// stays as it is.
		if(!accountName.startsWith("@")){
			accountName = "@" + accountName;
		}
		$.id(R.id.twitter_list_header_user_name).text(accountName);

		$.id(R.id.twitter_list_header_user_follow_btn).
			clicked(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
					// Passes the account name as stored, without the "@" added for display.
					TwitterUtils.onFollowPressed(getActivity(),mEntry.getUser().getAccountName());
				}

			}).
			text(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextTwitterFollowButton}", getCustomTranslation(),null));
		
		// A negative count hides both the number and its label. A count of zero is still shown.
		if(mEntry.getUser().getTotalStatuses() <  0){
			$.id(R.id.twitter_list_header_tweets_number).gone();
			$.id(R.id.twitter_list_header_tweets_string).gone();
		}else{
			$.id(R.id.twitter_list_header_tweets_string).
						visible().
						text(Injector.getInstance().
						inject(ILocalization.class).
						getTranslatedString("{$HtmlTextTwitterTweets}", overrideTranslateStrings ,null));
			$.id(R.id.twitter_list_header_tweets_number).
						text(Injector.getInstance().
						inject(ILocalization.class).
						formatNumber(mEntry.getUser().getTotalStatuses())).
						visible();
		}
		
		// Same rule as for tweets: a negative follower count hides both views.
		if(mEntry.getUser().getTotalFollowers() <  0){
			$.id(R.id.twitter_list_header_followers_number).gone();
			$.id(R.id.twitter_list_header_followers_string).gone();
		}else{
			$.id(R.id.twitter_list_header_followers_string).
						visible().
						text(Injector.getInstance().
						inject(ILocalization.class).
						getTranslatedString("{$HtmlTextTwitterFollowers}", overrideTranslateStrings ,null));
			$.id(R.id.twitter_list_header_followers_number).
						text(Injector.getInstance().
						inject(ILocalization.class).
						formatNumber(mEntry.getUser().getTotalFollowers())).
						visible();
		}
		
		//Setting description
		TwitterUtils.setTextLinks($.id(R.id.twitter_details_page_description).getTextView(), mEntry.getDescription(), 
				new TwitterUtils.TwitterLinkedText(getActivity(), mController),$.id(R.id.twitter_description_container).getView());
		
		// The time is shown relative to now and uses the feed's translations for the wording.
		$.id(R.id.twitter_details_page_time).
			text(Utils.DateTime.
					toTimeAgo(mEntry.getTimeInMiliSeconds(),overrideTranslateStrings));
		
		
		Utils.UI.addShareButton(mEntry.getShareInfo(), $, getActivity(), overrideTranslateStrings, mEntry.getId());
		
		final String retwitter = mEntry.getRetweeterName(); 
		// The retweeter row stays in its layout default state unless a non-blank name is present.
		// Tapping the name opens it as an "@" link through the controller.
		if(!Utils.Strings.isBlankString(retwitter)){
			$.id(R.id.twitter_details_retweeter_container).visible();
			ILocalization localizationService = Injector.getInstance().inject(ILocalization.class);
			$.id(R.id.twitter_details_retweeter_text).
				text(localizationService.
						getTranslatedString("{$HtmlTextTwitterRetweetDetails}", overrideTranslateStrings, null));
			$.id(R.id.twitter_details_retweeter_name).
				text(retwitter).
				clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TwitterUtils.onLinkPressed(getActivity(), mController, "@"+retwitter);
					}
				});
		}

		// Colours are applied last, so every view set up above, including the retweeter row,
		// receives them.
		LayoutApplier.getInstance().applyColors(rootView);
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Takes the current item of the controller's active feed, so that item must be selected before
	 * this fragment is created.
	 */
	private void setData() {
		ITwitterFeedData feed = mController.getActiveFeed();
		mEntry = feed.getCurrentFeedItem();
	}

	@Override
	protected void buildActions(IPageEnvironment env) {
		super.buildActions(env);
		if(mEntry != null){
			List<Action> actions = new LinkedList<Action>();
			if(mEntry.getShareInfo() != null){
				actions.add(new Action.Builder().
						setActionResponder(new Action.ActionResponder() {
							
							@Override
							public void onActionPressed(Action action) 
							{
								JSONObject customTranslation = getCustomTranslation();
								String text = Injector.getInstance().inject(ILocalization.class).
										getTranslatedString("{$HtmlTextShareButtonText}", customTranslation, null);
								Utils.UI.openShareIntent(mEntry.getShareInfo(),text, getActivity(), customTranslation, mEntry.getId());
							}
						}).
						setActionTitle("HtmlTextShareButtonText",getCustomTranslation()).
						setActionIcon(R.drawable.ic_action_share).
						setActionId(3).
						setActionPriority(4).
						build()
				);
				
			}
			
			actions.add(new Action.Builder().
					setActionResponder(new Action.ActionResponder() {
						
						@Override
						public void onActionPressed(Action action) 
						{
							TwitterUtils.onFollowPressed(getActivity(),mEntry.getUser().getAccountName());
						}
					}).
					setActionTitle("HtmlTextTwitterFollowButton", getCustomTranslation()).
					setActionId(6).
					setActionPriority(5).
					build()
			);
			
			env.addActions(actions);
		}
	}
	
	/**
	 * Read from the active feed on every call rather than cached, so it follows the feed currently
	 * set on the controller.
	 */
	private JSONObject getCustomTranslation(){
		return mController.getActiveFeed().getCustomTranslation();
	}

	@Override
	public void setMultiPaneDisplay(boolean isMultiPaneDisplay) {
		setClearActionsOnResume(!isMultiPaneDisplay);
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return false;
	}
	
}
