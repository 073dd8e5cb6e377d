/*
 * Shows details of the current item in the controller's current feed: artwork, a zero-padded track
 * number, the title, a description with clickable links, and the feed author. The RTL layout is
 * used when the app is RTL. The description and author sections hide their headings when the value
 * is blank. Links in the description open the internal browser with the active feed's current item
 * id. Attach and detach send the same display-lock broadcasts, true then false, as the other audio
 * fragments.
 */
package com.zalnovio.app.pages.audio;

import android.app.Activity;
import android.content.Intent;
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
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import java.util.HashMap;

public class AudioTrackDetailsFragment extends ConduitFragment {

	private IAudioController mController;

	public AudioTrackDetailsFragment(IAudioController controller) {
		mController = controller;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Intent intent = new Intent("como.audio.display.lock");
		intent.putExtra("como.audio.display.lock.on", true);
		activity.sendBroadcast(intent);
	}

	@Override
	public void onDetach() {
		Intent intent = new Intent("como.audio.display.lock");
		intent.putExtra("como.audio.display.lock.on", false);
		getActivity().sendBroadcast(intent);

		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		
		// The layout is chosen once from IAppData's RTL flag. Both layouts must contain the same
		// view ids used below.
		View view = inflater.inflate(
        		Injector.getInstance().inject(IAppData.class).isRtl() ?
        		R.layout.audio_page_details_page_rtl : 
        		R.layout.audio_page_details_page, container, false);

		IAudioPageData.IAudioFeedData feedData = mController.getIPageData().getCurrentContent();
		IAudioPageData.IAudioFeedItemData feedItemData = feedData.getCurrentFeedItem();

		ImageView albumImg = (ImageView) view
				.findViewById(R.id.audio_page_details_page_album_image);
		// The track's own image wins. A blank one falls back to the feed header image, and the
		// default album cover resource is passed to the loader in either case.
		String url = feedItemData.getTrackImage();
		IAudioPageData.IAudioFeedHeader feedHeaderData = feedData.getHeader();
		if (Utils.Strings.isBlankString(url)) {
			url = feedHeaderData.getImageUrl();
		}
		ImageLoader.getInstance().loadImage(albumImg, url,
				R.drawable.audio_album_default_cover);

		// The item index is zero-based, so index 0 shows "01" and index 11 shows "12". %02d only
		// sets a minimum width, so index 99 gives "100".
		String trackNumber = String.format("%02d", feedData.getCurrentItemIndex() + 1);
		TextView trackIndex = (TextView) view.findViewById(R.id.audio_page_details_page_track_index);
        HashMap<String, String> replacementsMap = new HashMap<String, String>();
        replacementsMap.put("number", trackNumber);
        
        // The padded number is substituted under the key number, with the feed's custom
        // translation passed along.
        trackIndex.setText(localization
						.getTranslatedString(
								"{$HtmlTextAudioTrackNumber}",
								feedData.getCustomTranslation(), replacementsMap));

		((TextView) view.findViewById(R.id.audio_page_details_page_track_title))
				.setText(feedItemData.getTitle());

		TextView tvTrackDetailsTitle = (TextView) view.findViewById(R.id.audio_page_details_page_track_details_title);
		// A blank description hides the heading. Otherwise the heading gets a translated label,
		// and the text view gets the description with links made clickable by TwitterUtils, each
		// link handled by AudioLinkedText.
		if (Utils.Strings.isBlankString(feedItemData.getDescription())) {
			tvTrackDetailsTitle.setVisibility(View.GONE);
		} else {
			tvTrackDetailsTitle.setText(localization
					.getTranslatedString(
							"{$HtmlTextAudioDetails}",
							feedData.getCustomTranslation(), null));

			EllipsizingTextView tv = (EllipsizingTextView) view
					.findViewById(R.id.audio_page_details_page_track_details_text);
			TwitterUtils.setTextLinks(tv, feedItemData.getDescription(),
					new AudioLinkedText(), container);
		}

		TextView tvTrackWritersTitle = (TextView) view.findViewById(R.id.audio_page_details_page_track_writers_title);
		// The author comes from the feed header, not the item, so every track in one feed shows
		// the same writers.
		if (Utils.Strings.isBlankString(feedHeaderData.getAuthor())){ 
			tvTrackWritersTitle.setVisibility(View.GONE);
		} else {
			tvTrackWritersTitle.setText(localization
					.getTranslatedString(
							"{$HtmlTextAudioWriters}",
							feedData.getCustomTranslation(), null));

			TextView tvTrackWriters = (TextView) view.findViewById(R.id.audio_page_details_page_track_writers_text);
			tvTrackWriters.setText(feedHeaderData.getAuthor());
		}
		LayoutApplier.getInstance().applyColors(view);
		return view;
	}

	/**
	 * Link span for description links. newInstance returns a fresh AudioLinkedText, so code
	 * holding only a LinkedText can create more of the same subtype.
	 */
	private class AudioLinkedText extends LinkedText {

		@Override
		public void onClick(View widget) {
			// The item id is read from the active feed when the link is clicked, not when the span
			// is created.
			Utils.Navigation.openInternalBrowser(getActivity(), mLink, true, null, ((IAudioPageData.IAudioFeedData)mController.getActiveFeed()).getCurrentFeedItem().getId());
		}
		
		@Override
		public LinkedText newInstance() {
            return new AudioLinkedText();
        }
	}
}
