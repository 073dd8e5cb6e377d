/*
 * Drives a ViewPager of loyalty gift cards, building one page per feed item with the program
 * profile's colors, images and price, and a lock cover for locked cards. Taps reach the pager
 * through tapGestureDetector, which needs setCurrentViewTouched to have been given the ViewPager;
 * it finds the page by its position tag and passes it to handleCardClick. A locked card shakes,
 * while an unlocked card flips, and turning to the back requests card details through the
 * controller, gated by program status and branch distance. unlockCard and addNewCardItem change
 * the list and rebuild every page, and sendFlipUsage records each flip outcome.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.Location.ILocation.IAddressWrapper;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.animation.ShakeAnimation;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.loyaltyprogram.animation.FlipAnimator;
import com.zalnovio.app.pages.loyaltyprogram.animation.FlipRelativeLayout;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramCardItemData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramCardItemData.CardType;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramFeedItemData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ProgramStatus;
import com.zalnovio.app.pages.loyaltyprogram.data.LPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile.Branch;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LPGiftCardPagerAdapter extends PagerAdapter
{
	/**
	 * Key read from the revealGiftCard response for the card-details object; the existence check
	 * in the success callback uses the same literal.
	 */
	public static final String DATA_KEY = "data";

	/**
	 * Translation keys for the zip code title and value; the back of the card shows the zip line
	 * only when both translate to non-blank text.
	 */
	public static final String LMS_ZIP_CODE_TITLE = "{$LoyaltyProgramZipcodeKey}";
	public static final String LMS_ZIP_CODE_VALUE = "{$LoyaltyProgramZipcodeValue}";

	/**
	 * Supplies the page data, the program profile, the override translations and the card reveal
	 * request.
	 */
	private final ILPController				mController;

	/**
	 * Cards shown by the pager; getCount reports 0 while this is null. Entries are cast to
	 * ILoyaltyProgramCardItemData wherever they are read, so every entry must be of that type.
	 */
	private List<ILoyaltyProgramFeedItemData>		mFeedItemsList;

	private final OnCardClickListener		mClickListener;

	/**
	 * Checked in handleCardClick; while true, taps on unlocked cards are ignored.
	 */
	private boolean mFlipAnimationRunning       = false;

	/**
	 * Taken from the container in each instantiateItem and used for resources, animations and the
	 * vibrator, so those paths need at least one page to have been instantiated.
	 */
	private Context           mContext;
	/**
	 * Re-read from the controller in each instantiateItem and used later by the back-card and
	 * price code.
	 */
	private LPProfile mProgramProfile;

	/**
	 * Hex color strings for Color.parseColor, which throws IllegalArgumentException on text it
	 * cannot parse. Both are reset to grey and white defaults in each instantiateItem, then
	 * replaced by the profile's values when a profile exists.
	 */
	private String mBackgroundColor;
	private String mTextColor;

	/**
	 * Returning false from onSingleTapUp leaves the tap unconsumed, so the pager still receives
	 * its swipes.
	 */
	final GestureDetector tapGestureDetector = new GestureDetector(mContext,
			new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onSingleTapUp(MotionEvent e)
				{
					// The page is found by the Integer tag set in instantiateItem, which equals
					// its adapter position. For that reason the current item index locates the
					// visible card.
					if (mCurrentViewTouched != null && mCurrentViewTouched instanceof ViewPager) {
						final int index = ((ViewPager)mCurrentViewTouched).getCurrentItem();
						View view = mCurrentViewTouched.findViewWithTag(index);
						if (view != null) {
							handleCardClick(view, index);
						}
					}
					return false;
				}
			});

	/**
	 * Last unlocked card that was tapped; flipCardToFront turns this view back to its front.
	 */
	private View mCurrentFlippedView;
	private View mCurrentViewTouched;

	private FlipAnimator mAnimation;

	/**
	 * Translation keys resolved through setTranslatedString with the controller's override
	 * translations.
	 */
	private static final String LMS_SHOW_CARD = "{$LoyaltyProgramShowCard}";
	private static final String LMS_CVV = "{$LoyaltyProgramExpirationDateCVV}";
	private static final String LMS_GO_TO_THE_STORE = "{$LoyaltyProgramGoToTheStore}";
	private static final String LMS_CARD_IS_LOCKED = "{$LoyaltyProgramCardIsLocked}";
	private static final String LMS_CONNECTING_TO_THE_STORE = "{$LoyaltyProgramConnecting}";
	private static final String LMS_EXPIRATION_DATE = "{$LoyaltyProgramExpirationDate}";
	private static final String LMS_SUSPENDED = "{$LoyaltyProgramSuspendedStatusMessage}";
	private static final String LMS_SOMETHING_WENT_WRONG = "{$LoyaltyProgramCardSomethingWentWrong}";

	/**
	 * The listener may be null; handleCardClick checks for it before calling.
	 */
	public LPGiftCardPagerAdapter(ILPController controller, OnCardClickListener listener)
	{
		mController = controller;
		mClickListener = listener;
	}

	@Override
	public int getCount()
	{
		return mFeedItemsList != null ? mFeedItemsList.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj)
	{
		return view == obj;
	}

	@Override
	public int getItemPosition(Object object)
	{
		// Always returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every
		// page. This refreshes position tags and lock state after unlockCard changes the list.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		mContext = container.getContext();
		IAppData appData = Injector.getInstance().inject(IAppData.class);

		// The right-to-left layout variant is chosen from app data on every page build.
		int layoutId = appData.isRtl() ? R.layout.loyalty_program_card_list_item_rtl : R.layout.loyalty_program_card_list_item;
		View rootView = LayoutInflater.from(mContext).inflate(layoutId, container, false);

		// Defaults stay in effect only when the controller has no program profile.
		mBackgroundColor = "#ff888888";
		mTextColor = "#FFFFFF";

		ImageView giftCardImageView = (ImageView)rootView.findViewById(R.id.gift_card);

		mProgramProfile = mController.getIPageData().getProgramProfile();
		if (mProgramProfile != null) {
			mBackgroundColor = mProgramProfile.getBackgroundColor();
			mTextColor = mProgramProfile.getTextColor();

			String url = mProgramProfile.getCardImageUrl();
			if (!Utils.Strings.isBlankString(url))
			{
				AQuery aq = new AQuery(giftCardImageView);
				// The placeholder bitmap is handed to AQuery to show while the remote card image
				// loads.
				BitmapDrawable placeHolderOriginalDrawable = ((BitmapDrawable)giftCardImageView.getResources().getDrawable(R.drawable.card_placeholder));
				Bitmap placeHolder = placeHolderOriginalDrawable.getBitmap();
				aq.image(url, true, true, 399, R.drawable.card_placeholder, placeHolder, -2);
			}
			else
			{
				// With a profile but no card image URL, the local placeholder is shown instead.
				ImageLoader.getInstance().loadImage(giftCardImageView, R.drawable.card_placeholder, false);
			}
		}

		TextView priceView = (TextView)rootView.findViewById(R.id.front_price_value);
		// Uses the same profile as the back of the card; when there is no profile, the price view
		// keeps its layout state.
		displayPrice(priceView, mProgramProfile);

		TextView giftCardTitle = (TextView)rootView.findViewById(R.id.gift_card_title);
		Utils.Strings.setTranslatedString(giftCardTitle, "{$LoyaltyProgramGiftCardTitle}", mController.getFeedOverrideTranslation());
		giftCardTitle.setTextColor(Color.parseColor(mTextColor));

		ImageView giftCardIconView = (ImageView)rootView.findViewById(R.id.app_icon);
		String appIconUrl = mProgramProfile != null ? mProgramProfile.getLogoUrl() : null;
		if (!Utils.Strings.isBlankString(appIconUrl))
			ImageLoader.getInstance().loadImage(giftCardIconView, appIconUrl);
		else
			ImageLoader.getInstance().loadImage(giftCardIconView, R.drawable.app_icon_placeholder, false);

		View backView = rootView.findViewById(R.id.back_card_layout);
		// The back layout's background must be a GradientDrawable for this cast, and it is tinted
		// with the card background color.
		GradientDrawable background = (GradientDrawable)backView.getBackground();
		background.setColor(Color.parseColor(mBackgroundColor));

		// Passing false hides the lock icon at once, with no fade, for unlocked cards.
		populateCardInformation(position, rootView, false);
		rootView.findViewById(R.id.front_card_layout);

		container.addView(rootView);

        LayoutApplier.getInstance().applyColors(rootView);
        // The position is boxed to an Integer tag, so findViewWithTag in the tap detector matches
        // it by equals.
        rootView.setTag(position);

		return rootView;
	}

	/**
	 * Sets up the front face: a locked card shows the lock icon, cover and locked title, and an
	 * unlocked one hides the cover and shows its expiration date and price. The position must be
	 * inside the list. When the list is null, the views are left untouched.
	 */
	protected void populateCardInformation(int position, View rootView, boolean animate)
	{
		ImageView lockImageView = (ImageView)rootView.findViewById(R.id.lock);
		View frontViewCover = rootView.findViewById(R.id.locked_card_layout);
		TextView lockedTitle = (TextView)rootView.findViewById(R.id.locked_card_title);
		if (mFeedItemsList != null)
		{
			ILoyaltyProgramCardItemData itemData = (ILoyaltyProgramCardItemData)mFeedItemsList.get(position);
			final CardType cardType = itemData.getCardType();
			if (CardType.LOCKED.equals(cardType))
			{
				lockImageView.setVisibility(View.VISIBLE);
				lockImageView.setColorFilter(Color.parseColor(mTextColor));
				frontViewCover.setVisibility(View.VISIBLE);

				Utils.Strings.setTranslatedString(lockedTitle, LMS_CARD_IS_LOCKED, mController.getFeedOverrideTranslation());
			}
			else
			{
				frontViewCover.setVisibility(View.GONE);

				// The fade does not change the icon's visibility; in unlockCard the following
				// notifyDataSetChanged rebuilds the page with animate false, which sets it to
				// GONE.
				if (animate)
				{
					Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
					anim.setDuration(400);
					lockImageView.startAnimation(anim);
				}
				else
				{
					lockImageView.setVisibility(View.GONE);
				}

				TextView expirationView = (TextView)rootView.findViewById(R.id.expiration_date);
				displayExpirationDate(itemData.getExpirationDate(), expirationView, true);

				TextView priceView = (TextView)rootView.findViewById(R.id.price_value);
				displayPrice(priceView, mProgramProfile);
			}
		}
	}

	/**
	 * The date is parsed as a UTC timestamp with milliseconds, and a trailing Z is appended if it
	 * is missing so the pattern matches. A blank string or a parse result at or below zero leaves
	 * the view's visibility as it was. Integer division turns millis into seconds, e.g.
	 * 1700000000500 becomes 1700000000.
	 */
	private void displayExpirationDate(String expirationDateString, TextView expirationView, boolean withYear)
	{
		expirationView.setTextColor(Color.parseColor(mTextColor));

		if (!Utils.Strings.isBlankString(expirationDateString))
		{
			String currentFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

			if (!expirationDateString.endsWith("Z"))
				//The current format expects a literal Z at the end (UTC timestamp)
				expirationDateString += "Z";

			long unixTimeDateMillis = Utils.DateTime.dateToLong(currentFormat, expirationDateString);
			//If we didn't manage to parse the date- we won't display it.
			if (unixTimeDateMillis > 0)
			{
				// The front face passes true for a date with the year; the back of the card passes
				// false for a short month/year form.
				String expectedFormat = withYear ? "MMM d, yyyy" : "MM/yy";
				String formattedDate = Utils.DateTime.dateStringFromUNIXWithFormat(expectedFormat, unixTimeDateMillis / 1000);

				HashMap<String, String> subs = new HashMap<String, String>();
				subs.put("date", formattedDate);

				Utils.Strings.setTranslatedString(expirationView, LMS_EXPIRATION_DATE, mController.getFeedOverrideTranslation(), subs);

				expirationView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fills the back of the card: it records status 0, hides the CVV, expiry and zip lines, and
	 * shows the connecting message. A missing or inactive profile shows the suspended message.
	 * When branch geolocation is on, an unknown location, no branch list, or being outside every
	 * branch radius shows the go-to-store message. Otherwise the card is revealed asynchronously.
	 */
	private void populateBackCardInformation(View backCard, final ILoyaltyProgramCardItemData data)
	{
		final String cardToken;
		if (data != null)
			cardToken = data.getCardToken();
		else
			cardToken = null;

		sendFlipUsage(0, null, cardToken);

		final TextView tvCardBackPlaceholder = (TextView)backCard.findViewById(R.id.card_number);
		final TextView tvCardBackContent = (TextView)backCard.findViewById(R.id.card_info);
		// The number field uses inverted colors: text in the card background color on a
		// text-colored strip.
		tvCardBackPlaceholder.setTextColor(Color.parseColor(mBackgroundColor));
		tvCardBackPlaceholder.setBackgroundColor(Color.parseColor(mTextColor));
		tvCardBackContent.setTextColor(Color.parseColor(mTextColor));

		final TextView cvv = (TextView)backCard.findViewById(R.id.cvv);
		final TextView expirationDate = (TextView)backCard.findViewById(R.id.back_expiration_date);
		final TextView zipCode = (TextView)backCard.findViewById(R.id.zip_code);
		cvv.setVisibility(View.INVISIBLE);
		expirationDate.setVisibility(View.INVISIBLE);
		zipCode.setVisibility(View.INVISIBLE);

		showInvalidCardNumber(tvCardBackPlaceholder, tvCardBackContent, LMS_CONNECTING_TO_THE_STORE, null);

		// Starts true so that, when branch geolocation is off, the reveal goes ahead without a
		// location check.
		boolean locationAllowed = true;

		LPProfile programProfile = mProgramProfile;

		if (programProfile != null && ProgramStatus.ACTIVE.equals(programProfile.getStatus()))
		{
			if (programProfile.isUseBranchesGeolocation())
			{
				ArrayList<Branch> branches = programProfile.getBranches();

				ILocation location = Injector.getInstance().inject(ILocation.class);

				IAddressWrapper addr = location.getCurrentAddress();
				if (addr != null && addr.getLastLocation() != null && branches != null)
				{
					locationAllowed = false;

					// The first branch whose radius contains the current distance allows the
					// reveal. For example, a distance of 320 against a radius of 500 passes, and
					// no later branch is checked.
					for (Branch branch : branches)
					{
						Float distanceFromMyLocation = addr.getDistanceFromMyLocation(branch.getLat(), branch.getLon());
						if (distanceFromMyLocation < branch.getRadius())
						{
							locationAllowed = true;
							break;
						}
					}
				}
				else
				{
					showInvalidCardNumber(tvCardBackPlaceholder, tvCardBackContent, LMS_GO_TO_THE_STORE, "GoToTheStore");
					sendFlipUsage(2, 0, cardToken);

					return;
				}
			}

			// A null item takes the same go-to-store path as being out of range.
			if (locationAllowed && data != null)
			{
				// The callback runs later and writes into the captured back-card views, whatever
				// page the user is on by then.
				mController.revealGiftCard(cardToken, new CallBack<JSONObject>()
				{
					@Override
					public void success(JSONObject response)
					{
						boolean cardDataExists;
						// cardDataExists is assigned only when response is non-null, because of
						// short-circuit evaluation; the else branch sets it to false on the other
						// path.
						if (response != null && (cardDataExists = response.optJSONObject("data") != null))
						{
							JSONObject cardData = response.optJSONObject(DATA_KEY);
							String cardNumber = ParseUtils.getStringValueNotNull(cardData, "ccNumber");
							String cvvData = ParseUtils.getStringValueNotNull(cardData, "cvn");

							if (!Utils.Strings.isBlankString(cardNumber))
							{
								tvCardBackPlaceholder.setText(cardNumber);

								// The card number uses the larger title size, replacing the small
								// message size set by showInvalidCardNumber.
								float large = mContext.getResources().getDimension(R.dimen.text_title_size_3);
								tvCardBackPlaceholder.setTextSize(TypedValue.COMPLEX_UNIT_PX, large); // set text size to larger one for card number

								Utils.Usages.sendAnalytics("frequentbuyer.main.flipgiftcard_click", "frequentbuyer.main", "ValidCardNumber", false);
								Utils.Strings.setTranslatedString(tvCardBackContent, LMS_SHOW_CARD, mController.getFeedOverrideTranslation());

								String expirationDateString = data.getExpirationDate();
								if (!Utils.Strings.isBlankString(expirationDateString)) {
									displayExpirationDate(expirationDateString, expirationDate, false);
								}

								if (!Utils.Strings.isBlankString(cvvData)) {
									HashMap<String, String> subs = new HashMap<String, String>();
									subs.put("number", cvvData);

									Utils.Strings.setTranslatedString(cvv, LMS_CVV, mController.getFeedOverrideTranslation(), subs);
									cvv.setVisibility(View.VISIBLE);
									cvv.setTextColor(Color.parseColor(mTextColor));
								}

								String zipCodeTitle = Utils.Strings.getTranslatedText(LMS_ZIP_CODE_TITLE, mController.getFeedOverrideTranslation());
								String zipCodeValue = Utils.Strings.getTranslatedText(LMS_ZIP_CODE_VALUE, mController.getFeedOverrideTranslation());
								if (!Utils.Strings.isBlankString(zipCodeTitle) && !Utils.Strings.isBlankString(zipCodeValue))
								{
									String zipCodeString = zipCodeTitle + " " + zipCodeValue;
									zipCode.setText(zipCodeString);
									zipCode.setVisibility(View.VISIBLE);
									zipCode.setTextColor(Color.parseColor(mTextColor));
								}

								// Status 1 is recorded only after a non-blank card number has been
								// displayed.
								sendFlipUsage(1, null, cardToken);
							}
							else
							{
								// A blank card number is treated like missing data and falls
								// through to the error message below.
								cardDataExists = false;
							}
						}
						else
						{
							cardDataExists = false;
						}

						if (!cardDataExists)
						{
							showInvalidCardNumber(tvCardBackPlaceholder, tvCardBackContent, LMS_SOMETHING_WENT_WRONG, "CardSomethingWentWrong");
							sendFlipUsage(2, null, cardToken);
						}
					}

					@Override
					public void fail(String errorMessage)
					{
						// A failed request shows the same error and status as a response with no
						// usable card data.
						showInvalidCardNumber(tvCardBackPlaceholder, tvCardBackContent, LMS_SOMETHING_WENT_WRONG, "CardSomethingWentWrong");
						sendFlipUsage(2, null, cardToken);
					}
				});
			}
			else
			{
				showInvalidCardNumber(tvCardBackPlaceholder, tvCardBackContent, LMS_GO_TO_THE_STORE, "GoToTheStore");
				sendFlipUsage(2, 0, cardToken);
				return;
			}
		}
		else
		{
			showInvalidCardNumber(tvCardBackPlaceholder, tvCardBackContent, LMS_SUSPENDED, "SuspendedStatusMessage");
			sendFlipUsage(2, 1, cardToken);
		}
	}

	/**
	 * Puts a translated message in the card-number field at the small text size and clears the
	 * content line. A null analytics label sends nothing, which is how the connecting message is
	 * shown.
	 */
	private void showInvalidCardNumber(TextView tvCardBackPlaceholder, TextView tvCardBackContent, String message, String analytics)
	{
		Utils.Strings.setTranslatedString(tvCardBackPlaceholder, message, mController.getFeedOverrideTranslation());

		float small = mContext.getResources().getDimension(R.dimen.text_size_0);
		tvCardBackPlaceholder.setTextSize(TypedValue.COMPLEX_UNIT_PX, small); // set text size to smaller size for message text
		tvCardBackContent.setText("");

		if (analytics != null)
		{
			Utils.Usages.sendAnalytics("frequentbuyer.main.flipgiftcard_click", "frequentbuyer.main", analytics, false);
		}
	}

	private void handleCardClick(View v, int position)
	{
		// A position at or past the list size does nothing, so a stale tag cannot read out of
		// range.
		if (mFeedItemsList != null && mFeedItemsList.size() > position)
		{
			ILoyaltyProgramCardItemData itemData = (ILoyaltyProgramCardItemData)mFeedItemsList.get(position);
			final CardType cardType = itemData.getCardType();
			if (CardType.LOCKED.equals(cardType))
			{
				startShakeAnimation(v);
			}
			else
			{
				if (!mFlipAnimationRunning) {
					mCurrentFlippedView = v;
					if (v != null && v instanceof FlipRelativeLayout)
					{
						FlipRelativeLayout frontfacingLayout = (FlipRelativeLayout)v;
						// Card details are loaded only when turning from front to back; flipping
						// back to the front just toggles.
						boolean shouldDisplayBackCardData = !frontfacingLayout.isFlipped();
						if (shouldDisplayBackCardData)
						{
							View backView = frontfacingLayout.findViewById(frontfacingLayout.getFlippedViewId());
							populateBackCardInformation(backView, itemData);
						}

                        // Colors are reapplied to the page before the flip toggles.
                        LayoutApplier.getInstance().applyColors(v);
						frontfacingLayout.toggleFlip();
					}

					// The listener hears every accepted tap on an unlocked card, including flips
					// back to the front and views that are not FlipRelativeLayout.
					if (mClickListener != null)
					{
						mClickListener.onCardItemSelected(itemData, position);
					}
				}
			}
		}
	}

	public GestureDetector getTapGestureDetector()
	{
		return tapGestureDetector;
	}

	public void setCurrentViewTouched(View view)
	{
		mCurrentViewTouched = view;
	}

	/**
	 * A callback which is triggered when a card is selected
	 */
	public interface OnCardClickListener
	{
		/**
		 * Called when an unlocked card is clicked
		 */
		public void onCardItemSelected(ILoyaltyProgramCardItemData data, int position);
	}

	/**
	 * Shows the currency sign followed by the localized number, e.g. a cash value of 25.0 with
	 * sign "$" gives "$" plus formatNumber(25.0f). A value of zero, NaN or a blank sign hides the
	 * view; a null profile leaves it as it is.
	 */
	public void displayPrice(TextView priceView, LPProfile programProfile)
	{
		if (programProfile != null)
		{
			double cashValue = programProfile.getCashValue();
			String currencySign = programProfile.getCurrencySign();
			if (cashValue != 0 && !Double.isNaN(cashValue) && !Utils.Strings.isBlankString(currencySign))
			{
				priceView.setVisibility(View.VISIBLE);

				ILocalization localization = Injector.getInstance().inject(ILocalization.class);
				String formatedValue = localization.formatNumber((float)cashValue);
				Utils.Strings.setTextToTextView(currencySign + formatedValue, priceView);

				priceView.setTextColor(Color.parseColor(programProfile.getTextColor()));
			}
			else
			{
				priceView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}

	/**
	 * Turns the last tapped unlocked card back to its front; nothing happens if no such card was
	 * stored.
	 */
	public void flipCardToFront()
	{
		if (mCurrentFlippedView != null && mCurrentFlippedView instanceof FlipRelativeLayout)
		{
			((FlipRelativeLayout)mCurrentFlippedView).setFlipped(false, true);
		}
	}

	private void startShakeAnimation(View target)
	{
		// The locked-card feedback is one 160 ms shake plus a 500 ms vibration on devices that
		// have a vibrator.
		ShakeAnimation animation = new ShakeAnimation(target);
		animation.setNumOfShakes(1).setDuration(160).animate();
		Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator.hasVibrator())
			vibrator.vibrate(500);
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes by either side are shared.
	 * It does not call notifyDataSetChanged.
	 */
	public void setFeedItemsList(List<ILoyaltyProgramFeedItemData> itemsList)
	{
		mFeedItemsList = itemsList;
	}

	/**
	 * Unlocks or adds a card and returns the updated page counter. A single locked card is opened
	 * in place and the counter is unchanged. A single open card gets a new card before it, and the
	 * counter is set to 1. With 3 cards and a counter of 5, a new card is added and 6 is returned.
	 * A null list changes nothing.
	 */
	public int unlockCard(View rootView, String cardToken, String expirationDate, int pageCounter)
	{
		if (mFeedItemsList != null)
		{
			if (mFeedItemsList.size() == 1)
			{
				ILoyaltyProgramFeedItemData itemData = mFeedItemsList.get(0);
				ILoyaltyProgramCardItemData cardItemData = (ILoyaltyProgramCardItemData)itemData;
				CardType cardType = cardItemData.getCardType();

				if (CardType.LOCKED.equals(cardType))
				{
					// The existing item is changed in place rather than replaced.
					cardItemData.setCardType(CardType.OPEN);
					cardItemData.setCardToken(cardToken);
					cardItemData.setExpirationDate(expirationDate);
					// Passing true fades the lock icon out instead of hiding it at once; the
					// notifyDataSetChanged below then rebuilds the page unlocked.
					populateCardInformation(0, rootView, true);
				}
				else
				{
					addNewCardItem(cardToken, expirationDate);
					pageCounter = 1;
				}
			}
			else
			{
				addNewCardItem(cardToken, expirationDate);
				pageCounter++;
			}
			
			// Every page is rebuilt, because getItemPosition returns POSITION_NONE.
			notifyDataSetChanged();
		}

		return pageCounter;
	}

	private void addNewCardItem(String cardToken, String expirationDate)
	{
		ILoyaltyProgramCardItemData item = new LPPageData.LoyaltyProgramCardItemData(null);
		item.setCardType(CardType.OPEN);
		item.setCardToken(cardToken);
		item.setExpirationDate(expirationDate);
		// New cards go to index 0, so existing cards move up one position; getItemPosition returns
		// POSITION_NONE, so notifyDataSetChanged rebuilds every page with its new position tag.
		mFeedItemsList.add(0, item);
	}

	/**
	 * Appends to the current list, so setFeedItemsList must have set a non-null list first, or
	 * addAll throws NullPointerException.
	 */
	public void addFeedItemsList(List<ILoyaltyProgramFeedItemData> nextFeedItemsList)
	{
		if (nextFeedItemsList != null)
			mFeedItemsList.addAll(nextFeedItemsList);
	}

	/**
	 * Records one flip outcome. This class passes status 0 when the back starts loading, 1 when a
	 * card number is shown and 2 on each failure. flipError is 0 for the location cases, 1 for a
	 * suspended program and null otherwise.
	 */
	private void sendFlipUsage(int status, Integer flipError, String cardToken)
	{
		IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);

		AnalyticsBuilderObject aObj = new AnalyticsBuilderObject.Builder()
				.category(0).action(27)
				.status(status).cardToken(cardToken).flipError(flipError).build();

		analytics.addGlobalAnalyticsRecord(aObj);
	}
}
