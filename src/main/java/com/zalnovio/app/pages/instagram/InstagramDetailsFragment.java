/*
 * Shows one Instagram item from the controller's active feed. A header holds the profile picture,
 * name, item title and relative time; below it are the picture and the like and comment counts.
 * Tapping a count label parses that list on the item and opens the matching inner fragment.
 * Tapping the picture opens a gallery over every item in the feed, built from parallel arrays. The
 * layout direction follows the injected app data's RTL flag.
 */
package com.zalnovio.app.pages.instagram;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData;

import java.util.ArrayList;
import java.util.HashMap;

public class InstagramDetailsFragment extends ConduitFragment {

	private static final String PIC_INFO_SHARE = "{$SSharePhotoSubjectWithTitle}";
	private static final String DATE_FORMAT_FOR_SHARE = "dd/M/yyyy HH:mm:ss";
	private static final String TITLE_KEY = "title";
	private static final String HTML_TEXT_INSTAGRAM_LIKES = "{$HtmlTextInstagramLikes}";
	private static final String HTML_TEXT_INSTAGRAM_COMMENTS = "{$HtmlTextInstagramComments}";
	private final IInstagramController mController;

	private static final String TAG = "InstagramDetailsFragment";

	public InstagramDetailsFragment(final IInstagramController controller) {
		super();
		mController = controller;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final boolean isRTL = Injector.getInstance().inject(IAppData.class).isRtl();

		final View v = inflater.inflate(getViewLayout(isRTL), container, false);

		// With no page data the inflated view is returned unbound and without applied colors.
		final IInstagramPageData model = (IInstagramPageData) mController.getIPageData();

		if (model != null) {
			bindHeaderView(v);
			bindRow(v);

			LayoutApplier.getInstance().applyColors(v);
		}

		return v;
	}

	private int getViewLayout(boolean isRTL) {
		int layout = isRTL ? R.layout.instagram_picture_details_rtl : R.layout.instagram_picture_details_ltr;
		return layout;
	}

	public void bindHeaderView(View v) {
		View headerView = v.findViewById(R.id.details_header);
		final IInstagramPageData.IInstagramFeedData feedData = mController.getActiveFeed();
		final IInstagramPageData.IInstagramFeedItemData item = feedData.getCurrentFeedItem();
		if (item != null) {
			ImageView imageView = (ImageView) headerView.findViewById(R.id.header_image);
			TextView name = (TextView) headerView.findViewById(R.id.title);
			TextView bio = (TextView) headerView.findViewById(R.id.description);
			TextView age = (TextView) headerView.findViewById(R.id.time_ago);
			IInstagramPageData.IInstagramHeader header = feedData.getHeader();

			if (header != null) {
				Utils.Strings.setImageUrlToImageView(header.getProfilePictureUrl(), imageView);
				Utils.Strings.setTextToTextView(header.getDisplayName(), name, header.getUsername());
			}
			Utils.Strings.setTextToTextView(item.getTitle(), bio);
			long timeInMilliSeconds = item.getTimeInMilliSeconds();
			// A relative time is shown only for a positive timestamp; otherwise the age view keeps
			// its layout text.
			if (timeInMilliSeconds > 0) {
				String timeAgo = Utils.DateTime.toTimeAgo(timeInMilliSeconds, feedData.getCustomTranslation());
				Utils.Strings.setTextToTextView(timeAgo, age);
			}
		}
	}

	public void bindRow(View v) {
		final IInstagramPageData.IInstagramFeedData feedData = mController.getActiveFeed();
		if (feedData != null) {
			final IInstagramPageData.IInstagramFeedItemData item = feedData.getCurrentFeedItem();
			/* Get layouts from the view */
			View likesLayout = v.findViewById(R.id.likes_layout);
			View commentsLayout = v.findViewById(R.id.comments_layout);
			/* Get views from the layout */
			ImageView pic = (ImageView) v.findViewById(R.id.image);
			TextView likesText = (TextView) v.findViewById(R.id.likes_text);
			TextView likesNumber = (TextView) v.findViewById(R.id.total_likes);
			TextView commentsText = (TextView) v.findViewById(R.id.comments_text);
			TextView commentsNumber = (TextView) v.findViewById(R.id.total_comments);

			if (item != null) {
				String imageUrl = item.getThumbnailImage();
				// The picture tap that opens the gallery is wired only when a thumbnail URL
				// exists.
				if (imageUrl != null) {
					Utils.Strings.setImageUrlToImageView(imageUrl, pic);
					pic.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							onPictureClicked();
						}
					});
				}

				int totalLikes = item.getTotalLikes();
				ILocalization localizer = Injector.getInstance().inject(ILocalization.class);
				// The same empty map serves both labels, so the like and comment keys are
				// translated with no substitutions.
				HashMap<String, String> replaceValues = new HashMap<String, String>();
				// A count of 0 hides its row. A count of 12 shows the localized number and the
				// translated label, and the label, not the number, opens the LIKES list.
				if (totalLikes > 0) {
					Utils.Strings.setTextToTextView(localizer.formatNumber(totalLikes), likesNumber);
					String likesTextValue = getFeedTranslatedString(HTML_TEXT_INSTAGRAM_LIKES, replaceValues);
					Utils.Strings.setTextToTextView(likesTextValue, likesText);
					likesText.setOnClickListener(createClickListener(IInstagramController.InstagramFragmentType.LIKES));
					likesLayout.setVisibility(Integer.valueOf(View.VISIBLE));
				} else {
					likesLayout.setVisibility(Integer.valueOf(View.GONE));
				}

