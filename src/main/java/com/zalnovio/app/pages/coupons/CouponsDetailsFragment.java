/*
 * Builds the detail screen for the coupon that is current in the controller's active feed.
 * onCreateView inflates an RTL or LTR layout and fills in the title, description, image, price and
 * discount figures, disclaimer, validity dates, deal details, terms link and claim button, then
 * applies theme colors. Discount figures come from price, discount and discount type, and
 * setDiscountLayout places them in a three-column block. The claimed flag is read from and written
 * to preferences under the coupon id, and the redeem dialog's callback saves it and switches the
 * view to its redeemed look through setClaimState.
 */
package com.zalnovio.app.pages.coupons;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.Navigation;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.AlertSnackbar;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONObject;

import jp.wasabeef.blurry.Blurry;

/**
 * The controller is kept for the whole fragment lifetime, and the current feed item is looked up
 * again on share and link taps, so those later actions use whatever item is current at tap time
 * rather than the one shown at creation.
 */
public class CouponsDetailsFragment extends ConduitFragment implements IMultiPaneSupport {

    /**
     * Used only when reformatting deal details: a trailing closing paragraph tag is cut off and
     * every other one becomes a line break.
     */
    private static String P_CLOSE_TAG = "</p>";
    final ICouponsController mController;
    /**
     * Set from app data in onCreateView; it picks the layout file and is passed on to the redeem
     * dialog.
     */
    boolean mIsRtl;
    /**
     * Only stored and returned by the multi-pane methods.
     */
    private boolean mIsLargeScreen = false;
    /**
     * The pattern "##.###" keeps at most three fraction digits and drops trailing zeros, so 12.5
     * prints "12.5", 10.0 prints "10" and 3.14159 prints "3.142"; the decimal separator follows
     * the default locale.
     */
    private final NumberFormat formatter;
    /**
     * Captured from the coupon in onCreateView before any price is shown, because
     * showCurrencySymbol and setDiscountLayout both read it.
     */
    private String mCurrencySymbol;

    public CouponsDetailsFragment(ICouponsController controller) {
        mController = controller;
        formatter = new DecimalFormat("##.###");
    }

