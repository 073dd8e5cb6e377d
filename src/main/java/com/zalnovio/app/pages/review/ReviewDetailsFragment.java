/*
 * Renders one review feed as a list: a header with the provider image and a localized review
 * count, then one row per review with title, text, reviewer picture, star rating, a localized "by
 * author" line and a relative date. Rows are built in two phases: processNewRowType finds the
 * views once and stores them in a holder under a keyed tag, and bindRow reads that holder back to
 * fill it for each item. Clicking a row opens the feed's current item's read-more link in the
 * in-app browser.
 */
package com.zalnovio.app.pages.review;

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
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.review.data.IReviewPageData.IReviewFeedData;
import com.zalnovio.app.pages.review.data.IReviewPageData.IReviewFeedItemData;
import com.zalnovio.app.pages.review.data.IReviewPageData.IReviewHeader;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;

public class ReviewDetailsFragment extends
		BaseListFragment<IReviewFeedData, IReviewFeedItemData> {

	public static final String HTML_TEXT_REVIEWS_BY_AUTHOR = "{$HtmlTextReviewsByAuthor}";
	public static final String NAME_KEY = "name";
	public static final String PROVIDER_KEY = "provider";
	public static final String NUMBER_KEY = "number";

	public ReviewDetailsFragment(IReviewController cont) {
		super(cont);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> map = new SparseArray<Pair<Integer, Integer>>();
		// Key 0 is the only row type; the pair holds the left-to-right and right-to-left layouts
		// to choose between.
		map.put(0, new Pair<Integer, Integer>(R.layout.review_page_details_view_ltr, R.layout.review_page_details_view_rtl));
		return map;
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> map = new SparseArray<Pair<Integer, Integer>>();
		map.put(0, new Pair<Integer, Integer>(R.layout.review_header_ltr, R.layout.review_header_rtl));
		return map;
	}

	private static class ReviewDetailsViewHolder extends BaseViewHolder {
		private TextView mTitle;
		private TextView mDescription;
		private TextView mReviewerName;
		private TextView mReviewDate;
	}

	@Override
	public void processNewRowType(View rowView, int type) {
		ReviewDetailsViewHolder holder = new ReviewDetailsViewHolder();
		holder.mImage = (ImageView) rowView.findViewById(R.id.image);
		holder.assignRatingImageViews(rowView);
		holder.mTitle = (TextView) rowView.findViewById(R.id.title);
		holder.mDescription = (TextView) rowView.findViewById(R.id.description);
		holder.mReviewerName = (TextView) rowView.findViewById(R.id.reviewer_name);
		holder.mReviewDate = (TextView) rowView.findViewById(R.id.review_date);
		addRoundEdges((ViewGroup) rowView, 1);
		// bindRow reads the holder back from this keyed tag and uses it without a null check, so
		// every row must pass through here first.
		rowView.setTag(BaseAdapterFragment.VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int subposition, IReviewFeedItemData data, int position, ViewGroup listView) {
		ReviewDetailsViewHolder holder = (ReviewDetailsViewHolder) rowView.getTag(BaseAdapterFragment.VIEW_HOLDER_TAG);

		if (data != null) {
			// Title
			String title = data.getTitle();
			// A null or whitespace-only title is hidden with GONE so no empty line takes space;
			// otherwise it is made visible again, which matters when a row is reused.
			if (title != null && title.trim().length() > 0) {
				holder.mTitle.setText(title);
				holder.mTitle.setVisibility(View.VISIBLE);
			} else {
				holder.mTitle.setVisibility(View.GONE);
			}
			// Description
			String description = data.getDescription();
			holder.mDescription.setText(description);
			// Set Image
			String reviewerImage = data.getReviewerImage();
			// A blank image URL falls back to the bundled profile drawable.
			if (!Utils.Strings.isBlankString(reviewerImage)) {
				ImageLoader.getInstance().loadImage(holder.mImage, reviewerImage);
			} else {
				ImageLoader.getInstance().loadImage(holder.mImage, R.drawable.profile, false);
			}

			// stars
        	holder.setRatingImageViews(data.getRating());

			// reviewer name
			String reviewerName = data.getReviewerName();
			// With no name the view keeps its previous text; otherwise the name fills the "name"
			// placeholder of the localized string, using the feed's override translation.
			if (reviewerName != null) {
				HashMap<String, String> replacements = new HashMap<String, String>();
				replacements.put(NAME_KEY, reviewerName);
				ILocalization loc = Injector.getInstance().inject(ILocalization.class);
				String reviewsByAuthorText = loc.getTranslatedString(HTML_TEXT_REVIEWS_BY_AUTHOR,
						getFeedOverrideTranslation(), replacements);
				holder.mReviewerName.setText(reviewsByAuthorText);
			}
			// reviewed date
			long timeMs = data.getTimeInMilliSeconds();
			if (timeMs > 0) {
				// The stored time is in milliseconds but toTimeAgo is given seconds, e.g. 90000 ms
				// becomes 90; zero or negative times leave the date text unchanged.
				String timeAgo = Utils.DateTime.toTimeAgo(timeMs / 1000, getFeedOverrideTranslation());
				holder.mReviewDate.setText(timeAgo);
			}
			if (position == mController.getActiveFeed().getFeedItemsCount() - 1) {
				int padding = Utils.UI.scaleFromDensity(13);
				rowView.setPadding(rowView.getPaddingTop(), rowView.getPaddingRight(), padding, rowView.getPaddingLeft());
			}
		}
	}

	@Override
	public boolean bindHeaderView(View headerView, IReviewFeedData data, int position) {
		ImageView img = (ImageView) headerView.findViewById(R.id.image);
		String reviewerImage = data.getProviderImageUrl();
		// The provider image is loaded whenever a URL exists, before the header check, so it
		// appears even when the header data is missing.
		if (reviewerImage != null) {
			ImageLoader.getInstance().loadImage(img, reviewerImage);
		}
		
		IReviewHeader header = data.getHeader();
		// With no header the count text is left unset; every path of this method returns false.
		if (header == null) {
			return false;
		}
		
		final String totalReviews = header.getTotalReviews();
		final String providerName = header.getProviderName();

		// Set reviews text
		if (totalReviews != null && providerName != null) {
			// Both values must be present; they fill the "number" and "provider" placeholders of
			// the count string shared with the list fragment.
			HashMap<String, String> replacements = new HashMap<String, String>();
			replacements.put(NUMBER_KEY, totalReviews);
			replacements.put(PROVIDER_KEY, providerName);
			ILocalization loc = Injector.getInstance().inject(ILocalization.class);
			String text = loc.getTranslatedString(ReviewListFragment.HTML_TEXT_REVIEWS_REVIEWS_COUNT,
					getFeedOverrideTranslation(), replacements);
			TextView numberOfReviews = (TextView) headerView.findViewById(R.id.number_of_reviews);
			numberOfReviews.setText(text);
		}
		return false;
	}

	@Override
	protected boolean shouldOpenFirstOnMultiPane() {
		return false;
	}

	@Override
	public FeedNavigationController getFeedNavigation(int feedIndex) {
		// Ignores feedIndex and always asks the base class for the navigation of feed 0.
		return super.getFeedNavigation(0);
	}

	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> parent, View view,
			int position, long id) {
		// The clicked position is not used: the URL comes from the current item of the feed at
		// feedIndex, and nothing happens if the feed, its current item or a non-blank URL is
		// missing.
		IReviewFeedData feed = mController.getIPageData().getContent(feedIndex);
		if (feed == null) {
			return;
		}

		IReviewFeedItemData currentFeedItem = feed.getCurrentFeedItem();
		if (currentFeedItem == null) {
			return;
		}

		String url = currentFeedItem.getReadMoreUrl();
		if (url != null && url.trim().length() > 0) {
			Utils.Navigation.openInternalBrowser(getActivity(), url, true, null, currentFeedItem.getId());
		}
	}

}
