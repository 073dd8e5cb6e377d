/*
 * Shows a single scratch card: the fragment reads the current feed item and its card details from
 * the controller's page data, lets the user scratch a ScratchView overlay, and once scratching
 * passes a threshold reveals a win or lose state through ifIsWinning. A win offers redeem and
 * save-for-later buttons, which hand control back to the controller to open the CODE or PRIZE_LIST
 * fragment. onPause writes into the arguments Bundle whether the card was scratched and whether it
 * won, and onCreateView reads this back. A recreated view therefore skips the overlay and shows
 * the stored result without sound. buildActions adds a prize-list header action when prizes exist.
 */
package com.zalnovio.app.pages.scratch;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.Particles.ParticleSystem;
import com.zalnovio.app.views.ScratchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ScratchFragment extends ConduitFragment {
	private IScratchController mController;
	/**
	 * Set on the first onScratch callback so usage 1 and the scratch_start analytics fire once per
	 * view creation.
	 */
	private boolean mStartScratch;
	private ScratchView mScratchView;
	/**
	 * Guards usage 2 in ifIsWinning; reset in onCreateView, so it fires once per created view,
	 * including the restored path.
	 */
	private boolean mScratchFinished;
	/**
	 * Arguments key read in onCreateView and written in onPause; true means the result is shown
	 * directly instead of the scratch overlay.
	 */
	private final String USED_KEY = "isFragmentScratched";
	private final String WIN_LOSE_KEY = "isWinLose";
	private static final String SCRATCH_CARD_SCRATCH_INSTRUCTIONS = "{$ScratchCard_ScratchInstructions}";
	private static final String SCRATCH_CARD_REDEEM = "{$ScratchCardRedeem}";
	private static final String SCRATCH_CARD_SAVE_FOR_LATER = "{$ScratchCardSaveForLater}";
	private static final String SCRATCH_CARD_SCRATCH_TITLE_WINNER = "{$ScratchCard_ScratchTitleWinner}";
	private static final String SCRATCH_CARD_SCRATCH_TITLE_SORRY = "{$ScratchCard_ScratchTitleSorry}";
	private static final String LMS_SCRATCH_TERMS = "{$ScratchCard_TermsOfUse}";
	private static final String LMS_SCRATCH_SHARE_EMAIL_BODY = "{$ScratchCard_ShareEmailBody}";
	private static final String LMS_SCRATCH_SHARE_FACEBOOK_MESSAGE = "{$ScratchCard_ShareFacebookMessage}";
	private static final String LMS_SCRATCH_SHARE_TWITTER_MESSAGE = "{$ScratchCard_ShareTwitterMessage}";
	private TextView pageTitleView;
	private TextView pageSubTitleView;
	private RelativeLayout redeemButtonLayout;
	private TextView button;
	private View root;
	/**
	 * Becomes true the first time the scratch value passes the threshold; onPause uses it to
	 * decide what to persist.
	 */
	private Boolean mEndScratch = false;
	private static final int PARTICLES_TIME_TO_LIVE = 1500;
	private static final int PARTICLES_MAX_NUMBER = 1;
	/**
	 * Starts from the card details, but onCreateView replaces it with the stored WIN_LOSE_KEY
	 * value when the card was already scratched.
	 */
	private boolean isWinning;

	/**
	 * An empty Bundle is attached here so getArguments() is non-null when onCreateView and onPause
	 * read or write the used and win flags.
	 */
	public ScratchFragment(IScratchController controller) {
		super();
		mController = controller;
		setArguments(new Bundle());
	}

	@Override
	protected void buildActions(IPageEnvironment env) {
		Context context = getActivity().getApplicationContext();
		// The prize-list action is added only when the current content reports prizes; its badge
		// shows getPrizeCount for the same context.
		if (mController.getIPageData().getCurrentContent().hasPrizes(context)) {
			IPageEnvironment.Action action = new IPageEnvironment.Action.Builder()
					.setActionResponder(new IPageEnvironment.Action.ActionResponder() {

						@Override
						public void onActionPressed(IPageEnvironment.Action action) {
							mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.PRIZE_LIST, null, -1, false, false);
							mController.sendClickUsage(19);
						}
					})
					.setActionId(16)
					.setActionIcon(R.drawable.prize_list)
					.setActionPriority(1)
					.setBadgeCenter(true)
					.setBadgeTextColorTag("clr_appHeader_btn_icnTxt")
					.setBadgeBg(0)
					.setBadgeBorder(0).build();
			action.setBadge(String.valueOf(mController.getIPageData().getCurrentContent().getPrizeCount(context)));
			env.addAction(action);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.scratch_fragment_view_ltr, container, false);
		IScratchPageData.IScratchFeedItemData currentFeedItem = mController.getIPageData().getCurrentContent().getCurrentFeedItem();
		final IScratchPageData.IScratchFeedItemData.IScratchCardDetails mCardDetails = currentFeedItem.getScratchCardDetails();
		final Vibrator vibrateService;

		// Both flags are reset on each view creation, so the once-only usage reports can fire
		// again for a new view.
		mStartScratch = false;
		mScratchFinished = false;
		isWinning = mCardDetails.isWinning();
		
		pageTitleView = (TextView) root.findViewById(R.id.page_title);
		pageTitleView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(currentFeedItem.getTitle(), mController.getIPageData().getCustomTranslation(), null));

		pageSubTitleView = (TextView) root.findViewById(R.id.page_sub_title);
		pageSubTitleView.setText(currentFeedItem.getMotivation());

		mScratchView = (ScratchView) root.findViewById(R.id.scratch_view);

		final TextView scratchToWin = (TextView) root.findViewById(R.id.scratch_to_win);
		scratchToWin.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_SCRATCH_INSTRUCTIONS, mController.getIPageData().getCustomTranslation(), null));
		redeemButtonLayout = (RelativeLayout) root.findViewById(R.id.redeem_button_layout);
		button = (TextView) root.findViewById(R.id.redeem_button);

		vibrateService = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Already scratched: the overlay and instruction are hidden and the stored win flag,
		// defaulting to false, drives ifIsWinning with sound off.
		if (getArguments().getBoolean(USED_KEY)) {
			mScratchView.setVisibility(View.GONE);
			scratchToWin.setVisibility(View.GONE);
			isWinning = getArguments().getBoolean(WIN_LOSE_KEY, false);
			ifIsWinning(mCardDetails, isWinning, false);
		} else {

			mScratchView.setScratchSurfaceDrawable(getResources().getDrawable(R.drawable.scretch_main_image));
			mScratchView.setOnScratchCallback(new ScratchView.OnScratchCallback() {

				@Override
				public void onScratch(float value, float arg1) {
					scratchToWin.setVisibility(View.GONE);
					// Only the first callback sends the start usage; later callbacks only hide the
					// instruction and vibrate.
					if (!mStartScratch) {
						mController.sendClickUsage(1);
						Utils.Usages.sendAnalytics("scratch.scratchscreen.scratch_start", "scratch.scratchscreen", null, false);
						mStartScratch = true;
					}

					// Vibrator patterns alternate off and on durations in milliseconds, here 0
					// off, 10 on, 20 off, 30 on; -1 means the pattern does not repeat.
					if (vibrateService.hasVibrator()) {
						long[] pattern = { 0, 10, 20, 30 };
						vibrateService.vibrate(pattern, -1);
					}
					// A NaN value is ignored. Any value above 1 hides the overlay and sends
					// scratch_end, but mEndScratch lets ifIsWinning run only on the first such
					// callback.
					if (!Float.isNaN(value) && value > 1) {
						mScratchView.setVisibility(View.GONE);
						Utils.Usages.sendAnalytics("scratch.scratchscreen.scratch_end", "scratch.scratchscreen", null, false);
						if (!mEndScratch)
							ifIsWinning(mCardDetails, isWinning, true);
						mEndScratch = true;
					}
				}
			});
			// Each touch on the overlay emits one particle at the raw screen position, living
			// PARTICLES_TIME_TO_LIVE ms, with speed 0.2 to 0.5 and angle 0 to 90.
			mScratchView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					new ParticleSystem(getActivity(), PARTICLES_MAX_NUMBER, R.drawable.scratchpiece, PARTICLES_TIME_TO_LIVE)
							.setSpeedModuleAndAngleRange(0.2f, 0.5f, 0, 90)
							.emit((int) event.getRawX(), (int) event.getRawY(), 1, PARTICLES_TIME_TO_LIVE);
					// Returning false leaves the event unconsumed, so the ScratchView still
					// handles the touch and scratching continues.
					return false;

				}
			});
		}

		ImageView cardInfoButton = (ImageView) root.findViewById(R.id.card_info);

		// In RTL the card-info button's layout params are fully replaced: aligned to the parent's
		// left with 8dp margins on every side.
		if (Injector.getInstance().inject(IAppData.class).isRtl()) {
			int margin = Utils.UI.convertDpToPx(8F);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.setMargins(margin, margin, margin, margin);
			cardInfoButton.setLayoutParams(lp);
		}
		cardInfoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.CARD_INFO, null, -1, false, false);
				mController.sendClickUsage(5);
			}
		});
		ImageView circleImage = (ImageView) root.findViewById(R.id.prize_view_circle_image);
		circleImage(circleImage, mCardDetails.getImageUrl());

		final String cardTermsUrl = mController.getIPageData().getCurrentContent().getCurrentFeedItem().getCardTerms();
		
		// The underlined terms link is set up only for a non-blank terms URL, which opens in the
		// internal browser.
		if (!Utils.Strings.isBlankString(cardTermsUrl)) {
			TextView termsButton = (TextView) root.findViewById(R.id.terms_text);
			SpannableString content = new SpannableString(Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_TERMS, mController.getIPageData().getCustomTranslation(), null));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			termsButton.setText(content);
			termsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.Navigation.openInternalBrowser(getActivity(), cardTermsUrl, true, null, null);
				}
			});
		}
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	private void circleImage(ImageView imageView, String url) {

		// The loaded bitmap is passed through getRoundedCornerBitmap before it is set on the same
		// ImageView the loader reports.
		ImageLoader.getInstance().loadImage(imageView, url, new ImageLoaderCallbackWrapper() {

			@Override
			public void success(String url, ImageView imageView, Bitmap bm, int status) {
				Bitmap bitmap = Utils.UI.getRoundedCornerBitmap(bm, 500);

				imageView.setImageBitmap(bitmap);

			}

		});
	}
	/**
	 * Sets the title to the winner or sorry string and the subtitle to the card subtitle. A win
	 * also shows the save-for-later button, the redeem button and the stars layout. withSound is
	 * true only from the live scratch path.
	 */
	public void ifIsWinning(final IScratchPageData.IScratchFeedItemData.IScratchCardDetails mCardDetails, boolean isWinning, boolean withSound) {
		int[] soundFiles = { R.raw.scratch_win, R.raw.scratch_win }; // for random purpose only.
		if (isWinning) {
			pageTitleView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_SCRATCH_TITLE_WINNER, mController.getIPageData().getCustomTranslation(), null));
			TextView saveForLaterButton = (TextView) root.findViewById(R.id.save_for_later_text);
			saveForLaterButton.setVisibility(View.VISIBLE);
			pageSubTitleView.setText(mCardDetails.getSubTitle());
			saveForLaterButton.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_SAVE_FOR_LATER, mController.getIPageData().getCustomTranslation(), null));
			saveForLaterButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mController.prizeInteractionUsage(0, 0);
					// Reads the stored prize list, appends this card's image, subtitle and
					// dominant color, writes the list back, then opens PRIZE_LIST.
					ArrayList<WinPrizeObject> list = ((IScratchPageData.IScratchFeedData) mController.getIPageData().getCurrentContent()).getPrizeList(getActivity());

					list.add(new WinPrizeObject(mCardDetails.getImageUrl(), mCardDetails.getSubTitle(), mCardDetails.getDominantColor()));

					((IScratchPageData.IScratchFeedData) mController.getIPageData().getCurrentContent()).setPrizeList(list, getActivity());
					mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.PRIZE_LIST, null, -1, false, true);
				}

			});

			redeemButtonLayout.setVisibility(View.VISIBLE);
			button.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_REDEEM, mController.getIPageData().getCustomTranslation(), null));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mController.prizeInteractionUsage(1, 0);
					// Redeem opens the CODE fragment, passing this card's image URL.
					mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.CODE, mCardDetails.getImageUrl(), -1, true, false);
				}

			});

			RelativeLayout starsLayout = (RelativeLayout) root.findViewById(R.id.stars);
			starsLayout.setVisibility(View.VISIBLE);
			// nextInt(1) returns 0, so soundFiles[0] is the clip created and started.
			if( withSound) {
				Random rand = new Random();
				int n = rand.nextInt(1);
				MediaPlayer mp = MediaPlayer.create(getActivity(), soundFiles[n]);
				mp.start();
			}
		} else {
			pageTitleView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_SCRATCH_TITLE_SORRY, mController.getIPageData().getCustomTranslation(), null));
			pageSubTitleView.setText(mCardDetails.getSubTitle());
			if (withSound) {
				MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.scratch_lose);
				mp.start();
			}
		}
		if (!mScratchFinished) {
			mController.sendClickUsage(2);
			mScratchFinished = true;
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Persists the result only once the scratch has ended; otherwise USED_KEY is set false so
		// the next view shows the overlay again.
		if (mEndScratch){
			getArguments().putBoolean(USED_KEY, true);
			if( isWinning)
				getArguments().putBoolean(WIN_LOSE_KEY, true);
		}else
			getArguments().putBoolean(USED_KEY, false);
	}
	@SuppressWarnings("unused")
	private SocialInfo generateSocialInfo() {
		IAppData appData = Injector.getInstance().inject(IAppData.class);

		// app name
		String name = appData.getApplicationLabel();

		Map<String, String> params = new HashMap<String, String>();
		// Only non-blank values go into params, so an absent label or link leaves its key out of
		// the translation parameters.
		if (!Utils.Strings.isBlankString(name))
			params.put("appName", name);
		name = appData.getApplicationLink();
		if (!Utils.Strings.isBlankString(name))
			params.put("appLink", name);

		SocialInfo socialInfo = new SocialInfo();
		// name was reassigned to the application link above, so that link becomes the share URL.
		socialInfo.setUrl(name);
		socialInfo.setTitle(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$ScratchCard_ShareEmailSubject}", null, params));

		String shortDesc = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$SShareAppMailBody}", null, params);
		socialInfo.setShortDesc(shortDesc);

		shortDesc = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_SHARE_EMAIL_BODY, mController.getIPageData().getCustomTranslation(), params);
		socialInfo.setEmailBody(shortDesc);

		shortDesc = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_SHARE_FACEBOOK_MESSAGE, mController.getIPageData().getCustomTranslation(), params);
		socialInfo.setFbDesc(shortDesc);

		shortDesc = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_SHARE_TWITTER_MESSAGE, mController.getIPageData().getCustomTranslation(), params);
		socialInfo.setTwitterTitle(shortDesc);
		return socialInfo;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Both the screen view and the scratchscreen.view event are reported on every resume, not
		// only on first display.
		Utils.Usages.sendScreenAnalytics("scratch.scratch_screen");
		Utils.Usages.sendAnalytics("scratch.scratchscreen.view", "scratch.scratchscreen", null, false);
	}
}
