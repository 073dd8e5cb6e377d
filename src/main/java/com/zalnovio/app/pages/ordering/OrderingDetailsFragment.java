/*
 * Shows the details screen for a single feed item and lets the user configure it and add it to the
 * order. onCreate takes the entry from the active feed's current item through cloneData.
 * onCreateView binds the views, and updateUI then fills the description, related items, price,
 * image pager, footer and sub-options from that entry. Sub-option changes come back through a
 * listener that recomputes the footer price. A footer click writes the comments into the entry,
 * hands it to the controller and pops this fragment off the back stack, while the page's share
 * action shares the same entry.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.OnSizeChangedListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrderingDetailsFragment extends ConduitFragment {

    /**
     * Placeholder keys resolved by Utils.Strings.setTranslatedString, with the feed's custom
     * translation JSON passed as the override.
     */
    private static final String LMS_HTML_TEXT_FAVORITES_SHARE_BUTTON = "{$HtmlTextFavoritesShareButton}";
    private static final String LMS_MORE_FROM_THE_SAME = "{$OrderingMoreFromTheSame}";
    private static final String LMS_READ_MORE = "{$OrderingReadMore}";
    private static final String LMS_READ_LESS = "{$OrderingReadLess}";

    private IOrderingController mController;
    /**
     * Entry shown and edited on this screen; when it is null, updateUI skips all population and
     * the views keep their layout defaults.
     */
    private IOrderingPageData.IOrderingFeedItemData mEntry;
    private TextView mItemName;
    private TextView mItemDescription;
    private TextView mItemPrice;
    private TextView mRelatedItemsHeader;
    private TextView mImagesCounterView;
    private TextView mReadMore;
    private View mImagesMainView;
    private SubOptionsLayout mSubOptionsLayout;
    private View mRelatedItemsMainLayout;
    private View mRelatedItemsLayout;
    private OrderingFooterLayout mFooterLayout;
    private ViewPager mImagesViewPager;
    /**
     * Counter pattern, filled with the 1-based page number and the page count, for example "2/5".
     */
    private final String INDEX_STRING_FORMAT = "%d/%d";
    /**
     * Page the pager currently shows; the gallery opens at this index when an image is clicked.
     */
    private int mCurrentImageIndex;
    /**
     * Both lists are replaced on every image click, so they only hold the arrays built for the
     * latest gallery launch.
     */
    private ArrayList<String> mTitleArray = new ArrayList<String>();
    private ArrayList<String> mDescArray = new ArrayList<String>();


    public OrderingDetailsFragment(IOrderingController controller) {
        mController = controller;
    }

    @Override
    protected void buildActions(IPageEnvironment environment) {
        super.buildActions(environment);
        // Share action with id 3 and priority 1; pressing it shares mEntry as it stands at that
        // moment, including any unsaved edits.
        environment.addAction(new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
            @Override
            public void onActionPressed(IPageEnvironment.Action action) {
                mController.executeShare(getActivity(), mEntry, true);

            }
        }).setActionTitle(LMS_HTML_TEXT_FAVORITES_SHARE_BUTTON, getFeedOverrideTranslation()).setActionId(3)
                .setActionIcon(R.drawable.share)
                .setActionPriority(1).build());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so mEntry is set by the time updateUI reads it; the
        // active feed and its current item are dereferenced without a null check.
        mEntry = mController.getActiveFeed().getCurrentFeedItem().cloneData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RTL flag from IAppData picks between two layouts, and both must contain every id
        // looked up below.
        View layout = inflater.inflate((Injector.getInstance().inject(IAppData.class).isRtl()) ? R.layout.ordering_item_details_rtl :
                R.layout.ordering_item_details
                , container, false);

        mItemName = (TextView) layout.findViewById(R.id.title);
        mItemDescription = (TextView) layout.findViewById(R.id.description);
        mItemPrice = (TextView) layout.findViewById(R.id.price);
        mRelatedItemsMainLayout = layout.findViewById(R.id.ordering_item_related_items_main_layout);
        mRelatedItemsLayout = layout.findViewById(R.id.ordering_item_related_items);
        mRelatedItemsHeader = (TextView)layout.findViewById(R.id.ordering_item_details_related_items_title);
        mReadMore = (TextView)layout.findViewById(R.id.read_more);
        mImagesViewPager = (ViewPager) layout.findViewById(R.id.ordering_item_details_image_pager);
        mImagesCounterView = (TextView) layout.findViewById(R.id.ordering_item_details_image_index);
        mSubOptionsLayout = (SubOptionsLayout)layout.findViewById(R.id.sub_options_layout);
        mImagesMainView = layout.findViewById(R.id.ordering_item_details_image_layout);
        // Population runs before applyColors, so the colours are applied to views that already
        // hold their content and visibility.
        updateUI(layout);
        LayoutApplier.getInstance().applyColors(layout);

        return layout;
    }


    private void updateUI(final View layout) {
        if (mEntry == null) {
            return;
        }
        mCurrentImageIndex = 0;

        populateDescription();
        handleDescriptionSize();
        populateRelatedItems();
        populatePrice();
        populateImages();
        // The footer is set up before the sub-options, because the sub-options listener calls
        // updateFooterPrice, which dereferences mFooterLayout.
        displayOrderFooter(layout);
        populateSubOptions(layout);
    }

    private void populateSubOptions(final View root){
        // Each sub-option selection change recomputes the footer price from the entry's updated
        // pricing.
        mSubOptionsLayout.populateSubOptions(mEntry, getActivity(), getFeedOverrideTranslation(), true, new SubOptionsLayout.IItemChangeListener() {
                @Override
                public void onSelectionChanged() {
                    updateFooterPrice();
                }
            });
        final EditText commentsEditText = (EditText)root.findViewById(R.id.comments_edit_text);
        commentsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                // The scroll waits 500 ms after focus is gained, so it runs once the layout has
                // settled.
                if (hasFocus)
                    commentsEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ScrollView details = (ScrollView)root.findViewById(R.id.details_scroll_view);
                            // Scrolls to the sub-options bottom minus the comment field's bottom;
                            // for example, 1200 and 300 give a scroll y of 900.
                            details.scrollTo(0, root.findViewById(R.id.sub_options_layout).getBottom()-commentsEditText.getBottom());
                        }
                    }, 500);
            }
        });
    }

    private void updateFooterPrice(){
        // Footer shows the unit total times the quantity; a total pricing value of 12.5 with
        // quantity 3 shows 37.5.
        double itemTotalPrice = mEntry.getTotalPricingValue();
        int orderItemQuantity = mEntry.getQuantity();
        mFooterLayout.setItemTotalPriceValue(itemTotalPrice * orderItemQuantity, mEntry.getCurrencySign());
    }
    private void populateRelatedItems(){

        // The controller fills mRelatedItemsLayout and reports whether anything was added; only
        // then is the section and its translated header shown.
        if(mController.getRelatedItems(mEntry, mRelatedItemsLayout, 4, getActivity())){
            mRelatedItemsMainLayout.setVisibility(View.VISIBLE);
            Utils.Strings.setTranslatedString(mRelatedItemsHeader, LMS_MORE_FROM_THE_SAME, getFeedOverrideTranslation());

        }else{
            mRelatedItemsMainLayout.setVisibility(View.GONE);
        }
    }

    private void populateDescription(){
        final String name = mEntry.getName();
        String description = mEntry.getDescription();
        mItemName.setText(name);
        // A blank description hides the view, and handleDescriptionSize then has nothing to
        // measure.
        if (!Utils.Strings.isBlankString(description)) {
            mItemDescription.setText(description);
            mItemDescription.setVisibility(View.VISIBLE);
        } else {
            mItemDescription.setVisibility(View.GONE);
        }
    }

    private void handleDescriptionSize(){

        // The cast requires the description view in both layouts to be an EllipsizingTextView.
        final EllipsizingTextView descriptionView = ((EllipsizingTextView)mItemDescription);
        descriptionView.setOnSizeChangedListener(new OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h) {
                final int maxLinesDisplay = getResources().getInteger(R.integer.ordering_item_description_lines_max);
                // The line count is only known once a text layout exists; until then the listener
                // stays registered and waits for the next size change.
                if(mItemDescription.getLayout() != null) {
                    // Descriptions longer than the integer resource are clamped to it, and a Read
                    // more link with 14 dp vertical padding is shown; shorter ones hide the link.
                    if (mItemDescription.getLayout().getLineCount() > maxLinesDisplay) {
                        mItemDescription.setMaxLines(maxLinesDisplay);
                        Utils.Strings.setTranslatedString(mReadMore, LMS_READ_MORE, getFeedOverrideTranslation());
                        mReadMore.setVisibility(View.VISIBLE);
                        mReadMore.setPadding(0, Utils.UI.convertDpToPx(14), 0, Utils.UI.convertDpToPx(14));
                        mReadMore.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The current max-lines value tells the state: equal to the limit
                                // means collapsed, so the click expands the view to
                                // Integer.MAX_VALUE and relabels the link Read less, and the next
                                // click reverses it.
                                if (maxLinesDisplay == mItemDescription.getMaxLines()) {
                                    Utils.Strings.setTranslatedString(mReadMore, LMS_READ_LESS, getFeedOverrideTranslation());
                                    mItemDescription.setMaxLines(Integer.MAX_VALUE);
                                } else {
                                    Utils.Strings.setTranslatedString(mReadMore, LMS_READ_MORE, getFeedOverrideTranslation());
                                    mItemDescription.setMaxLines(maxLinesDisplay);
                                }
                            }
                        });
                    } else {

                        mReadMore.setVisibility(View.GONE);
                    }
                    // The listener removes itself after the first measured layout, so later size
                    // changes, such as expanding, do not redo this check.
                    descriptionView.setOnSizeChangedListener(null);
                }
            }
        });
    }

    private void populatePrice(){
        final String currencySign = mEntry.getCurrencySign();
        // A price of 0 or NaN hides the price view.
        if (mEntry.getPriceValue() != 0 && !Double.isNaN(mEntry.getPriceValue())) {
            mItemPrice.setVisibility(View.VISIBLE);
            // The currency sign is prepended to the localized number, narrowed to float; "$" and
            // 9.99 give "$" followed by the formatted 9.99.
            String priceTextValue = currencySign +  Injector.getInstance().inject(ILocalization.class).formatNumber((float)mEntry.getPriceValue());
            mItemPrice.setText(priceTextValue);
        } else {
            mItemPrice.setVisibility(View.GONE);
        }
    }

    private void populateImages(){

        final ArrayList<String> imagesArray = mEntry.getImageGallery();
        // A null or empty gallery hides the whole image section and leaves the pager without an
        // adapter.
        if (imagesArray == null || imagesArray.size() == 0) {
            mImagesMainView.setVisibility(View.GONE);
        } else {
            mImagesMainView.setVisibility(View.VISIBLE);
            String[] imagesResArray = new String[imagesArray.size()];
            imagesResArray = imagesArray.toArray(imagesResArray);
            final OrderingImageViewPagerAdapter viewPagerAdapter = new OrderingImageViewPagerAdapter(getActivity(),
                    imagesResArray);
            mImagesViewPager.setAdapter(viewPagerAdapter);
            mImagesViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {
                    // Remembers the selected page for the gallery and refreshes the counter.
                    mCurrentImageIndex = arg0;
                    setImagesCounterText(arg0);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

            viewPagerAdapter.setOnImageViewClickedListener(new OrderingImageViewPagerAdapter.OnImageViewClickedListener()
            {
                @Override
                public void onImageViewClicked() {
                    final String title = mEntry.getName();
                    // Builds one title (the item name) and one empty description for each image,
                    // keeping the three arrays the same length for showGallery.
                    String[] imagesResArray = new String[imagesArray.size()];
                    imagesResArray = imagesArray.toArray(imagesResArray);
                    mTitleArray = new ArrayList<String>();
                    mDescArray = new ArrayList<String>();
                    for(int i = 0; i < imagesArray.size(); i++) {
                        mTitleArray.add(title);
                        mDescArray.add("");
                    }

                    String[] titleArray = new String[mTitleArray.size()];
                    titleArray = mTitleArray.toArray(titleArray);
                    String[] descArray = new String[mDescArray.size()];
                    descArray = mDescArray.toArray(descArray);
                    // Opens the gallery at the pager's current page, with the entry id as the last
                    // argument.
                    Utils.Navigation.showGallery(getActivity(),
                            mCurrentImageIndex,
                            imagesResArray,
                            null,
                            titleArray,
                            descArray,
                            null,
                            null,
                            null,
                            mEntry.getId());
                }
            });
            // Resets the counter to the first page to match mCurrentImageIndex, which updateUI set
            // to 0.
            setImagesCounterText(0);
        }
    }


    private void setImagesCounterText(int index){
        int count = mImagesViewPager.getAdapter().getCount();
        // With fewer than 2 images the counter is blanked; otherwise the 0-based index is shown
        // 1-based, so index 0 of 3 reads "1/3".
        if (2 > count) {
            mImagesCounterView.setText("");
        } else {
            index = index + 1;
            String counterText = String.format(INDEX_STRING_FORMAT, index, count);
            mImagesCounterView.setText(counterText);
        }
    }

    private void displayOrderFooter(View layout){
        mFooterLayout = (OrderingFooterLayout) layout.findViewById(R.id.ordering_footer_layout);
        mFooterLayout.setFragmentType(IOrderingController.FragmentType.ITEM_DETAILS);
        final Order order = mController.getOrder(getActivity());
        // The current order is handed to the footer only when it exists and is not empty.
        if(order != null && !order.isEmpty()) {
            mFooterLayout.setOrder(order);
        }
        mFooterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the comments from the sub-options layout into the entry before adding it,
                // then leaves the screen at once.
                String comment = mSubOptionsLayout.getComments();
                mEntry.setComments(comment);
                addItemToOrder();
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }

        });

        mFooterLayout.setVisibility(View.VISIBLE);
        // The footer stays visible, but it is enabled only when the controller reports the payment
        // provider as supported.
        mFooterLayout.setEnabled(mController.isPaymentProviderSupported());
        updateFooterPrice();
    }

    protected JSONObject getFeedOverrideTranslation() {
        // Custom translation JSON of the active feed, used to override the translated placeholder
        // strings.
        return mController.getActiveFeed().getCustomTranslation();
    }

    private void addItemToOrder(){
        // The add result is reported in the cart usage event; the order returned by getOrder is
        // dereferenced for its session id without a null check.
        boolean done = mController.addItemToOrder(mEntry, getActivity());
        Utils.Usages.sendCartInteractionUsage(1, mController.getOrder(getActivity()).getSessionId(),
                mController.getActiveFeed().getParentId(), mEntry.getId(), null, done, false, 1);
    }
}