				int totalComments = item.getTotalComments();
				if (totalComments > 0) {
					Utils.Strings.setTextToTextView(localizer.formatNumber(totalComments), commentsNumber);
					String commentsTextValue = getFeedTranslatedString(HTML_TEXT_INSTAGRAM_COMMENTS, replaceValues);
					Utils.Strings.setTextToTextView(commentsTextValue, commentsText);
					commentsText.setOnClickListener(createClickListener(IInstagramController.InstagramFragmentType.COMMENTS));
					commentsLayout.setVisibility(Integer.valueOf(View.VISIBLE));
				} else {
					commentsLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The listener reads the active feed and current item at tap time, not at bind time. The likes
	 * or comments are parsed on the item before the inner fragment opens, and a usage event is
	 * then sent titled "likes" or "comments".
	 */
	private View.OnClickListener createClickListener(final IInstagramController.InstagramFragmentType fragmentType) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final IInstagramPageData.IInstagramFeedData feedData = mController.getActiveFeed();
				final IInstagramPageData.IInstagramFeedItemData item = feedData.getCurrentFeedItem();
				if (item != null) {
					String analyticTitle = null;
					switch (fragmentType) {
					case LIKES: {
						analyticTitle = "likes";
						item.parseLikes();
						break;
					}
					case COMMENTS: {
						analyticTitle = "comments";
						item.parseComments();
						break;
					}
					default:
						break;
					}
					mController.openInnerFragment(getActivity(), fragmentType);
					Utils.Usages.sendItemViewUsage(item.getId(), false, analyticTitle, null);
				}
			}
		};
	}

	/**
	 * Builds seven parallel arrays, one entry per feed item, with every null replaced by "" so the
	 * arrays stay the same length. An item whose reads throw is logged and left out of all of
	 * them. The gallery opens at the feed's current item index and also gets the current item's
	 * id.
	 */
	private void onPictureClicked() {

		/* Fill in all the required data */
		ArrayList<String> imagesURLs = new ArrayList<String>();
		ArrayList<String> thumbnail = new ArrayList<String>();
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> times = new ArrayList<String>();
		ArrayList<String> senders = new ArrayList<String>();
		ArrayList<String> senderNumbers = new ArrayList<String>();
		ArrayList<String> captions = new ArrayList<String>();
		String imageUrl = null, thumbnailUrl = null, title = null, time = null, sender = null, senderDisplay = null, caption = null;

		IInstagramPageData.IInstagramFeedData feed = mController.getActiveFeed();
		if (feed != null) {
			final int feedSize = feed.getFeedItemsCount();

			for (int i = 0; i < feedSize; i++) {
				try {
					IInstagramPageData.IInstagramFeedItemData currItem = feed.getFeedItem(i);
					// Take the largest image
					imageUrl = currItem.getLargestImage();
					thumbnailUrl = currItem.getThumbnailImage();
					title = currItem.getTitle();
					// The share time is formatted as day/month/year with a 24-hour clock; a
					// non-positive timestamp gives "".
					time = currItem.getTimeInMilliSeconds() > 0 ? Utils.DateTime.dateStringFromUNIXWithFormat(
							DATE_FORMAT_FOR_SHARE, currItem.getTimeInMilliSeconds()) : "";

					// For a non-empty title, the share subject is the translated PIC_INFO_SHARE
					// with the title substituted under the "title" key; otherwise it is "".
					if (title != null && title.length() > 0) {
						HashMap<String, String> replaceValues = new HashMap<String, String>();
						replaceValues.put(TITLE_KEY, title);
						senderDisplay = getFeedTranslatedString(PIC_INFO_SHARE, replaceValues);
					} else {
						senderDisplay = "";
					}

					// With social info, sender is its email subject and caption is the item
					// description, falling back to the short description when blank. Without
					// social info both are null and become "".
					SocialInfo imageInfo = currItem.getSocialInfo();
					if (imageInfo != null) {
						sender = currItem.getSocialInfo().getEmailSubject();
						caption = currItem.getDescription();
						if (Utils.Strings.isBlankString(caption)) {
							caption = currItem.getSocialInfo().getShortDesc();
						}
					} else {
						sender = null;
						caption = null;
					}

					imagesURLs.add(imageUrl != null ? imageUrl : "");
					thumbnail.add(thumbnailUrl != null ? thumbnailUrl : "");
					titles.add(title != null ? title : "");
					times.add(time != null ? time : "");
					// The senders array receives the translated display text, while senderNumbers
					// receives the email subject.
					senders.add(senderDisplay != null ? senderDisplay : "");
					senderNumbers.add(sender != null ? sender : "");
					captions.add(caption != null ? caption : "");
				} catch (Exception e) {
					Utils.Log.e(TAG, "onItemClicked", e);
				}
			}

			// Start fragment with all the data needed for sharing
			Utils.Navigation.showGallery(getActivity(), feed.getCurrentItemIndex(),
					imagesURLs.toArray(new String[imagesURLs.size()]), thumbnail.toArray(new String[thumbnail.size()]),
					titles.toArray(new String[times.size()]), times.toArray(new String[times.size()]),
					senders.toArray(new String[senders.size()]), senderNumbers.toArray(new String[senders.size()]),
					captions.toArray(new String[captions.size()]), feed.getCurrentFeedItem().getId());
		}
	}

	/**
	 * The key is resolved against the active feed's custom translation, with the given placeholder
	 * values applied.
	 */
	private String getFeedTranslatedString(String key, HashMap<String, String> replaceValues) {
		ILocalization localizer = Injector.getInstance().inject(ILocalization.class);
		IInstagramPageData.IInstagramFeedData feed = mController.getActiveFeed();
		return localizer.getTranslatedString(key, feed.getCustomTranslation(), replaceValues);
	}
}
