/*
 * Converts bracket-tagged tweet text into HTML anchors, then renders HTML in a TextView whose
 * links become colored, clickable LinkedText spans. processDescription rewrites each
 * [twit…][/twit], [url…][/url] and [trend…][/trend] block through replace and processSubLink.
 * setTextLinks then parses that HTML and swaps every URLSpan for a copy of a caller-supplied
 * LinkedText prototype. A tap on a TwitterLinkedText goes to onLinkPressed, which opens a user or
 * hashtag feed for "@" and "#" links and the internal browser for anything else. A static
 * timestamp throttles taps across all instances.
 */
package com.zalnovio.app.pages.twitter;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

import java.util.concurrent.Semaphore;

public class TwitterUtils {
	
	/**
	 * Tag keys: replace looks for "[" + key as the opener and "[/" + key + "]" as the closer.
	 */
	private static final String TWITTER_REPLACEMENT_KEY_USER = "twit";
	private static final String TWITTER_REPLACEMENT_KEY_TREND = "trend";
	private static final String TWITTER_REPLACEMENT_KEY_LINK = "url";
	
	/**
	 * Format arguments: %1$s is the value after "=" in the opening tag (null when absent), %2$s is
	 * the text between the tags, and %3$s is the extra attribute string placed inside the anchor
	 * tag.
	 */
	private static final String TWITTER_REPLACEMENT_USER =
			"<a href=\"%2$s\" class=\"clr_contTypeB_lnkTxt\" urlSrc=\"http://twitter.com/%1$s\" class=\"LinkURL slide\"%3$s>%2$s</a>";
	/**
	 * The trend anchor takes its href and text only from %1$s, so without an "=" value
	 * String.format writes the text null there.
	 */
	private static final String TWITTER_REPLACEMENT_TREND =
			"<a href=\"#%1$s\" class=\"clr_contTypeB_lnkTxt\" urlSrc=\"http://mobile.twitter.com/searches?q=#%1$s\" class=\"LinkURL slide\"%3$s>#%1$s</a>";
	private static final String TWITTER_REPLACEMENT_LINK =
			"<a href=\"%2$s\" class=\"clr_contTypeB_lnkTxt\" urlSrc=\"%2$s\" class=\"LinkURL slide\"%3$s>%2$s</a>";
	
	
	/**
	 * Blank text hides the view. Otherwise the linked text is set, and LinkMovementMethod is
	 * installed so that taps on the text reach its clickable spans.
	 */
	public static void setTextLinks(TextView targetView, String htmlText, LinkedText clickListener, View parentView) {
		if (Utils.Strings.isBlankString(htmlText)) {
			targetView.setVisibility(View.GONE);
		} else {
			targetView.setText(buildLinkedText(htmlText, clickListener, parentView));
			targetView.setMovementMethod(LinkMovementMethod.getInstance());
			targetView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * clickListener serves only as a prototype: each link gets its own newInstance() so that each
	 * span holds its own URL. Link text takes the color of the "clr_contTypeB_lnkTxt" tag, and its
	 * background takes the parent view's default color.
	 */
	private static SpannableString buildLinkedText(String htmlText, LinkedText clickListener, View parentView) {
		int bgColor = LayoutApplier.getInstance().getDefaultBgColorForView(parentView);
		int lnkColor = LayoutApplier.getInstance().getDefaultBgColorForTag("clr_contTypeB_lnkTxt");
		Spanned htmlSpanned = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY);
		SpannableString buffer = new SpannableString(htmlSpanned);
			
		URLSpan[] spans = buffer.getSpans(0, buffer.length(), URLSpan.class);
		// HTML without anchors falls back to Linkify, which turns plain web URLs in the text into
		// URLSpans.
		if (spans.length == 0) {
			buffer = new SpannableString(htmlSpanned);
			Linkify.addLinks(buffer, Linkify.WEB_URLS);
			spans = buffer.getSpans(0, buffer.length(), URLSpan.class);
		}
		
		// Each URLSpan is removed before the LinkedText is added over the same range, so a tap
		// there is handled only by the LinkedText.
		for (URLSpan urlSpan : spans) {
			int start = buffer.getSpanStart(urlSpan);
            int stop = buffer.getSpanEnd(urlSpan);
            buffer.removeSpan(urlSpan);
            LinkedText link = clickListener.newInstance();
            link.setLink(urlSpan.getURL());
            buffer.setSpan(link, start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            buffer.setSpan(new ForegroundColorSpan(lnkColor), start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            buffer.setSpan(new BackgroundColorSpan(bgColor), start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return buffer;
	}
	
	/**
	 * Same as the two-argument form with no extra anchor attributes.
	 */
	public static String processDescription(String text) {
		return processDescription(text, null);
	}
	
	/**
	 * Blank or null text is returned unchanged. Blank params become "" so that %3$s adds nothing.
	 * The passes run in the order user, link, trend. If a pass throws, the exception is logged and
	 * the text from the last completed pass is returned.
	 */
	public static String processDescription(String text, String additionalParams) {
		if (Utils.Strings.isBlankString(text)) {
			return text;
		}
		
		if (Utils.Strings.isBlankString(additionalParams)) {
			additionalParams = "";
		}
		
		try {
			text = replace(text, TWITTER_REPLACEMENT_KEY_USER, TWITTER_REPLACEMENT_USER, additionalParams);
			text = replace(text, TWITTER_REPLACEMENT_KEY_LINK, TWITTER_REPLACEMENT_LINK, additionalParams);
			text = replace(text, TWITTER_REPLACEMENT_KEY_TREND, TWITTER_REPLACEMENT_TREND, additionalParams);
		} catch (Exception e) {
			Utils.Log.e("TwitterUtils", "processDescription", e);
		}
		return text;
	}
	
	private static String replace(CharSequence text, String key, String pattern, String additionalParams) {
		String matchBegin = "[" + key;
		String matchEnd = "[/" + key + "]";
		StringBuilder buffer = new StringBuilder(text);
		if (!TextUtils.isEmpty(text)) {
			int startPos = 0;
			int subLinkStartPos = -1;
			int subLinkEndPos = -1;
			while (true) {
				subLinkStartPos = buffer.indexOf(matchBegin, startPos);
				if (subLinkStartPos >= 0) { // Found an opening tag.
					subLinkEndPos = buffer.indexOf(matchEnd, subLinkStartPos);
					if (subLinkEndPos > 0) {
						subLinkEndPos += matchEnd.length();
						CharSequence subLink = buffer.substring(subLinkStartPos, subLinkEndPos);
						String newSubLink = processSubLink(subLink, pattern, additionalParams);
						buffer.replace(subLinkStartPos, subLinkEndPos, newSubLink);
						startPos = subLinkStartPos + newSubLink.length();
						continue;
					} else {
						++startPos;
						continue;
					}
				}
				break;
			}
		}
		return buffer.toString();
	}
	
	private static String processSubLink(CharSequence text, String pattern, String additionalParams) {
		String param1 = null;
		String param2 = null;
		String str = text.toString();
		int closeTagIndex = str.indexOf("]");
		int openTagIndex = str.lastIndexOf("[");
		int tagValIndex = str.indexOf("=");

		if (tagValIndex > 0 && tagValIndex < closeTagIndex) {
			param1 = str.substring(tagValIndex + 1, closeTagIndex);
		}

		param2 = str.substring(closeTagIndex + 1, openTagIndex);

		final String errorContent =
				String.format(pattern, param1, param2, additionalParams);

		return errorContent;
	}
	
	/**
	 * Keeps the text before the first '@', so "bob@host" gives "bob". Blank input, or input
	 * without '@', is returned as is.
	 */
	public static String parseUserAccountName(String displayName) {
		if (!Utils.Strings.isBlankString(displayName)) {
			int commaIndex = displayName.indexOf('@');
			if (commaIndex >= 0) {
				displayName = displayName.substring(0, commaIndex);
			}
		}
		return displayName;
	}
	
	/**
	 * Returns the text between the first '(' and the first ')', so "Bob (bobby)" gives "bobby".
	 * Otherwise the input is returned unchanged.
	 */
	public static String parseUserDisplayName(String displayName) {
		if (!Utils.Strings.isBlankString(displayName)) {
			int commaIndex = displayName.indexOf('(');
			if (commaIndex >= 0) {
				int commaEndIndex = displayName.indexOf(')');
				if (commaEndIndex >= 0) {
					return displayName.substring(commaIndex + 1, commaEndIndex);
				}
			}
		}
		return displayName;
	}
	
	public static void onLinkPressed(FragmentActivity activity, ITwitterController controller, String link) {
		if (!Utils.Strings.isBlankString(link)) {
			ITwitterPageData.ITwitterFeedItemData item = controller.getActiveFeed().getCurrentFeedItem();
			if (link.startsWith("@") || link.startsWith("#")) {
				// 0 opens a user feed, 2 opens a hashtag feed
				int feedType = 0;
				if (link.startsWith("#")) {
					feedType = 2;
				}
				controller.openNextFeed(activity, feedType, link.substring(1));
			} else {
				Utils.Navigation.openInternalBrowser(activity, link, true, null, item.getId());
			}
			Utils.Usages.sendItemViewUsage(item.getId(), true, null, link);
		}
	}
	
	/**
	 * Builds the profile URL by appending accountName and hands it to any activity that handles
	 * ACTION_VIEW.
	 */
	public static void onFollowPressed(FragmentActivity activity, String accountName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/"+ accountName));
		activity.startActivity(intent);
	}
	
	/**
	 * Link span bound to one activity and controller. newInstance copies those bindings, so
	 * buildLinkedText can use one instance as the prototype for every link.
	 */
	public static class TwitterLinkedText extends LinkedText {

		/**
		 * Minimum gap in milliseconds between two handled taps.
		 */
		private static final int TIME_TO_PASS_CLICK = 300;
		
		/**
		 * Static, so the throttle covers every TwitterLinkedText: a tap on any link within 300 ms
		 * of the last handled tap is ignored.
		 */
		private static long mItemClickTimeStamp;
		/**
		 * A single permit makes the timestamp check and update one step.
		 */
		private static Semaphore mItemClickSemaphore = new Semaphore(1);

		private FragmentActivity mActivity;
		private ITwitterController mController;
		
		public TwitterLinkedText(FragmentActivity activity, ITwitterController controller) {
			super();
			mActivity = activity;
			mController = controller;
		}

		@Override
		public void onClick(View widget) {
			try {
				mItemClickSemaphore.acquire();

				long curr = System.currentTimeMillis();
				// Taps at 1000, 1200 and 1350 ms: the first is handled, the second is dropped (200
				// ms gap), the third is handled (350 ms). Only handled taps move the timestamp, so
				// dropped taps do not extend the window.
				if ((curr - mItemClickTimeStamp) > TIME_TO_PASS_CLICK) {
					onLinkPressed(mActivity, mController, mLink);
					mItemClickTimeStamp = curr;
				}

				mItemClickSemaphore.release();
			} catch (InterruptedException e) {
				;
			}
		}

		@Override
		public LinkedText newInstance() {
			return new TwitterLinkedText(mActivity, mController);
		}
	}
}
