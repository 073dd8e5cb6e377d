/*
 * Renders each coupon as a list row, choosing which price, discount or special-offer badge to show
 * from the coupon's type codes. The base list calls processNewRowType once per new row view to
 * cache its child views in a holder under VIEW_HOLDER_TAG, then calls bindRow on every bind to
 * read that holder back and fill it. Because rows are recycled, bindRow first hides the optional
 * fields and then shows only the ones the current coupon needs. Translations come from the
 * controller's active feed, and a stored per-coupon flag marks redeemed coupons.
 */
package com.zalnovio.app.pages.coupons;

import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ViewExtensionsKt;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONObject;

public class CouponsListFragment extends BaseListFragment<ICouponsPageData.ICouponsFeedData, ICouponsPageData.ICouponsFeedItemData> {

    private static final int LAYOUT_ID_COUPON_ROW_LTR = R.layout.coupons_page_list_item_ltr;
    private static final int LAYOUT_ID_COUPON_ROW_RTL = R.layout.coupons_page_list_item_rtl;

    private ICouponsController mController;
    /**
     * Pattern "##.###" prints at most three decimals with no trailing zeros and no grouping, e.g.
     * 12.5 → "12.5", 7.0 → "7", 1234.5 → "1234.5".
     */
    private NumberFormat formatter;

    public CouponsListFragment(final ICouponsController controller) {
        super(controller);
        mController = controller;
        formatter = new DecimalFormat("##.###");
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        final SparseArray<Pair<Integer, Integer>> rowLayoutResMap = new SparseArray<Pair<Integer, Integer>>();
        rowLayoutResMap.put(0, new Pair<Integer, Integer>(LAYOUT_ID_COUPON_ROW_LTR, LAYOUT_ID_COUPON_ROW_RTL));
        return rowLayoutResMap;
    }

    @Override
    public void processNewRowType(View view, int layoutId) {
        CouponsViewHolder viewHolder = new CouponsViewHolder();
        viewHolder.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        viewHolder.upperLeftTextView = (TextView) view.findViewById(R.id.upperLeftTextView);
        viewHolder.upperRightTextView = (TextView) view.findViewById(R.id.upperRightTextView);
        viewHolder.bottomTextView = (TextView) view.findViewById(R.id.bottomTextView);
        viewHolder.image = (ImageView) view.findViewById(R.id.image);
        viewHolder.redeemedTextView = (TextView) view.findViewById(R.id.redeemedTextView);
        viewHolder.specialOfferImageView = view.findViewById(R.id.specialOfferImageView);
        viewHolder.mainContainer = view.findViewById(R.id.root);
        viewHolder.squareRelativeLayout = view.findViewById(R.id.squareRelativeLayout);
        viewHolder.redeemedOverlay = view.findViewById(R.id.redeemedOverlay);
        // bindRow casts this tag straight back, so it relies on this method having run for every
        // view it binds.
        view.setTag(VIEW_HOLDER_TAG, viewHolder);
    }

