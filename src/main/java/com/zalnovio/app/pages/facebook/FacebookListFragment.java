/*
 * Shows a Facebook page feed as a list: a header with the page picture, title and like count, and
 * one row per post with the author avatar, an optional picture, the message, capped like and
 * comment counts, a relative time, and like and comment buttons. The base list fragment drives it.
 * The two view-type maps supply a layout pair per type. processNewRowType builds a view holder
 * once per inflated row, and bindRow fills that holder for each position. Tapping like, unlike or
 * comment hands a RequestEntry to FacebookManager with this fragment as listener.
 * onCompleteFacebookAction then checks the response, updates the matching item in the active feed,
 * records analytics and refreshes the adapter on the UI thread. Measured picture heights are
 * cached per object id, and the cache is emptied on configuration change.
 */
package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.facebook.FacebookManager.RequestEntry;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookHeader;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.glide.CircleTransformation;
import com.facebook.Response;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All state here is touched from bindRow, the image callback and the action callback. The fields
 * below carry layout measurements between those calls.
 */
public class FacebookListFragment extends BaseListFragment<IFacebookFeedData, IFacebookFeedItemData> implements FacebookManager.IFacebookActionListener {

    /**
     * Serves as the single view-type key for both the header and the rows; getRowViewTypesMap uses
     * the literal 0, which must stay equal to this value.
     */
    private static final int ROW_TYPE = 0;

    /**
     * Read in onAttach from a dimension resource; bindRow uses it as the height cap when scaling a
     * downloaded post picture.
     */
    private int mMaxHeight;
    /**
     * Maps a post object id to the height of its last scaled picture. bindRow applies it before
     * loading so a recycled row starts at the right size. It is replaced on configuration change
     * because heights depend on the parent width.
     */
    private HashMap<String, Integer> mPostPictureHeight = new HashMap<String, Integer>();
    /**
     * Like and comment counts above this are shown as the cap plus "+", e.g. 250 likes becomes
     * "100+" while 42 stays "42".
     */
    private static final int MAX_COUNT_TO_DISPLAY = 100;

    /**
     * Stored on each row under VIEW_HOLDER_TAG so the findViewById lookups run once per inflated
     * view rather than on every bind.
     */
    private static class FacebookViewHolder {
        View actionsContainer;
        ImageView fromPicture, picture;
        TextView fromName, message;
        TextView time, likesCount, commentsCount;
        TextView likeText, commentText;
        /**
         * Bound to the row; bindRow uses it to load the post picture and attach its click handler.
         */
        AQuery mQuery;
        LinearLayout likeLayout, commentLayout;
    }

    public FacebookListFragment(IFacebookController controller) {
        super(controller);
    }

    @Override
    protected int getStubId() {
        return R.layout.facebook_display_list;
    }

    @Override
    public BaseAdapterFragment.FeedNavigationController getFeedNavigation(int feedIndex) {
        // Returns a new pager tied to this fragment on every call; feedIndex is not used.
        return new FacebookControllerPager(this);
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> map = new SparseArray<Pair<Integer, Integer>>();
        // The first layout of the pair is the default header and the second is its _rtl variant;
        // the base class chooses between them.
        map.put(ROW_TYPE, new Pair<Integer, Integer>(R.layout.facebook_list_header, R.layout.facebook_list_header_rtl));
        return map;
    }

