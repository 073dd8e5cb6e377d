/*
 * Shows the ordering feed as a list of category rows and orderable item rows, with a per-feed
 * header, an empty-state page and an order footer. The base list fragment asks getRowType and
 * getHeaderType for layout keys and looks those keys up in the two view-type maps. It then calls
 * processNewRowType once for each new view and bindRow on every bind. On item rows, the add icon
 * opens a sub-options dialog; adding goes through the shared IOrderingController, and the footer
 * is then rebuilt from that controller's current order. The same controller supplies the active
 * feed used by the empty page and by usage events.
 */
package com.zalnovio.app.pages.ordering;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.ordering.IOrderingController.FragmentType;
import com.zalnovio.app.pages.ordering.SubOptionsSelectionDialog.ItemActionButtonListener;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedItemData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingHeader;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

public class OrderingListFragment extends BaseListFragment<IOrderingFeedData, IOrderingFeedItemData>{
    
    /**
     * Translation keys resolved through Strings.setTranslatedString against the active feed's
     * override translations; the two public ones are the empty-state texts for a top-level feed,
     * the private ones serve the subcategory empty page.
     */
    public static final String LMS_ERROR_NOTHING_TO_ORDER_YET = "{$OrderingErrorNothingToOrderYet}";
    public static final String LMS_ERROR_COME_BACK_SOON = "{$OrderingErrorComeBackSoon}";
    
    private static final String LMS_ERROR_KEEP_ORDERING = "{$OrderingErrorKeepOrdering}";
    private static final String LMS_ERROR_SORRY_NO_PRODUCTS_HERE = "{$OrderingErrorSorryNoProductsHere}";
    private static final String LMS_ERROR_CATEGORY_EMPTY = "{$OrderingErrorCategoryEmpty}";
    
    /**
     * Header type string that marks a top-level feed; getHeaderType treats a null type the same
     * way.
     */
    private static final String TYPE_ROOT = "1";
    
    private static final int LAYOUT_TYPE_ITEM = 0;
    /**
     * Items use key 0, while root headers and category rows both use key 1, because
     * LAYOUT_TYPE_CATEGORY is assigned LAYOUT_TYPE_ROOT.
     */
    private static final int LAYOUT_TYPE_ROOT = LAYOUT_TYPE_ITEM + 1;
    private static final int LAYOUT_TYPE_CATEGORY = LAYOUT_TYPE_ROOT;
    
    // header type used for headers of non-root feeds
    private static final int HEADER_TYPE_CATEGORY = 0;
    
    /**
     * Reassigned each time getNoItemsView inflates the empty page; it holds that page's
     * description view.
     */
    private TextView mErrorPageDesc;
    private IOrderingController mController;

