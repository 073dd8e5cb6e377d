/*
 * Shows a review page's feeds as a clickable list; each row has the feed's title and provider
 * image, and rows not of type "3" also show a review count and stars filled in by an asynchronous
 * header callback. Clicking a type "3" feed opens its query in the in-app browser, while any other
 * feed goes to the controller, which opens its details. In multi-pane mode the list uses single
 * choice and, after creation, replays a click on the controller's active feed. setMultiPaneDisplay
 * must be called before onCreateView for the pane layout to be used.
 */
package com.zalnovio.app.pages.review;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData.IPageContent;
import com.zalnovio.app.pages.review.data.IReviewPageData;
import com.zalnovio.app.pages.review.data.IReviewPageData.IReviewCallback;
import com.zalnovio.app.pages.review.data.IReviewPageData.IReviewChannel;
import com.zalnovio.app.pages.review.data.IReviewPageData.IReviewFeedData;
import com.zalnovio.app.pages.review.data.IReviewPageData.IReviewFeedItemData;
import com.zalnovio.app.pages.review.data.IReviewPageData.IReviewHeader;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class ReviewListFragment extends ConduitFragment implements IMultiPaneSupport {

	public static final String HTML_TEXT_REVIEWS_REVIEWS_COUNT = "{$HtmlTextReviewsReviewsCount}";

	/**
	 * Style strings set as the plain view tag: the list background in multi-pane mode, then the
	 * row backgrounds for single-pane and multi-pane rows respectively.
	 */
	private static final String BG_TAG = "clr_appGeneral_scrnDiv_bg clr_appGeneral_scrnDiv_brdr";
	private static final String DEVICE_ITEM_BG_TAG = "clr_contTypeA_bg clr_contTypeA_brdr";
	private static final String TABLET_ITEM_BG_TAG = "clr_contTypeA_classicItem_bg clr_contTypeA_classicItem_brdr clr_sideTabletOverlay_bg";
	private final IReviewController mController;
	/**
	 * Read in onCreateView and whenever getView inflates a new row, so changing it later only
	 * affects views created afterwards.
	 */
	private boolean mIsMultiPane;

	public ReviewListFragment(IReviewController controller) {
		mController = controller;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		final int resourceId = isRtl ? R.layout.review_page_list_item_rtl : R.layout.review_page_list_item_ltr;
		View v;
		if (mIsMultiPane) {
			v = inflater.inflate(isRtl ? R.layout.page_list_pane_view_rtl: R.layout.page_list_pane_view_ltr, container, false);
			// The stub is filled with the shared list layout and given the id list_view, so the
			// lookup below finds the list in both branches.
			ViewStub stub = (ViewStub) v.findViewById(R.id.feed_layout_stub);
			stub.setLayoutResource(R.layout.feed_display_list);
			stub.setInflatedId(R.id.list_view);
			stub.inflate();
			v.findViewById(R.id.list_view).setTag(BG_TAG);
		} else {
			v = inflater.inflate(R.layout.feed_display_list, container, false);
		}
		IReviewPageData data = mController.getIPageData();
		// With no page data or current content, the bare view is returned with no adapter and no
		// click handling.
		if (data == null || data.getCurrentContent() == null) {
			return v;
		}

		ReviewArrayAdapter arrayAdapter = new ReviewArrayAdapter(getActivity(), resourceId, 0, data.getContentsTitle());
		final ListView listViewContainer = (ListView) v.findViewById(R.id.list_view);
		listViewContainer.setAdapter(arrayAdapter);
		listViewContainer.setOnItemClickListener(new OnItemClickListener() {
			
			// Index of the last feed handed to the controller; -1 until one is chosen.
			public int mPreviouslySelectedFeedIndex = -1;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
				IReviewFeedData content = ((IReviewPageData) mController.getIPageData()).getContent(pos);
				if (content == null) {
					return;
				}
				if ("3".equals(content.getType())) {
					String query = content.getQuery();
					if (query != null && query.trim().length() > 0) {
						String itemId = null;

						IReviewFeedItemData currentFeedItem = content.getCurrentFeedItem();
						if (currentFeedItem != null) {
							itemId = currentFeedItem.getId();
						}

						Utils.Navigation.openInternalBrowser(getActivity(), query, true, null, itemId);
					}

					// A type "3" feed only opens a browser, so the check mark goes back to the
					// last feed handed to the controller and is removed from the clicked row.
					if (mPreviouslySelectedFeedIndex >= 0) {
						listViewContainer.setItemChecked(mPreviouslySelectedFeedIndex, true);
					}
					listViewContainer.setItemChecked(pos, false);
				} else if (isMultiPaneDisplay() && mController.getActiveFeedIndex() == pos && view != null) {
				} else {
					mPreviouslySelectedFeedIndex = pos;
					mController.onReviewFeedSelected(getActivity(), pos);
				}
			}
		});
		LayoutApplier.getInstance().applyColors(v);
		if (mIsMultiPane) {
			listViewContainer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// The Handler posts to the current thread's looper, so the replayed click runs only
			// after onCreateView has returned; a negative active index means there is no feed to
			// select.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					int activeFeedIndex = mController.getActiveFeedIndex();
					if (activeFeedIndex < 0) {
						return;
					}
					// For a feed not of type "3", the null view lets the click reach
					// onReviewFeedSelected even though that feed is already active.
					listViewContainer.performItemClick(null, activeFeedIndex, 0);
				}

			}, 30L);
		}
		return v;
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mIsMultiPane;
	}

	@Override
	public void setMultiPaneDisplay(boolean isMultiPaneDisplay) {
		mIsMultiPane = isMultiPaneDisplay;
	}

	private class ReviewArrayAdapter extends ArrayAdapter<IPageContent.IChannel> {

		private final int mResource;

		public static final String NUMBER_KEY = "number";
		public static final String PROVIDER_KEY = "provider";

		public ReviewArrayAdapter(Context context, int resource, int textViewResourceId,
				List<IPageContent.IChannel> objects) {
			super(context, resource, textViewResourceId, objects);
			mResource = resource;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ReviewViewHolder holder;
			View rowView = convertView;
			// A row is inflated only when there is none to reuse; its holder goes under the keyed
			// R.id.view_holder tag, so the plain tag stays free for the background style string.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(mResource, parent, false);
				if (!isMultiPaneDisplay()) {
					rowView.setTag(DEVICE_ITEM_BG_TAG);
				} else {
					rowView.setTag(TABLET_ITEM_BG_TAG);
				}
				holder = new ReviewViewHolder();
				holder.mImage = (ImageView) rowView.findViewById(R.id.image);
				holder.assignRatingImageViews(rowView);
				holder.mTitle = (TextView) rowView.findViewById(R.id.title);
				holder.mNumberOfReviews = (TextView) rowView.findViewById(R.id.number_of_reviews);
				rowView.setTag(R.id.view_holder, holder);
				LayoutApplier.getInstance().applyColors(rowView);
			} else {
				holder = (ReviewViewHolder) rowView.getTag(R.id.view_holder);
			}

			// Row data comes from the page content at this position, while getItem supplies the
			// channel that requests the header; both are indexed by the same position.
			IReviewFeedData content = ((IReviewPageData) mController.getIPageData()).getContent(position);
			String title = content.getTitle();
			holder.mTitle.setText(title);

			IReviewChannel item = (IReviewChannel) getItem(position);

			// provider image
			String providerImageUrl = content.getProviderImageUrl();
			ImageLoader.getInstance().loadImage(holder.mImage, providerImageUrl);

			// Rows of type "3" show only the title and image; other rows ask their channel for
			// header data.
			if ("3".equals(content.getType())) {
				// rss review feed
			} else { // cms review feed
				IReviewCallback reviewCallback = new IReviewCallback() {

					@Override
					public void success(IReviewHeader header) {
						// A null header leaves the count and stars as they were.
						if (header == null) {
							return;
						}

						// number of reviews
						final String totalReviews = header.getTotalReviews();
						final String providerName = header.getProviderName();
						HashMap<String, String> replacements = new HashMap<String, String>();
						replacements.put(NUMBER_KEY, totalReviews);
						replacements.put(PROVIDER_KEY, providerName);
						ILocalization loc = Injector.getInstance().inject(ILocalization.class);
						// The count string uses the active feed's custom translation, not this
						// row's feed.
						String text = loc.getTranslatedString(HTML_TEXT_REVIEWS_REVIEWS_COUNT, mController.getActiveFeed()
								.getCustomTranslation(), replacements);
						holder.mNumberOfReviews.setText(text);
						// stars
						int rating = header.getRating();
						holder.setRatingImageViews(rating);
					}
				};

				item.getReviewHeader(reviewCallback);
			}
			return rowView;
		}
	}

	private static class ReviewViewHolder extends BaseViewHolder {
		private TextView mNumberOfReviews;
		private TextView mTitle;

	}
}
