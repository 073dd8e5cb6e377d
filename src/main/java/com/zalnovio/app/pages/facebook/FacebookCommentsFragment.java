/*
 * Shows one Facebook post with its comments, using the active feed item of the comments
 * controller. The header shows the post's author, message, time, counts, picture and share button,
 * and each row shows one comment. The likes count is fetched asynchronously at construction and on
 * refresh, then written into the header TextView once the header has been bound. Like, unlike and
 * comment requests are queued through FacebookManager with this fragment as listener.
 * onCompleteFacebookAction judges the response, updates the matching post or comment and the UI on
 * the UI thread, and logs analytics with status 0 when sent, 1 on success and 2 on failure.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bumptech.glide.Glide;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.glide.CircleTransformation;
import com.facebook.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCommentsFragment extends BaseListFragment<IFacebookPageData.IFacebookFeedItemData,IFacebookPageData.IFacebookCommentData>
										implements FacebookManager.IFacebookActionListener{
	
	/**
	 * Layout colour tag whose default background colour tints the header share button.
	 */
	private static final String BUTTON_COLOR_TAG = "clr_contTypeB_actBtn_bg";

	/**
	 * Keeps the real multi-pane flag, because the base class is always told single pane;
	 * buildActions reads it to decide whether to pass actions to the parent.
	 */
	private boolean mLocalMultiPane = false;
	private TextView mHeaderCommentsCount;
	private static final int ROW_TYPE = 0;
    private TextView mHeaderLikesCount;
    /**
     * Post object id mapped to the height of the scaled header bitmap; filled in the image-load
     * callback.
     */
    private HashMap<String,Integer> mPostPictureHeight;
	
	/**
	 * mController is already set by super, so refreshLikesCount can read the active feed here; the
	 * active feed must therefore be non-null when the fragment is built.
	 */
	public FacebookCommentsFragment(IFacebookController.IFacebookCommentsController controller) {
		super(controller);
		mLayoutType = ROW_TYPE;
		refreshLikesCount(); 
		mPostPictureHeight=new HashMap<String,Integer>();
	}
	
	/**
	 * Actions are cleared on resume only in single pane, and the base class always gets false so
	 * its own dual-pane handling never applies to this fragment.
	 */
	@Override
	public void setMultiPaneDisplay(boolean isMulti){
		mLocalMultiPane = isMulti;
		setClearActionsOnResume(!isMulti);
		super.setMultiPaneDisplay(false);
	}

	@Override
	protected int getStubId() {
		return R.layout.facebook_comments_list;
	}
	
	/**
	 * The callback ignores the count it is given and re-reads getLikesCount through
	 * updateLikesCountOnHeader; before the header is bound, this does nothing.
	 */
	private void refreshLikesCount() {
		final IFacebookPageData.IFacebookFeedItemData feedItem = mController.getActiveFeed();
        feedItem.getLikesCount(new IFacebookPageData.IFacebookFeedItemData.LikesCallback() {
            @Override
            public void updateLikes(int i) {
                updateLikesCountOnHeader(feedItem);
            }
        });
	}

	@Override
	protected void onRefreshButtonPressed(){
		refreshLikesCount();
	}

	/**
	 * Key 0 matches the value getHeaderType returns; the pair holds the left-to-right and
	 * right-to-left header layouts.
	 */
	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		SparseArray<Pair<Integer,Integer>> map = new SparseArray<Pair<Integer,Integer>>();
		
		map.put(0, 
					new Pair<Integer, Integer>(R.layout.facebook_page_comments_list_header,R.layout.facebook_page_comments_list_header_rtl));
		return map;
	}
	
	/**
	 * In dual pane the parent's action list is skipped, but the share action is still added here.
	 */
	@Override
	protected void buildActions(final IPageEnvironment pageEnvironment,final IFacebookPageData.IFacebookFeedItemData feedData) {
		if(!mLocalMultiPane){
			//only pass the list to the parent when not in dual pane
			super.buildActions(pageEnvironment, feedData);
		}
		if (feedData != null) {
			List<IPageEnvironment.Action> actions = new ArrayList<>();
			JSONObject translation = getFeedOverrideTranslation();

			// The share action (id 3, priority 4) exists only when the item has share info;
			// otherwise an empty list is added.
			if(feedData.getShareInfo() != null) {
				IPageEnvironment.Action share = new IPageEnvironment.Action.Builder().
						setActionResponder(new IPageEnvironment.Action.ActionResponder() {
									@Override
									public void onActionPressed(IPageEnvironment.Action action) {
										openShareForItem(feedData);
									}
								}).
						setActionTitle("HtmlTextShareButtonText", translation).
						setActionIcon(R.drawable.ic_action_share).
						setActionId(3).
						setActionPriority(4).
						build();
				actions.add(share);
			}

			pageEnvironment.addActions(actions);
		}
	}

	/**
	 * Comment rows never respond to clicks.
	 */
	@Override
	public boolean isRowEnabled(int row) {
		return false;
	}

	@Override
	public boolean bindHeaderView(View view, final IFacebookPageData.IFacebookFeedItemData feedItemData, int position) {
		AQuery query = new AQuery(view);
        feedItemData.setCommentsPlusSign(false);
        feedItemData.setLikesPlusSign(false);
		//set picture of the post author
        Glide.with(view.getContext())
             .load(feedItemData.getUser().getImageUrl())
             .transform(new CircleTransformation(getContext()))
             .into((ImageView) view.findViewById(R.id.facebook_list_comments_header_from_picture));

		//set description
		TwitterUtils.setTextLinks((TextView) query.
								  id(R.id.facebook_list_comments_header_message).
								  getView(),
								  feedItemData.getMessage(),
								  new LinkedText(getActivity()),
								  view);
		//post user name
		setValueIfNotEmpty(query.id(R.id.facebook_list_comments_header_from_name).
						   getView(),
						   feedItemData.getUser().getName());
		//add time of post
		query.id(R.id.facebook_list_comments_header_likes_time).
		text(Utils.DateTime.toTimeAgo(feedItemData.getTimeInMilliSeconds() / (long) 1000,feedItemData.getCustomTranslation()));
		//html text for comments count
		HashMap<String,String> args =new HashMap<String,String>();
		// The count is formatted for the locale and substituted for the "number" placeholder in
		// the translated template.
		args.put("number", Injector.getInstance().inject(ILocalization.class).formatNumber(feedItemData.getCommentsCount()));
		query.id(R.id.facebook_list_comments_header_comments_count).
		text(getFeedTranslatedString("{$HtmlTextFacebookPostCommentsCount}",args));

		// The picture view is filled and made clickable only when a picture URL exists.
		if (!Utils.Strings.isBlankString(feedItemData.getPicture())) {

			query.id(R.id.facebook_list_comments_header_photo).
					visible().
					image(feedItemData.getPicture(), false,true,0, 0, new BitmapAjaxCallback() {
						@Override
						protected void callback(String url, ImageView iv, Bitmap bitmap, AjaxStatus status) {
							// The bitmap is scaled only on HTTP 200; on any other status the
							// callback leaves the view untouched.
							if (status.getCode() == HttpURLConnection.HTTP_OK) {

                                // A non-blank video URL marks the picture as a video, and that
                                // flag is passed on to the scaling helper.
                                boolean video = !Utils.Strings.isBlankString(feedItemData.getVideoUrl());
                                int maxHeight = (int) getResources().getDimension(R.dimen.facebook_image_max_height_details);
                                // Scales to the width of the image's parent view, with the height
                                // capped by the detail max-height dimension.
                                Bitmap newBmp = Utils.UI.getBitmap(bitmap, ((View) iv.getParent()).getWidth(),maxHeight,video);

								mPostPictureHeight.put(feedItemData.getObjectId(), newBmp.getHeight());
								iv.setImageBitmap(newBmp);
							}
						}
					});
			
			// On click, a video URL wins, then a "link" type opens the link, and anything else
			// opens the gallery.
			query.id(R.id.facebook_list_comments_header_photo).
			clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//if video
					if(!Utils.Strings.isBlankString(feedItemData.getVideoUrl())) {
						Intent vidIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItemData.getVideoUrl()));
	                    startActivity(vidIntent);
					}else if(feedItemData.getType().equals("link")){
                        Intent vidIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItemData.getLink()));
                        startActivity(vidIntent);
                    }
					else{
                        // Opens the gallery at index 0 with the single picture, using the message
                        // as caption; each share field is null when there is no share info.
                        Utils.Navigation.showGallery(getActivity(),
                                0, new String[]{feedItemData.getPicture()},
                                null, new String[]{feedItemData.getMessage()},
                                new String[]{""},
                                feedItemData.getShareInfo() != null ? new String[]{feedItemData.getShareInfo().getTitle()} : null,
                                feedItemData.getShareInfo() != null ? new String[]{feedItemData.getShareInfo().getEmailSubject()} : null,
                                feedItemData.getShareInfo() != null ? new String[]{feedItemData.getShareInfo().getFbDesc()} : null,
                                feedItemData.getId());

					}
				}
			});
		}

		// The share button is tinted from the layout colour and shown only when share info exists.
		final ImageView shareButton = (ImageView) query.id(R.id.share_button_icon).getView();
		shareButton.setColorFilter(LayoutApplier.getInstance().getDefaultBgColorForTag(BUTTON_COLOR_TAG));
		shareButton.setOnClickListener(v -> Utils.UI.onShareButtonClick(feedItemData.getShareInfo(), getActivity(),getFeedOverrideTranslation(), null,feedItemData.getId(),null,null));
		shareButton.setVisibility(feedItemData.getShareInfo() != null ? View.VISIBLE : View.GONE);

        // The likes TextView is cached on the first bind only, and later async updates write to
        // that cached view.
        if(mHeaderLikesCount == null){
            mHeaderLikesCount = query.id(R.id.facebook_page_comments_list_header_like_count).getTextView();
        }

		updateLikesCountOnHeader(feedItemData);

		return false;
	}

    /**
     * Picks the "include you" template when the item was liked by the user; does nothing until the
     * header view is cached.
     */
    private void updateLikesCountOnHeader(IFacebookPageData.IFacebookFeedItemData feedItemData) {
        if(mHeaderLikesCount != null){
            HashMap<String,String> args =new HashMap<String,String>();
            args.put("number", Injector.getInstance().inject(ILocalization.class).formatNumber(feedItemData.getLikesCount()));
            String textKey = feedItemData.wasLiked() ? "{$HtmlTextFacebookPostLikesCountIncludeYou}" : "{$HtmlTextFacebookPostLikesCount}";
            mHeaderLikesCount.setText(getFeedTranslatedString(textKey, args));
        }
    }

    /**
     * Runs only when posting is enabled. Request type 1 is a comment, matching case 1 of
     * onCompleteFacebookAction, and it logs activity 3 with status 0 (sent).
     */
    private void commentPostItem(IFacebookPageData.IFacebookFeedItemData feedItemData){
		if(FacebookManager.getInstance().isPostEnable()){
			FacebookManager.RequestEntry requestEntry = new FacebookManager.RequestEntry(feedItemData.getObjectId(), 1, this);
			FacebookManager.getInstance().addFacebookAction(requestEntry);
			Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
					new AnalyticsBuilderObject.Builder().
							category(1).
							action(12).
							socialProviderType(1).
							socialActivityType(3).
							status(0).
							socialId(feedItemData.getObjectId()).
							build());
		}
	}
	
	/**
	 * Toggles the like. An item already liked sends request type 2 (activity 2); otherwise it
	 * sends type 0 (activity 1). On success the completion handler sets wasLiked to false or true
	 * to match.
	 */
	private void changeLikeStatus(IFacebookPageData.IFacebookFeedItemData feedItemData){
		if(FacebookManager.getInstance().isPostEnable()){
			if (feedItemData.wasLiked()) {
				FacebookManager.RequestEntry requestEntry = new FacebookManager.RequestEntry(feedItemData.getObjectId(), 2, this);
				FacebookManager.getInstance().addFacebookAction(requestEntry);
				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
						new AnalyticsBuilderObject.Builder().
								category(1).
								action(12).
								socialProviderType(1).
								socialActivityType(2).
								status(0).
								socialId(feedItemData.getObjectId()).
								build());
			} else {
				FacebookManager.RequestEntry requestEntry = new FacebookManager.RequestEntry(feedItemData.getObjectId(), 0, this);
				FacebookManager.getInstance().addFacebookAction(requestEntry);
				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
						new AnalyticsBuilderObject.Builder().
								category(1).
								action(12).
								socialProviderType(1).
								socialActivityType(1).
								status(0).
								socialId(feedItemData.getObjectId()).
								build());
			}
		}
	}
	
	/**
	 * The share sheet title is the translated share button text; no placeholders are needed, so
	 * the arguments are null.
	 */
	private void openShareForItem(IFacebookPageData.IFacebookFeedItemData feedItem) {

		String title = getFeedTranslatedString("HtmlTextShareButtonText", null);
		Utils.UI.openShareIntent(feedItem.getShareInfo(), title,getActivity(),getFeedOverrideTranslation(),feedItem.getId());
	}

	/**
	 * A single row type, keyed by ROW_TYPE, with left-to-right and right-to-left comment layouts.
	 */
	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer,Integer>> res = new SparseArray<Pair<Integer,Integer>>();
		Pair<Integer,Integer> pair = new Pair<Integer, Integer>(R.layout.facebook_page_comments_list_item
																,R.layout.facebook_page_comments_list_item_rtl);
		res.put(ROW_TYPE, pair);
		return res;
	}

	@Override
	public int getHeaderType(IFacebookPageData.IFacebookFeedItemData curFeed){
		return 0;
	}

	@Override
	public int getRowType(IFacebookPageData.IFacebookCommentData rowItem,
						  int index) {
		// Every comment uses the same layout.
		return ROW_TYPE;
	}


	@Override
	public boolean shouldHaveEmptyViews() {
		return false;
	}

	/**
	 * Builds the view holder once for each inflated row and stores it under VIEW_HOLDER_TAG;
	 * bindRow reads it back, so this must run before any bind.
	 */
	@Override
	public void processNewRowType(View rowView, int layoutType) {

		FacebookCommentHolder holder = new FacebookCommentHolder();
		holder.fromPicture = (ImageView)rowView.findViewById(R.id.facebook_page_comments_list_from_picture);
		holder.fromName = (TextView)rowView.findViewById(R.id.facebook_page_comments_list_from_name);
		holder.message = (TextView)rowView.findViewById(R.id.facebook_page_comments_list_message);
		holder.time = (TextView)rowView.findViewById(R.id.facebook_page_comments_list_time);
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int layoutType, IFacebookPageData.IFacebookCommentData rowItem, int index,ViewGroup parent) {

		FacebookCommentHolder holder = (FacebookCommentHolder)rowView.getTag(VIEW_HOLDER_TAG);
        Glide.with(getContext())
                .load(rowItem.getFromPicture())
                .transform(new CircleTransformation(getContext()))
                .into(holder.fromPicture);
        holder.fromName.setText(rowItem.getFromName());
		TwitterUtils.setTextLinks(holder.message,
				rowItem.getCommentMessage(),
				new LinkedText(getActivity()), rowView);
        // Time is stored in milliseconds and divided by 1000 for toTimeAgo, e.g. 1,500,000 ms
        // becomes 1,500 s. The feed's custom translation is used only when the controller and
        // active feed exist, and null otherwise.
        holder.time.setText(Utils.DateTime.toTimeAgo(rowItem.getTime()/(long)1000, (mController!=null && mController.getActiveFeed()!=null) ? mController.getActiveFeed().getCustomTranslation() : null));
	}

    /**
     * Caches a comment row's views so that binding skips findViewById.
     */
    private static class FacebookCommentHolder {
        ImageView fromPicture;
        TextView fromName;
        TextView message;
        TextView time;
    }


	/**
	 * The response counts as a success only if it is non-null and its raw JSON has an "id" or a
	 * "success" key. For example, {"success":true} passes and {"error":{}} fails. A JSON parse
	 * error also counts as a failure and is logged.
	 */
	@Override
	public void onCompleteFacebookAction(Response response, final FacebookManager.RequestEntry requestEntry) {
		boolean status = true;
		try{
			if(response != null){
				JSONObject jsonObj = new JSONObject(response.getRawResponse());
				if(!jsonObj.has("id") && !jsonObj.has("success")){
					status=false;
				}
			} else {
				status=false;
			}
		}catch(JSONException e){
			status=false;
			Utils.Log.e("FacebookManager", "failure: ", e);
		}


		if(status){
			//try to find the post of the action and update like only in the relevant posts
			IFacebookPageData.IFacebookLikeableItem objectFromResponse = null;
			// The active feed must not be null here.
			final IFacebookPageData.IFacebookFeedItemData curData = mController.getActiveFeed();

			// The post itself is checked first; otherwise its comments are searched for the object
			// id of the request.
			if(curData.getObjectId().equals(requestEntry.getObjectId())){
				objectFromResponse = curData;
			}else {

				for (int i = 0; i < curData.getFeedItemsCount(); i++) {

					if(i == 1){
						continue;
					}

					IFacebookPageData.IFacebookCommentData curItem = curData.getFeedItem(i);
					if (curItem != null) {
						if(curItem.getObjectId().equals(requestEntry.getObjectId())){
							objectFromResponse = curItem;
							break;
						}
					}
				}
			}

			// UI work runs through runOnUiThread, and only while the fragment still has a view.
			final FragmentActivity activity = getActivity();
			if (objectFromResponse != null) {
				// Type 0 marks the object liked, type 2 unliked, and type 1 reloads the comments;
				// any other type changes nothing. The toast text comes from POST_ACTIONS_TEXT,
				// indexed by request type.
				switch (requestEntry.getRequestType()) {
					case 0:
						objectFromResponse.setWasLiked(true);
						if(getView()!=null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshHeader();
									mFeedNavigation.getAdapterController().getAdapter().notifyDataSetChanged();
									FacebookManager.getInstance().showResultToast(activity, FacebookManager.RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
									Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
											new AnalyticsBuilderObject.Builder().
													category(1).
													action(12).
													socialProviderType(1).
													socialActivityType(1).
													status(1).
													socialId(requestEntry.getObjectId()).
													build());
								}
							});
						}
						break;
					case 2:
						objectFromResponse.setWasLiked(false);
						if(getView()!=null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshHeader();
									mFeedNavigation.getAdapterController().
													getAdapter().notifyDataSetChanged();
									FacebookManager.getInstance().
													showResultToast(activity,FacebookManager.RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
									Injector.getInstance().inject(IAnalytics.class).
											addGlobalAnalyticsRecord(
													new AnalyticsBuilderObject.Builder().
													category(1).
													action(12).
													socialProviderType(1).
													socialActivityType(2).
													status(1).
													socialId(requestEntry.getObjectId()).
													build());
								}
							});
						}
						break;


					case 1:
						//reload the list so the new comment is shown
						if(getView()!=null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Reloads the list so that the new comment appears.
									refreshData(true);
									FacebookManager.getInstance().showResultToast(activity,FacebookManager.RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
									Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
											new AnalyticsBuilderObject.Builder().
													category(1).
													action(12).
													socialProviderType(1).
													socialActivityType(3).
													status(1).
													socialId(requestEntry.getObjectId()).
													build());
								}
							});
						}
						break;
				}
			}
			//in case we failed send toast but dont change view
		}else{
			// On failure, analytics are logged with status 2. An unknown request type returns with
			// no toast; a null entry skips analytics but still shows the toast.
			if (requestEntry!=null) {
				switch (requestEntry.getRequestType()) {
					case 0:
						Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
								new AnalyticsBuilderObject.Builder().
										category(1).
										action(12).
										socialProviderType(1).
										socialActivityType(1).
										status(2).
										socialId(requestEntry.getObjectId()).
										build());
						break;
					case 2:
						Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
								new AnalyticsBuilderObject.Builder().
										category(1).
										action(12).
										socialProviderType(1).
										socialActivityType(2).
										status(2).
										socialId(requestEntry.getObjectId()).
										build());
						break;
					case 1:
						Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
								new AnalyticsBuilderObject.Builder().
										category(1).
										action(12).
										socialProviderType(1).
										socialActivityType(3).
										status(2).
										socialId(requestEntry.getObjectId()).
										build());
						break;
					default:
						return;
				}
			}
				FacebookManager.getInstance().showResultToast(getActivity(), "unable to post");

		}
	}
}
