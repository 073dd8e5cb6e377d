/*
 * Shows a dialog for setting up one ordering item before it is added to an order or updated in it.
 * The constructor inflates the RTL or LTR layout and fills the header with name, image and base
 * price. It then embeds a SubOptionsLayout with comments enabled and wires the action, delete and
 * dismiss controls to an optional ItemActionButtonListener. Every sub-option or quantity change
 * calls populateAddItemPrice, which refreshes the total shown on the action button. In add mode,
 * the action first plays an animation that shrinks and fades the content toward a point near the
 * bottom of the screen, and only then calls the listener and closes the dialog.
 */
package com.zalnovio.app.pages.ordering;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.animation.TensionInterpolator;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import org.json.JSONObject;

public class SubOptionsSelectionDialog extends Dialog {


    private static final String LMS_UPDATE_KEY = "{$OrderingUpdate}";
    private static final String LMS_ADD_KEY = "{$OrderingAddOption}";
    /**
     * The item being edited; SubOptionsLayout and the action button write quantity, selections and
     * comments into it directly.
     */
    private final IOrderingPageData.IOrderingFeedItemData mEntry;
    private final boolean mUpdateMode;
    private final SubOptionsLayout mSubOptionsLayout;
    private TextView mItemPriceView;
    private ItemActionButtonListener mListener = null;
    /**
     * Height used as the animation's vertical extent; it stays 0 unless setContainerHeight is
     * called, and then the screen height is used.
     */
    private int mContainerHeight;
    private TextView mAddItemPriceView;

    public SubOptionsSelectionDialog(Context context, int theme, IOrderingPageData.IOrderingFeedItemData orderingFeedItemData, JSONObject overrideTranslation, boolean updateMode, ItemActionButtonListener listener) {
        super(context, theme);
        // The title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEntry = orderingFeedItemData;
        mListener = listener;
        mUpdateMode = updateMode;
        final boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();

        setContentView(isRtl ? R.layout.ordering_sub_options_selection_dialog_rtl : R.layout.ordering_sub_options_selection_dialog);

        mSubOptionsLayout = (SubOptionsLayout) findViewById(R.id.sub_options_layout);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.sub_options_scroll_view);
        // Runs before populateSubOptions, so the first total reflects the item's state when the
        // dialog opens.
        buildUILayout();
        LinearLayout actionButton = (LinearLayout) findViewById(R.id.item_action_button_layout);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed comments are copied into the entry before any listener callback, in
                // both modes.
                String comments = mSubOptionsLayout.getComments();
                mEntry.setComments(comments);
                if (mListener != null) {
                    if (mUpdateMode) {
                        mListener.OnUpdateButtonClicked();
                        dismiss();
                    } else {
                        // A transparent window background leaves only the content visible while it
                        // animates away.
                        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // Disabled so a second tap cannot start another animation or a second add.
                        v.setEnabled(false);


                        startFoldingViewAnimation(getContext(), findViewById(R.id.root_layout), new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The add is reported only when the fade ends, at about 500 ms (a
                                // 400 ms delay plus 100 ms).
                                mListener.OnAddButtonClicked();
                                dismiss();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                }
            }
        });

