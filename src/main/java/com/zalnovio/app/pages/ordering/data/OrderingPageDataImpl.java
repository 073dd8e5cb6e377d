/*
 * Holds the data for an ordering page and parses the server's JSON into a feed, its header, its
 * items and their selectable sub-options. OrderingPageDataImpl wraps one OrderingFeedDataImpl and
 * keeps the page's order, personal details and a delivery-dialog flag. The feed reads its ids and
 * header from the initial JSON. It then parses each server response through the handler from
 * getResponseHandler, which writes payment, delivery and minimum-order data back into the same
 * feed and builds OrderingFeedItemDataImpl entries. Items hold SubOption lists whose SubOptionItem
 * entries mix default selections with user choices, and that selection state drives item totals
 * and the JSON sent back for an order.
 */
package com.zalnovio.app.pages.ordering.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page-level data for ordering: the type parameter ties the page to an ordering feed, while the
 * fields below hold state kept beside the feed rather than inside it.
 */
public class OrderingPageDataImpl extends PageDataImpl<IOrderingPageData.IOrderingFeedData> implements IOrderingPageData {

    public static final String EMPTY_STRING = "";

    /**
     * Set by setDialogDisplayed and read by isDeliveryDialogDisplayed; it starts false and is
     * copied into pages made by cloneData.
     */
    private boolean mDialogDisplayed  = false;
    /**
     * Shared by reference with pages made by cloneData, so changes made through the Order object
     * show in both pages.
     */
    private Order mOrder;
    /**
     * Unlike the order and the dialog flag, cloneData does not copy this into the new page.
     */
    private PersonalDetails mPersonalDetails;

    public OrderingPageDataImpl(JSONObject jsonObject) {
        super(jsonObject);
    }

    public OrderingPageDataImpl(IPageData otherPage) {
        super(otherPage);
    }

    @Override
    protected IOrderingFeedData buildContentData(JSONObject jsonObject) {
        // A null JSON object yields no feed at all rather than a feed with empty fields.
        return jsonObject != null ? new OrderingFeedDataImpl(jsonObject) : null;
    }

    @Override
    public IOrderingFeedData createFeed(IOrderingFeedItemData item) {
        // Builds a feed from a single item through the private item constructor, so the feed's ids
        // and header come from that item; a null item gives null.
        return item != null ? new OrderingFeedDataImpl(item) : null;
    }
    
    @Override
    public IOrderingPageData cloneData(IOrderingFeedData newFeed) {
        // The copy constructor carries over what the base class keeps; the two fields below are
        // private to this class, so they are copied by hand before the new feed is added.
        OrderingPageDataImpl newPage = new OrderingPageDataImpl(this);
        newPage.mDialogDisplayed = mDialogDisplayed;
        newPage.mOrder = mOrder;
        // newFeed is added as passed, without cloning, so the caller's feed object becomes part of
        // the new page.
        newPage.addFeed(newFeed);
        return newPage;
    }

    @Override
    public void setDialogDisplayed(boolean isDisplayed) {
        mDialogDisplayed = isDisplayed;
    }

    @Override
    public boolean isDeliveryDialogDisplayed() {
        return mDialogDisplayed;
    }
    
    @Override
    public void setOrder(Order order) {
        mOrder = order;
    }
    
    @Override
    public Order getOrder() {
        return mOrder;
    }
    
    @Override
    public PersonalDetails getPersonalDetails() {
        return mPersonalDetails;
    }
    
    @Override
    public void setPersonalDetails(PersonalDetails details) {
        mPersonalDetails = details;
    }

