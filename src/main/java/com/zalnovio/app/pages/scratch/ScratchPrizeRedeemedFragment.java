/*
 * Confirms a redeemed prize: a localized title, the prize image whose URL the opener passed to the
 * constructor, and a localized continue button. Both texts are looked up through the localization
 * service with the page's custom translation. Continue asks the controller for the thank you
 * screen, replacing this one.
 */
package com.zalnovio.app.pages.scratch;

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
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

/**
 * Shown once a prize's code is accepted: the prize redeemed, and a button on to the thank you
 * screen.
 */
public class ScratchPrizeRedeemedFragment extends ConduitFragment {

	private static final String LMS_SCRATCH_REDEEMED_TITLE_KEY = "{$ScratchCard_PrizeRedeemedTitle}";
	private static final String LMS_SCRATCH_REDEEMED_CONTINUE_KEY = "{$ScratchCard_PrizeRedeemedContinue}";
	private final IScratchController mController;
	private final String mPrizeImage;

	public ScratchPrizeRedeemedFragment(IScratchController controller, String prizeImage) {
		mController = controller;
		mPrizeImage = prizeImage;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.scratch_prize_redeemed, container, false);
		// Fetched once and shared by both translated string lookups below.
		JSONObject customTranslation = mController.getIPageData().getCustomTranslation();
		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		Utils.Strings.setTextToTextView(localization.getTranslatedString(LMS_SCRATCH_REDEEMED_TITLE_KEY, customTranslation, null),
				(TextView) root.findViewById(R.id.title));
		// mPrizeImage is whatever the opener passed in; it is stored at construction and not
		// changed afterwards.
		ImageLoader.getInstance().loadImage((ImageView) root.findViewById(R.id.prize_image), mPrizeImage);
		TextView continueButton = (TextView) root.findViewById(R.id.continue_button);
		Utils.Strings.setTextToTextView(localization.getTranslatedString(LMS_SCRATCH_REDEEMED_CONTINUE_KEY, customTranslation, null), continueButton);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The thank you screen gets no image and position -1, meaning no prize; doPop true
				// replaces this screen rather than stacking on it.
				mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.THANK_YOU, null, -1, false, true);
			}
		});
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sent on every resume, so coming back to this screen is counted again.
		Utils.Usages.sendScreenAnalytics("scratch.prize_redeemed_screen");
	}
}
