/*
 * Drives the loyalty program's main screen: a pager of gift cards above a movable pocket panel
 * that shows the user's points progress or a button to claim a gift card. onCreateView builds the
 * views and the card pager, then loadPointsBalance compares the balance with the one stored for
 * this page to choose between a points-gain animation and the plain progress or gift display.
 * Claiming a card goes through the controller, unlocks a card in the pager, deducts the card cost
 * from the balance and stores it again. The fields mPointsBalance and mTotalPointsBalance drive
 * every message, animation and button-state decision.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimationListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimatorListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.FixedSpeedScroller;
import com.zalnovio.app.pages.loyaltyprogram.animation.MotionLayout;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.app.pages.loyaltyprogram.helper.MediaPlayerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Also acts as the card click listener handed to LPGiftCardPagerAdapter.
 */
public class LPMainFragment extends ConduitFragment implements LPGiftCardPagerAdapter.OnCardClickListener {


	private static final String	DATA_KEY							= "data";

	private static final String LMS_GET_GIFT_CARD_TITLE				= "{$LoyaltyProgramMainGetGiftCardTitle}";
	private static final String	LMS_GET_GIFT_CARD_SUB_TITLE			= "{$LoyaltyProgramMainGetGiftCardSubTitle}";
	private static final String	LMS_LOW_BALANCE_SUB_TITLE			= "{$LoyaltyProgramMainLowBalanceSubTitle}";
	private static final String	LMS_LOW_BALANCE_TITLE				= "{$LoyaltyProgramMainLowBalanceTitle}";
	private static final String	LMS_MISSING_POINTS_SUB_TITLE		= "{$LoyaltyProgramMainMissingPointsSubTitle}";
	private static final String	LMS_MISSING_POINTS_TITLE			= "{$LoyaltyProgramMainMissingPointsTitle}";
	private static final String	LMS_FIRST_TIME_TITLE				= "{$LoyaltyProgramMainTitle}";
	private static final String	LMS_FIRST_TIME_SUB_TITLE			= "{$LoyaltyProgramMainSubTitle}";
	private static final String	LMS_TOTAL_POINTS					= "{$LoyaltyProgramMainTotalPoints}";
	private static final String	LMS_FAILED_TO_CLAIM_CARD			= "{$LoyaltyProgramMainFailedToClaimCard}";
	public static final String	LMS_POINTS_SIGN						= "{$LoyaltyProgramPointsSign}";
	private static final int	DEFAULT_MARGIN_TOP_DP				= 228;
	private static final int	DEFAULT_MARGIN_TOP_DP_TABLET		= 236;
	public static final int 	PAGER_SCROLL_DURATION				= 200;
	public static final int 	LOCKED_CARD_MARGIN_TOP_DP			= 110;

	/**
	 * Base top margin of the pocket panel in dp, chosen once per process from the tablet check.
	 */
	public static final int TOP_DP = DeviceSettings.isTablet() ? DEFAULT_MARGIN_TOP_DP_TABLET
			: DEFAULT_MARGIN_TOP_DP;

	/**
	 *  With the bottom tabs navigation the minimum top margin of the pocket layout is lower.
	 */
	public static final int MINIMUM_MARGIN_TOP_DP = Injector.getInstance().inject(INavigationProvider.class).getNavigationType() == INavigationProvider.NAV_TAB ?
			195 : TOP_DP;

	/**
	 * Supplies page data, feeds, registration details and server calls, and opens the other
	 * loyalty fragments.
	 */
	private final ILPController mController;

	private ViewPager							mCardsViewPager;
	private LPGiftCardPagerAdapter				mCardPagerAdapter;

	// Points.
	private TextView							mPointsValue;
	/**
	 * Shows the "+N" points gained since the balance last stored for this page.
	 */
	private TextView							mAdditionalPointsView;
	private ProgressBar							mProgressBar;
	/**
	 * Points needed for one gift card, taken from the program profile. It is the progress bar
	 * maximum and the threshold every claim check compares against. It stays 0 when there is no
	 * profile, and then no progress or gift animation runs.
	 */
	private int									mTotalPointsBalance;
	/**
	 * Holds the points value and sign, and fades out when the gift button fades in.
	 */
	private View 								mPointsLayout;