    /**
     * Feed for one ordering collection. Its header comes from the initial JSON or from an item,
     * and the response handler fills in payment providers, taxes, delivery details and the minimum
     * order as responses arrive.
     */
    public static class OrderingFeedDataImpl extends PageFeedImpl<IOrderingHeader, IOrderingFeedItemData>
            implements IOrderingFeedData {
        private String TAG = getClass().getSimpleName();
        private static final String ID_KEY = "id";
        private static final String HEADER_KEY = "header";
        private static final String DESCRIPTION_KEY = "description";
        private static final String NAME_KEY = "name";
        private static final String TYPE_KEY = "type";
        private static final String ITEMS_KEY = "items";
        private static final String PAYMENT_KEY = "payment";
        private static final String META_KEY = "meta";
        private static final String IMAGES_KEY = "images";
        private static final String CURRENCY_SIGN_KEY = "currencySign";
        private static final String DELIVERY_AREAS_KEY = "areas";
        private static final String DELIVERY_HOURS_KEY = "hours";
        private static final String DELIVERY_PHONE_KEY = "phone";
        private static final String ALLOW_PICKUP_KEY = "allowPickup";
        private static final String TAXES_KEY = "taxes";
        private static final String VALUE_KEY = "value";
        private static final String IS_FIXED_AMOUNT_KEY = "isFixedAmount";
        private static final String DATA_KEY = "data";
        public static final String MINIMUM_ORDER_KEY = "minimumOrder";
        private static final String PROVIDERS_KEY = "providers";
        private static final String ORDERING_CLIENT_ITEM_GET = "ORDERING_CLIENT_ITEM_GET";

        /**
         * The delivery fields are replaced only when a response carries a deliveryDetails object;
         * otherwise they keep their last values.
         */
        private String mDeliveryAreas;
        private String mDeliveryHours;
        private String mDeliveryPhone;
        private boolean mAllowPickup;
        /**
         * Set by addPaymentDataToFeed while the provider map is still null, and passed to each
         * item the response handler builds; the header keeps its own, separate currency sign.
         */
        private String mCurrencySign;
        /**
         * Keyed by each provider's getProviderType; stays null until a payment object with a
         * providers array has been parsed, and clone shares this same map object.
         */
        private HashMap<Integer, OrderingPaymentProvider> mPaymentProvidersMap;
        /**
         * Both ids start equal when read from params, but extractDataFromItem can set them to
         * different values; getParams sends mParentId as itemId.
         */
        private String mCollectionId = null;
        private String mParentId = null;
        private static final String ITEM_ID_KEY = "itemId";
        /**
         * Created lazily by getResponseHandler and reused for every later call.
         */
        private   IResponseHandler<IOrderingHeader, IOrderingFeedItemData> mParseResponder = null;
        private static final String PARAMS_KEY = "params";
        /**
         * Tax and shipping amounts with their fixed-amount flags; each keeps its value when a
         * matching tax entry omits it.
         */
        private double mShippingPrice = 0.0d;
        private double mTaxPrice = 0.0d;
        private boolean mIsShippingPriceFixed = false;
        private boolean mIsTaxPriceFixed = false;
        /**
         * Keeps its previous value when a response has no minimumOrder, so it stays zero until one
         * arrives.
         */
        private double mMinimumOrder = 0.0d;
        /**
         * Type codes matched against the type field of each taxes entry; entries with any other
         * code are ignored.
         */
        private static final int TYPE_SHIPPING = 1;
        private static final int TYPE_TAX = 2;


        /**
         * The parsing below runs only for a non-null object; with null, as clone passes, the
         * caller must set mHeaderData itself.
         */
        public OrderingFeedDataImpl(JSONObject jsonObject) {
            super(jsonObject);
            if (jsonObject != null) {
                // The collection id comes from params.id and also seeds mParentId, which getParams
                // later sends.
                JSONObject params = jsonObject.optJSONObject(PARAMS_KEY);
                if (null != params) {
                    mCollectionId = ParseUtils.getStringValueNotNull(params, ID_KEY);
                    mParentId = mCollectionId;
                }
                
                // The currency sign stays empty unless the JSON has a payment object, and even
                // then it is read from the top-level meta object rather than from payment.
                String currencySign = "";
                JSONObject payment = jsonObject.optJSONObject(PAYMENT_KEY);
                if (null != payment) {
                    JSONObject meta = jsonObject.optJSONObject(META_KEY);
                    if (null != meta) {
                        currencySign = ParseUtils.getStringValueNotNull(meta, CURRENCY_SIGN_KEY);
                    }
                }
                
                OrderingFeedHeader data = new OrderingFeedHeader();
                data.mName = ParseUtils.getStringValueNotNull(jsonObject, NAME_KEY);
                data.mDescription = ParseUtils.getStringValueNotNull(jsonObject, DESCRIPTION_KEY);
                data.mCurrencySign = currencySign;
                // meta is read a second time here because the earlier read only happens when
                // payment exists.
                JSONObject meta = jsonObject.optJSONObject(META_KEY);
                if(meta!=null) {
                    JSONObject image = meta.optJSONObject(IMAGES_KEY);
                    // The header image is the header string found under meta.images.
                    data.mHeaderImage = ParseUtils.getStringValueNotNull(image, HEADER_KEY);                    
                }
                mHeaderData = data;
            }
        }       
        
        @Override
        protected void getParams(JSONObject requestData) throws JSONException {
            // The request carries mParentId under itemId, so whichever id was last stored there
            // decides what the server is asked for.
            requestData.put(ITEM_ID_KEY, mParentId);
        }
        
        @Override
        public String getDeliveryAreas() {
            return mDeliveryAreas;
        }

        @Override
        public String getDeliveryHours() {
            return mDeliveryHours;
        }

        @Override
        public String getDeliveryPhone() {
            return mDeliveryPhone;
        }
        
        @Override
        public double getShippingPrice() {
            return mShippingPrice;
        }
        
        @Override
        public boolean isTaxPriceFixed() {
            return mIsTaxPriceFixed;
        }
        
        @Override
        public boolean isShippingPriceFixed() {
            return mIsShippingPriceFixed;
        }
        
        @Override
        public double getTaxPrice() {
            return mTaxPrice;
        }
        
        @Override
        public double getMinimumOrder() {
            return mMinimumOrder;
        }
        
        @Override
        public HashMap<Integer, OrderingPaymentProvider> getPaymentProvidersMap() {
            return mPaymentProvidersMap;
        }
        
        @Override
        public String getCollectionId() {
            return mCollectionId;
        }
        
        @Override
        public String getParentId() {
            return mParentId;
        }
        
        @Override
        protected String getServiceMapKey() {
            return ORDERING_CLIENT_ITEM_GET;
        }
        
        /**
         * Used by createFeed; the base class is given no JSON, and all ids and header fields then
         * come from the item.
         */
        private OrderingFeedDataImpl(IOrderingFeedItemData other) {
            super(null);
            extractDataFromItem(other);
        }
        
        @Override
        public IOrderingFeedData clone() {
            // The null-JSON constructor skips parsing, so every field is set by hand below.
            OrderingFeedDataImpl newFeed = new OrderingFeedDataImpl((JSONObject)null);
            
            newFeed.mId = mId;
            newFeed.mTitle = mTitle;
            newFeed.mCollectionId = mCollectionId;
            newFeed.mParentId = mParentId;
            newFeed.mCurrencySign = mCurrencySign;
            newFeed.mDeliveryAreas = mDeliveryAreas;
            newFeed.mDeliveryHours = mDeliveryHours;
            newFeed.mDeliveryPhone = mDeliveryPhone;
            newFeed.mAllowPickup = mAllowPickup;
            newFeed.mIsShippingPriceFixed = mIsShippingPriceFixed;
            newFeed.mIsTaxPriceFixed = mIsTaxPriceFixed;
            newFeed.mShippingPrice = mShippingPrice;
            newFeed.mTaxPrice = mTaxPrice;
            newFeed.mMinimumOrder = mMinimumOrder;
            // The provider map is shared, not copied, so changes to it show in both feeds.
            newFeed.mPaymentProvidersMap = mPaymentProvidersMap;
            // A fresh header is built from this feed's header, so mHeaderData must be non-null
            // when clone is called.
            OrderingFeedHeader newHeader = new OrderingFeedHeader();
            newHeader.mName = mHeaderData.getName();
            newHeader.mDescription = mHeaderData.getDescription();
            newHeader.mHeaderImage = mHeaderData.getHeaderImage();
            newHeader.mType = mHeaderData.getType();
            newHeader.mCurrencySign = mHeaderData.getCurrencySign();
            newFeed.mHeaderData = newHeader;
            return newFeed;
        }
        
        @Override
        public void extractDataFromItem(IOrderingFeedItemData item) {
            // Overwrites both ids and replaces the header; delivery, payment and pricing fields
            // are left as they are.
            mCollectionId = item.getCollectionId();
            mParentId = item.getParentId();
            // The new header's currency sign keeps its empty default because the item's sign is
            // not read here.
            OrderingFeedHeader headerData = new OrderingFeedHeader();
            headerData.mName = item.getName();
            headerData.mDescription = item.getDescription();
            headerData.mHeaderImage = item.getHeaderImage();
            headerData.mType = item.getType();
            mHeaderData = headerData;
        }
        
        @Override
        public IResponseHandler<IOrderingHeader, IOrderingFeedItemData> getResponseHandler() {

            // The handler is an inner object tied to this feed, so each parse writes delivery,
            // payment and minimum-order values into this feed's fields as a side effect of
            // building the header and items.
            if (null == mParseResponder) {
                mParseResponder = new IResponseHandler<IOrderingHeader, IOrderingFeedItemData>() {

                    @Override
                    protected Pair<IOrderingHeader, List<IOrderingFeedItemData>> parseResult(JSONObject jsonObject, IOrderingHeader oldHeader) {
                        OrderingFeedHeader header = new OrderingFeedHeader();

                        // Each header field falls back to the old header's value when the response
                        // lacks the key, so oldHeader must not be null.
                        header.mName = ParseUtils.getStringValueNotNull(jsonObject, NAME_KEY, oldHeader.getName());
                        header.mDescription = ParseUtils.getStringValueNotNull(jsonObject, DESCRIPTION_KEY, oldHeader.getDescription());
                        header.mHeaderImage = ParseUtils.getStringValueNotNull(jsonObject, HEADER_KEY, oldHeader.getHeaderImage());
                        header.mType = ParseUtils.getStringValueNotNull(jsonObject, TYPE_KEY, oldHeader.getType());
                                               
                        // Payment data must be parsed before the items loop below, since it sets
                        // mCurrencySign, which each item receives.
                        JSONObject payment = jsonObject.optJSONObject(PAYMENT_KEY);
                        if (null != payment) {
                            addPaymentDataToFeed(payment);
                            // The header's currency sign here comes from payment.currencySign,
                            // falling back to the old header's sign.
                            header.mCurrencySign = ParseUtils.getStringValueNotNull(payment, CURRENCY_SIGN_KEY, oldHeader.getCurrencySign());
                        } else {
                            header.mCurrencySign = oldHeader.getCurrencySign();
                        }
                        
                        // When deliveryDetails is present all four delivery fields are replaced
                        // together, and allowPickup falls back to false rather than to its
                        // previous value.
                        JSONObject deliveryDetails = jsonObject.optJSONObject("deliveryDetails");
                        if (null != deliveryDetails) {
                            mDeliveryAreas = ParseUtils.getStringValueNotNull(deliveryDetails, DELIVERY_AREAS_KEY);
                            mDeliveryHours = ParseUtils.getStringValueNotNull(deliveryDetails, DELIVERY_HOURS_KEY);
                            mDeliveryPhone = ParseUtils.getStringValueNotNull(deliveryDetails, DELIVERY_PHONE_KEY);
                            mAllowPickup = deliveryDetails.optBoolean(ALLOW_PICKUP_KEY, false);
                        }
                        // For example, a response without minimumOrder that follows one which sent
                        // 15 leaves the minimum at 15.
                        mMinimumOrder = jsonObject.optDouble(MINIMUM_ORDER_KEY, mMinimumOrder);
                        
                        // items stays null when the response has no items array, so callers get a
                        // null list rather than an empty one.
                        List<IOrderingFeedItemData> items = null;
                        // The response's own id is passed to each item as its collection id.
                        String parentId = ParseUtils.getStringValueNotNull(jsonObject, ID_KEY);
                        JSONArray itemsArray = jsonObject.optJSONArray(ITEMS_KEY);
                        if (itemsArray != null) {
                            int length = itemsArray.length();
                            items = new ArrayList<IOrderingPageData.IOrderingFeedItemData>();
                            for (int i = 0; i < length; i++) {
                                items.add(new OrderingFeedItemDataImpl(itemsArray.optJSONObject(i), parentId, mCurrencySign));
                            }
                        }
                        return new Pair<IOrderingHeader, List<IOrderingFeedItemData>>(header, items);
                    }

                };
            }
            return mParseResponder;
        }
        
        /**
         * Parses payment data only while mPaymentProvidersMap is null; once a providers array has
         * built the map, later payment objects are ignored entirely, including their taxes and
         * currency sign. If providers is absent the map stays null and the next payment object is
         * parsed again.
         */
        private void addPaymentDataToFeed(JSONObject payment) {
            if (null != payment) {
                if (null == mPaymentProvidersMap) {
                    mCurrencySign = ParseUtils.getStringValueNotNull(payment, CURRENCY_SIGN_KEY);
                    JSONArray providers = payment.optJSONArray(PROVIDERS_KEY);
                    if (null != providers) {
                        JSONObject providerObject;
                        mPaymentProvidersMap = new HashMap<Integer, OrderingPaymentProvider>();
                        for(int i=0; i<providers.length(); i++) {
                            providerObject = providers.optJSONObject(i);
                            // Providers that share a type overwrite each other, so the last one in
                            // the array wins.
                            OrderingPaymentProvider provider = new OrderingPaymentProvider(providerObject);
                            mPaymentProvidersMap.put(provider.getProviderType(), provider);
                        }
                    }
                    // Each entry is expected to be an object, and entries of type 1 or 2 must
                    // carry a data object, because the chained calls dereference them directly.
                    // For example, [{type:2, isFixedAmount:true, data:{value:5}}, {type:1,
                    // data:{value:3}}] sets mTaxPrice to 5 with its flag true, and mShippingPrice
                    // to 3 with its flag unchanged; when two entries share a type, the later one
                    // wins.
                    JSONArray taxeJsonArray = payment.optJSONArray(TAXES_KEY);
                    if (null != taxeJsonArray) {
                        for (int i = 0; i < taxeJsonArray.length(); i ++) {
                            int type = taxeJsonArray.optJSONObject(i).optInt(TYPE_KEY);
                            if(TYPE_TAX == type) {
                                mTaxPrice = taxeJsonArray.optJSONObject(i).optJSONObject(DATA_KEY).optDouble(VALUE_KEY, mTaxPrice);
                                mIsTaxPriceFixed = taxeJsonArray.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsTaxPriceFixed);
                            }
                            else if(TYPE_SHIPPING == type) {
                                mShippingPrice = taxeJsonArray.optJSONObject(i).optJSONObject(DATA_KEY).optDouble(VALUE_KEY, mShippingPrice);
                                mIsShippingPriceFixed = taxeJsonArray.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsShippingPriceFixed);
                            }
                        }
                    }
                }
            }
        }
        
        @Override
        public boolean isAllowPickup() {
            return mAllowPickup;
        }
        
        /**
         * Each of these getters looks up a fixed provider type key and returns null when no
         * provider of that type was parsed.
         */
        @Override
        public OrderingPaymentProvider getStripePaymentProvider() {
            return getPaymentProvider(1);
        }
        
        @Override
        public OrderingPaymentProvider getCashPaymentProvider() {
            return getPaymentProvider(3);
        }
        
        @Override
        public OrderingPaymentProvider getPaypalPaymentProvider() {
            return getPaymentProvider(0);
        }
        
        /**
         * Returns null both when no payment data has built the map yet and when the map lacks this
         * type.
         */
        private OrderingPaymentProvider getPaymentProvider(int type) {
            if (null != mPaymentProvidersMap && mPaymentProvidersMap.containsKey(type)) {
                return mPaymentProvidersMap.get(type);
            }
            return null;
        }
        
    }
    

    
    /**
     * Only code in this file writes these fields. mType defaults to "1" and mCurrencySign to an
     * empty string, which is what a header keeps when its source gives no values for them.
     */
    private static class OrderingFeedHeader implements IOrderingHeader {
        private String mName = null;
        private String mDescription = null;
        private String mSubtitle = null;
        private String mHeaderImage = null;
        private String mType = "1";
        private String mCurrencySign = EMPTY_STRING;

        
        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getHeaderImage() {
            return mHeaderImage;
        }

        @Override
        public String getSubtitle() {
            return mSubtitle;
        }

        @Override
        public String getType() {
            return mType;
        }
        
        @Override
        public String getCurrencySign() {
            return mCurrencySign;
        }
    }
    
    /**
     * One entry in a feed: either a purchasable item of type "3" with price, taxes, gallery and
     * sub-options, or another kind of entry with only name, description and images. Quantity and
     * comments hold the user's choices for the order and are not read from JSON.
     */
    private static class OrderingFeedItemDataImpl implements IOrderingFeedItemData, Serializable {

        private static final String TYPE_KEY = "type";
        private static final String ID_KEY = "id";
        private static final String NAME_KEY = "name";
        private static final String DESCRIPTION_KEY = "description";
        private static final String DETAILS_KEY = "details";
        private static final String META_KEY = "meta";
        private static final String IMAGES_KEY = "images";
        private static final String MAIN_KEY = "main";
        private static final String GALLERY_KEY = "gallery";
        private static final String THUMBNAIL_KEY = "thumbnail";
        private static final String HEADER_KEY = "header";
        private static final String URL_KEY = "url";
        private static final String PAYMENT_KEY = "payment";
        private static final String PRICE_KEY = "price";
        private static final String ITEM_TYPE = "3";
        private static final String SUB_OPTIONS_KEY = "subOptions";
        /**
         * Per-item tax and shipping values, parsed the same way as the feed-level ones.
         */
        private boolean mIsShippingPriceFixed = false;
        private boolean mIsTaxPriceFixed = false;
        private double mShippingPrice = 0.0d;
        private double mTaxPrice = 0.0d;

        private String mType;
        private String mMainImage;
        private String mThumbnailImage;
        private String mHeaderImage;
        private String mId;
        private String mName;
        private String mDescription;
        /**
         * Zero when the item has no payment object; NaN when payment exists but lacks price,
         * because optDouble without a fallback returns NaN.
         */
        private double mPriceValue;
        private String mDetails;
        private ArrayList<ISubOption> mSubOptions;
        private String mCurrencySign;
        private String mCollectionId;
        private String mParentId;
        /**
         * Null unless the JSON has an images object; cloneData shares this list rather than
         * copying it.
         */
        private ArrayList<String> mImageGallery;
        /**
         * Starts at 1 and goes back to 1 in clearUserSelections.
         */
        private int mQuantity = 1;
        private String mComments;
        public static final String COMMENTS = "comments";
        public static final String QUANTITY = "quantity";
        public static final String VALUE_KEY = "value";

        /**
         * Used by cloneData, which fills in every field itself.
         */
        public OrderingFeedItemDataImpl() {
        }
        
        /**
         * collectionId is stored as given, while mId and mParentId are both read from the item's
         * own id.
         */
        public OrderingFeedItemDataImpl(JSONObject jsonObject, String collectionId, String currencySign) {
            mId = ParseUtils.getStringValueNotNull(jsonObject, ID_KEY);
            mName = ParseUtils.getStringValueNotNull(jsonObject, NAME_KEY);
            mDescription = ParseUtils.getStringValueNotNull(jsonObject, DESCRIPTION_KEY);
            mParentId = ParseUtils.getStringValueNotNull(jsonObject, ID_KEY);
            mType = ParseUtils.getStringValueNotNull(jsonObject, TYPE_KEY);
            mCollectionId = collectionId;
            // The sub-option list is created for every item built from JSON, so the loops over it
            // in cloneData and convertSelectedToJSON start from a non-null list.
            mSubOptions = new ArrayList<ISubOption>();
            JSONObject meta = jsonObject.optJSONObject(META_KEY);
            mCurrencySign = currencySign;

            // isItem compares mType with ITEM_TYPE, so mType has to be set before this check, as
            // it is above.
            if (isItem()) {
                mId = ParseUtils.getStringValueNotNull(jsonObject, ID_KEY);

                if (null != meta) {
                    mDetails = ParseUtils.getStringValueNotNull(meta, DETAILS_KEY);
                }

                JSONObject images = jsonObject.optJSONObject(IMAGES_KEY);
                if (null != images) {
                    JSONObject main = images.optJSONObject(MAIN_KEY);
                    if (null != main) {
                        mMainImage = ParseUtils.getStringValueNotNull(main, URL_KEY);
                    }
                    JSONObject thumbnail = images.optJSONObject(THUMBNAIL_KEY);
                    if (null != thumbnail) {
                        mThumbnailImage = ParseUtils.getStringValueNotNull(thumbnail, URL_KEY);
                    }
                    // The gallery list is created whenever images exists, even with no gallery
                    // array, which leaves an empty list in that case.
                    JSONArray galleryArray = images.optJSONArray(GALLERY_KEY);
                    mImageGallery = new ArrayList<String>();
                    if (null != galleryArray) {
                        for (int i = 0; i < galleryArray.length(); i++) {
                            JSONObject galleryItem = galleryArray.optJSONObject(i);
                            mImageGallery.add(ParseUtils.getStringValueNotNull(galleryItem, URL_KEY));
                        }
                    }
                }

                JSONObject payment = jsonObject.optJSONObject(PAYMENT_KEY);
                if (null != payment) {
                    mPriceValue = payment.optDouble(PRICE_KEY);
                }
                
                // Taxes are read only from the item's own payment object, using the feed's keys
                // and type codes; as in the feed, entries of type 1 or 2 need a data object.
                JSONArray taxeJsonArray = null;
                if(payment!=null) {
                    taxeJsonArray = payment.optJSONArray(OrderingFeedDataImpl.TAXES_KEY);
                }
                if (null != taxeJsonArray) {
                    for (int i = 0; i < taxeJsonArray.length(); i ++) {
                        int type = taxeJsonArray.optJSONObject(i).optInt(TYPE_KEY);
                        if(OrderingFeedDataImpl.TYPE_TAX == type) {
                            mTaxPrice = taxeJsonArray.optJSONObject(i).optJSONObject(OrderingFeedDataImpl.DATA_KEY).optDouble(VALUE_KEY, mTaxPrice);
                            mIsTaxPriceFixed = taxeJsonArray.optJSONObject(i).optBoolean(OrderingFeedDataImpl.IS_FIXED_AMOUNT_KEY, mIsTaxPriceFixed);
                        }
                        else if(OrderingFeedDataImpl.TYPE_SHIPPING == type) {
                            mShippingPrice = taxeJsonArray.optJSONObject(i).optJSONObject(OrderingFeedDataImpl.DATA_KEY).optDouble(VALUE_KEY, mShippingPrice);
                            mIsShippingPriceFixed = taxeJsonArray.optJSONObject(i).optBoolean(OrderingFeedDataImpl.IS_FIXED_AMOUNT_KEY, mIsShippingPriceFixed);
                        }
                    }
                }
                
                // Sub-options keep their JSON order, which getSelectedItemNames and
                // convertSelectedToJSON follow.
                JSONArray subOptions = jsonObject.optJSONArray(SUB_OPTIONS_KEY);
                if (null != subOptions) {
                    for (int i = 0; i < subOptions.length(); i++) {
                        SubOption subOption = new SubOption(subOptions.optJSONObject(i));
                        mSubOptions.add(subOption);
                    }

                }
            } else {
                // Entries that are not items read a header image string from images.header and get
                // no price, taxes or sub-options, so their sub-option list stays empty.
                JSONObject images = jsonObject.optJSONObject(IMAGES_KEY);
                if (null != images) {
                    mHeaderImage = ParseUtils.getStringValueNotNull(images, HEADER_KEY);
                    
                    JSONObject main = images.optJSONObject(MAIN_KEY);
                    if (null != main) {
                        mMainImage = ParseUtils.getStringValueNotNull(main, URL_KEY);                    
                    }
                    
                    JSONObject thumbnail = images.optJSONObject(THUMBNAIL_KEY);
                    if (null != thumbnail) {
                        mThumbnailImage = ParseUtils.getStringValueNotNull(thumbnail, URL_KEY);                    
                    }
                    
                }
            }
        }
        
        @Override
        public boolean equals(Object another) {
            // Items are equal when their ids match, whatever their selections or quantity, so list
            // lookups treat two copies of one item as the same; this item's mId must not be null.
            if(null == another || !(another instanceof OrderingFeedItemDataImpl)) {
                return false;
            }
            return this.mId.equals(((OrderingFeedItemDataImpl) another).mId);
        }
        
        @Override
        public IOrderingFeedItemData cloneData() {
            OrderingFeedItemDataImpl newItem = new OrderingFeedItemDataImpl();
            newItem.mId = mId;
            newItem.mName = mName;
            newItem.mComments = mComments;
            newItem.mPriceValue = mPriceValue;
            newItem.mQuantity = mQuantity;

            newItem.mSubOptions = new ArrayList<ISubOption>();
            for (ISubOption subOption : mSubOptions) {
                ISubOption newSubOption = subOption.cloneData();
                newItem.mSubOptions.add(newSubOption);
            }

            newItem.mCurrencySign = mCurrencySign;
            newItem.mMainImage = mMainImage;
            newItem.mThumbnailImage = mThumbnailImage;
            newItem.mCollectionId = mCollectionId;
            newItem.mDescription = mDescription;
            newItem.mDetails = mDetails;
            newItem.mHeaderImage = mHeaderImage;
            newItem.mIsShippingPriceFixed = mIsShippingPriceFixed;
            newItem.mImageGallery = mImageGallery;
            newItem.mIsTaxPriceFixed = mIsTaxPriceFixed;
            newItem.mParentId = mParentId;
            newItem.mShippingPrice = mShippingPrice;
            newItem.mTaxPrice = mTaxPrice;
            newItem.mType = mType;

            return newItem;
        }

        @Override
        public JSONObject convertSelectedToJSON() {
            // Produces {id, quantity, comments, subOptions:[{id, value:[{id}, ...]}]}, where value
            // lists the selected sub-option items; putOpt leaves out keys whose value is null,
            // such as unset comments.
            JSONObject item = new JSONObject();
            try {
                item.putOpt(ID_KEY, getId());
                item.putOpt(QUANTITY, getQuantity());
                item.putOpt(COMMENTS, getComments());

                JSONArray subOptionsArray = new JSONArray();
                for (ISubOption subOption : mSubOptions) {
                    JSONObject subOptionJson = new JSONObject();
                    subOptionJson.putOpt(ID_KEY, subOption.getId());
                    // The sub-option object goes into the array before its value is filled in; the
                    // array holds that same object, so the later putOpt still shows in the output.
                    subOptionsArray.put(subOptionJson);
                    subOptionJson.putOpt(VALUE_KEY, subOption.convertSelectedToJSONArray());

                }
                item.putOpt(SUB_OPTIONS_KEY, subOptionsArray);
            } catch (JSONException e) {
                Utils.Log.w(getClass().getName(), "Failed to convert item to json", e);
            }
            return item;
        }

        @Override
        public String getHeaderImage() {
            return mHeaderImage;
        }

        @Override
        public String getThumbnailImage() {
            return mThumbnailImage;
        }

        @Override
        public String getMainImage() {
            return mMainImage;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public boolean isItem() {
            // Type "3" marks a purchasable item; mType must be non-null when this is called.
            return mType.equals(ITEM_TYPE);
        }

        @Override
        public String getType() {
            return mType;
        }

        @Override
        public String getDetails() {
            return mDetails;
        }

        @Override
        public String getCurrencySign() {
            return mCurrencySign;
        }

        @Override
        public double getPriceValue() {
            return mPriceValue;
        }

        @Override
        public double getTotalPricingValue() {
            double value = mPriceValue;
            if (null != mSubOptions) {
                for (ISubOption subOption : mSubOptions) {
                    ArrayList<ISubOptionItem> item = subOption.getSelectedItems();
                    for (ISubOptionItem subOptionItem : item) {
                        double subOptionItemValue = subOptionItem.getPriceValue();
                        if (subOptionItemValue > 0.0d) {
                            value += subOptionItemValue;
                        }
                    }
                }
            }
            return value;
        }

        @Override
        public double getShippingPrice() {
            return mShippingPrice;
        }

        @Override
        public boolean isTaxPriceFixed() {
            return mIsTaxPriceFixed;
        }

        @Override
        public boolean isShippingPriceFixed() {
            return mIsShippingPriceFixed;
        }

        @Override
        public double getTaxPrice() {
            return mTaxPrice;
        }

        @Override
        public ArrayList<String> getImageGallery() {
            return mImageGallery;
        }

        @Override
        public String getCollectionId() {
            return mCollectionId;
        }

        @Override
        public String getParentId() {
            return mParentId;
        }

        @Override
        public ArrayList<ISubOption> getSubOptions() {
            return mSubOptions;
        }
        
        @Override
        public void setSubOptions(ArrayList<ISubOption> newSubOptions) {
            // Replaces the list itself, so the caller's list becomes this item's list.
            mSubOptions = newSubOptions;
        }

        @Override
        public String getComments() {
            return mComments;
        }

        @Override
        public void setComments(String comments) {
            mComments = comments;
        }

        @Override
        public void setQuantity(int qnt) {
            mQuantity = qnt;
        }

        @Override
        public int getQuantity() {
            return mQuantity;
        }

        @Override
        public void clearUserSelections() {
            ArrayList<ISubOption> options = getSubOptions();
            for (ISubOption option : options) {
                option.clearUserSelections();
            }
            mQuantity = 1;
        }

    }

    /**
     * A group of choices for an item. An item counts as selected when the user changed it and
     * marked it SELECTED, or when the user left it unchanged and it is selected by default; each
     * selection method below applies this same rule.
     */
    private static class SubOption implements ISubOption, Serializable {

        private static final String ID_KEY = "id";
        private static final String NAME_KEY = "name";
        private static final String SINGLE_SELECTION_KEY = "singleSelection";
        private static final String VALUE_KEY = "value";
        private String mId;
        private String mName;
        /**
         * Defaults to true when singleSelection is missing from the JSON; this class only reports
         * it, and the selection methods below count every selected item regardless.
         */
        private boolean mSingleSelection;
        /**
         * Null when the JSON has no value array, and the methods below iterate it directly, so
         * such a sub-option must not be queried for its items or selections.
         */
        private ArrayList<ISubOptionItem> mSubOptionItems;

        public SubOption(JSONObject jsonObject) {
            mId = ParseUtils.getStringValueNotNull(jsonObject, ID_KEY);
            mName = ParseUtils.getStringValueNotNull(jsonObject, NAME_KEY);
            mSingleSelection = jsonObject.optBoolean(SINGLE_SELECTION_KEY, true);
            JSONArray subOptionItemsArray = jsonObject.optJSONArray(VALUE_KEY);
            if (subOptionItemsArray != null) {
                int arraySize = subOptionItemsArray.length();
                mSubOptionItems = new ArrayList<ISubOptionItem>();
                for (int i = 0; i < arraySize; i++) {
                    JSONObject subOptionItem = subOptionItemsArray.optJSONObject(i);
                    // Null entries in the value array are skipped, so list positions can differ
                    // from array indices.
                    if (null != subOptionItem) {
                        SubOptionItem item = new SubOptionItem(subOptionItem);
                        mSubOptionItems.add(item);
                    }
                }
            }
        }

        /**
         * Used by cloneData, which sets every field.
         */
        public SubOption() {
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public ArrayList<ISubOptionItem> getItems() {
            return mSubOptionItems;
        }

        @Override
        public boolean isSingleSelection() {
            return mSingleSelection;
        }

        @Override
        public boolean isEmptySelection() {
            // True when no item counts as selected; an empty item list also gives true.
            boolean isEmpty = true;
            for (ISubOptionItem item : mSubOptionItems) {
                if (item.isChangeBuyUser()) {
                    if (item.getUserSelection() == ISubOptionItem.UserSelection.SELECTED) {
                        isEmpty = false;
                        break;
                    }
                } else {
                    if (item.isSelectedByDefault()) {
                        isEmpty = false;
                        break;
                    }
                }
            }

            return isEmpty;
        }

        @Override
        public ISubOptionItem getSelectedItem() {
            // Returns the first selected item in list order, or null when none is; later selected
            // items are not looked at.
            ISubOptionItem selectedItem = null;
            for (ISubOptionItem item : mSubOptionItems) {
                if (item.isChangeBuyUser()) {
                    if (item.getUserSelection() == ISubOptionItem.UserSelection.SELECTED) {
                        selectedItem = item;
                        break;
                    }
                } else {
                    if (item.isSelectedByDefault()) {
                        selectedItem = item;
                        break;
                    }
                }
            }
            return selectedItem;
        }

        @Override
        public String getSelectedItemNames() {
            // Names are joined with a comma and a space, in list order. For example, with A
            // selected by default and unchanged, B set to SELECTED by the user, and C selected by
            // default but DESELECTED by the user, the result is "A, B".
            StringBuilder sbuilder = new StringBuilder();
            for (ISubOptionItem item : mSubOptionItems) {
                if (item.isChangeBuyUser()) {
                    if (item.getUserSelection() == ISubOptionItem.UserSelection.SELECTED) {
                        if (sbuilder.length() > 0) {
                            sbuilder.append(", ");
                        }
                        sbuilder.append(item.getName());
                    }
                } else {
                    if (item.isSelectedByDefault()) {
                        if (sbuilder.length() > 0) {
                            sbuilder.append(", ");
                        }
                        sbuilder.append(item.getName());
                    }
                }
            }
            return sbuilder.toString();
        }

        @Override
        public ArrayList<ISubOptionItem> getSelectedItems() {
            // Always a new list, empty when nothing is selected, so getTotalPricingValue can loop
            // over it without a null check.
            ArrayList<ISubOptionItem> items = new ArrayList<ISubOptionItem>();
            for (ISubOptionItem item : mSubOptionItems) {
                if (item.isChangeBuyUser()) {
                    if (item.getUserSelection() == ISubOptionItem.UserSelection.SELECTED) {
                        items.add(item);
                    }
                } else {
                    if (item.isSelectedByDefault()) {
                        items.add(item);
                    }
                }
            }
            return items;
        }

        @Override
        public void deselectAllItems() {
            // Marking every item DESELECTED counts as a user change, so default selections stop
            // applying and nothing is selected afterwards.
            for (ISubOptionItem item : mSubOptionItems) {
                item.setUserSelection(ISubOptionItem.UserSelection.DESELECTED);
            }
        }

        @Override
        public void clearUserSelections() {
            // UNCHANGED hands control back to each item's default, undoing both user selections
            // and deselectAllItems.
            for (ISubOptionItem item : mSubOptionItems) {
                item.setUserSelection(ISubOptionItem.UserSelection.UNCHANGED);
            }
        }

        @Override
        public String[] getItemNames() {
            // Lists every item's name in order, selected or not.
            String[] names = new String[mSubOptionItems.size()];
            for (int i = 0; i < mSubOptionItems.size(); i++) {
                names[i] = mSubOptionItems.get(i).getName();
            }
            return names;
        }

        @Override
        public JSONArray convertSelectedToJSONArray() {
            // Holds one {id} object per selected item, in list order; a JSONException stops the
            // loop and returns what was built so far.
            JSONArray selectedItemsArray = new JSONArray();
            try {
                for (ISubOptionItem item : mSubOptionItems) {

                    if (item.isChangeBuyUser()) {
                        if (item.getUserSelection() == ISubOptionItem.UserSelection.SELECTED) {
                            JSONObject subOptionItem = new JSONObject();
                            subOptionItem.putOpt(ID_KEY, item.getId());
                            selectedItemsArray.put(subOptionItem);
                        }
                    } else {
                        if (item.isSelectedByDefault()) {
                            JSONObject subOptionItem = new JSONObject();
                            subOptionItem.putOpt(ID_KEY, item.getId());
                            selectedItemsArray.put(subOptionItem);
                        }
                    }
                }
            } catch (JSONException e) {
                Utils.Log.w(getClass().getName(), "Failed to convert sub option item to json array");
            }
            return selectedItemsArray;
        }

        @Override
        public ISubOption cloneData() {
            // Items are cloned one by one, including their user selection, so choices made on the
            // copy leave this sub-option unchanged.
            SubOption subOption = new SubOption();
            ArrayList<ISubOptionItem> items = new ArrayList<ISubOptionItem>();
            for (ISubOptionItem subOptionItem : mSubOptionItems) {
                ISubOptionItem newSubOptionItem = subOptionItem.cloneData();
                items.add(newSubOptionItem);

            }
            subOption.mSubOptionItems = items;
            subOption.mName = mName;
            subOption.mId = mId;
            subOption.mSingleSelection = mSingleSelection;
            return subOption;
        }
    }

    /**
     * One choice within a sub-option, with a server default and a separate user selection that
     * overrides the default once changed.
     */
    private static class SubOptionItem implements ISubOptionItem, Serializable {

        private static final String ID_KEY = "id";
        private static final String NAME_KEY = "name";
        private static final String SELECTED_KEY = "selected";
        private static final String PRICE_KEY = "price";
        private boolean mSelectedByDefault = false;
        public String mName;
        public String mId;
        /**
         * Starts UNCHANGED, meaning the default decides whether the item counts as selected.
         */
        private UserSelection mUserSelection = UserSelection.UNCHANGED;
        private double mPriceValue;

        public SubOptionItem(JSONObject jsonObject) {
            mId = ParseUtils.getStringValueNotNull(jsonObject, ID_KEY);
            mName = ParseUtils.getStringValueNotNull(jsonObject, NAME_KEY);
            mSelectedByDefault = jsonObject.optBoolean(SELECTED_KEY, false);
            // optDouble without a fallback gives NaN when price is missing, and
            // getTotalPricingValue then leaves that item's price out.
            mPriceValue = jsonObject.optDouble(PRICE_KEY);
        }

        public SubOptionItem() {
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public boolean isSelectedByDefault() {
            return mSelectedByDefault;
        }

        @Override
        public void setUserSelection(UserSelection newUserSelection) {
            mUserSelection = newUserSelection;
        }

        @Override
        public UserSelection getUserSelection() {
            return mUserSelection;
        }

        @Override
        public ISubOptionItem cloneData() {
            // The user selection is copied too, so the clone keeps the current choice.
            SubOptionItem item = new SubOptionItem();
            item.mId = mId;
            item.mName = mName;
            item.mSelectedByDefault = mSelectedByDefault;
            item.mUserSelection = mUserSelection;
            item.mPriceValue = mPriceValue;
            return item;
        }

        @Override
        public boolean isChangeBuyUser() {
            // Any selection other than UNCHANGED, DESELECTED included, means the user's choice
            // replaces the default.
            return mUserSelection != UserSelection.UNCHANGED;
        }

        @Override
        public double getPriceValue() {
            return mPriceValue;
        }

    }
}