    public OrderingListFragment(IOrderingController controller) {
        super(controller);
        mController = controller;
    }
    
    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);
    }
    
    @Override
    protected int getLayoutRes() {
        return R.layout.ordering_page_list_view;
    }

    @Override
    protected int getStubId() {
        return R.layout.ordering_feed_display_list;
    }

    @Override
    protected void buildActions(IPageEnvironment environment) {
        //do nothing
    }

    @Override
    public int getRowType(IOrderingFeedItemData rowData, int position) {
        // isItem alone picks the layout: true gives LAYOUT_TYPE_ITEM (0) and false gives
        // LAYOUT_TYPE_CATEGORY (1). processNewRowType and bindRow rely on this same split.
        return rowData.isItem() ? LAYOUT_TYPE_ITEM : LAYOUT_TYPE_CATEGORY;
    }
    
    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        // Maps each row type to a pair of layouts, the second being the right-to-left variant;
        // keys must match the values getRowType returns.
        SparseArray<Pair<Integer, Integer>> options = new SparseArray<Pair<Integer, Integer>>();
        
        Pair<Integer, Integer> category = new Pair<Integer, Integer>(R.layout.ordering_page_list_category, R.layout.ordering_page_list_category_rtl);
        options.put(LAYOUT_TYPE_CATEGORY, category);
        
        Pair<Integer, Integer> item = new Pair<Integer, Integer>(R.layout.ordering_page_list_item, R.layout.ordering_page_list_item_rtl);
        options.put(LAYOUT_TYPE_ITEM, item);
        
        return options;
    }
    
    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        // Both header types map to the same pair of header layouts; they differ only in how
        // bindHeaderView treats them.
        SparseArray<Pair<Integer, Integer>> options = new SparseArray<Pair<Integer, Integer>>();
        
        Pair<Integer, Integer> topLevelHeader = new Pair<Integer, Integer>(R.layout.ordering_list_header, R.layout.ordering_list_header_rtl);
        options.put(LAYOUT_TYPE_ROOT, topLevelHeader);
        
        Pair<Integer, Integer> subHeader = new Pair<Integer, Integer>(R.layout.ordering_list_header, R.layout.ordering_list_header_rtl);
        options.put(HEADER_TYPE_CATEGORY, subHeader);
        
        return options;
    }
    
    @Override
    public int getHeaderType(IOrderingFeedData headerData) {
        // A null or "1" header type gives LAYOUT_TYPE_ROOT (1); any other string, such as "2",
        // gives HEADER_TYPE_CATEGORY (0).
        return headerData.getHeader().getType() == null || headerData.getHeader().getType().equals(TYPE_ROOT) ? LAYOUT_TYPE_ROOT : HEADER_TYPE_CATEGORY;
    }
    
    @Override
    public boolean bindHeaderView(View view, IOrderingFeedData headerData, int headerType) {
        // Root headers are always hidden. Category headers show only when their description is not
        // blank, and get theme colors applied.
        if (headerType == LAYOUT_TYPE_ROOT) {
            view.setVisibility(View.GONE);
        } else {
            IOrderingHeader header = headerData.getHeader();
            TextView description = (TextView) view.findViewById(R.id.description);
            if (Strings.isBlankString(header.getDescription())) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                description.setText(header.getDescription());
            }
            LayoutApplier.getInstance().applyColors(view);
        }
        return false;
    }
    
    @Override
    public boolean isRefreshable() {
        return false;
    }
    
    @Override
    public View getNoItemsView(LayoutInflater inflater, ViewGroup root) {
        View emptyView = inflater.inflate(R.layout.ordering_no_items, root, false);
        ImageView image = (ImageView) emptyView.findViewById(R.id.no_items_image);
        TextView title = (TextView) emptyView.findViewById(R.id.no_items_title);
        mErrorPageDesc = (TextView) emptyView.findViewById(R.id.no_items_description);
        TextView keepOrderingText =(TextView) emptyView.findViewById(R.id.keep_ordering_text);
        
        Strings.setTranslatedString(keepOrderingText, LMS_ERROR_KEEP_ORDERING, getFeedOverrideTranslation());
        
        // The keep ordering button starts hidden; a tap pops the fragment back stack to the
        // previous screen.
        final FrameLayout keepOrderinglayout = (FrameLayout) emptyView.findViewById(R.id.keep_ordering_layout);
        keepOrderinglayout.setVisibility(View.GONE);
        keepOrderinglayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        
        // A feed whose collection id differs from its parent id is treated as a subcategory and
        // gets the category-empty texts plus the keep ordering button. A null active feed, or a
        // feed that is its own parent, gets the top-level texts with no button. The image is the
        // same in both cases.
        IOrderingFeedData activeFeed = mController.getActiveFeed();
        int drawable = R.raw.noitems;
        if (activeFeed != null && !activeFeed.getCollectionId().equals(activeFeed.getParentId())) {        
            keepOrderinglayout.setVisibility(View.VISIBLE);
            
            Strings.setTranslatedString(title, LMS_ERROR_SORRY_NO_PRODUCTS_HERE, getFeedOverrideTranslation());
            Strings.setTranslatedString(mErrorPageDesc, LMS_ERROR_CATEGORY_EMPTY, getFeedOverrideTranslation());
            
        } else {
            Strings.setTranslatedString(title, LMS_ERROR_NOTHING_TO_ORDER_YET, getFeedOverrideTranslation());
            Strings.setTranslatedString(mErrorPageDesc, LMS_ERROR_COME_BACK_SOON, getFeedOverrideTranslation());
        }
        
        ImageLoader.getInstance().loadImage(image, drawable);
        LayoutApplier.getInstance().applyColors(emptyView);
        
        return emptyView;
    }
    
    private static class ItemViewHolder {
        public TextView mName;
        public TextView mPrice;
        public ImageView mImage;
        public ImageView mDefaultImage;
        public TextView mDescription;
        public ImageView mAddIcon;
    }
    
    @Override
    public void processNewRowType(View view, int rowType) {
        // Category rows fill only the name and the two image views. Price, description and add
        // icon stay null in their holder, so bindRow may touch them only for item rows.
        ItemViewHolder holder = new ItemViewHolder();
        holder.mName = (EllipsizingTextView) view.findViewById(R.id.name);
        holder.mImage = (ImageView) view.findViewById(R.id.image);
        holder.mDefaultImage = (ImageView) view.findViewById(R.id.default_image);

        if (rowType == LAYOUT_TYPE_ITEM) {
            holder.mPrice = (TextView) view.findViewById(R.id.price);            
            holder.mDescription = (TextView) view.findViewById(R.id.description);
            holder.mAddIcon = (ImageView) view.findViewById(R.id.add_icon);
        }
        
        // Stored under VIEW_HOLDER_TAG so bindRow can fetch the views without repeating
        // findViewById on every bind.
        view.setTag(VIEW_HOLDER_TAG, holder);
    }
    
    @Override
    public void bindRow(View view, int rowType, final IOrderingFeedItemData feedItemData, int position, ViewGroup parent) {
        ItemViewHolder holder = (ItemViewHolder) view.getTag(VIEW_HOLDER_TAG);
        
        setValueIfNotEmpty(holder.mName, feedItemData.getName());
        
        if (feedItemData.isItem()) {
            // Price shows only when it is neither 0.0 nor NaN. The text is the currency sign
            // followed by the localized number, so 12.5 with sign "$" becomes "$" plus
            // formatNumber(12.5f).
            if (feedItemData.getPriceValue() != 0.0 && !Double.isNaN(feedItemData.getPriceValue())) {
                holder.mPrice.setVisibility(View.VISIBLE);
                double price = feedItemData.getPriceValue();
                String priceStr = "";
                priceStr += feedItemData.getCurrencySign();
                ILocalization localization = Injector.getInstance().inject(ILocalization.class);
                priceStr += localization.formatNumber((float) price);
                setValueIfNotEmpty(holder.mPrice, priceStr);
            } else {
                holder.mPrice.setVisibility(View.GONE);
            }
            
            // Description is hidden first and shown again only when non-blank, so a reused view
            // does not keep showing an earlier item's text.
            holder.mDescription.setVisibility(View.GONE);
            String description = feedItemData.getDescription();
            if (!Utils.Strings.isBlankString(description)) {
                holder.mDescription.setText(description);
                holder.mDescription.setVisibility(View.VISIBLE);
            }
            
            // The add icon is always visible but enabled only when the controller supports the
            // payment provider; a disabled view does not deliver clicks.
            holder.mAddIcon.setEnabled(mController.isPaymentProviderSupported());
            holder.mAddIcon.setVisibility(View.VISIBLE);  
            holder.mAddIcon.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The dialog gets the object returned by cloneData rather than the row's own
                    // data, and that same object is what gets added to the order.
                    final IOrderingFeedItemData orderItem = feedItemData.cloneData();
                    
                    final SubOptionsSelectionDialog builder = new SubOptionsSelectionDialog(getActivity(), R.style.verificationDialogStyle, orderItem, getFeedOverrideTranslation(), false, new ItemActionButtonListener() {
                        
                        @Override
                        public void OnUpdateButtonClicked() {
                            //do nothing
                        }
                        
                        @Override
                        public void OnDeleteButtonClicked() {
                            //do nothing
                        }
                        
                        @Override
                        public void OnAddButtonClicked() {
                            // After adding, the footer is rebuilt from the controller's order so
                            // it reflects the new item.
                            addItemToOrder(orderItem);
                            displayOrderFooter(getView());
                        }
                    });
                    
                    // The dialog is sized against the fragment's current view height.
                    builder.setContainerHeight(OrderingListFragment.this.getView().getHeight());
                    builder.show();
                }
            });
        }
        
        // A blank thumbnail falls back to the default image view; otherwise the image is loaded
        // and the default image is hidden.
        if (Strings.isBlankString(feedItemData.getThumbnailImage())) {
            holder.mImage.setVisibility(View.GONE);
            holder.mDefaultImage.setVisibility(View.VISIBLE);
        } else {
            ImageLoader.getInstance().loadImage(holder.mImage, feedItemData.getThumbnailImage());
            holder.mImage.setVisibility(View.VISIBLE);
            holder.mDefaultImage.setVisibility(View.GONE);
        }
        
        // Runs on every row bind, not once per screen, passing false to the controller.
        mController.displayDeliveryAreasDialog(getActivity(), false);                
    } 
    
    private void addItemToOrder(IOrderingFeedItemData item) {
        // Adds through the controller, then reports a cart interaction usage event. The event
        // carries the order's session id, the active feed's parent id, the item id and the boolean
        // returned by the add. Both the order and the active feed must be non-null here.
        boolean addOrdered = mController.addItemToOrder(item, getActivity());
        Order order = mController.getOrder(getActivity());
        Utils.Usages.sendCartInteractionUsage(1, order.getSessionId(), mController.getActiveFeed().getParentId(), item.getId(), null, addOrdered, false, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // The footer is set up right after the base view is built, so an order already in progress
        // shows as soon as the list opens.
        displayOrderFooter(view);
        
        return view;
    }

    private void displayOrderFooter(View view) {
        final OrderingFooterLayout footerLayout = (OrderingFooterLayout) view.findViewById(R.id.ordering_footer_layout);
        footerLayout.setFragmentType(FragmentType.MAIN);
        
        Order order = mController.getOrder(getActivity());
        
        // The footer stays GONE unless the controller has a non-null, non-empty order. Only then
        // does it receive the order, a bottom padding on the list and a click handler.
        int footerVisibility = View.GONE;
        if (order != null && !order.isEmpty()) {
            footerLayout.setOrder(order);
            footerVisibility = View.VISIBLE;
            
            View adapterView = view.findViewById(R.id.adapter_view);
            // Left, top and right padding are kept; only the bottom changes, to 49dp converted to
            // pixels.
            adapterView.setPadding(adapterView.getPaddingLeft(), adapterView.getPaddingTop(), adapterView.getPaddingRight(), Utils.UI.convertDpToPx(49.0f));
            
            footerLayout.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Usage is sent before navigating to the ORDER step.
                    footerLayout.sendUsage();
                    mController.openNextFragment(getActivity(), FragmentType.ORDER, false);
                }
            });
        }
        footerLayout.setVisibility(footerVisibility);
        
        LayoutApplier.getInstance().applyColors(footerLayout);
    }

    @Override
    public boolean shouldSendItemViewUsage() {
        return false;
    }
}