    /**
     * Requires the controller's active feed to hold a current item; that item is captured as final
     * so the click listeners and dialog callback below act on the same coupon.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        IAppData appData = Injector.getInstance().inject(IAppData.class);
        mIsRtl = appData.isRtl();
        View view;
        // The two layouts are expected to share view ids, since every lookup below is the same for
        // both directions.
        if (mIsRtl) {
            view = inflater.inflate(R.layout.coupons_page_details_view_rtl, container, false);
        } else {
            view = inflater.inflate(R.layout.coupons_page_details_view_ltr, container, false);
        }

        final ICouponsPageData.ICouponsFeedItemData couponData = mController.getActiveFeed().getCurrentFeedItem();
        mCurrencySymbol = couponData.getCurrencySymbol();
        // The theme color for this tag tints both arrow images; applyColors at the end handles the
        // rest of the view.
        int clr_contTypeB_subTxt = LayoutApplier.getInstance().getColorForTag("clr_contTypeB_subTxt", "default");

        ImageView discountTextArrowImageView = view.findViewById(R.id.discountArrowImageView);
        discountTextArrowImageView.setColorFilter(clr_contTypeB_subTxt);
        ImageView finalPriceArrowImageView = view.findViewById(R.id.finalPriceArrowImageView);
        finalPriceArrowImageView.setColorFilter(clr_contTypeB_subTxt);

        // A blank title leaves the title view at whatever visibility the layout gives it.
        if (!Strings.isBlankString(couponData.getTitle())) {
            TextView titleTextView = view.findViewById(R.id.titleTextView);
            titleTextView.setText(couponData.getTitle());
            titleTextView.setVisibility(View.VISIBLE);
        }

        String description = couponData.getCouponDescription();
        TextView description_tv = view.findViewById(R.id.description);
        // The text is set even when blank, but the view is made visible and linkified only for
        // non-blank text, with link taps routed to CouponsLinkedText.
        description_tv.setText(description);
        if (!Strings.isBlankString(description)) {
            description_tv.setVisibility(View.VISIBLE);
            TwitterUtils.setTextLinks(description_tv, description, new CouponsLinkedText(), container);
        }

        ILocalization localization = Injector.getInstance().inject(ILocalization.class);

        ImageLoader.getInstance().loadImage((ImageView) view.findViewById(R.id.logoImageView), couponData.getCouponImage(),
                Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);

        TextView upperLeftTextView = view.findViewById(R.id.upperLeftTextView);
        TextView upperRightTextView = view.findViewById(R.id.upperRightTextView);

        // True only when both discount and price are positive; this also guards the divisions by
        // price in the saving-percent figures below.
        boolean showDiscountLayout = shouldShowDiscountLayout(couponData);
        // Type 1 shows price and discount figures by offer subtype, type 2 only the special-offer
        // image, type 3 the offer title in the large text; any other type adds nothing here.
        switch (couponData.getType()) {
            case 1: {
                if (showDiscountLayout) {
                    view.findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
                }
                // Offer subtype 2 shows the final price in the large text, 4 shows the
                // special-offer image plus the breakdown, and 1 shows the amount off; other values
                // show nothing extra.
                switch (couponData.getDiscountOfferType()) {
                    case 2: {
                        // Stays 0 when the discount type is neither 0 nor 1, so the large text
                        // then reads "0".
                        double result = 0;
                        if (couponData.getDiscountType() == 1) {
                            // Type 1 treats the discount as an amount: price 50, discount 10 gives
                            // result 40, and the middle column shows (int)(10*100/50) = 20 with a
                            // percent sign.
                            result = couponData.getPrice() - couponData.getDiscount();
                            if (showDiscountLayout) {
                                setDiscountLayout(view,
                                        String.valueOf(formatter.format(couponData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
                                        formatter.format(couponData.getDiscount()),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleDiscount}", getOverrideTranslation(), null),
                                        String.valueOf((int) (couponData.getDiscount() * 100 / couponData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null),
                                        false, true);
                            }
                        } else if (couponData.getDiscountType() == 0) {
                            // Type 0 treats the discount as a percentage, and the result is
                            // truncated to a whole number: price 80 with 25 gives 60, while price
                            // 19.99 with 10 gives 17.991, shown as 17 with a saving of 2.99.
                            double percent = 1 - couponData.getDiscount() / 100d;
                            result = (int) (couponData.getPrice() * percent);
                            if (showDiscountLayout) {
                                setDiscountLayout(view,
                                        String.valueOf(formatter.format(couponData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
                                        formatter.format(couponData.getDiscount()),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleDiscount}", getOverrideTranslation(), null),
                                        String.valueOf(formatter.format(couponData.getPrice() - result)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null),
                                        true, false);
                            }
                        }
                        // The currency symbol goes in the small right text and the computed price
                        // in the large left text.
                        showCurrencySymbol(upperRightTextView);
                        upperLeftTextView.setText(formatter.format(result));
                        upperLeftTextView.setVisibility(View.VISIBLE);
                        break;
                    }
                    // This subtype never fills the large upper texts; it only shows the image and,
                    // when allowed, the breakdown.
                    case 4: {
                        view.findViewById(R.id.specialOfferImageView).setVisibility(View.VISIBLE);
                        if (showDiscountLayout) {
                            if (couponData.getDiscountType() == 1) {
                                // Price 50, discount 10: new price 40, saving (int)((10/50)*100) =
                                // 20 percent.
                                double newFormattedPrice = couponData.getPrice() - couponData.getDiscount();
                                setDiscountLayout(view,
                                        String.valueOf(formatter.format(couponData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
                                        String.valueOf(formatter.format(newFormattedPrice)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleNewPrice}", getOverrideTranslation(), null),
                                        String.valueOf((int) ((couponData.getDiscount() / couponData.getPrice()) * 100)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null),
                                        false, true);
                            } else if (couponData.getDiscountType() == 0) {
                                // Unlike subtype 2, the new price here is not truncated:
                                // (100-25)*80/100 = 60, saving 20; both columns then carry a
                                // currency symbol.
                                double newFormattedPrice = (100 - couponData.getDiscount()) * couponData.getPrice() / 100d;
                                setDiscountLayout(view,
                                        String.valueOf(formatter.format(couponData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
                                        String.valueOf(formatter.format(newFormattedPrice)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleNewPrice}", getOverrideTranslation(), null),
                                        String.valueOf(formatter.format(couponData.getPrice() - newFormattedPrice)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null),
                                        false, false);
                            }
                        }
                    }
                    // Ends subtype 4; without it control would fall into subtype 1 and overwrite
                    // the upper texts.
                    break;
                    case 1: {
                        // Left empty when the discount type is neither 0 nor 1, so the large text
                        // shows nothing.
                        String priceOffUpper = "";
                        if (couponData.getDiscountType() == 1) {
                            // An amount discount gets the currency symbol; a percentage discount
                            // gets a literal "%" in the same spot.
                            showCurrencySymbol(upperRightTextView);
                            priceOffUpper = formatter.format(couponData.getDiscount());
                        } else if (couponData.getDiscountType() == 0) {
                            upperRightTextView.setVisibility(View.VISIBLE);
                            upperRightTextView.setText("%");
                            priceOffUpper = formatter.format(couponData.getDiscount());
                        }
                        upperLeftTextView.setText(priceOffUpper);
                        upperLeftTextView.setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.bottomTextView)).setText(localization.getTranslatedString("{$HtmlTextCouponsPriceOff}", getOverrideTranslation(), null));
                        view.findViewById(R.id.bottomTextView).setVisibility(View.VISIBLE);
                        if (showDiscountLayout) {

                            // Same breakdown as subtype 4: the new price and the saving, with the
                            // saving given as a percent for amount discounts.
                            if (couponData.getDiscountType() == 1) {
                                double newFormattedPrice = couponData.getPrice() - couponData.getDiscount();
                                setDiscountLayout(view,
                                        String.valueOf(formatter.format(couponData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
                                        String.valueOf(formatter.format(newFormattedPrice)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleNewPrice}", getOverrideTranslation(), null),
                                        String.valueOf((int) ((couponData.getDiscount() / couponData.getPrice()) * 100)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null),
                                        false, true);
                            } else if (couponData.getDiscountType() == 0) {
                                double newFormattedPrice = (100 - couponData.getDiscount()) * couponData.getPrice() / 100d;
                                setDiscountLayout(view,
                                        String.valueOf(formatter.format(couponData.getPrice())),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleOriginalPrice}", getOverrideTranslation(), null),
                                        String.valueOf(formatter.format(newFormattedPrice)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleNewPrice}", getOverrideTranslation(), null),
                                        String.valueOf(formatter.format(couponData.getPrice() - newFormattedPrice)),
                                        localization.getTranslatedString("{$HtmlTextCouponsTitleSaving}", getOverrideTranslation(), null),
                                        false, false);
                            }
                        }
                    }
                }
            }
            // Ends outer type 1 so it does not fall into the special-offer case.
            break;
            case 2: {
                view.findViewById(R.id.specialOfferImageView).setVisibility(View.VISIBLE);
            }
            break;
            case 3: {
                upperLeftTextView.setText(couponData.getOfferTitle());
                upperLeftTextView.setVisibility(View.VISIBLE);
            }
            break;
        }

        // The disclaimer block appears only when the text is non-blank; otherwise the layout's
        // default visibility stands.
        if (!Strings.isBlankString(couponData.getCouponDisclaimer())) {
            TextView disclaimerTextView = view.findViewById(R.id.disclaimer);
            disclaimerTextView.setText(couponData.getCouponDisclaimer());
            view.findViewById(R.id.disclaimer_layout).setVisibility(View.VISIBLE);
        }

        // A timestamp of zero or less counts as absent; the section appears when at least one
        // bound is set.
        if (couponData.getValidFrom() > 0 || couponData.getValidUntil() > 0) {
            view.findViewById(R.id.validity_layout).setVisibility(View.VISIBLE);
            boolean hasValidFrom = false;
            boolean hasValidUntil = false;
            String validDate = "";

            // Validity timestamps are in seconds
            if (couponData.getValidFrom() > 0) {
                // Multiplied by 1000L so the seconds value is widened to long before scaling to
                // milliseconds.
                validDate = DateTimeFormatter.formatDate(couponData.getValidFrom() * 1000L);
                hasValidFrom = true;
            }

            if (couponData.getValidUntil() > 0) {
                // With both bounds the text reads "from - until"; with only the end bound no
                // separator is added.
                validDate = validDate + (hasValidFrom ? " - " : "") + DateTimeFormatter.formatDate(couponData.getValidUntil() * 1000L);
                hasValidUntil = true;
            }

            // The prefix key depends on which bounds exist: both, only the start, or only the end.
            String startText = "";
            if (hasValidFrom && hasValidUntil) {
                startText = Injector.getInstance().inject(ILocalization.class)
                        .getTranslatedString("{$CouponsTitleValid}", getOverrideTranslation(), null);
            } else if (hasValidFrom) {
                startText = Injector.getInstance().inject(ILocalization.class)
                        .getTranslatedString("{$ValidFrom}", getOverrideTranslation(), null);
            } else if (hasValidUntil) {
                startText = Injector.getInstance().inject(ILocalization.class)
                        .getTranslatedString("{$ValidUntil}", getOverrideTranslation(), null);
            }

            // Falls back to the prefix alone if the formatted dates come out blank.
            String validityText = !Strings.isBlankString(validDate) ? String.format("%s %s", startText, validDate) : startText;
            ((TextView) view.findViewById(R.id.validityDateTextView)).setText(validityText);
        }


        if (!Strings.isBlankString(couponData.getDealDetails())) {
            view.findViewById(R.id.deal_details_layout).setVisibility(View.VISIBLE);
            TextView deal_details = view.findViewById(R.id.deal_details);
            deal_details.setVisibility(View.VISIBLE);

            // Turn paragraph markup into line breaks
            String dealDetailsText = couponData.getDealDetails();
            // For example "<p>A</p><p>B</p>" becomes "<p>A</p><p>B", then "A</p>B", then "A<br
            // />B", so there is no break after the last paragraph.
            dealDetailsText = dealDetailsText.endsWith(P_CLOSE_TAG) ? dealDetailsText.substring(0, dealDetailsText.length() - P_CLOSE_TAG.length()) : dealDetailsText;
            dealDetailsText = dealDetailsText.replace("<p>", "");
            dealDetailsText = dealDetailsText.replace(P_CLOSE_TAG, "<br />");

            TwitterUtils.setTextLinks(deal_details, dealDetailsText, new CouponsLinkedText(), container);
        }

        TextView termsLink = view.findViewById(R.id.coupon_detail_page_terms_link);
        // validateUrl returns null for a null or empty value and otherwise makes sure an http or
        // https scheme is present.
        final String url = validateUrl(couponData.getUrl());
        if (!Strings.isBlankString(couponData.getUrl()) && url != null) {
            termsLink.setVisibility(View.VISIBLE);
            termsLink.setPaintFlags(termsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            termsLink.setText(localization.getTranslatedString("{$HtmlTextCouponsTermsTitle}", getOverrideTranslation(), null));
            // The tap opens the internal browser at the normalized URL and passes the coupon id
            // along.
            termsLink.setOnClickListener(v -> Navigation.openInternalBrowser(getActivity(), url, true, null, couponData.getId()));
        }

        // Preferences keep one boolean per coupon id, written by the redeem callback below.
        final boolean isClaimed = PreferencesWrapper.getBooleanValue(couponData.getId());
        // Coming-soon coupons show the claim text with the redeemed caption and no click listener.
        if (couponData.getIsComingSoon()) {
            TextView claimTextView = view.findViewById(R.id.coupon_claim_text_button);
            claimTextView.setVisibility(View.VISIBLE);
            claimTextView.setText(localization.getTranslatedString("{$CouponsRedeemedText}", getOverrideTranslation(), null));
        }

        // Claimed and claimable shows the redeemed look; unclaimed, claimable and not coming soon
        // shows an active button; any other combination adds no claim button.
        if (isClaimed && couponData.getClaim()) {
            setClaimState(view, localization);
        } else if (!isClaimed && couponData.getClaim() && !couponData.getIsComingSoon()) {
            view.findViewById(R.id.coupon_claim_layout).setVisibility(View.VISIBLE);
            final TextView claimTextView = view.findViewById(R.id.coupon_claim_text_button);
            // The text color is chosen from the button's background so the label stays readable.
            Utils.UI.setTextColorDependingOnBackground(claimTextView);
            claimTextView.setVisibility(View.VISIBLE);
            claimTextView.setText(localization.getTranslatedString("{$CouponsRedeemDialogCaption}", getOverrideTranslation(), null));

            // Each tap logs a status 0 record before opening the dialog; a confirmed redeem later
            // logs status 1 for the same coupon.
            claimTextView.setOnClickListener(v -> {
                Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                        .category(0)
                        .action(10)
                        .couponId(couponData.getId())
                        .status(0)
                        .shouldDispatchImmediate(true)
                        .itemId(couponData.getId())
                        .build());

                // Dialog strings take the page data's custom translation as override, unlike the
                // rest of the screen, which uses the active feed's.
                CouponRedeemDialog redeemDialog = new CouponRedeemDialog(mIsRtl, localization.getTranslatedString("{$CouponsRedeemDialogText}", mController.getIPageData()
                        .getCustomTranslation(), null), localization.getTranslatedString("{$HtmlTextLoyaltyCardsDialogButtonCancel}", mController.getIPageData()
                        .getCustomTranslation(), null), localization.getTranslatedString("{$CouponsRedeemOkButton}", mController.getIPageData()
                        .getCustomTranslation(), null), requireContext());

                redeemDialog.setCanceledOnTouchOutside(true);
                redeemDialog.setCouponRedeemDialogCallback(new CouponRedeemDialog.CouponRedeemDialogCallback() {
                    @Override
                    public void redeemButtonClicked() {
                        // The flag is saved before the view changes so that a newly created view
                        // for this coupon opens in the redeemed state.
                        PreferencesWrapper.saveBoolean(couponData.getId(), true, true);
                        // setClaimState removes the click listener, so the dialog cannot be opened
                        // again from this view.
                        setClaimState(view, localization);

                        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                                .category(0)
                                .action(10)
                                .couponId(couponData.getId())
                                .status(1)
                                .shouldDispatchImmediate(true)
                                .itemId(couponData.getId())
                                .build());

                        Utils.Usages.sendAnalytics("coupons.coupon.redeem_click", "coupons.coupon", null, false);
                        redeemDialog.dismiss();
                        // The confirmation appears as a snackbar on the fragment root, see
                        // showToast.
                        showToast(localization.getTranslatedString("{$CouponsToastMessageRedeemSuccess}",
                                mController.getIPageData()
                                        .getCustomTranslation(), null));
                    }

                    @Override
                    public void onDialogCreate() {
                        // Blurs the fragment's root view while the dialog is shown;
                        // onDialogDismiss removes that blur.
                        Blurry.with(requireContext()).radius(12).onto((ViewGroup) getView());
                    }

                    @Override
                    public void onDialogDismiss() {
                        Blurry.delete((ViewGroup) requireView());
                    }
                });
                redeemDialog.show();
            });
        }
        // Runs last so the theme colors reach every view made visible above.
        LayoutApplier.getInstance().applyColors(view);
        return view;
    }

    /**
     * Shared by the initial render of a claimed coupon and the redeem callback: the text turns
     * grey, the listener is cleared, the logo is dimmed to 60% opacity, and the redeemed overlay
     * replaces the square layout.
     */
    void setClaimState(View view, ILocalization localization) {
        TextView claimTextView = view.findViewById(R.id.coupon_claim_text_button);
        claimTextView.setVisibility(View.VISIBLE);
        claimTextView.setOnClickListener(null);
        claimTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.silver_chalice, null));
        claimTextView.setText(localization.getTranslatedString("{$CouponsRedeemedText}", getOverrideTranslation(), null));
        view.findViewById(R.id.coupon_claim_text_button_holder).setTag("");
        view.findViewById(R.id.coupon_claim_text_button_holder).setBackgroundResource(R.drawable.redeem_button_background);
        view.findViewById(R.id.logoImageView).setAlpha(0.6f);

        view.findViewById(R.id.redeemedTextView).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.redeemedTextView)).setText(
                Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$CouponsRedeemedText}", getOverrideTranslation(), null));

        view.findViewById(R.id.squareLinearLayout).setVisibility(View.GONE);
        view.findViewById(R.id.redeemedOverlay).setVisibility(View.VISIBLE);
    }

    /**
     * Clears every action the base class added and puts in a single share action with priority 1
     * and id 2; the responder looks up the current item only when tapped.
     */
    @Override
    protected void buildActions(IPageEnvironment env) {
        super.buildActions(env);
        env.emptyActions();
        env.addAction(new IPageEnvironment.Action.Builder()
                .setActionIcon(R.drawable.share).setActionPriority(1).setActionId(2)
                .setActionResponder(action -> mController.shareAction(mController.getActiveFeed().getCurrentFeedItem(), getActivity()))
                .build());
    }

    /**
     * Uses weights 0.299, 0.587 and 0.114 on the red, green and blue channels, which add up to 1:
     * black gives darkness 1 and counts as dark, white gives 0, and grey 128 gives about 0.498 and
     * is not dark, while exactly 0.5 counts as dark.
     */
    public boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return !(darkness < 0.5);
    }

    /**
     * Relies on mCurrencySymbol having been set in onCreateView.
     */
    private void showCurrencySymbol(TextView currencyListener) {
        currencyListener.setText(mCurrencySymbol);
        currencyListener.setVisibility(View.VISIBLE);
    }

    /**
     * Zero or negative values hide the breakdown and also avoid dividing by a zero price.
     */
    private boolean shouldShowDiscountLayout(ICouponsPageData.ICouponsFeedItemData couponData) {
        return couponData.getDiscount() > 0 && couponData.getPrice() > 0;
    }

    /**
     * The left column always carries the currency symbol; each flag picks a percent sign (true) or
     * currency symbol (false) for the right and middle columns. Only the chosen symbol is made
     * visible, so the other keeps the layout's default visibility.
     */
    private void setDiscountLayout(View view, String leftTopText, String leftBottomText, String rightTopText,
                                   String rightBottomText, String middleTopText, String middleBottomText, boolean rightPercent,
                                   boolean middlePercent) {

        ((TextView) view.findViewById(R.id.left_top_currency_symbol)).setText(mCurrencySymbol);
        ((TextView) view.findViewById(R.id.left_top)).setText(leftTopText);
        ((TextView) view.findViewById(R.id.left_bottom)).setText(leftBottomText);

        TextView rightPercentSymbol = view.findViewById(R.id.right_top_percent_symbol);
        TextView rightCurrencySymbol = view.findViewById(R.id.right_top_currency_symbol);

        if (rightPercent) {
            rightPercentSymbol.setVisibility(View.VISIBLE);
        } else {
            rightCurrencySymbol.setText(mCurrencySymbol);
            rightCurrencySymbol.setVisibility(View.VISIBLE);
        }

        ((TextView) view.findViewById(R.id.right_top)).setText(rightTopText);
        ((TextView) view.findViewById(R.id.right_bottom)).setText(rightBottomText);

        TextView middlePercentSymbol = view.findViewById(R.id.middle_top_percent_symbol);
        TextView middleCurrencySymbol = view.findViewById(R.id.middle_top_currency_symbol);

        if (middlePercent) {
            middlePercentSymbol.setVisibility(View.VISIBLE);
        } else {
            middleCurrencySymbol.setText(mCurrencySymbol);
            middleCurrencySymbol.setVisibility(View.VISIBLE);
        }

        ((TextView) view.findViewById(R.id.middle_top)).setText(middleTopText);
        ((TextView) view.findViewById(R.id.middle_bottom)).setText(middleBottomText);
    }

    /**
     * Returns null when there is no controller or active feed, so translations then use no custom
     * override.
     */
    protected JSONObject getOverrideTranslation() {
        return mController != null && mController.getActiveFeed() != null ? mController.getActiveFeed().getCustomTranslation() : null;
    }

    /**
     * Only stored here; nothing in this class reads it apart from isMultiPaneDisplay.
     */
    @Override
    public void setMultiPaneDisplay(boolean enable) {
        mIsLargeScreen = enable;
    }

    @Override
    public boolean isMultiPaneDisplay() {
        return mIsLargeScreen;
    }

    private String validateUrl(String tempUrl) {
        if (tempUrl == null || tempUrl.length() == 0) {
            return null;
        } else {
            // Each length check comes before its substring, so short inputs such as "http" never
            // overrun even though | evaluates both sides.
            boolean startsWithHttp = (tempUrl.length() > 6 && tempUrl.substring(0, 7).equalsIgnoreCase("http://")) |
                    (tempUrl.length() > 7 && tempUrl.substring(0, 8).equalsIgnoreCase("https://"));
            if (!startsWithHttp) {
                tempUrl = "http://" + tempUrl;
            }
            return tempUrl;
        }
    }

    /**
     * Shows an AlertSnackbar with a check icon on the fragment's root view rather than a platform
     * toast, so it needs the view to exist.
     */
    private void showToast(String message) {
        AlertSnackbar snackbar = AlertSnackbar.Companion.make((ViewGroup) getView(), -1, message,
                R.drawable.ic_check_circle_white_24dp);
        snackbar.show();
    }

    /**
     * Screen and view analytics are sent on every resume, including returns from the internal
     * browser or other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.Usages.sendScreenAnalytics("coupons.coupon_screen");
        Utils.Usages.sendAnalytics("coupons.coupon.view", "coupons.coupon", null, false);

    }

    /**
     * Link taps in the description and deal details open the link target in the internal browser,
     * along with the id of the feed item that is current at tap time.
     */
    private class CouponsLinkedText extends LinkedText {

        @Override
        public void onClick(View widget) {
            // The active feed is cast to the coupons feed type to get a typed current item; a feed
            // of another type would throw here.
            final ICouponsPageData.ICouponsFeedItemData currentPost = ((ICouponsPageData.ICouponsFeedData) mController.getActiveFeed()).getCurrentFeedItem();
            Navigation.openInternalBrowser(getActivity(), mLink, true, null, currentPost.getId());
        }

        @Override
        public LinkedText newInstance() {
            return new CouponsLinkedText();
        }
    }
}
