/*
 * RecyclerView adapter that shows the lines of an Order and, after them, one footer row for
 * comments, subtotal, tax, delivery fee, tip and total. An optional header row with the
 * minimum-order title is reserved by mHeaderAddition, which this class only ever sets to 0. The
 * footer's comment and tip fields write straight back into the Order. A tip change triggers
 * calculateTotalPrice, which updates the footer views, sends the new total to the click listener
 * and stores the formatted figures on the Order. The controller's active feed supplies the
 * shipping price, the default tax and the minimum order.
 */
package com.zalnovio.app.pages.ordering;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.views.EllipsizingTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    /**
     * Localization keys, resolved against mCustomTranslation when the rows are bound.
     */
    private static final String LMS_QUANTITY = "{$OrderingQuantity}";
    private static final String LMS_COMMENTS = "{$OrderingComments}";
    private static final String LMS_ORDER_COMMENTS_HINT = "{$OrderingCommentsHint}";

    /**
     * Number of header rows before the items: with 0, item i sits at position i; with 1, position
     * 0 is the header and item i sits at i + 1.
     */
    private int mHeaderAddition = 0;

    /**
     * Most characters the tip field holds, counting only digits and dots (see MyLengthFilter).
     */
    private static final int MAX_TIP_LENGTH = 10;
    /**
     * Row type ids returned by getItemViewType and used to choose both the layout and the holder's
     * fields.
     */
    private class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Normal = 2;
        public static final int Footer = 3;
    }

    /**
     * Taken from the parent in onCreateViewHolder and used while binding to read a dimension.
     */
    private Context mContext;
    private IOrderingController mController;
    private String mCurrencySign;
    private OrderViewHolder.OnOrderClickListener mClickListener;
    private Order mOrder = null;
    /**
     * When false, the bound footer disables its comment and tip fields; setEnabled does not rebind
     * rows, so call onItemChanged afterwards.
     */
    private boolean mEnabled = true;
    private JSONObject mCustomTranslation;

    public OrderAdapter(IOrderingController ca,
                        OrderViewHolder.OnOrderClickListener clickListener,
                        String currencySign, JSONObject customTranslation,
                        Order order) {
        mClickListener = clickListener;
        mCurrencySign = currencySign;
        mCustomTranslation = customTranslation;
        mController = ca;
        mOrder = order;
        mHeaderAddition = 0;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void onItemChanged() {
        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        int viewType = VIEW_TYPES.Normal;

        // Example with 3 items and no header: positions 0 to 2 are items and position 3 is the
        // footer.
        if(mHeaderAddition == 1 && position == 0) {
            viewType = VIEW_TYPES.Header;
        }
        else if(position == (mOrder.getOrderItems().size()+mHeaderAddition)) {
            viewType = VIEW_TYPES.Footer;
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        // A null item list gives no rows at all, not even the footer; the other methods call
        // size() without a null check and run only when rows exist.
        if (mOrder.getOrderItems() == null) {
            return 0;
        }

        // add footer
        return mOrder.getOrderItems().size() + 1 + mHeaderAddition;
    }

    public void setOrder(Order order) {
        mOrder = order;
        notifyDataSetChanged();
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored here because onBindViewHolder needs a Context and receives none.
        mContext = parent.getContext();

        int layoutId;
        switch(viewType) {
            case VIEW_TYPES.Header:
                layoutId = Injector.getInstance().inject(IAppData.class).isRtl() ?
                        R.layout.ordering_order_list_header_rtl :
                        R.layout.ordering_order_list_header;
                break;
            case VIEW_TYPES.Footer:
                layoutId = Injector.getInstance().inject(IAppData.class).isRtl() ?
                        R.layout.ordering_order_list_footer_rtl :
                        R.layout.ordering_order_list_footer;
                break;
            case VIEW_TYPES.Normal:
            default:
                layoutId = Injector.getInstance().inject(IAppData.class).isRtl() ?
                        R.layout.ordering_order_list_item_rtl
                        : R.layout.ordering_order_list_item;

                break;
        }

        View v =
                LayoutInflater.from(parent.getContext())
                              .inflate(layoutId, parent, false);
        LayoutApplier.getInstance().applyColors(v);

        return new OrderViewHolder(v,viewType);
    }

    @Override
    public void onBindViewHolder(final OrderViewHolder holder, int position) {
        // The type is worked out again from the position rather than taken from the holder.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPES.Header:
                IOrderingPageData.IOrderingFeedData currentFeed = mController.getActiveFeed();
                if(currentFeed != null){
                    double requiredMinimumOrder = currentFeed.getMinimumOrder();
                    // The title is set only for a positive minimum; otherwise the text from the
                    // header layout stays.
                    if(requiredMinimumOrder > 0){
                        String moneySign = mCurrencySign;
                        HashMap<String, String> replacements = new HashMap<>();

                        // Escape a dollar sign before it goes into the replacement
                        if("$".equals(moneySign)) {
                            moneySign = "\\$";
                        }

                        // String.valueOf gives the raw double, for example 15.0 becomes "15.0"
                        // after the sign, without the two-decimal formatting used elsewhere.
                        replacements.put("amount", moneySign + String.valueOf(requiredMinimumOrder));
                        Utils.Strings.setTranslatedString(holder.mHeaderTitle,
                                "{$OrderingMinimumOrderTitle}",
                                mCustomTranslation, replacements);
                    }
                }
                LayoutApplier.getInstance().applyColors(holder.mHeaderRoot);
                break;
            case VIEW_TYPES.Normal:
                // Position minus the header offset gives the index in the order's item list.
                final int currentIndex = position - mHeaderAddition;
                final IOrderingPageData.IOrderingFeedItemData item = mOrder.getOrderItems().get(currentIndex);
                holder.mTitle.setText(item.getName());

                double basePrice = item.getTotalPricingValue();
                // Shows the item's pricing value without multiplying by quantity; quantity appears
                // on its own line.
                holder.mItemPrice
                        .setText(mCurrencySign + formatPriceWithTwoDecimalPlaces((float)basePrice));

                String quantityTitle = Utils.Strings.getTranslatedText(LMS_QUANTITY, mCustomTranslation, null);
                holder.mQuantity.setText(quantityTitle + ": " + String.valueOf(item.getQuantity()));

                ArrayList<IOrderingPageData.ISubOption> subOptions = item.getSubOptions();
                SpannableStringBuilder sb = new SpannableStringBuilder();

                // The smaller text size is passed to getNamesWithPrices for the option text.
                int smallerSize =
                        mContext.getResources().getDimensionPixelSize(R.dimen.text_size_0);
                for (IOrderingPageData.ISubOption subOption: subOptions) {
                    CharSequence subOptionDescription =
                            OrderingUtils.getNamesWithPrices(
                                smallerSize, subOption.getSelectedItems(), item.getCurrencySign());
                    if (subOptionDescription != null) {
                        // A comma goes only between two non-empty descriptions; null descriptions
                        // are skipped.
                        if (sb.length() > 0 && subOptionDescription.length() > 0) {
                            sb.append(", ");
                        }

                        sb.append(subOptionDescription);
                    }
                }

                // The option line is hidden when no option produced text.
                if (sb.length() == 0) {
                    holder.mSubOptionDescription.setVisibility(View.GONE);
                } else {
                    holder.mSubOptionDescription.setVisibility(View.VISIBLE);
                    holder.mSubOptionDescription.setText(sb);
                }

                // The click hands back the item and its index at bind time; rebinding the holder
                // replaces the listener.
                holder.mRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mClickListener.onOrderItemSelected(item, currentIndex);
                    }
                });

                LayoutApplier.getInstance().applyColors(holder.mRoot);
                break;
            case VIEW_TYPES.Footer:
                Utils.Strings.setTranslatedString(holder.mCommentsTitle,
                                                  LMS_COMMENTS,
                                                  mCustomTranslation);
                String hint = Utils.Strings.getTranslatedText(LMS_ORDER_COMMENTS_HINT,
                                                              mCustomTranslation,
                                                              null);
                holder.mCommentsEditText.setHint(hint);
                // Holders are recycled, so the watcher from an earlier bind is removed before
                // setText; otherwise loading this order's comments would fire the old watcher.
                holder.mCommentsEditText.removeTextChangedListener(holder.mCommentsWatcher);
                holder.mCommentsEditText.setText(mOrder.getComments());

                // Comments
                holder.mCommentsWatcher = new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit is copied to the order at once, so no separate save step is
                        // needed.
                        mOrder.setComments(editable.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }
                };
                holder.mCommentsEditText.addTextChangedListener(holder.mCommentsWatcher);

                // Sub total
                Utils.Strings.setTranslatedString(holder.mSubTotalTitle,
                                                  "{$OrderingSubTotal}",
                                                  mCustomTranslation);

                // Tax
                Utils.Strings.setTranslatedString(holder.mItemsTaxTitle,
                                                  "{$OrderingTax}",
                                                  mCustomTranslation);

                // Shipping
                Utils.Strings.setTranslatedString(holder.mItemsShippingTitle,
                                                  "{$OrderingDeliveryFee}",
                                                  mCustomTranslation);

                // Tip
                Utils.Strings.setTranslatedString(holder.mItemsTipTitle,
                                                  "{$OrderingTip}",
                                                  mCustomTranslation);
                holder.mItemsTipCurrencySign.setText(mCurrencySign);
                holder.mItemsTip
                      .setHintTextColor(LayoutApplier.getInstance()
                                                     .getColorForTag(
                                                             "clr_form_input_txt",
                                                             "watermark"));
                holder.mItemsTip.setHint("0");
                // Limits the length of the typed tip while ignoring formatting characters.
                holder.mItemsTip.setFilters( new InputFilter[] {
                                new MyLengthFilter(MAX_TIP_LENGTH)});
                // Same recycling rule as the comments watcher; the new watcher is attached before
                // the total is calculated below, so the reset tip text passes through it.
                holder.mItemsTip.removeTextChangedListener(holder.mTipWatcher);
                holder.mTipWatcher = new TextWatcher() {
                    // Last text this watcher wrote into the field; the check below stops its own
                    // setText from being reprocessed in a loop.
                    private String current = "";

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        if (!charSequence.toString().equals(current)) {
                            String input = charSequence.toString();
                            // An emptied field is treated as zero and rewritten as the formatted
                            // zero.
                            if (input.equals("")) {
                                input = "0";
                            }
                            try {
                                // Strips everything but digits and dots, for example "1a2" becomes
                                // "12" and grouping commas from earlier formatting disappear.
                                input = removeInvalidCharacters(input);

                                // Special case, the string is dot
                                if (input.equals(".")) {
                                    // Just update the text
                                }
                                // Special case, the string end with a dot
                                else if (input.endsWith(".")) {
                                    // remove the dot
                                    input = input.substring(0, input.length() - 1);
                                    // Example: current "1.5" and new input "1.5." leave "1.5"
                                    // after the trailing dot is removed, which still has a dot, so
                                    // the field goes back to "1.5".
                                    if (input.contains(".")) {
                                        // A second dot is dropped and the previous text is kept
                                        input = current;
                                    } else {
                                        Float tip = Float.parseFloat(input);

                                        // Format the number, and add a dot to the formatted string
                                        // e.g. 24 => 24.00 => 24.00 + "." => 24.00.
                                        input = formatPriceWithTwoDecimalPlaces(tip) + ".";
                                    }
                                }
                                // The number is valid regular number
                                else {
                                    // Only format valid number
                                    Float tip = Float.parseFloat(input);
                                    int dot = input.indexOf('.');
                                    // Example "12.50": dot at 2, ends in 0, 5 - 2 = 3 ≤ 3, so 12
                                    // is formatted and ".50" is appended, keeping the zeros the
                                    // user typed; "12.5" does not end in 0 and is formatted whole.
                                    if (dot >= 0 && input.endsWith("0") && input.length() - dot <= 3) {
                                        // Keep the typed decimal part, formatting only the whole part
                                        input = formatPriceWithTwoDecimalPlaces((float) Math.floor(tip))
                                                + input.substring(dot);
                                    } else {
                                        input = formatPriceWithTwoDecimalPlaces(tip);
                                    }
                                }

                            } catch(Exception e) {
                                // On a parse failure, input keeps its filtered value and is still
                                // written to the field below.
                                Utils.Log.e(getClass().getName(), "failed to parse tip to Float", e);
                            }
                            current = input;
                            // This setText calls onTextChanged again, but current now equals the
                            // text, so that call does nothing.
                            holder.mItemsTip.setText(current);
                            // Keeping the cursor on the end of the string
                            holder.mItemsTip.setSelection(current.length());
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // An empty field counts as a tip of 0.
                        String input = "0";
                        if (s.length() != 0) {
                            input = s.toString();
                        }

                        try {
                            double tip = Double.parseDouble(removeInvalidCharacters(input));
                            // Totals are recalculated only when the value really changes; resetTip
                            // false keeps calculateTotalPrice from writing into the field being
                            // edited.
                            if (tip != mOrder.getTip()) {
                                mOrder.setTip(tip);
                                calculateTotalPrice(holder, false);
                            }
                        }
                        catch (NumberFormatException e) {
                            Utils.Log.e(getClass().getName(), "failed to parse tip to double", e);
                        }
                    }
                };
                holder.mItemsTip.addTextChangedListener(holder.mTipWatcher);

                // Total
                calculateTotalPrice(holder, true);

                // Only disables; this branch never enables the fields again.
                if(!isEnabled()){
                    holder.mCommentsEditText.setEnabled(false);
                    holder.mItemsTip.setEnabled(false);
                }
                LayoutApplier.getInstance().applyColors(holder.mFooterRoot);
                break;
            default:
                break;
        }
    }

    /**
     * Length filter that counts only digits and dots, so grouping separators in the formatted tip
     * do not use up room; it mirrors the platform LengthFilter, including surrogate handling.
     */
    private static class MyLengthFilter implements InputFilter {
        private final int mMax;

        public MyLengthFilter(int max) {
            mMax = max;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Room left = max minus the digits and dots of dest outside the replaced range; for
            // example, max 10 and dest "1,234.00" with nothing replaced leave 10 - 7 = 3.
            int keep = mMax - (removeInvalidCharacters(dest.toString()).length() -
                                removeInvalidCharacters(dest.subSequence(dstart, dend).toString()).length());

            // No room left: the insertion is dropped.
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                // The whole insertion fits, so null tells the framework to accept it unchanged.
                return null; // keep original
            } else {
                keep += start;
                // Cutting between the halves of a surrogate pair would leave an invalid character,
                // so the cut moves back one.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, keep);
            }
        }
    }

    /**
     * Remove all invalid characters and keep only numbers and dots "."
     * @param input string to filter
     * @return filtered string, the correct format of input Float string, returns null
     * if input is null
     */
    private static String removeInvalidCharacters(String input) {
        if(null != input) {
            StringBuilder filteredString = new StringBuilder();
            int length = input.length();
            for (int i = 0; i < length; i++) {
                char c = input.charAt(i);
                // Only ASCII digits and '.' are kept; a minus sign, commas and spaces are dropped.
                if ((c <= '9' && c >= '0') || c == '.') {
                    filteredString.append(c);
                }
            }
            return filteredString.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns the total without touching views; a null holder also skips the listener call and the
     * Order's display strings.
     */
    public float calculateTotalPrice() {
        return calculateTotalPrice(null, false);
    }

    private float calculateTotalPrice(final OrderViewHolder holder, boolean resetTip) {
        float total;
        double orderTotal = 0;
        double shippingPrice;
        double tip;

        double totalFeedTax = 0;
        double totalItemTax;

        // Requires a non-null active feed; unlike the header and isReachedMinimumOrder, this
        // method does not check for one.
        shippingPrice = mController.getActiveFeed().getShippingPrice();

        boolean isFeedTaxFixed = mController.getActiveFeed().isTaxPriceFixed();
        double feedTax = mController.getActiveFeed().getTaxPrice();

        for (IOrderingPageData.IOrderingFeedItemData item : mOrder.getOrderItems()) {
            int quantity = item.getQuantity();

            // Calculate the base price and sub option)
            double basePrice = item.getTotalPricingValue();
            boolean isItemTaxFixed = item.isTaxPriceFixed();
            double itemTax = item.getTaxPrice();

            // Example: item tax 0, feed tax 10 (percentage), base 20, quantity 2 gives (10 / 100)
            // * 20 * 2 = 4.
            totalItemTax = calculateTax(itemTax, isItemTaxFixed, feedTax, isFeedTaxFixed, quantity, basePrice);

            totalFeedTax += totalItemTax;
            orderTotal += basePrice * quantity;
        }

        tip = mOrder.getTip();

        // The total includes shipping, and the sub amount leaves it out; for example, items 40,
        // tax 4, tip 5 and shipping 3 give 52 and 49.
        float totalPriceDouble = (float) (orderTotal + shippingPrice + totalFeedTax + tip);
        float subPriceDouble = (float) (orderTotal + totalFeedTax + tip);
        String subPrice = null;

        if (holder != null) {
            // Update sub total
            subPrice = mCurrencySign + formatPriceWithTwoDecimalPlaces((float) orderTotal);
            holder.mSubTotal.setText(subPrice);

            // Update item shipping fee
            String shippingPriceStr =
                    mCurrencySign + formatPriceWithTwoDecimalPlaces((float) shippingPrice);

            holder.mItemsShipping.setText(shippingPriceStr);

            // Update item tax
            String itemsTaxStr = mCurrencySign + formatPriceWithTwoDecimalPlaces((float) totalFeedTax);
            holder.mItemsTax.setText(itemsTaxStr);


            // Update item tip
            String itemsTipStr = mCurrencySign + formatPriceWithTwoDecimalPlaces((float) tip);

            // Only binding passes true, so the field is not overwritten while the user types a
            // tip.
            if (resetTip) {
                holder.mItemsTip.setText(formatPriceWithTwoDecimalPlaces((float) tip));
            }

            // Update the price in ordering activity
            mClickListener.onPriceUpdate(totalPriceDouble);

            // Update total
            String totalPrice = mCurrencySign + formatPriceWithTwoDecimalPlaces(totalPriceDouble);
            // The payment amount is the sub amount without shipping, stored next to the full
            // total.
            String paymentAmount = mCurrencySign + formatPriceWithTwoDecimalPlaces(subPriceDouble);
            // Update InAppPayment field
            mOrder.setOrderDetailsForDisplay(subPrice,
                                             shippingPriceStr,
                                             itemsTaxStr,
                                             itemsTipStr,
                                             totalPrice,
                                             paymentAmount);
        }

        return totalPriceDouble;
    }

    /**
     * Compares only the item sum (price × quantity) with the feed's minimum, leaving out tax,
     * shipping and tip; with no active feed it returns true. Example: minimum 30 and items worth
     * 25 give false.
     */
    public boolean isReachedMinimumOrder() {
        IOrderingPageData.IOrderingFeedData currentFeed = mController.getActiveFeed();
        if(currentFeed != null){
            double requiredMinimumOrder = currentFeed.getMinimumOrder();
            double total = 0;
            for(IOrderingPageData.IOrderingFeedItemData item : mOrder.getOrderItems()) {
                int count = item.getQuantity();
                double basePrice = item.getTotalPricingValue();
                total = total + (basePrice * count);
            }
            if(requiredMinimumOrder > total ){
                return false;
            }
        }
        return true;
    }

    /**
     * Every price is cast to float and formatted by the localization service with this pattern.
     */
    private String formatPriceWithTwoDecimalPlaces(float price) {
        return Injector.getInstance().inject(ILocalization.class)
                                             .formatNumber(
                                                price,
                                                "###,###,###,###,###.##");

    }

    /**
     * A positive item tax takes priority, then a positive feed tax; with neither the tax is 0, and
     * the fixed flag follows the tax that was chosen.
     */
    private double calculateTax(double itemTax, boolean isItemTaxFixed, double feedTax, boolean isFeedTaxFixed, int quantity, double basePrice) {
        double totalFeedTax = 0;
        if (itemTax > 0) {
            totalFeedTax = calculateTax(itemTax, isItemTaxFixed, quantity, basePrice);
        } else if (feedTax > 0) {
            totalFeedTax = calculateTax(feedTax, isFeedTaxFixed, quantity, basePrice);
        }

        return totalFeedTax;
    }

    /**
     * Fixed means an amount per unit, for example 1.5 × 3 = 4.5; otherwise a percentage of price
     * per unit, for example 8% of 10 × 3 = 2.4.
     */
    private double calculateTax(double extraOptionalTax, boolean fixed, int countQuantity, double price){
        double totalTax;
        if (fixed) {
            totalTax = extraOptionalTax * countQuantity;
        } else {
            extraOptionalTax = (extraOptionalTax / 100) * price;
            totalTax = extraOptionalTax * countQuantity;
        }
        return totalTax;
    }

    /**
     * Only the fields for the holder's row type are looked up; the fields of the other types stay
     * null.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        private View mHeaderRoot;
        private TextView mHeaderTitle;

        private TextView mTitle;
        private TextView mSubOptionDescription;
        private TextView mItemPrice;
        private View mRoot;
        private TextView mQuantity;

        // Footer
        private View mFooterRoot;
        private TextView mCommentsTitle;
        private EditText mCommentsEditText;
        private TextView mSubTotal;
        private TextView mSubTotalTitle;
        private TextView mItemsTax;
        private TextView mItemsTaxTitle;
        private TextView mItemsShipping;
        private TextView mItemsShippingTitle;
        private TextView mItemsTipTitle;
        private TextView mItemsTipCurrencySign;
        private EditText mItemsTip;
        /**
         * Kept so the next bind can detach them before setting text.
         */
        private TextWatcher mCommentsWatcher;
        private TextWatcher mTipWatcher;

        public OrderViewHolder(View v, int viewType) {
            super(v);
            switch (viewType){
                case VIEW_TYPES.Header:
                    mHeaderRoot = v;
                    mHeaderTitle = (TextView) v.findViewById(R.id.title);
                    break;
                case VIEW_TYPES.Footer:
                    // Comments
                    mCommentsTitle = (TextView) v.findViewById(R.id.comments_title);
                    mCommentsEditText = (EditText) v.findViewById(R.id.comments_edit_text);

                    // Sub total
                    mSubTotalTitle = (TextView) v.findViewById(R.id.sub_total_title);
                    mSubTotal = (TextView) v.findViewById(R.id.sub_total_value);

                    // Tax
                    mItemsTaxTitle = (TextView) v.findViewById(R.id.order_items_tax_title);
                    mItemsTax = (TextView) v.findViewById(R.id.order_items_tax_value);

                    // Shipping price
                    mItemsShippingTitle = 
                            (TextView) v.findViewById(R.id.order_items_shipping_title);
                    mItemsShipping = (TextView) v.findViewById(R.id.order_items_shipping_value);

                    // Tip
                    mItemsTipTitle = (TextView) v.findViewById(R.id.order_items_tip_title);
                    mItemsTipCurrencySign =
                            (TextView) v.findViewById(R.id.order_items_tip_currency_sign);
                    mItemsTip = (EditText) v.findViewById(R.id.order_items_tip_value);

                    mFooterRoot = v;
                    break;
                case VIEW_TYPES.Normal:
                default:
                    // The layout's views must be EllipsizingTextView, or this cast throws
                    // ClassCastException.
                    mTitle = (EllipsizingTextView)v.findViewById(R.id.title);
                    mSubOptionDescription =
                            (EllipsizingTextView)v.findViewById(R.id.sub_options_description);
                    mItemPrice = (TextView)v.findViewById(R.id.price);
                    mRoot = v;
                    mQuantity = (TextView)v.findViewById(R.id.quantity);
                    break;
            }
        }

        /**
         * The index refers to the item list without the header offset; newPrice is the total
         * including shipping.
         */
        public interface OnOrderClickListener {
            void onOrderItemSelected(IOrderingPageData.IOrderingFeedItemData item, int index);
            void onPriceUpdate(float newPrice);
        }
    }
}