    @Override
    public boolean bindHeaderView(View header, IFacebookFeedData feedData, int position) {
        // A feed without header data hides the header view instead of leaving old content visible.
        IFacebookHeader data = feedData.getHeader();
        if (data != null) {
            header.setVisibility(View.VISIBLE);

            // The page picture is cropped to a circle by the CircleTransformation.
            Glide.with(header.getContext()).load(data.getPicture())
                    .transform(new BitmapTransformation[]{new CircleTransformation(getContext())})
                    .into((ImageView) header.findViewById(R.id.facebook_list_header_picture));

            setValueIfNotEmpty(header.findViewById(R.id.facebook_list_header_title), data.getTitle());

            // Builds "<formatted number> <translated label>". The number is already localized by
            // ILocalization, so Locale.US only fixes the join format.
            String likesCount = String.format(Locale.US, "%s %s", Injector.getInstance().inject(ILocalization.class).formatNumber(data.getLikesCount()), getFeedTranslatedString("{$HtmlTextFacebookPageLikesCount}", null));
            setValueIfNotEmpty(header.findViewById(R.id.facebook_list_header_likes_count), likesCount);
        } else {
            header.setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> map = new SparseArray<Pair<Integer, Integer>>();
        // Key 0 must equal ROW_TYPE, the value getRowType returns for every item.
        map.put(0, new Pair<Integer, Integer>(R.layout.facebook_page_list_item, R.layout.facebook_page_list_item_rtl));
        return map;
    }

    @Override
    public void processNewRowType(View row, int rowType) {
        FacebookViewHolder holder = new FacebookViewHolder();
        holder.fromPicture = (ImageView) row.findViewById(R.id.facebook_list_item_from_picture);
        holder.picture = (ImageView) row.findViewById(R.id.facebook_list_item_photo);
        holder.fromName = (TextView) row.findViewById(R.id.facebook_list_item_from_name);
        holder.message = (TextView) row.findViewById(R.id.facebook_list_item_message);
        // Nine lines in single-pane mode; multi-pane overrides this to three.
        holder.message.setMaxLines(9);
        if (mIsMultiPane)
            holder.message.setMaxLines(3);
        holder.likesCount = (TextView) row.findViewById(R.id.facebook_list_item_likes_count);
        holder.commentsCount = (TextView) row.findViewById(R.id.facebook_list_item_comment_count);
        holder.time = (TextView) row.findViewById(R.id.facebook_list_item_time);

        holder.likeText = (TextView) row.findViewById(R.id.facebook_list_item_like_text);
        holder.commentText = (TextView) row.findViewById(R.id.facebook_list_item_comment_text);

        holder.likeLayout = (LinearLayout) row.findViewById(R.id.facebook_list_item_like_layout);
        holder.commentLayout = (LinearLayout) row.findViewById(R.id.facebook_list_item_comment_layout);
        holder.actionsContainer = row.findViewById(R.id.actions_container);
        holder.mQuery = new AQuery(row);
        row.setTag(VIEW_HOLDER_TAG, holder);
    }

    @Override
    public void bindRow(View row, int position, final IFacebookFeedItemData object, int rowType, ViewGroup hero) {
        // Set by processNewRowType, which the base class calls when it inflates a row of this
        // type.
        FacebookViewHolder holder = (FacebookViewHolder) row.getTag(VIEW_HOLDER_TAG);

        Glide.with(row.getContext()).load(object.getUser().getImageUrl())
                .transform(new CircleTransformation(row.getContext())).into(holder.fromPicture);

        // Posts whose picture URL is blank skip the image entirely and collapse the picture view.
        if (!Utils.Strings.isBlankString(object.getPicture())) {
            Integer postPictureHeight = mPostPictureHeight.get(object.getObjectId());
            if (postPictureHeight != null) {
                // Without a cached entry the view keeps whatever height its layout params already
                // carry.
                holder.picture.getLayoutParams().height = postPictureHeight;  // reuse the height measured before so the row does not jump while loading
            }
            holder.mQuery.id(holder.picture).visible().image(object.getPicture(), false, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // Only HTTP 200 replaces the image; any other status leaves the view as it
                    // was.
                    if (status.getCode() == 200) {
                        boolean isVideo = !Utils.Strings.isBlankString(object.getVideoUrl());
                        // Scales the bitmap to the parent's current width, capped at mMaxHeight,
                        // and passes whether the post has a video.
                        bm = Utils.UI.getBitmap(bm, ((View) iv.getParent()).getWidth(),
                                mMaxHeight, isVideo);

                        // Caching the scaled height lets the next bind of this post pre-size the
                        // view.
                        mPostPictureHeight.put(object.getObjectId(), bm.getHeight());
                        iv.setImageBitmap(bm);

                    }
                }
            }).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks the click action in this order: a video URL opens with ACTION_VIEW;
                    // failing that, a "link" post opens its link; any other post opens the gallery
                    // on its single picture with its share details.
                    if (!Utils.Strings.isBlankString(object.getVideoUrl())) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(object.getVideoUrl()));
                        startActivity(i);
                    } else {
                        if (object.getType().equals("link")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(object.getLink()));
                            startActivity(i);
                        } else {
                            Utils.Navigation.showGallery(getActivity(), 0, new String[]{object.getPicture()}, null, new String[]{object.getMessage()}, new String[]{""},
                                    new String[]{object.getShareInfo().getTitle()}, new String[]{object.getShareInfo().getEmailSubject()},
                                    new String[]{object.getShareInfo().getFbDesc()}, object.getId());
                        }
                    }
                }
            });
        } else {
            holder.picture.setVisibility(View.GONE);
        }

        setValueIfNotEmpty(holder.fromName, object.getUser().getName());
        // The message goes through TwitterUtils so that links inside it become tappable.
        TwitterUtils.setTextLinks(holder.message, object.getMessage(), new LinkedText(getActivity()), row);

        boolean isCountBiggerThanMaxCountToDisplay = false;
        int countToShow;
        // Clamp: with 250 likes the flag is set and countToShow is 100; with 42 likes countToShow
        // is 42.
        if (object.getLikesCount() > MAX_COUNT_TO_DISPLAY) {
            isCountBiggerThanMaxCountToDisplay = true;
        }

        if (isCountBiggerThanMaxCountToDisplay) {
            countToShow = MAX_COUNT_TO_DISPLAY;
        } else {
            countToShow = object.getLikesCount();
        }
        HashMap<String, String> keyValues1 = new HashMap<String, String>();
        String htmlText = Injector.getInstance().inject(ILocalization.class).formatNumber(countToShow) +
                (isCountBiggerThanMaxCountToDisplay ? "+" : "");
        keyValues1.put("number", htmlText);
        // The translated template receives the formatted count under the key "number".
        htmlText = getFeedTranslatedString("{$HtmlTextFacebookPostLikesCount}", keyValues1);
        holder.likesCount.setText(htmlText);

        // The flag is reset explicitly here because it still holds the result for likes.
        if (object.getCommentsCount() > MAX_COUNT_TO_DISPLAY) {
            isCountBiggerThanMaxCountToDisplay = true;
        } else {
            isCountBiggerThanMaxCountToDisplay = false;
        }
        if (isCountBiggerThanMaxCountToDisplay) {
            countToShow = MAX_COUNT_TO_DISPLAY;
        } else {
            countToShow = object.getCommentsCount();
        }

        HashMap<String, String> keyValues2 = new HashMap<String, String>();
        htmlText = Injector.getInstance().inject(ILocalization.class).formatNumber(countToShow) +
                (isCountBiggerThanMaxCountToDisplay ? "+" : "");
        keyValues2.put("number", htmlText);
        htmlText = getFeedTranslatedString("{$HtmlTextFacebookPostCommentsCount}", keyValues2);
        holder.commentsCount.setText(htmlText);
        // The post time is in milliseconds and toTimeAgo is given seconds. The active feed's
        // custom translation is used when a controller and feed exist, otherwise null.
        holder.time.setText(Utils.DateTime.toTimeAgo(object.getTimeInMilliSeconds() / 1000, mController == null || mController.getActiveFeed() == null ? null : mController.getActiveFeed().getCustomTranslation()));

        holder.commentText.setText(getFeedTranslatedString("{$HtmlTextFacebookAddCommentButton}", null));
        // A liked post shows the like layout as selected and offers the unlike label instead of
        // like.
        if (object.wasLiked()) {
            holder.likeLayout.setSelected(true);
            holder.likeText.setText(getFeedTranslatedString("{$HtmlTextFacebookUnikePostButton}", null));
        } else {
            holder.likeLayout.setSelected(false);
            holder.likeText.setText(getFeedTranslatedString("{$HtmlTextFacebookLikePostButton}", null));
        }

        // The like button shows only when FacebookManager allows posting and the post is likeable.
        if (FacebookManager.getInstance().isPostEnable() && object.getIsLikeable()) {
            holder.likeLayout.setVisibility(View.VISIBLE);

            holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Chooses between unlike (request type 2, analytics activity 2) and like
                    // (request type 0, activity 1), each logged with status 0 at request time. The
                    // item's liked flag itself only changes in onCompleteFacebookAction after a
                    // successful response.
                    if (object.wasLiked()) {
                        // Clears the selection at once for an unlike; a like gets no immediate
                        // visual change and waits for the adapter refresh.
                        view.setSelected(false);
                        // request type 2: unlike
                        final RequestEntry requestEntry = new RequestEntry(object.getObjectId(), 2, FacebookListFragment.this);
                        FacebookManager.getInstance().addFacebookAction(requestEntry);
                        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                                category(1).action(12).socialProviderType(1)
                                .socialActivityType(2).status(0).socialId(object.getObjectId()).itemId(object.getId()).build());
                    } else {
                        // request type 0: like
                        final RequestEntry requestEntry = new RequestEntry(object.getObjectId(), 0, FacebookListFragment.this);
                        FacebookManager.getInstance().addFacebookAction(requestEntry);
                        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                                category(1).action(12).socialProviderType(1)
                                .socialActivityType(1).status(0).socialId(object.getObjectId()).itemId(object.getId()).build());
                    }
                }
            });
        } else {
            holder.likeLayout.setVisibility(View.GONE);
        }

        if (FacebookManager.getInstance().isPostEnable() && object.getIsCommentable()) {
            holder.commentLayout.setVisibility(View.VISIBLE);

            // Comment uses request type 1 and analytics activity 3, with status 0 logged at
            // request time.
            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // request type 1: comment
                    final RequestEntry requestEntry = new RequestEntry(object.getObjectId(), 1, FacebookListFragment.this);
                    FacebookManager.getInstance().addFacebookAction(requestEntry);
                    Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                            category(1).action(12).socialProviderType(1)
                            .socialActivityType(3).status(0).socialId(object.getObjectId()).itemId(object.getId()).build());
                }
            });
        } else {
            holder.commentLayout.setVisibility(View.GONE);
        }
        // Hides the whole actions area when posting is disabled, whatever the individual buttons
        // were set to above.
        holder.actionsContainer.setVisibility(FacebookManager.getInstance().isPostEnable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getHeaderType(IFacebookFeedData feedData) {
        return ROW_TYPE;
    }

    @Override
    public int getRowType(IFacebookFeedItemData object, int position) {
        return ROW_TYPE;
    }

    /**
     * Row widths change with configuration, so cached picture heights from before would size
     * pictures wrongly.
     */
    @Override
    public void setConfiguration(Configuration newConfig) {
        super.setConfiguration(newConfig);
        mPostPictureHeight = new HashMap<String, Integer>();
    }

    @Override
    public void onCompleteFacebookAction(Response response, final RequestEntry requestEntry) {
        boolean isSuccess = false;
        if (response != null) {
            try {
                String fbAction = response.getRawResponse();
                Utils.Log.i("FacebookListFragment", "Response: " + response);

                JSONObject json = new JSONObject(fbAction);

                if (json.has("id") || json.has("success")) {
                    isSuccess = true;
                }
            } catch (Exception e) {
                Utils.Log.e("FacebookManager", "failure: ", e);
            }
        }
        if (isSuccess) {
            IFacebookFeedItemData foundItem = null;
            // Finds the item by a linear scan of the active feed by object id. If the item is no
            // longer there, the method returns with no analytics and no toast.
            IPageData.IPageFeedData activeFeed = mController.getActiveFeed();

            for (int i = 0; i < activeFeed.getFeedItemsCount(); i++) {
                IFacebookFeedItemData tempItem = (IFacebookFeedItemData) activeFeed.getFeedItem(i);
                if (tempItem.getObjectId().equals(requestEntry.getObjectId())) {
                    foundItem = tempItem;
                    break;
                }
            }
            if (foundItem == null) {
                return;
            }
            // Request types are 0 like, 1 comment and 2 unlike, matching the codes sent from
            // bindRow. Analytics status 1 marks success, and an unknown type returns before the
            // refresh.
            switch (requestEntry.getRequestType()) {
                case 1: // comment
                    foundItem.updateComment();
                    Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                            category(1).action(12).socialProviderType(1)
                            .socialActivityType(3).status(1).socialId(requestEntry.getObjectId()).itemId(foundItem.getId()).build());
                    break;
                case 0: // like
                    foundItem.setWasLiked(true);
                    Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                            category(1).action(12).socialProviderType(1)
                            .socialActivityType(1).status(1).socialId(requestEntry.getObjectId()).itemId(foundItem.getId()).build());
                    break;
                case 2: // unlike
                    foundItem.setWasLiked(false);
                    Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                            category(1).action(12).socialProviderType(1)
                            .socialActivityType(2).status(1).socialId(requestEntry.getObjectId()).itemId(foundItem.getId()).build());
                    break;
                default:
                    return;
            }
            // Skips the refresh when the fragment has no view. runOnUiThread ensures the adapter
            // notification and the toast run on the main thread.
            if (getView() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFeedNavigation.getAdapterController().getAdapter().notifyDataSetChanged();
                        // The toast text is the POST_ACTIONS_TEXT entry indexed by the request
                        // type, followed by " posted".
                        FacebookManager.getInstance().showResultToast(getActivity(), RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
                    }
                });
            }
        } else {
            // On failure, analytics logs status 2 without an item id. A null entry still gets the
            // failure toast, but an unknown request type returns before it.
            if (requestEntry != null) {
                switch (requestEntry.getRequestType()) {
                    case 1: // comment
                        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                                category(1).action(12).socialProviderType(1)
                                .socialActivityType(3).status(2).socialId(requestEntry.getObjectId()).build());
                        break;
                    case 0: // like
                        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                                category(1).action(12).socialProviderType(1)
                                .socialActivityType(1).status(2).socialId(requestEntry.getObjectId()).build());
                        break;
                    case 2: // unlike
                        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                                category(1).action(12).socialProviderType(1)
                                .socialActivityType(2).status(2).socialId(requestEntry.getObjectId()).build());
                        break;
                    default:
                        return;
                }
            }
            FacebookManager.getInstance().showResultToast(getActivity(), "unable to post");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Converts the dimension to pixels and truncates it to an int; bindRow relies on this
        // value being set before rows are bound.
        mMaxHeight = (int) getResources().getDimension(R.dimen.facebook_image_max_height);
    }
}
