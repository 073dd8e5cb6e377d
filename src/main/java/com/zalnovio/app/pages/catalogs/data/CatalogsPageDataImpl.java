/*
 * Turns catalog JSON into page data made of feeds, where each feed describes one request for
 * catalog content and the items that come back. A page builds its first feed from the page JSON;
 * opening an item or searching makes a new feed from an existing item or feed, and cloneData puts
 * it on a copy of the page. Each feed chooses a service key and request parameters from its search
 * string, parent id and collection id. Responses pass through one shared handler, which builds a
 * header and a list of item objects from the reply.
 */
package com.zalnovio.app.pages.catalogs.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogsPageDataImpl extends PageDataImpl<ICatalogsPageData.ICatalogsFeedData> implements ICatalogsPageData {

    /**
     * Read-only item parsed once in the constructor from one entry of a response's items array,
     * tagged with the collection id of that response.
     */
    private static class CatalogsFeedItemDataImpl implements ICatalogsFeedItemData {

        private static final String NAME_KEY = "name";
        private static final String DESCRIPTION_KEY = "description";
        private static final String META_KEY = "meta";
        private static final String IMAGES_KEY = "images";
        private static final String MAIN1_KEY = "main1";
        private static final String MAIN2_KEY = "main2";
        private static final String MAIN3_KEY = "main3";
        private static final String ID_KEY = "id";
        private static final String TYPE_KEY = "type";
        private static final String DETAILS_KEY = "details";
        private static final String LINKS_KEY = "links";
        private static final String STORE_KEY = "store";
        private static final String WEB_KEY = "web";
        private static final String EMAIL_KEY = "email";
        private static final String PRICE_KEY = "price";
        private static final String CURRENCY_SIGN_KEY = "currencySign";
        private static final String PRICE_INT_KEY = "priceInt";
        private static final String ITEM_GUID = "83a5a90b-6950-49c3-a0c9-594f82df3e6a";
        private static final String HEADER_KEY = "header";
        private static final String MAIN_KEY = "main";

        private final String mId;
        private String mCollectionId;
        private String mName;
        private String mDescription;
        private String mParentId;
        private String mHeaderImage;
        private String mMainImage;
        private String mType;
        public String mDetails;
        public String mMain1Image;
        public String mMain2Image;
        public String mMain3Image;
        public String mStoreLink;
        public String mWebLink;
        public String mEmail;
        public String mCurrencySign;
        public String mPrice;
        public double mPriceValue;

        /**
         * Field order matters here: mType must be set before isItem() is called below, because
         * isItem() reads it.
         */
        public CatalogsFeedItemDataImpl(JSONObject jsonItem, String collectionId) {
            mId = ParseUtils.getStringValueNotNull(jsonItem, ID_KEY);
            mName = ParseUtils.getStringValueNotNull(jsonItem, NAME_KEY);
            // The third argument is mDescription itself, and that field has not been assigned yet
            // at this point.
            mDescription = ParseUtils.getStringValueNotNull(jsonItem, DESCRIPTION_KEY, mDescription);

            // The item's own id is stored as its parent id, so a feed built from this item through
            // createFeed asks for the children of this item.
            String id = ParseUtils.getStringValueNotNull(jsonItem, ID_KEY);
            mParentId = id;
            mType = ParseUtils.getStringValueNotNull(jsonItem, TYPE_KEY);
            mCollectionId = collectionId;

            // A missing meta object is replaced by an empty one, so the optJSONObject and
            // optDouble calls below never run on null.
            JSONObject jsonMeta = jsonItem.optJSONObject(META_KEY);
            if (jsonMeta == null) {
                jsonMeta = new JSONObject();
            }

            // Items carry three images, links, details and price. Other entries, which act as
            // containers for more content, carry only a header and a main image.
            if (isItem()) {
                JSONObject jsonImages = jsonMeta.optJSONObject(IMAGES_KEY);
                JSONObject jsonLinks = jsonMeta.optJSONObject(LINKS_KEY);
                mMain1Image = ParseUtils.getStringValueNotNull(jsonImages, MAIN1_KEY);
                mMain2Image = ParseUtils.getStringValueNotNull(jsonImages, MAIN2_KEY);
                mMain3Image = ParseUtils.getStringValueNotNull(jsonImages, MAIN3_KEY);
                mStoreLink = ParseUtils.getStringValueNotNull(jsonLinks, STORE_KEY);
                mWebLink = ParseUtils.getStringValueNotNull(jsonLinks, WEB_KEY);
                mEmail = ParseUtils.getStringValueNotNull(jsonLinks, EMAIL_KEY);
                mDetails = ParseUtils.getStringValueNotNull(jsonMeta, DETAILS_KEY);
                mPrice = ParseUtils.getStringValueNotNull(jsonMeta, PRICE_KEY);
                mCurrencySign = ParseUtils.getStringValueNotNull(jsonMeta, CURRENCY_SIGN_KEY);
                // JSONObject.optDouble returns NaN when priceInt is absent or not numeric, so
                // callers should not treat the value as a real price without checking it.
                mPriceValue = jsonMeta.optDouble(PRICE_INT_KEY);
                // Items have no separate header or main image, so main1 fills both and shared
                // screens can read either getter.
                mHeaderImage = mMain1Image;
                mMainImage = mMain1Image;
            }
            else {
                JSONObject jsonImages = jsonMeta.optJSONObject(IMAGES_KEY);
                mHeaderImage = ParseUtils.getStringValueNotNull(jsonImages, HEADER_KEY);
                mMainImage = ParseUtils.getStringValueNotNull(jsonImages, MAIN_KEY);
            }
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
        public String getType() {
            return mType;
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
        public String getMainImage() {
            return mMainImage;
        }

        @Override
        public String getHeaderImage() {
            return mHeaderImage;
        }

        /**
         * True only when the type string equals ITEM_GUID exactly. Any other type, including an
         * empty one, gives false.
         */
        @Override
        public boolean isItem() {
            return mType.equals(ITEM_GUID);
        }

        @Override
        public String getMain1Image() {
            return mMain1Image;
        }

        @Override
        public String getMain2Image() {
            return mMain2Image;
        }

        @Override
        public String getMain3Image() {
            return mMain3Image;
        }

        @Override
        public String getDetails() {
            return mDetails;
        }

        @Override
        public String getPrice() {
            return mPrice;
        }

        @Override
        public String getStoreLink() {
            return mStoreLink;
        }

        @Override
        public String getWebLink() {
            return mWebLink;
        }

        @Override
        public String getEmail() {
            return mEmail;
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
        public String getId() {
            return mId;
        }

    }

    /**
     * Plain holder for a feed's title block. The enclosing classes write its private fields
     * directly, and nothing changes them after the header is assigned to a feed.
     */
    private static class CatalogFeedHeader implements ICatalogHeader {

        private String mName = null;
        private String mDescription = null;
        private String mHeaderImage = null;

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getHeaderImage() {
            return mHeaderImage;
        }
    }

    public static class CatalogsFeedDataImpl extends PageFeedImpl<ICatalogHeader, ICatalogsFeedItemData>
            implements ICatalogsFeedData {

        /**
         * The service map keys that getServiceMapKey picks from, one for each kind of request.
         */
        private static final String CATALOG_CONTENT_COLLECTION = "CMS_CONTENT_COLLECTION";
        private static final String CATALOG_CONTENT_ITEMS = "CMS_CONTENT_ITEMS";
        private static final String CATALOG_CONTENT_ITEMS_SEARCH = "CMS_CONTENT_ITEMS_SEARCH";

        private static final String COLLECTION_ID_KEY = "collectionId";
        private static final String SORT_ORDER_KEY = "sortOrder";
        private static final String TERM_KEY = "term";
        private static final String ID_KEY = "id";
        private static final String META_KEY = "meta";
        private static final String NAME_KEY = "name";
        private static final String DESCRIPTION_KEY = "description";
        private static final String IMAGES_KEY = "images";
        private static final String HEADER_KEY = "header";
        private static final String ITEMS_KEY = "items";
        private static final String COLLECTION_KEY = "collection";
        private static final String TYPE_KEY = "type";
        private static final String EXTRA_INFO_KEY = "extraInfo";
        private static final String PARENT_ID_KEY = "parentId";
        private static final String SEARCH_PARAMS_KEY = "searchParams";
        private static final String PARAMS_KEY = "params";
        private static final String PARAM_ID_KEY = "id";

        /**
         * The request these three fields describe is set up by a constructor or by clone; none of
         * them comes from a response.
         */
        private String mCollectionId = null;
        private String mParentId = null;
        private String mSearchStr = null;

        /**
         * Creates a feed from a catalog item.
         */
        private CatalogsFeedDataImpl(ICatalogsFeedItemData item) {
            // This feed starts with no JSON. Its collection and parent come from the item, so the
            // request it makes lists that item's children.
            super((JSONObject) null);
            mCollectionId = item.getCollectionId();
            mParentId = item.getParentId();

            CatalogFeedHeader header = new CatalogFeedHeader();
            header.mName = item.getName();
            header.mDescription = item.getDescription();
            header.mHeaderImage = item.getHeaderImage();
            mHeaderData = header;
        }

        /**
         * The collection id comes from params.id in the page JSON. The header image stays null
         * here and is filled in later by parseResult from the response's meta.
         */
        public CatalogsFeedDataImpl(JSONObject json) {
            super(json);
            if (json != null) {
                JSONObject jsonParams = json.optJSONObject(PARAMS_KEY);
                if (jsonParams != null) {
                    mCollectionId = ParseUtils.getStringValueNotNull(jsonParams, PARAM_ID_KEY);
                }
                CatalogFeedHeader header = new CatalogFeedHeader();
                header.mName = ParseUtils.getStringValueNotNull(json, NAME_KEY);
                header.mDescription = ParseUtils.getStringValueNotNull(json, DESCRIPTION_KEY);
                mHeaderData = header;
            }
        }

        @Override
        public ICatalogsFeedData clone(String searchStr) {
            CatalogsFeedDataImpl cloned = new CatalogsFeedDataImpl((JSONObject) null);
            cloned.setSearchString(searchStr);
            cloned.mCollectionId = mCollectionId;
            cloned.mParentId = mParentId;
            CatalogFeedHeader header = new CatalogFeedHeader();
            header.mName = mHeaderData.getName();
            header.mDescription = mHeaderData.getDescription();
            header.mHeaderImage = mHeaderData.getHeaderImage();
            cloned.mHeaderData = header;
            return cloned;
        }

        @Override
        public String getCollectionId() {
            return mCollectionId;
        }

        @Override
        public void setSearchString(String str) {
            mSearchStr = str;
        }

        @Override
        public String getSearchString() {
            return mSearchStr;
        }

        @Override
        protected String getServiceMapKey() {
            // A search string comes first, then a parent id, then nothing. Example: search "lamp"
            // with parent "p1" gives CATALOG_CONTENT_ITEMS_SEARCH; blank search with parent "p1"
            // gives CATALOG_CONTENT_ITEMS; both blank give CATALOG_CONTENT_COLLECTION.
            return !Utils.Strings.isBlankString(mSearchStr)
                    ? CATALOG_CONTENT_ITEMS_SEARCH : (!Utils.Strings.isBlankString(mParentId) ? CATALOG_CONTENT_ITEMS
                    : CATALOG_CONTENT_COLLECTION);
        }

        @Override
        protected void getParams(JSONObject json) throws JSONException {
            // The collection id is sent under both collectionId and id in every branch; the
            // branches below only add keys.
            json.put(COLLECTION_ID_KEY, mCollectionId);
            json.put(ID_KEY, mCollectionId);

            // This branch matches the getServiceMapKey order, so the parameters always fit the
            // service key chosen for the same field values.
            if (!Utils.Strings.isBlankString(mSearchStr)) {
                json.put(TYPE_KEY, "contenthost");
                JSONObject jsonSearchParams = new JSONObject();

                // Unlike the blank checks elsewhere, this check only tests for null, so an empty
                // parent id is still sent inside the search parameters.
                if (mParentId != null) {
                    jsonSearchParams.put(PARENT_ID_KEY, mParentId);
                }

                jsonSearchParams.put(SORT_ORDER_KEY, 0);
                jsonSearchParams.put(TERM_KEY, mSearchStr);
                // searchParams is sent as a JSON text string, not as a nested object, and the same
                // holds for extraInfo below.
                json.put(SEARCH_PARAMS_KEY, jsonSearchParams.toString());
            }
            else if (!Utils.Strings.isBlankString(mParentId)) {
                JSONObject jsonExtraInfo = new JSONObject();
                jsonExtraInfo.put(PARENT_ID_KEY, mParentId);
                json.put(EXTRA_INFO_KEY, jsonExtraInfo.toString());
            }
            else {
                json.put(ID_KEY, mCollectionId);
            }
        }

        /**
         * Static, so every catalog feed shares one handler. This works because parseResult reads
         * only its arguments and no feed fields.
         */
        private static IResponseHandler<ICatalogHeader, ICatalogsFeedItemData> sParseResponder;

        @Override
        public IResponseHandler<ICatalogHeader, ICatalogsFeedItemData> getResponseHandler() {
            if (sParseResponder == null) {
                sParseResponder = new IResponseHandler<ICatalogHeader, ICatalogsFeedItemData>() {

                    @Override
                    protected Pair<ICatalogHeader, List<ICatalogsFeedItemData>> parseResult(JSONObject json, ICatalogHeader currentHeader) {
                        CatalogFeedHeader header = new CatalogFeedHeader();
                        header.mName = ParseUtils.getStringValueNotNull(json, NAME_KEY, currentHeader.getName());
                        header.mDescription = ParseUtils.getStringValueNotNull(json, DESCRIPTION_KEY, currentHeader.getDescription());
                        JSONObject jsonMeta = json.optJSONObject(META_KEY);
                        if (jsonMeta != null) {
                            JSONObject jsonImages = jsonMeta.optJSONObject(IMAGES_KEY);
                            header.mHeaderImage = ParseUtils.getStringValueNotNull(jsonImages, HEADER_KEY, currentHeader.getHeaderImage());
                        }
                        else {
                            header.mHeaderImage = currentHeader.getHeaderImage();
                        }

                        JSONObject jsonCollection = json.optJSONObject(COLLECTION_KEY);
                        // The collection id is the reply's top-level id if present, else
                        // collection.id, else null. Every item parsed from this reply gets that
                        // same id.
                        final String collectionId = ParseUtils.getStringValueNotNull(json, ID_KEY, jsonCollection != null ? ParseUtils.getStringValueNotNull(jsonCollection, ID_KEY) : null);

                        JSONArray jsonItems = json.optJSONArray(ITEMS_KEY);
                        // The list stays null when the reply has no items array, but it is empty
                        // when the array exists and has no entries, so callers may need to handle
                        // both cases.
                        List<ICatalogsFeedItemData> feedItems = null;
                        if (jsonItems != null) {
                            final int length = jsonItems.length();
                            feedItems = new ArrayList<>();
                            ICatalogsFeedItemData feedItem;
                            for (int i = 0; i < length; i++) {
                                // Items keep the order of the JSON array.
                                feedItem = new CatalogsFeedItemDataImpl(jsonItems.optJSONObject(i), collectionId);
                                feedItems.add(feedItem);
                            }
                        }
                        return new Pair<ICatalogHeader, List<ICatalogsFeedItemData>>(header, feedItems);
                    }
                };
            }
            return sParseResponder;
        }

        @Override
        protected IPageData.IPageContent.IChannel createChannel() {
            return new IPageData.IPageContent.IChannel() {
                @Override
                public String getTitle() {
                    return null;
                }

                @Override
                public void getImage(ImageCallback callback) {
                    callback.success(null);
                }
            };
        }

    }

    public CatalogsPageDataImpl(JSONObject json) {
        super(json);
    }

    public CatalogsPageDataImpl(IPageData other) {
        super(other);
    }

    @Override
    protected ICatalogsFeedData buildContentData(JSONObject json) {
        return json != null ? new CatalogsFeedDataImpl(json) : null;
    }

    @Override
    public ICatalogsFeedData createFeed(ICatalogsFeedItemData item) {
        return item != null ? new CatalogsFeedDataImpl(item) : null;
    }

    @Override
    public ICatalogsFeedData createSearchFeed(ICatalogsFeedData feedData, String searchText) {
        return feedData.clone(searchText);
    }

    @Override
    public ICatalogsPageData cloneData(ICatalogsFeedData content) {
        CatalogsPageDataImpl cloned = new CatalogsPageDataImpl(this);
        cloned.addFeed(content);
        return cloned;
    }

}