	// Gift button.
	private ImageView							mGiftCircleView;
	/**
	 * Holds the gift button and its animations. Its visibility toggles opposite to the points
	 * layout.
	 */
	private View 								mGiftButtonLayout;
	private View 								mEmptyCircleView;
	private ImageView							mGiftButtonView;

	// Texts.
	private TextView							mTitleView;
	private TextView							mSubTitleView;

	/**
	 * Panel below the card pager whose top margin is changed to raise or lower it over the cards.
	 */
	private MotionLayout						mPocketLayout;
	/**
	 * Per-feed translation overrides passed to every localized string lookup here.
	 */
	private JSONObject							mFeedOverrideTranslation;

	/**
	 * User's current points balance. It is read from page data, then reduced locally by
	 * mTotalPointsBalance on each successful claim.
	 */
	private int									mPointsBalance;
	private String								mUsername;
	/**
	 * False only on this fragment's first onCreateView. Every later view creation reloads the
	 * balance from the server after the first display animation.
	 */
	private boolean								mReloadBalance			= false;
	/**
	 * Applied only when set. Pager scroll speed changes are skipped while it is null.
	 */
	private FixedSpeedScroller					mFixedSpeedScroller;

	public LPMainFragment(ILPController controller) {
		mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// RTL apps get a mirrored layout, so both layouts must provide every view id looked up
		// below.
		boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		int layoutId = isRtl ? R.layout.loyalty_program_main_rtl
				: R.layout.loyalty_program_main;
		View mainView = inflater.inflate(layoutId, container, false);

		mFeedOverrideTranslation = mController.getFeedOverrideTranslation();
		LPProfile profile = mController.getIPageData().getProgramProfile();

		LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
		if (registrationDetails != null) {
			mUsername = registrationDetails.getName();
		}

		// The pocket must get its content layout before displayGiftCards changes its margins and
		// motion mode.
		mPocketLayout = (MotionLayout) mainView.findViewById(R.id.pocket_layout);
		View contentLayout = mainView.findViewById(R.id.content_layout);
		mPocketLayout.setContentLayout(contentLayout);
		mTitleView = (TextView) mainView.findViewById(R.id.title);
		mSubTitleView = (TextView) mainView.findViewById(R.id.sub_title);
		mPointsLayout = mainView.findViewById(R.id.points_layout);
		mPointsValue = (TextView) mainView.findViewById(R.id.points_value);
		mAdditionalPointsView = (TextView) mainView.findViewById(R.id.additional_points);
		TextView pointsSign = (TextView) mainView.findViewById(R.id.points_sign);
		TextView totalPointsValueView = (TextView) mainView.findViewById(R.id.total_points_value);
		TextView totalPointsSignView = (TextView) mainView.findViewById(R.id.total_points_sign);

		mProgressBar = (ProgressBar) mainView.findViewById(R.id.card_points_progress_bar);
		mGiftButtonLayout = mainView.findViewById(R.id.gift_button_layout);
		mEmptyCircleView = mainView.findViewById(R.id.empty_circle);
		mGiftCircleView = (ImageView) mainView.findViewById(R.id.gift_circle);
		mGiftButtonView = (ImageView) mainView.findViewById(R.id.gift_button);
		LPFooterLayout footer = (LPFooterLayout) mainView
				.findViewById(R.id.loyalty_program_footer_layout);

		// Builds the pager and positions the pocket according to how many cards the feed holds.
		displayGiftCards(mainView);

		// Starting state: progress and points shown, gift button hidden and disabled. The
		// animations switch these later.
		mProgressBar.setVisibility(View.VISIBLE);
		mPointsLayout.setVisibility(View.VISIBLE);
		mGiftCircleView.setVisibility(View.INVISIBLE);
		mGiftButtonLayout.setVisibility(View.INVISIBLE);
		mGiftButtonView.setVisibility(View.INVISIBLE);
		enableClaimCardButton(false);

		Utils.Strings.setTranslatedString(pointsSign, LMS_POINTS_SIGN, mFeedOverrideTranslation);
		if (profile != null) {
			mTotalPointsBalance = profile.getPointsValue();
			Utils.Strings.setFormattedNumberToTextView(totalPointsValueView, mTotalPointsBalance);
		}

		Utils.Strings.setTranslatedString(totalPointsSignView, LMS_TOTAL_POINTS,
				mFeedOverrideTranslation);
		// Called after the profile read, so the bar maximum equals the card cost, or 0 without a
		// profile.
		mProgressBar.setMax(mTotalPointsBalance);

		int color = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_hdlIcn", "default");
		// MULTIPLY tints the existing drawables with theme colors instead of replacing them.
		mProgressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		color = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_contentSession_bg", "default");
		mGiftCircleView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		mGiftButtonView.setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View v) {
				claimGiftCard();
			}
		});

		// Runs after all views are set up, because it may start animations on them at once.
		loadPointsBalance(mReloadBalance);

		footer.setFragmentType(ILPController.FragmentType.MAIN);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.Usages.sendAnalytics("frequentbuyer.main.scanreciept_click", "frequentbuyer.main", null, false);
				
				// Starts receipt scanning for this fragment. -1 is passed as given to the
				// controller.
				mController.startRecipeScan(LPMainFragment.this, -1);
			}
		});
		// Set after the balance load, so only later view creations request a server refresh.
		mReloadBalance = true;
		LayoutApplier.getInstance().applyColors(mainView);
		return mainView;
	}

	/**
	 * Key is per page id, so separate loyalty pages keep separate stored balances.
	 */
	private String getPointsBalanceKeyName() {
		ILPPageData data = mController.getIPageData();
		return "loyaltyProgramUserPointsBalance_" + data.getId();
	}

	/**
	 * Reads the current balance, stores it, and uses the previously stored value to pick the
	 * animation. Example: stored 40, current 70 → "+30" gain animation. Stored 70, current 70 →
	 * plain progress or gift display. A missing key reads as 0, so any positive first balance
	 * animates as a gain. The new value is saved before animating, so the same gain is not
	 * replayed.
	 */
	private void loadPointsBalance(boolean reloadBalance) {
		ILPPageData data = mController.getIPageData();

		mPointsBalance = data.getUserPointsBalance();
		String key = getPointsBalanceKeyName();

		// Must be read before the save below overwrites it.
		int previousBalance = PreferencesWrapper.getIntValue(key, 0);
		PreferencesWrapper.saveInt(key, mPointsBalance, true);

		if (previousBalance < mPointsBalance) {
			startAdditionalPointsAnimation(previousBalance);
		} else {
			displayActionButton(reloadBalance);
		}
		Utils.Strings.setFormattedNumberToTextView(mPointsValue, mPointsBalance);
	}

	/**
	 * Disables the button and stops the ripple at once so a second tap cannot claim again while
	 * the request runs. The failure path re-enables it through startRippleAnimation.
	 */
	protected void claimGiftCard() {
		mGiftButtonView.setEnabled(false);
		mGiftCircleView.clearAnimation();

		sendClickUsage(18);
		
		Utils.Usages.sendAnalytics("frequentbuyer.main.getagiftcard_click", "frequentbuyer.main", null, false);

		mController.claimGiftCard(new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject object) {
				// A null response or one without a "data" object ends silently, leaving the button
				// disabled.
				if (object == null) {
					return;
				}
				
				JSONObject dataObject = object.optJSONObject(DATA_KEY);
				if (dataObject == null) {
					return;
				}
				String token = ParseUtils.getStringValueNotNull(dataObject, "token");
				String expirationDate = ParseUtils.getStringValueNotNull(dataObject,
						"expirationDate");
				// Animation and balance deduction happen right after a claim succeeds. The
				// customer refresh that follows has no effect on this screen.
				startClaimedCardAnimation(token, expirationDate);
				mController.getCustomer(new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject object) {
					}

					@Override
					public void fail(String error) {
					}
				});
			}

			@Override
			public void fail(String error) {
				// The toast is shown only when the translation is not blank.
				String errorMsg = Utils.Strings.getTranslatedText(LMS_FAILED_TO_CLAIM_CARD,
						mController.getFeedOverrideTranslation());
				if (!Utils.Strings.isBlankString(errorMsg)) {
					Toast toast = Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				startRippleAnimation();
			}
		});
	}

	/**
	 * Raises the pocket, unlocks the current card, deducts the card cost and decides whether
	 * another claim is possible. Example: balance 250, cost 100 → 150, which is still at least the
	 * cost, so the button stays enabled with its ripple. Balance 150 → 50, so the gift button
	 * fades out and the progress view returns.
	 */
	private void startClaimedCardAnimation(String token, String expiration) {
		startPocketLayoutMarginAnimation(1500);

		int index = mCardsViewPager.getCurrentItem();
		// The pager's child at the current item index is what the adapter unlocks.
		View currentCard = mCardsViewPager.getChildAt(index);
		int unlockedIndex = mCardPagerAdapter.unlockCard(currentCard, token, expiration, index);
		// Jumps without animation to the next position so the pager moves off the unlocked card.
		mCardsViewPager.setCurrentItem(index + 1, false);

		// When the adapter reports a later unlocked position, the pager scrolls back to the first
		// card more slowly (500 ms) so the move is visible.
		if (unlockedIndex > index) {
			setPagerScrollDuration(500);
			mCardsViewPager.setCurrentItem(0, true);
		}

		mPointsBalance -= mTotalPointsBalance;

		// Stores the deducted balance, so the next loadPointsBalance does not treat it as a loss
		// or a gain.
		PreferencesWrapper.saveInt(getPointsBalanceKeyName(), mPointsBalance, true);

		if (mPointsBalance < mTotalPointsBalance) {
			stopGiftRippleAnimation();
		} else {
			mGiftButtonView.setEnabled(true);
			startRippleAnimation();
		}

		MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.claim_gift_card);
	}

	private void setPagerScrollDuration(int duration) {
		if (mFixedSpeedScroller != null) {
			mFixedSpeedScroller.setDuration(duration);
		}
	}

	/**
	 * Animates the pocket's top margin from its current value to the minimum in px. It does
	 * nothing when the pocket is already there, which is the case after lowerThePocketLayout.
	 */
	protected void startPocketLayoutMarginAnimation(int duration) {
		int minimumMarginTopPx = Utils.UI.convertDpToPx(MINIMUM_MARGIN_TOP_DP);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
		if (params.topMargin != Utils.UI.convertDpToPx(MINIMUM_MARGIN_TOP_DP)) {
			ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, minimumMarginTopPx);
			animator.setDuration(duration);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Layout params are read and set again on every frame, because changing
					// topMargin alone does not trigger a relayout.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
					params.topMargin = ((Integer) animation.getAnimatedValue()).intValue();
					mPocketLayout.setLayoutParams(params);
				}
			});
			animator.start();
		}
	}

	/**
	 * Chains the points-gain sequence: after a 400 ms offset the "+N" scale-in plays on the gift
	 * layout while the empty circle scales in. The balance-update animation follows, then the
	 * progress bar fills from 0, then startGiftAnimation checks whether a card can be claimed. The
	 * visibility changes at the end apply right away, before any animation starts.
	 */
	private void startAdditionalPointsAnimation(final int previousBalance) {
		// Texts are set first so the message matches the new balance during the animation.
		populateMessagesText();

		final int difference = mPointsBalance - previousBalance;
		String signedBalance = "+"
				+ Injector.getInstance().inject(ILocalization.class).formatNumber(difference);

		mAdditionalPointsView.setVisibility(View.VISIBLE);
		mAdditionalPointsView.setText(signedBalance);

		final Animation updateBalanceAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.additional_points);
		updateBalanceAnimation.setAnimationListener(new AnimationListenerWrapper() {
			@Override
			public void onAnimationEnd(Animation animation) {
				AnimationListenerWrapper animationListener =  new AnimationListenerWrapper() {
					@Override
					public void onAnimationStart(Animation animation) {
						// The longer sound plays when the filled bar reaches the card cost.
						if ((mPointsBalance >= mTotalPointsBalance)) {
							MediaPlayerHandler.getInstance().playSound(getActivity(),
									R.raw.additional_points_long);
						} else {
							MediaPlayerHandler.getInstance().playSound(getActivity(),
									R.raw.additional_points);
						}
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						startGiftAnimation(null, true);
					}
				};
				ObjectAnimator animator = createProgressAnimation(animationListener);
				// createProgressAnimation returns null when the card cost is 0. The gift step is
				// then called directly, and it does nothing unless the balance reaches the cost.
				if (animator != null) {
					animator.start();
				} else {
					startGiftAnimation(null, true);
				}
			}
		});

		Animation pointSetAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.additional_points_scale_in);
		pointSetAnimation.setAnimationListener(new AnimationListenerWrapper() {
			@Override
			public void onAnimationEnd(Animation animation) {

				MediaPlayerHandler.getInstance().playSound(getActivity(),
						R.raw.lp_receipt_accepted);

				// The balance-update animation plays on the same layout, only after the scale-in
				// ends.
				mGiftButtonLayout.startAnimation(updateBalanceAnimation);
			}
		});
		long animationOffset = 400;
		pointSetAnimation.setStartOffset(animationOffset);
		mGiftButtonLayout.startAnimation(pointSetAnimation);
		Animation scaleInAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.scale_in_from_center);
		scaleInAnimation.setStartOffset(animationOffset);
		scaleInAnimation.setDuration(700);
		mEmptyCircleView.startAnimation(scaleInAnimation);

		mProgressBar.setVisibility(View.INVISIBLE);
		mPointsLayout.setVisibility(View.INVISIBLE);
		mGiftCircleView.setVisibility(View.INVISIBLE);
		mGiftButtonLayout.setVisibility(View.VISIBLE);
		mGiftButtonView.setVisibility(View.INVISIBLE);
		enableClaimCardButton(false);
	}

	/**
	 * Disabling leaves the button's visibility alone. Enabling also clears any running animation
	 * on it and makes it visible.
	 */
	private void enableClaimCardButton(boolean enable) {
		mGiftButtonView.setEnabled(enable);
		if (enable) {
			mGiftButtonView.clearAnimation();
			mGiftButtonView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Chooses title and subtitle keys with their tokens. Example with a cost of 100: balance 70
	 * gives ratio 0.7, above two thirds, so the missing-points text with number 30. Balance 50
	 * gives 0.5, so the low-balance text with the name. Balance 100 or more gives the
	 * get-gift-card text. The last two branches cover every remaining case, so a key is always
	 * chosen.
	 */
	private void populateMessagesText() {
		HashMap<String, String> tokens = new HashMap<String, String>();

		String titleKey = null;
		String subTitleKey = null;
		LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();

		// Registration details may be missing, as onCreateView also allows.
		if (registrationDetails != null && registrationDetails.isNewUser()) {
			// The new-user flag is cleared and saved, so the first-time message appears only once.
			registrationDetails.setNewUser(false);
			mController.saveRegistrationDetails();
			titleKey = LMS_FIRST_TIME_TITLE;
			subTitleKey = LMS_FIRST_TIME_SUB_TITLE;
			tokens.put("name", mUsername);
			tokens.put("number", String.valueOf(mPointsBalance));
		} else if (mPointsBalance < mTotalPointsBalance) {
			// Float division is needed here. Integer division would always yield 0 while the
			// balance is below the cost.
			float balancePercent = (float) mPointsBalance / mTotalPointsBalance;
			if (balancePercent > 2.0f / 3) {
				titleKey = LMS_MISSING_POINTS_TITLE;
				subTitleKey = LMS_MISSING_POINTS_SUB_TITLE;

				tokens.put("number",
						String.valueOf(mTotalPointsBalance - mPointsBalance));
			} else {
				titleKey = LMS_LOW_BALANCE_TITLE;
				subTitleKey = LMS_LOW_BALANCE_SUB_TITLE;
				tokens.put("name", mUsername);
			}
		} else if (mPointsBalance >= mTotalPointsBalance) {
			titleKey = LMS_GET_GIFT_CARD_TITLE;
			subTitleKey = LMS_GET_GIFT_CARD_SUB_TITLE;
		}

		Utils.Strings.setTranslatedString(mTitleView, titleKey, mFeedOverrideTranslation, tokens);
		Utils.Strings.setTranslatedString(mSubTitleView, subTitleKey, mFeedOverrideTranslation,
				tokens);
	}

	/**
	 * Creates the card adapter, wires paging and touch handling, loads the current feed items and
	 * positions the pocket by card count. Zero items adds a locked placeholder card with the
	 * pocket at the locked margin. A single locked card does the same without a placeholder. A
	 * single open card, or several cards, lowers the pocket to the minimum margin.
	 */
	private void displayGiftCards(View mainView) {
		mCardPagerAdapter = new LPGiftCardPagerAdapter(mController, this);
		mCardsViewPager = (ViewPager) mainView.findViewById(R.id.cards_list_pager);
		mCardsViewPager.setAdapter(mCardPagerAdapter);

		mCardsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Guards against a second next-page request while one is still pending.
			private boolean paging = false;

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any scroll turns a flipped card back to its front and restores the normal 200 ms
				// scroll speed after the slower post-claim scroll.
				mCardPagerAdapter.flipCardToFront();
				setPagerScrollDuration(PAGER_SCROLL_DURATION);
			}

			@Override
			public void onPageSelected(final int position) {
				ILPPageData.ILoyaltyProgramFeedData feed = mController.getActiveFeed();
				int itemsPerPage = 3;
				// Loads the next page when the selection is within the last three cards. Example:
				// 10 cards, position 7 or above triggers a load if the feed has more.
				if (position >= mCardPagerAdapter.getCount() - itemsPerPage && !paging
						&& feed.hasMoreItems()) {

					paging = true;

					feed.getFeedNextItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, ILPPageData.ILoyaltyProgramFeedItemData>() {
						@Override
						public void getFeedItemsResult(Void object, List<ILPPageData.ILoyaltyProgramFeedItemData> feedItems, boolean areHasNext, boolean success) {
							if (success) {
								mCardPagerAdapter.addFeedItemsList(feedItems);
								mCardPagerAdapter.notifyDataSetChanged();
							}
							// Reset on both success and failure, so a failed load can be retried
							// on the next page change.
							paging = false;
						}
					});
				}
			}
		});
		mCardsViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mCardPagerAdapter.setCurrentViewTouched(v);
				mCardPagerAdapter.getTapGestureDetector().onTouchEvent(event);
				// Returning false lets the pager still handle the swipe after the tap detector has
				// seen the event.
				return false;
			}
		});
		
		ILPPageData.ILoyaltyProgramFeedData feed = mController.getActiveFeed();
		if (feed != null) {
			List<ILPPageData.ILoyaltyProgramFeedItemData> feedItemsList = new ArrayList<ILPPageData.ILoyaltyProgramFeedItemData>();
			int size = feed.getFeedItemsCount();
			for(int i = 0; i < size; i++){
				feedItemsList.add(feed.getFeedItem(i));
			}
			ILPPageData.ILoyaltyProgramCardItemData cardData;
			mCardPagerAdapter.setFeedItemsList(feedItemsList);
			// An empty feed still shows one locked card, appended to the same list after it was
			// given to the adapter. The notifyDataSetChanged below then covers it.
			if(feedItemsList.size() == 0){
				cardData = new LPPageData.LoyaltyProgramCardItemData(null);
				cardData.setCardType(ILPPageData.ILoyaltyProgramCardItemData.CardType.LOCKED);
				feedItemsList.add(cardData);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
				// Only the params field is changed here. The view has not been laid out yet, so
				// the new margin applies at first layout.
				params.topMargin = Utils.UI.convertDpToPx(LOCKED_CARD_MARGIN_TOP_DP);
				mPocketLayout.setMotionEnabled(true, true);
			} else if(feedItemsList.size() == 1){
				cardData = (ILPPageData.ILoyaltyProgramCardItemData) feedItemsList.get(0);
				// The single card is cast to card item data before its type is checked.
				if(ILPPageData.ILoyaltyProgramCardItemData.CardType.OPEN.equals(cardData.getCardType())){
					lowerThePocketLayout();
				} else {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
					params.topMargin = Utils.UI.convertDpToPx(LOCKED_CARD_MARGIN_TOP_DP);
					mPocketLayout.setMotionEnabled(true, true);
				}
			} else{
				lowerThePocketLayout();
			}
		}

		mCardPagerAdapter.notifyDataSetChanged();

		// 15 dp side padding with clipToPadding off lets neighbouring cards show at the edges, and
		// the negative 5 dp page margin makes them overlap slightly.
		int pagerPadding = Utils.UI.convertDpToPx(15);
		int pagerPageMargin = -Utils.UI.convertDpToPx(5);

		mCardsViewPager.setPadding(pagerPadding, 0, pagerPadding, 0);
		mCardsViewPager.setPageMargin(pagerPageMargin);
		mCardsViewPager.setClipToPadding(false);

		int backgroundColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_subBg", "default");
		mCardsViewPager.setBackgroundColor(backgroundColor);
		// Hands the pager to the pocket after the pager is fully configured.
		mPocketLayout.setViewPager(mCardsViewPager);

	}

	/**
	 * Sets the minimum margin with no animation, so a later startPocketLayoutMarginAnimation finds
	 * nothing to animate.
	 */
	private void lowerThePocketLayout() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
		params.topMargin = Utils.UI.convertDpToPx(MINIMUM_MARGIN_TOP_DP);
		mPocketLayout.setMotionEnabled(true, false);
	}

	/**
	 * Shows either the gift button (balance at least the cost, and a cost above 0) or the progress
	 * fill. With reloadBalance, once that animation ends the customer is fetched again. The
	 * balance is reloaded only if it differs from the stored value, and the reload passes false so
	 * it does not fetch again.
	 */
	private void displayActionButton(final boolean reloadBalance) {
		populateMessagesText();

		AnimationListenerWrapper animationlistener = null;
		if (reloadBalance) {
			animationlistener = new AnimationListenerWrapper() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mController.getCustomer(new CallBack<JSONObject>() {
						@Override
						public void success(JSONObject object) {
							ILPPageData data = mController.getIPageData();
							int balance = data.getUserPointsBalance();
							if (PreferencesWrapper.getIntValue(getPointsBalanceKeyName(), 0) != balance) {
								loadPointsBalance(false);
							}
						}

						@Override
						public void fail(String error) {
						}
					});
				}
			};
		}

		if ((mPointsBalance >= mTotalPointsBalance) && (mTotalPointsBalance > 0)) {
			startGiftAnimation(animationlistener, false);
		} else {
			startProgressAnimation(animationlistener);
		}
	}

	/**
	 * Does nothing unless the balance covers the card cost. With additionalAnimation the gift
	 * layout fades in over the points layout (500 ms after a 500 ms offset), and the ripple and
	 * listener run when the fade ends. Otherwise the switch and ripple happen at once. The
	 * listener gets null because no Animation object applies.
	 */
	private void startGiftAnimation(final AnimationListenerWrapper animationListener,
			final boolean additionalAnimation) {
		if ((mPointsBalance >= mTotalPointsBalance)) {
			populateMessagesText();
			mGiftButtonLayout.clearAnimation();

			if (additionalAnimation) {
				mAdditionalPointsView.setVisibility(View.INVISIBLE);
				mGiftButtonLayout.setVisibility(View.VISIBLE);
				mGiftButtonView.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils
						.loadAnimation(getActivity(), R.anim.fade_in);
				animation.setDuration(500);
				animation.setStartOffset(500);
				animation.setAnimationListener(new AnimationListenerWrapper() {
					@Override
					public void onAnimationEnd(Animation animation) {
						mProgressBar.setVisibility(View.INVISIBLE);
						startRippleAnimation();
						if (animationListener != null) {
							animationListener.onAnimationEnd(null);
						}
					}
				});

				mGiftButtonLayout.startAnimation(animation);
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				animation.setDuration(500);
				animation.setStartOffset(500);
				mPointsLayout.startAnimation(animation);
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
				mPointsLayout.setVisibility(View.INVISIBLE);
				mAdditionalPointsView.setVisibility(View.INVISIBLE);
				mGiftButtonLayout.setVisibility(View.VISIBLE);
				mGiftButtonView.setVisibility(View.VISIBLE);
				startRippleAnimation();
				if (animationListener != null) {
					animationListener.onAnimationEnd(null);
				}
			}
		}
	}

	/**
	 * Besides showing the ripple this enables and shows the claim button, so every path that
	 * starts the ripple makes claiming possible again.
	 */
	private void startRippleAnimation() {
		mGiftCircleView.setVisibility(View.VISIBLE);
		enableClaimCardButton(true);
		Animation rippleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ripple_big);
		mGiftCircleView.startAnimation(rippleAnimation);
	}

	/**
	 * After the 400 ms fade-out, displayActionButton(false) shows the progress for the remaining
	 * balance without another server fetch.
	 */
	private void stopGiftRippleAnimation() {
		mGiftCircleView.clearAnimation();

		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		animation.setDuration(400);
		animation.setAnimationListener(new AnimationListenerWrapper() {
			@Override
			public void onAnimationEnd(Animation animation) {
				displayActionButton(false);
			}
		});
		mGiftButtonLayout.startAnimation(animation);
	}

	private void startProgressAnimation(final AnimationListenerWrapper animationListener) {
		ObjectAnimator progressAnimation = createProgressAnimation(animationListener);
		if (progressAnimation != null) {
			progressAnimation.start();
		}
	}

	/**
	 * Returns null when the card cost is not positive. Otherwise it resets the bar to 0 and
	 * animates its "progress" property up to the balance over 1000 ms after a 300 ms delay.
	 * ProgressBar clamps progress to its maximum, so with a cost of 100 and a balance of 250 the
	 * bar and the text shown stop at 100.
	 */
	private ObjectAnimator createProgressAnimation(final AnimationListenerWrapper animationListener) {
		if (mTotalPointsBalance > 0) {
			mProgressBar.setVisibility(View.VISIBLE);
			mPointsLayout.setVisibility(View.VISIBLE);
			// Clears leftover fades so the points layout shows at once instead of finishing a
			// pending fade-out.
			mPointsLayout.clearAnimation();
			mGiftCircleView.setVisibility(View.INVISIBLE);
			mGiftButtonLayout.setVisibility(View.INVISIBLE);
			mGiftButtonLayout.clearAnimation();
			mGiftButtonView.setVisibility(View.INVISIBLE);
			enableClaimCardButton(false);

			mPointsValue.setText("0");
			mProgressBar.setProgress(0);

			ObjectAnimator progressAnimation = ObjectAnimator.ofInt(mProgressBar, "progress", mPointsBalance);
			
			progressAnimation.setDuration(1000);
			progressAnimation.setStartDelay(300);
			progressAnimation.setInterpolator(new AccelerateInterpolator());
			progressAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// The text follows the bar's clamped progress, not the animated value.
					int progress = mProgressBar.getProgress();
					Utils.Log.d(getClass().getName(), "progress:" + progress);
					Utils.Strings.setFormattedNumberToTextView(mPointsValue, progress);
				}
			});
			progressAnimation.addListener(new AnimatorListenerWrapper() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					// Forwards start and end to the Animation-style listener, so callers written
					// for view animations can chain on this animator.
					if (animationListener != null) {
						animationListener.onAnimationStart(null);
					}
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					int progress = mProgressBar.getProgress();
					Utils.Log.d(getClass().getName(), "progress:" + progress);
					Utils.Strings.setFormattedNumberToTextView(mPointsValue, progress);
					if (animationListener != null) {
						animationListener.onAnimationEnd(null);
					}
				}
			});
			return progressAnimation;
		}
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK opens the rewards screen.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Utils.Usages.sendAnalytics("frequentbuyer.main.myrewards_click", "frequentbuyer.main", null, false);
			mController.openNextFragment(getActivity(), ILPController.FragmentType.MY_REWARDS, false, true);
		}
	}

	@Override
	protected void buildActions(IPageEnvironment env) {
		super.buildActions(env);
		// Adds a toolbar action (id 15, priority 1) that opens the rewards screen.
		IPageEnvironment.Action action = new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
			@Override
			public void onActionPressed(IPageEnvironment.Action action) {
				mController.openNextFragment(getActivity(), ILPController.FragmentType.MY_REWARDS, false, true);
			}
		}).setActionId(15).setActionIcon(R.drawable.credithistory).setActionPriority(1).build();
		env.addAction(action);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter exists only after onCreateView, so these lifecycle hooks check for null
		// before turning any flipped card back to its front.
		if (mCardPagerAdapter != null) {
			mCardPagerAdapter.flipCardToFront();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mCardPagerAdapter != null) {
			mCardPagerAdapter.flipCardToFront();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mCardPagerAdapter != null) {
			mCardPagerAdapter.flipCardToFront();
		}
		Utils.Usages.sendScreenAnalytics("frequentbuyer.main_screen");
	}

	@Override
	public void onCardItemSelected(ILPPageData.ILoyaltyProgramCardItemData itemData, int position) {
	}
	
	/**
	 * Records a global analytics entry with category 0 and action 21, using the scheme type passed
	 * in as its string value.
	 */
	private void sendClickUsage(int schemeType){
		Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(21).schemeType(String.valueOf(schemeType)).build());
	}
}