        ImageView deleteButton = (ImageView) findViewById(R.id.trash_icon);
        TextView actionButtonText = (TextView) findViewById(R.id.item_action_button);
        // Update mode labels the button Update and shows a trash icon for delete; add mode labels
        // it Add and hides the icon.
        if (mUpdateMode) {
            Utils.Strings.setTranslatedString(actionButtonText, LMS_UPDATE_KEY, overrideTranslation);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnDeleteButtonClicked();
                        dismiss();
                    }
                }
            });

        } else {
            Utils.Strings.setTranslatedString(actionButtonText, LMS_ADD_KEY, overrideTranslation);
            deleteButton.setVisibility(View.GONE);
        }

        ImageView dismissImage = (ImageView) findViewById(R.id.dismiss_image);
        dismissImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubOptionsSelectionDialog.this.dismiss();
            }
        });

        // With more than one sub-option, the scroll area is given a fixed height of 295 dp.
        if (mEntry.getSubOptions().size() > 1) {
            scrollView.getLayoutParams().height = Utils.UI.convertDpToPx(295);
        }

        // Posted so it runs after the constructor has finished filling the layout, and the content
        // starts scrolled to the top.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        }, 10);


        // Comments are always enabled here, so getComments in the action handler has a field to
        // read.
        mSubOptionsLayout.populateSubOptions(mEntry, context, overrideTranslation, true, new SubOptionsLayout.IItemChangeListener() {
            @Override
            public void onSelectionChanged() {
                populateAddItemPrice();
            }
        });

        View rootLayout = findViewById(R.id.root_layout);
        LayoutApplier.getInstance().applyColors(rootLayout);

        // Records whether any sub-option already had a selection when the dialog opened.
        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
                category(0).
                action(24).
                itemId(mEntry.getId()).type(0).isDataSelected(isAnyOptionSelected()).build());

    }

    /**
     * Shows the total price times the quantity on the action button. For example, a total of 4.5
     * and a quantity of 3 give 13.5, which is formatted and prefixed with the currency sign. When
     * the total or the product is zero or NaN, the existing text is left unchanged.
     */
    private void populateAddItemPrice() {
        double price = mEntry.getTotalPricingValue();
        if (price != 0 && !Double.isNaN(price)) {
            int quantity = mEntry.getQuantity();
            price *= quantity;
            if (price != 0 && !Double.isNaN(price)) {
                ILocalization localization = Injector.getInstance().inject(ILocalization.class);
                String priceString = localization.formatNumber((float) price);
                String currencySign = mEntry.getCurrencySign();
                Utils.Strings.setTextToTextView(currencySign + priceString, mAddItemPriceView);
            }
        }
    }

    private void buildUILayout() {
        EllipsizingTextView name = (EllipsizingTextView) findViewById(R.id.name);
        mItemPriceView = (TextView) findViewById(R.id.price);
        mAddItemPriceView = (TextView) findViewById(R.id.item_action_price);
        Utils.Strings.setTextToTextView(mEntry.getName(), name);
        ImageView image = (ImageView) findViewById(R.id.image);
        ImageView defaultImage = (ImageView) findViewById(R.id.default_image);
        String imageUrl = mEntry.getThumbnailImage();
        // A blank URL shows the default image instead of loading one.
        if (Utils.Strings.isBlankString(imageUrl)) {
            defaultImage.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().loadImage(image, imageUrl);
            defaultImage.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
        }
        populatePrice();
        populateAddItemPrice();
    }

    /**
     * The base price is hidden entirely when it is zero or NaN.
     */
    private void populatePrice() {
        String currencySign = mEntry.getCurrencySign();
        double priceValue = mEntry.getPriceValue();
        if (priceValue != 0 && !Double.isNaN(priceValue)) {
            mItemPriceView.setVisibility(View.VISIBLE);
            final ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            String price = localization.formatNumber((float) priceValue);
            String priceText = currencySign + price;
            mItemPriceView.setText(priceText);
        } else {
            mItemPriceView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true at the first sub-option with a selection, and false when none has one or the
     * list is empty.
     */
    public boolean isAnyOptionSelected() {
        for (IOrderingPageData.ISubOption subOption : mEntry.getSubOptions()) {
            if (!subOption.isEmptySelection()) {
                return true;
            }
        }
        return false;
    }

    public static interface ItemActionButtonListener {
        public void OnUpdateButtonClicked();

        public void OnAddButtonClicked();

        public void OnDeleteButtonClicked();
    }

    public void setContainerHeight(int height) {
        mContainerHeight = height;
    }

    private void startFoldingViewAnimation(Context context, View view, Animator.AnimatorListener animatorListener) {

        // With the pivot at the top-left corner, the view shrinks toward that corner as it moves.
        view.setPivotX(0);
        view.setPivotY(0);
        Point point = Utils.UI.getScreenDimensions(context, null, null);
        // Example: on a screen 1080 px wide, halfWidth is 540, and targetX is 540 plus 30 dp in
        // pixels; targetY is the height minus 40 dp. The integer division means an odd width such
        // as 1081 also gives 540.
        float screenHeight = mContainerHeight > 0 ? mContainerHeight : point.y;
        float halfWidth = point.x / 2;
        float targetX = halfWidth + Utils.UI.convertDpToPx(30);
        float targetY = screenHeight - Utils.UI.convertDpToPx(40);
        ViewPropertyAnimator animator = view.animate();
        animator
                .setDuration(500)
                .setInterpolator(new TensionInterpolator())
                .translationX(targetX)
                .translationY(targetY)
                .scaleX(0)
                .scaleY(0);
        // The fade covers the last 100 ms of the 500 ms move, and the caller's listener is
        // attached to this fade and not to the move.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0);
        alphaAnimator
                .setDuration(100)
                .setStartDelay(400);
        alphaAnimator.setInterpolator(new AccelerateInterpolator());
        alphaAnimator.addListener(animatorListener);
        alphaAnimator.start();
    }

}