    @Override
    public void bindRow(final View view, final int type, final ICouponsPageData.ICouponsFeedItemData rowData, final int position, final ViewGroup parent) {
        CouponsViewHolder viewHolder = (CouponsViewHolder) view.getTag(VIEW_HOLDER_TAG);

        // first item in a list
        if (position == 0) {
            ViewExtensionsKt.setPaddingDp(view, 20, 20, 20, 10);
        } else if (position == mController.getActiveFeed().getFeedItemsCount() - 1) {
            ViewExtensionsKt.setPaddingDp(view, 20, 10, 20, 20);
        } else {
            ViewExtensionsKt.setPaddingDp(view, 20, 10, 20, 10);
        }

        // Hides every optional field first, so a recycled row never keeps a badge or price from
        // the coupon it showed before.
        viewHolder.upperLeftTextView.setVisibility(View.GONE);
        viewHolder.upperRightTextView.setVisibility(View.GONE);
        viewHolder.bottomTextView.setVisibility(View.GONE);
        viewHolder.image.setVisibility(View.INVISIBLE);
        viewHolder.specialOfferImageView.setVisibility(View.INVISIBLE);
        viewHolder.titleTextView.setText(rowData.getTitle());
        viewHolder.image.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(viewHolder.image, rowData.getCouponImage(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);

        // coupon type: 1 = discount, 2 = special offer, 3 = offer title
        switch (rowData.getType()) {
            case 1:
                // discount offer type: 1 = amount off, 2 = price left, 4 = special offer
                switch (rowData.getDiscountOfferType()) {
                    case 2:
                        // discount type: 1 = fixed amount, 0 = percentage
                        double price = 0.0;
                        if (rowData.getDiscountType() == 1) {
                            price = rowData.getPrice() - rowData.getDiscount();
                        } else if (rowData.getDiscountType() == 0) {
                            price = (100.0 - rowData.getDiscount()) * rowData.getPrice() / 100.0;
                        }
                        // The currency symbol sits in the upper-right field next to the computed
                        // remaining price.
                        showCurrencySymbol(rowData, viewHolder);
                        viewHolder.upperLeftTextView.setText(formatter.format(price));
                        viewHolder.upperLeftTextView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        // The amount off shows either with the currency symbol or with "%" on the
                        // right; an unknown discount type leaves the text empty.
                        String discount = "";
                        if (rowData.getDiscountType() == 1) {
                            showCurrencySymbol(rowData, viewHolder);
                            discount = formatter.format(rowData.getDiscount());
                        } else if (rowData.getDiscountType() == 0) {
                            viewHolder.upperRightTextView.setVisibility(View.VISIBLE);
                            viewHolder.upperRightTextView.setText("%");
                            discount = formatter.format(rowData.getDiscount());
                        }
                        viewHolder.upperLeftTextView.setText(discount);
                        viewHolder.upperLeftTextView.setVisibility(View.VISIBLE);
                        final ILocalization localization = Injector.getInstance().inject(ILocalization.class);
                        final String priceOff = localization.getTranslatedString("{$HtmlTextCouponsPriceOff}", getOverrideTranslation(), null);
                        viewHolder.bottomTextView.setText(priceOff);
                        viewHolder.bottomTextView.setVisibility(View.VISIBLE);
                        break;
                    // Special-offer discounts show only the badge image, with no number.
                    case 4:
                        viewHolder.specialOfferImageView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        // no discount clip - do not show it
                        break;
                }
                break;
            // Type 3 shows the offer's own title text in place of a number.
            case 3:
                viewHolder.upperLeftTextView.setText(rowData.getOfferTitle());
                viewHolder.upperLeftTextView.setVisibility(View.VISIBLE);
                break;
            case 2:
                viewHolder.specialOfferImageView.setVisibility(View.VISIBLE);
                break;
        }
        // Timestamps are in seconds and are multiplied by 1000 for milliseconds. Both dates give
        // "from - until", only an end date gives just that date, and neither gives an empty string
        // that becomes null.
        String validityText = "";
        boolean isValid = false;
        if (rowData.getValidFrom() > 0) {
            isValid = true;
            validityText = DateTimeFormatter.formatDate(rowData.getValidFrom() * 1000L);
        }
        if (rowData.getValidUntil() > 0) {
            validityText = validityText + (isValid ? " - " : "") + DateTimeFormatter.formatDate(rowData.getValidUntil() * 1000L);
        }
        validityText = Utils.Strings.isBlankString(validityText) ? null : validityText;

        // Mark coupons that were already redeemed
        if (PreferencesWrapper.getBooleanValue(rowData.getId())) {
            viewHolder.redeemedTextView.setVisibility(View.VISIBLE);
            viewHolder.redeemedTextView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$CouponsRedeemedText}", getOverrideTranslation(), null));
            // Redeemed coupons hide the square badge area and show the overlay instead.
            viewHolder.squareRelativeLayout.setVisibility(View.GONE);
            viewHolder.redeemedOverlay.setVisibility(View.VISIBLE);
        } else {
            viewHolder.redeemedTextView.setVisibility(View.GONE);
            viewHolder.squareRelativeLayout.setVisibility(View.VISIBLE);
            viewHolder.redeemedOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Sets and reveals the upper-right field; callers in bindRow use it for the fixed-amount
     * discount cases.
     */
    private void showCurrencySymbol(final ICouponsPageData.ICouponsFeedItemData rowData, CouponsViewHolder viewHolder) {
        viewHolder.upperRightTextView.setText(rowData.getCurrencySymbol());
        viewHolder.upperRightTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when there is no controller or no active feed, and translation lookups are then
     * made without a per-feed override.
     */
    protected JSONObject getOverrideTranslation() {
        JSONObject translation = null;
        if (null != mController && mController.getActiveFeed() != null) {
            translation = mController.getActiveFeed().getCustomTranslation();
        }
        return translation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gives the list a solid white background, set after the base view setup.
        getView().setBackgroundResource(android.R.color.white);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends the screen and list-view analytics on every resume, not only the first time the
        // list appears.
        Utils.Usages.sendScreenAnalytics("coupons.list_screen");
        Utils.Usages.sendAnalytics("coupons.list.view", "coupons.list", null, false);
    }

    @Override
    public void onItemClicked(final int id, final AdapterView<?> parent, final View view, final int position, final long itemId) {
        // The base class handles the click first; the click event is sent afterwards.
        super.onItemClicked(id, parent, view, position, itemId);
        Utils.Usages.sendAnalytics("coupons.list.coupon_click", "coupons.list", null, false);
    }

    /**
     * Cached child views of one row, filled once in processNewRowType so bindRow does not repeat
     * the view lookups.
     */
    private static class CouponsViewHolder {
        TextView titleTextView;
        TextView upperLeftTextView;
        TextView upperRightTextView;
        TextView bottomTextView;
        ImageView image;
        TextView redeemedTextView;
        ImageView specialOfferImageView;
        ConstraintLayout mainContainer;
        FrameLayout squareRelativeLayout;
        View redeemedOverlay;
    }
}
