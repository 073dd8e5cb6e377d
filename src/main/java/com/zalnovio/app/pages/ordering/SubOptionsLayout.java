/*
 * Builds a vertical ordering form for one feed item: a quantity stepper first, then one tappable
 * row per sub-option, then an optional comments box. populateSubOptions must be called before
 * anything else, because it stores the item data, context, translation overrides and listener that
 * every later step reads. Tapping a sub-option row opens an AlertDialog. The dialog is
 * single-choice or multi-choice depending on the sub-option, writes each choice straight into the
 * item objects, and refreshes the row's summary text when Done is pressed. Each accepted quantity
 * change and each selection change notifies the IItemChangeListener, so a host can recompute
 * prices.
 */
package com.zalnovio.app.pages.ordering;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SubOptionsLayout extends LinearLayout implements View.OnClickListener {

    public static final String LMS_QUANTITY_KEY = "{$OrderingQuantity}";
    public static final String LMS_COMMENTS_KEY = "{$OrderingComments}";
    private static final String LMS_ITEM_COMMENTS_HINT = "{$OrderingItemCommentsHint}";
    public static final String LMS_CLEAR_KEY = "{$OrderingSelectionClear}";
    public static final String LMS_DONE_KEY = "{$OrderingSelectionDone}";
    public static final String LMS_SELECT_DEFAULT_VALUE = "{$OrderingSelectionDefaultValue}";
    public static final String LMS_BUTTON_OK = "{$ButtonOk}";
    /**
     * Sub-options of the current feed item, in display order. A row's tag is its position in this
     * list, so onClick can look the sub-option up by index.
     */
    ArrayList<IOrderingPageData.ISubOption> mSubOptions;
    private List<RelativeLayout> mSubOptionLayouts;
    private ArrayList<ArrayAdapter<IOrderingPageData.ISubOptionItem>> mAdapters;
    private IOrderingPageData.IOrderingFeedItemData mFeedItemData;
    private Context mContext;
    private JSONObject mOverrideTranslation;
    /**
     * Set only when comments were requested in populateSubOptions; getComments reads its text.
     */
    private EditText mCommentsEditText;
    private boolean mAddComments;
    /**
     * Pixel size resolved once from text_size_0 and passed to every OrderingUtils price-formatting
     * call, so dialog lists and row summaries share one price text size.
     */
    private int mSubOptionItemPriceTextSize;
    private IItemChangeListener mItemChangeListener;

    public SubOptionsLayout(Context context) {
        super(context);
    }

    public SubOptionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubOptionsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores all inputs before buildLayout runs, since the building steps and the click handlers
     * read these fields rather than parameters.
     */
    public void populateSubOptions(IOrderingPageData.IOrderingFeedItemData feedItemData, Context context, JSONObject overrideTranslation, final boolean addComments, IItemChangeListener itemChangeListener) {
        mItemChangeListener = itemChangeListener;
        mFeedItemData = feedItemData;
        mSubOptions = feedItemData.getSubOptions();
        mContext = context;
        mOverrideTranslation = overrideTranslation;
        mAddComments = addComments;
        mSubOptionItemPriceTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_0);
        buildLayout();
    }

    /**
     * Children are appended in a fixed order: quantity row, then one row per sub-option in list
     * order, then the comments box if enabled.
     */
    private void buildLayout() {
        mSubOptionLayouts = new ArrayList<>();
        mAdapters = new ArrayList<>();
        addQuantity();
        for (IOrderingPageData.ISubOption subOption : mSubOptions) {
            LayoutInflater li = LayoutInflater.from(mContext);
            // The RTL flag picks a mirrored layout. The view is inflated with no parent and
            // attached by addView below.
            View subOptionLayout = li.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_sub_options_layout_rtl : R.layout.ordering_sub_options_layout, null, false);
            TextView name = (TextView) subOptionLayout.findViewById(R.id.name);

            RelativeLayout selectionLayout = (RelativeLayout) subOptionLayout.findViewById(R.id.selection_layout);
            TextView selection = (TextView) subOptionLayout.findViewById(R.id.selection);
            mSubOptionLayouts.add(selectionLayout);
            // One layout is added per sub-option, so indexOf returns the sub-option's position;
            // for example, the third sub-option's row gets tag 2, which onClick uses with
            // mSubOptions.get.
            selectionLayout.setTag((mSubOptionLayouts.indexOf(selectionLayout)));
            selectionLayout.setOnClickListener(this);
            int id = Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_checked_text_view_rtl : R.layout.ordering_checked_text_view;
            ArrayList<IOrderingPageData.ISubOptionItem> items = subOption.getItems();
            ArrayList<IOrderingPageData.ISubOptionItem> adapterItems = new ArrayList<>();
            for (IOrderingPageData.ISubOptionItem item : items) {
                adapterItems.add(item);
            }
            // The adapter wraps a fresh list holding the same item objects, so later changes to
            // the sub-option's own list do not affect it.
            ArrayAdapter<IOrderingPageData.ISubOptionItem> adapter = new ArrayAdapter<>(mContext, id, adapterItems);
            mAdapters.add(adapter);
            name.setText(subOption.getName());
            addView(subOptionLayout);
            // Shows either the current selection with prices or the translated placeholder when
            // nothing is selected.
            markSelected(selection, subOption);
        }
        addComments();
        // Colors are applied once, after every row has been added, so they reach the whole tree.
        LayoutApplier.getInstance().applyColors(this);
    }

    /**
     * Adds a stepper that keeps the item quantity between 1 and 20. The displayed text is the
     * working value, and each accepted step is written back to the feed item.
     */
    private void addQuantity() {
        LayoutInflater li = LayoutInflater.from(mContext);
        View view = li.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_quantity_layout_rtl : R.layout.ordering_quantity_layout, null, false);
        final TextView name = (TextView) view.findViewById(R.id.name);
        ILocalization localization = Injector.getInstance().inject(ILocalization.class);
        String translatedName = localization.getTranslatedString(LMS_QUANTITY_KEY, mOverrideTranslation, null);

        name.setText(translatedName);

        final TextView selectionTextView = (TextView) view.findViewById(R.id.selection);
        final int quantity = mFeedItemData.getQuantity();
        selectionTextView.setText(String.valueOf(quantity));


        final ImageView decrease = (ImageView) view.findViewById(R.id.decrease);
        final ImageView increase = (ImageView) view.findViewById(R.id.increase);

        // Sets the initial button states from the stored quantity; for example, quantity 1
        // disables decrease, and 20 disables increase.
        enableDecreaseButton(quantity, decrease);
        enableIncreaseButton(quantity, increase);

        decrease.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current value is parsed from the TextView on each tap, so the label must
                // always hold a plain integer.
                int q = Integer.parseInt(selectionTextView.getText().toString());
                q--;

                // Example: at 2, q becomes 1, which is accepted, saved and reported, and then
                // decrease is disabled because 1 is not above 1. From 1, q would become 0, which
                // is rejected, and nothing changes.
                if (q >= 1) {
                    selectionTextView.setText(String.valueOf(q));
                    mFeedItemData.setQuantity(q);
                    fireItemChangedEvent();
                    enableDecreaseButton(q, decrease);
                }
                // Runs even when the step was rejected; because q is now one lower, increase
                // becomes enabled whenever q is below 20.
                enableIncreaseButton(q, increase);
            }
        });

        increase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                int q = Integer.parseInt(selectionTextView.getText().toString());
                q++;

                // Example: from 19, q becomes 20, which is accepted, and increase is then
                // disabled. From 20, q would be 21, which is rejected, and increase stays
                // disabled.
                if (q <= 20) {
                    selectionTextView.setText(String.valueOf(q));
                    mFeedItemData.setQuantity(q);
                    fireItemChangedEvent();
                    // Any accepted increase leaves q at 2 or more, so decrease can be enabled
                    // without checking.
                    decrease.setEnabled(true);
                }
                enableIncreaseButton(q, increase);
            }
        });

        LayoutApplier.getInstance().applyColors(view);
        addView(view);
    }

    /**
     * Decrease is enabled only while the quantity is above the minimum of 1.
     */
    private void enableDecreaseButton(int q, ImageView decrease) {
        if (q > 1) {
            decrease.setEnabled(true);
        } else {
            decrease.setEnabled(false);
        }
    }

    /**
     * Increase is enabled only while the quantity is below the maximum of 20.
     */
    private void enableIncreaseButton(int q, ImageView increase) {
        if (q < 20) {
            increase.setEnabled(true);
        } else {
            increase.setEnabled(false);
        }
    }

    /**
     * The field is prefilled with the item's stored comments, so reopening an item shows what was
     * typed before.
     */
    private void addComments() {
        if (mAddComments) {
            LayoutInflater li = LayoutInflater.from(mContext);
            View view = li.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_sub_options_comments_layout_rtl : R.layout.ordering_sub_options_comments_layout, null, false);
            TextView title = (TextView) view.findViewById(R.id.comments_title);
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            String translatedComments = localization.getTranslatedString(LMS_COMMENTS_KEY, mOverrideTranslation, null);
            String translatedHint = localization.getTranslatedString(LMS_ITEM_COMMENTS_HINT, mOverrideTranslation, null);
            title.setText(translatedComments);
            mCommentsEditText = (EditText) view.findViewById(R.id.comments_edit_text);
            mCommentsEditText.setHint(translatedHint);
            String comments = mFeedItemData.getComments();
            mCommentsEditText.setText(comments);
            addView(view);
        }
    }

    @Override
    public void onClick(final View v) {
        // v is the tapped selection layout; its tag is the Integer index set in buildLayout.
        final int subOptionIndex = (Integer) v.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final IOrderingPageData.ISubOption subOption = mSubOptions.get(subOptionIndex);
        builder.setTitle(subOption.getName());
        final ArrayList<IOrderingPageData.ISubOptionItem> subOptionItems = subOption.getItems();
        if (subOption.isSingleSelection()) {
            // -1 tells the dialog to open with no item checked.
            int checkedItem = -1;
            for (int i = 0; i < subOptionItems.size(); i++) {
                IOrderingPageData.ISubOptionItem subOptionItem = subOptionItems.get(i);
                // Items the user has changed follow their user selection, and the others follow
                // their default flag. The loop stops at the first match, so only one item is
                // checked.
                if (subOptionItem.isChangeBuyUser()) {
                    if (subOptionItem.getUserSelection() == IOrderingPageData.ISubOptionItem.UserSelection.SELECTED) {
                        checkedItem = i;
                        break;
                    }
                } else if (subOptionItem.isSelectedByDefault()) {
                    checkedItem = i;
                    break;
                }
            }
            builder.setSingleChoiceItems(OrderingUtils.getNamesWithPricesArray(mSubOptionItemPriceTextSize, subOption.getItems(), mFeedItemData.getCurrencySign()), checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (subOption.isSingleSelection()) {
                        // Clears every item, then selects the tapped one, so exactly one item
                        // stays selected. The row label only changes when Done is pressed.
                        for (IOrderingPageData.ISubOptionItem subOptionItem : subOptionItems) {
                            subOptionItem.setUserSelection(IOrderingPageData.ISubOptionItem.UserSelection.DESELECTED);
                        }
                        subOptionItems.get(which).setUserSelection(IOrderingPageData.ISubOptionItem.UserSelection.SELECTED);
                        fireItemChangedEvent();
                    }

                }
            });
        } else {
            // Each entry is worked out independently with the same user-then-default rule, so
            // several items can start checked.
            boolean checkedItems[] = new boolean[subOptionItems.size()];
            for (int i = 0; i < subOptionItems.size(); i++) {
                checkedItems[i] = false;
                IOrderingPageData.ISubOptionItem subOptionItem = subOptionItems.get(i);
                if (subOptionItem.isChangeBuyUser()) {
                    if (subOptionItem.getUserSelection() == IOrderingPageData.ISubOptionItem.UserSelection.SELECTED) {
                        checkedItems[i] = true;
                    }
                } else if (subOptionItem.isSelectedByDefault()) {
                    checkedItems[i] = true;
                }
            }
            builder.setMultiChoiceItems(OrderingUtils.getNamesWithPricesArray(mSubOptionItemPriceTextSize, subOption.getItems(), mFeedItemData.getCurrencySign()), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Each toggle is written into the item at once and reported, so it stays in
                    // the data even if the dialog closes without Done.
                    subOptionItems.get(which).setUserSelection(isChecked ? IOrderingPageData.ISubOptionItem.UserSelection.SELECTED : IOrderingPageData.ISubOptionItem.UserSelection.DESELECTED);
                    fireItemChangedEvent();
                }
            });
        }

        // The buttons are set on the built dialog and not on the builder; this uses the Done and
        // Clear labels fetched just below.
        AlertDialog mMultiSelectionDialog = builder.create();
        String clear = Utils.Strings.getTranslatedText(LMS_CLEAR_KEY, mOverrideTranslation, null);
        String done = Utils.Strings.getTranslatedText(LMS_DONE_KEY, mOverrideTranslation, null);

        mMultiSelectionDialog.setButton(AlertDialog.BUTTON_POSITIVE, done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row's summary TextView is found inside the tapped layout v and redrawn from
                // the updated sub-option.
                TextView selection = (TextView) v.findViewById(R.id.selection);
                markSelected(selection, subOption);
            }
        });
        mMultiSelectionDialog.setButton(AlertDialog.BUTTON_NEGATIVE, clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clear removes every selection in this sub-option, resets the label to the
                // placeholder, and reports the change.
                subOption.deselectAllItems();
                TextView selection = (TextView) v.findViewById(R.id.selection);
                Utils.Strings.setTranslatedString(selection, LMS_SELECT_DEFAULT_VALUE, mOverrideTranslation);
                fireItemChangedEvent();
            }
        });

        mMultiSelectionDialog.show();
    }

    /**
     * The listener is optional; with none set, changes are only stored in the item data.
     */
    private void fireItemChangedEvent() {
        if (mItemChangeListener != null) {
            mItemChangeListener.onSelectionChanged();
        }
    }

    /**
     * An empty selection shows the translated placeholder. A single-selection sub-option shows its
     * one selected item, and a multi-selection one shows the joined names with prices of all
     * selected items.
     */
    private void markSelected(TextView selection, IOrderingPageData.ISubOption subOption) {
        if (subOption.isEmptySelection()) {
            Utils.Strings.setTranslatedString(selection, LMS_SELECT_DEFAULT_VALUE, mOverrideTranslation);
        } else {
            if (subOption.isSingleSelection()) {
                IOrderingPageData.ISubOptionItem item = subOption.getSelectedItem();
                selection.setText(OrderingUtils.getNameWithPrice(mSubOptionItemPriceTextSize, item, mFeedItemData.getCurrencySign()));

            } else {
                selection.setText(OrderingUtils.getNamesWithPrices(mSubOptionItemPriceTextSize, subOption.getSelectedItems(), mFeedItemData.getCurrencySign()));
            }
        }
    }

    /**
     * Valid only after populateSubOptions was called with addComments true, since that is the only
     * path that creates the EditText.
     */
    public String getComments() {
        return mCommentsEditText.getText().toString();
    }

    public interface IQuantityChangeListener {
        void onSelectionChanged();
    }

    /**
     * Called after each accepted quantity step, each dialog selection and each Clear.
     */
    public interface IItemChangeListener {
        void onSelectionChanged();
    }
}
