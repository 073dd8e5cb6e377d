/*
 * Turns store page JSON into a page of feeds, each feed holding a header and a list of entries,
 * where item entries may carry variants. StorePageDataImpl creates and copies feeds.
 * StoreFeedDataImpl picks a service key and fills either GET or search parameters or a JSON POST
 * body built from a stored cart or wishlist file. Responses go to one handler kept in a static
 * field and shared by every feed; it builds a new header from the response, falling back to the
 * previous header, and builds each entry from that header and the payment object so entries can
 * inherit currency, provider and taxes. Item entries parse their variants last, and variants fall
 * back to the entry's values for anything they omit.
 */
package com.zalnovio.app.pages.store.data;

import android.content.Context;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.cart.ICartItem;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.pages.store.IWishlistItem;
import com.zalnovio.app.pages.store.StoreUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page-level wrapper whose content is an IStoreFeedData; it delegates feed creation and copying to
 * StoreFeedDataImpl and the rest to PageDataImpl.
 */
public class StorePageDataImpl extends PageDataImpl<IStorePageData.IStoreFeedData> implements IStorePageData
{
	/**
	 * Used as the "no value" marker for the sort field, the currency sign and the empty parentId
	 * sent with searches.
	 */
	public static final String EMPTY_STRING = "";
	public static final String ID_KEY = "id";
	public static final String STATUS_KEY = "status";
	public static final String META_KEY = "meta";
	public static final String CATALOG_ID_KEY = "catalogId";
	public static final String PROVIDERS_KEY = "providers";
	public static final String ITEMS_KEY = "items";
	public static final String ITEM_KEY = "item";
	public static final String PROVIDER_KEY = "provider";
	public static final String QUANTITY_KEY = "quantity";

	public StorePageDataImpl(JSONObject source)
	{
		super(source);
	}
	
	public StorePageDataImpl(IPageData source)
	{
		super(source);
	}

	/**
	 * Returns null for a null source rather than an empty feed, so callers must accept a null
	 * content feed.
	 */
	@Override
	protected IStoreFeedData buildContentData(JSONObject source)
	{
		IStoreFeedData feed = null;
		if (source != null)
		{
			feed = new StoreFeedDataImpl(source);
		}
		return feed;
	}

	/**
	 * Builds a feed that opens the given entry, copying its ids and display header; a null entry
	 * yields null. Currency, taxable flag and payment provider are not copied, so the new header
	 * keeps its defaults (empty sign, false, null).
	 */
	@Override
	public IStorePageData.IStoreFeedData createFeed(IStorePageData.IStoreFeedItemData item)
	{
		IStoreFeedData feed = null;
		if (item != null)
		{
			feed = new StoreFeedDataImpl(item);
		}
		return feed;
	}
	
	/**
	 * oldFeedData is dereferenced without a check, so it must not be null; the copy keeps ids and
	 * header but not the catalog id or sort settings.
	 */
	@Override
	public IStorePageData.IStoreFeedData createSearchFeed(IStoreFeedData oldFeedData, String searchString)
	{	
		return oldFeedData.clone(searchString);
	}

	/**
	 * Same non-null requirement as createSearchFeed; the returned feed posts the cart stored under
	 * id, and context is kept to read that file later.
	 */
	@Override
	public IStoreFeedData createCartFeed(IStoreFeedData oldFeedData, String id,
			Context context)
	{	
		return oldFeedData.createCartFeedData(id, context);
	}

	/**
	 * The copy is built from this page through the IPageData constructor and then receives
	 * newFeedData through addFeed; this instance itself is not handed the feed.
	 */
	@Override
	public IStorePageData cloneData(IStorePageData.IStoreFeedData newFeedData)
	{
		StorePageDataImpl clone = new StorePageDataImpl(this);
		clone.addFeed(newFeedData);
		return clone;
	}
	
	/**
	 * One request and response unit: its fields choose the service key and parameters, and
	 * mHeaderData, inherited from PageFeedImpl, holds the header for the feed.
	 */
	public static class StoreFeedDataImpl extends PageFeedImpl<IStoreHeader, IStoreFeedItemData> implements IStoreFeedData
	{
		public static final String CATALOG_ID_KEY = "catalogId";
		public static final String TERM_KEY = "term";
		public static final String HIDE_SEARCH_KEY = "hideSearch"; 
		public static final String HIDE_COUNTERS_KEY = "hideCounters"; 
		public static final String HIDE_SORT_KEY = "hideSort";  
		/**
		 * Service keys returned by getServiceMapKey; the cart POST key takes precedence over both
		 * of the others.
		 */
		private static final String STORE_CATALOG_ITEMS_GET = "STORE_CATALOG_ITEMS_GET";
		private static final String STORE_CATALOG_ITEMS_SEARCH = "STORE_CATALOG_ITEMS_SEARCH";
		private static final String STORE_CATALOG_ITEMS_POST = "STORE_CATALOG_ITEMS_POST";

		private static final String COLLECTION_KEY = "collection";
		private static final String SORT_FIELD_KEY = "sortField";
		private static final String SORT_ORDER_KEY = "sortOrder";
		private static final String SEARCH_PARAMS_KEY = "searchParams";

		private static final String STORE_ITEM_ID_KEY = "storeItemId";
		public static final String PARENT_ID_KEY = "parentId";

		private static final String ROOT_ID_KEY = "rootId";

		private static final String PARAMS_KEY = "params";
		private static final String ROOT_KEY = "root";

		private static final String CURRENCY_SIGN_KEY = "currencySign";
		private static final String TAXABLE_KEY = "taxable";
		private static final String PAYMENT_KEY = "payment";
		private static final String DESCRIPTION_KEY = "description";
		private static final String HEADER_KEY = "header";
	
		private static final String NAME_KEY = "name";
		private static final String TOTAL_ITEMS_KEY = "totalItems";
		private static final String TYPE_KEY = "type";

		private static final String IMAGES_KEY = "images";
		/**
		 * Static, so the handler is created lazily once and then shared by every StoreFeedDataImpl
		 * instance; it keeps no per-feed state of its own.
		 */
		private static PageFeedImpl.IResponseHandler<IStoreHeader, IStoreFeedItemData> sParseResponder;
		/**
		 * The JSON constructor sets this and mParentId from the same params.id; the entry
		 * constructor takes the entry's collection and parent ids.
		 */
		private String mCollectionId = null;
		private String mParentId = null;
		private String mSearchStr = null;
		private String mCatalogId = null;
		/**
		 * A blank value means no sorting, and getParams then omits sortField and sortOrder
		 * entirely.
		 */
		private String mSortField = EMPTY_STRING;
		private int mSortOrder = 0;
		
		private boolean taxable;
		private String mCartId;
		private Context mCartContext;
		/**
		 * When true, getServiceMapKey returns the POST key, getParams adds nothing and
		 * getPostParams builds the cart body.
		 */
		private boolean mIsCartRequest = false;
		/**
		 * Read only by getPostParams and only when mIsCartRequest is also true; it switches the
		 * file read from the cart file to the wishlist file.
		 */
		private boolean mIsWishlistRequest = false;
		private JSONObject mCartProviderJson;
		
		/**
		 * super(null) leaves the base feed without source JSON, so every field here comes from the
		 * entry alone.
		 */
		private StoreFeedDataImpl(IStoreFeedItemData source)
		{
			super(null);
			mCollectionId = source.getCollectionId();
			mParentId = source.getParentId();
			mIsCartRequest = false;
			
			StoreFeedHeader header = new StoreFeedHeader();
			header.mName = source.getName();
			header.mDescription = source.getDescription();
			header.mHeaderImage = source.getHeaderImage();
			header.mType = source.getType();
			header.mTotalItems = source.getTotalItems();
			header.mHideSearch = source.getHideSearch();
			header.mHideSort = source.getHideSort();
			header.mHideCounters = source.getHideCounters();
			
			mHeaderData = header;
		}

		/**
		 * A null source skips all parsing, which the clone methods rely on before filling fields
		 * by hand.
		 */
		public StoreFeedDataImpl(JSONObject source)
		{
			super(source);
			if (source != null)
			{
				JSONObject params = source.optJSONObject(PARAMS_KEY);
				if (params != null)
				{
					// Both ids come from params.id, so a JSON-built feed starts with equal ids;
					// for example params {id:"c7"} gives "c7" for both.
					mCollectionId = mParentId = ParseUtils.getStringValueNotNull(params, ID_KEY);
				}
				// The currency sign and taxable flag are read from the top-level meta object, and
				// only when a payment object is also present; otherwise the sign stays empty and
				// taxable false.
				JSONObject payment = source.optJSONObject(PAYMENT_KEY);
				String currencySign = EMPTY_STRING;
				if (payment != null)
				{
					JSONObject meta = source.optJSONObject(META_KEY);
					if (meta != null)
					{
						currencySign = ParseUtils.getStringValueNotNull(meta, CURRENCY_SIGN_KEY);
						taxable = meta.optBoolean(TAXABLE_KEY);
					}
				}

				StoreFeedHeader header = new StoreFeedHeader();
				header.mName = ParseUtils.getStringValueNotNull(source, NAME_KEY);
				header.mDescription = ParseUtils.getStringValueNotNull(source, DESCRIPTION_KEY);
				header.mCurrencySign = currencySign;
				header.mTaxable = taxable;
				// optInt yields 0 when totalItems is absent or not numeric.
				header.mTotalItems=source.optInt(TOTAL_ITEMS_KEY);
				JSONObject meta = source.optJSONObject(META_KEY);
				if(meta!=null){
					header.mHeaderImage = ParseUtils.getStringValueNotNull(meta.optJSONObject(IMAGES_KEY), HEADER_KEY);
				}
				mHeaderData = header;
			}
		}
		
		/**
		 * Built through the JSON constructor with null and then filled by hand. Type and total
		 * items are not copied, so the header falls back to type "1" and a count of 0, and catalog
		 * id, sort settings and cart flags start at their defaults.
		 */
		@Override
		public IStoreFeedData clone(String newSearchString)
		{
			StoreFeedDataImpl clone = new StoreFeedDataImpl((JSONObject)null);
			clone.setSearchString(newSearchString);
			clone.mCollectionId = mCollectionId;
			clone.mParentId = mParentId;
			StoreFeedHeader header = new StoreFeedHeader();
			header.mName = mHeaderData.getName();
			header.mDescription = mHeaderData.getDescription();
			header.mHeaderImage = mHeaderData.getHeaderImage();
			
			header.mHideSearch = mHeaderData.getHideSearch();
			header.mHideSort = mHeaderData.getHideSort();
			header.mHideCounters = mHeaderData.getHideCounters();
			
			header.mTaxable = mHeaderData.getTaxable();
			header.mPaymentProviderJson = mHeaderData.getPaymentProviderJson();
			header.mCurrencySign = mHeaderData.getCurrencySign();
			clone.mHeaderData = header;
			
			return clone;
		}
		
		/**
		 * Like clone(String) but marks the copy as a cart request, passing this feed's provider
		 * along. The search string is not copied; the service key does not depend on it because
		 * the cart flag wins.
		 */
		@Override
		public IStoreFeedData createCartFeedData(String oldCartId,
				Context context)
		{
			StoreFeedDataImpl clone = new StoreFeedDataImpl((JSONObject)null);
			clone.setIsCartRequest(oldCartId, context, mHeaderData.getPaymentProviderJson());
			clone.mCollectionId = mCollectionId;
			clone.mParentId = mParentId;
			StoreFeedHeader header = new StoreFeedHeader();
			header.mName = mHeaderData.getName();
			header.mDescription = mHeaderData.getDescription();
			header.mHeaderImage = mHeaderData.getHeaderImage();
			
			header.mHideSearch = mHeaderData.getHideSearch();
			header.mHideSort = mHeaderData.getHideSort();
			header.mHideCounters = mHeaderData.getHideCounters();
			
			header.mTaxable = mHeaderData.getTaxable();
			header.mCurrencySign = mHeaderData.getCurrencySign();
			header.mPaymentProviderJson = mHeaderData.getPaymentProviderJson();
			clone.mHeaderData = header;
			
			return clone;
		}

		@Override
		public String getCollectionId()
		{
			return mCollectionId;
		}

		@Override
		public String getParentId()
		{
			return mParentId;
		}

		@Override
		public void setSearchString(String searchString)
		{
			mSearchStr = searchString;
		}

		@Override
		public String getSearchString()
		{
			return mSearchStr;
		}

		@Override
		public void setCatalogId(String catalogId)
		{
			mCatalogId = catalogId;
		}

		@Override
		public String getCatalogId()
		{
			return mCatalogId;
		}
		
		@Override
		protected String getServiceMapKey()
		{
			// Cart first, then search: with no cart flag, mSearchStr "shoes" gives
			// STORE_CATALOG_ITEMS_SEARCH, while a null or blank search gives
			// STORE_CATALOG_ITEMS_GET.
			String service = mIsCartRequest?STORE_CATALOG_ITEMS_POST:(Utils.Strings.isBlankString(mSearchStr)?STORE_CATALOG_ITEMS_GET:STORE_CATALOG_ITEMS_SEARCH);
			return service;
		}
		
		/**
		 * Stores what getPostParams needs later: the cart file name, the Context used to read it
		 * and the provider sent in the body.
		 */
		@Override
		public void setIsCartRequest(String cartId, Context context, JSONObject provider)
		{
			mIsCartRequest = true;
			mCartId = cartId;
			mCartContext = context;
			mCartProviderJson = provider;
		}
		
		@Override
		public void setIsWishlistRequest()
		{
			mIsWishlistRequest = true;
		}
		
		/**
		 * Does nothing unless this is a cart request. The body has the form {items:[...],
		 * provider:..., catalogId: collection id} and is placed under the "%entity" key as one
		 * UTF-8 StringEntity rather than as separate parameters.
		 */
		@Override
		public void getPostParams(Map<String, Object> params)
		{	
			if (mIsCartRequest)
			{
				JSONObject cartRequestObject = new JSONObject();
				JSONArray jsonArray = new JSONArray();
				try
				{
					if (!mIsWishlistRequest)
					{
						// The cart file is cast to an ArrayList of ICartItem; a null result leaves
						// items as an empty array instead of failing.
						ArrayList<ICartItem> array = (ArrayList<ICartItem>)Utils.FileManager.getObjectFromFile(mCartId, mCartContext);
						if (array!=null)
						{
							for (ICartItem cartItem : array)
							{
								JSONObject cartItemObject = new JSONObject();
								
								cartItemObject.put(ID_KEY, cartItem.getId());
								// Meta is sent only when the cart item has variant meta, while
								// quantity is sent for every cart item.
								if(cartItem.getVariantMeta() != null){
									JSONObject jsonMeta = new JSONObject(cartItem.getVariantMeta());
									cartItemObject.put(META_KEY, jsonMeta);
								}
								cartItemObject.put(QUANTITY_KEY, cartItem.getQuantity());
								jsonArray.put(cartItemObject);
							}
						}
					}
					else
					{
						// Wishlist items come from a file named "wishlist-" plus the cart id, so
						// cart id "42" reads "wishlist-42"; each sends id and meta but no
						// quantity.
						ArrayList<IWishlistItem> array = (ArrayList<IWishlistItem>)Utils.FileManager.getObjectFromFile("wishlist-"+mCartId, mCartContext);
						if (array!=null)
						{
							for (IWishlistItem cartItem : array)
							{
								JSONObject cartItemObject = new JSONObject();
								
								cartItemObject.put(ID_KEY, cartItem.getId());
								JSONObject jsonMeta = new JSONObject(cartItem.getMeta());
								cartItemObject.put(META_KEY, jsonMeta);
								jsonArray.put(cartItemObject);
							}
						}
					}

					cartRequestObject.put(ITEMS_KEY, jsonArray);
					cartRequestObject.put(PROVIDER_KEY, mCartProviderJson);
					// The catalog id in the body is the feed's collection id, not mCatalogId.
					cartRequestObject.put(CATALOG_ID_KEY, mCollectionId);
					
					HttpEntity entity = null;
					try
					{
						// If the StringEntity constructor throws, the empty BasicHttpEntity
						// assigned just before is what gets put into params.
						entity = new BasicHttpEntity();
						entity = new StringEntity(cartRequestObject.toString(), "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{}
					
					params.put("%entity", entity);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Sends a JSON content type for every request of this feed, whatever the service key.
		 */
		@Override
		public void getHeaders(Map<String, String> headers)
		{
			headers.put("Content-Type", "application/json");
		}
		
		/**
		 * Fills parameters for the GET and SEARCH services only; cart requests rely on
		 * getPostParams instead.
		 */
		@Override
		protected void getParams(JSONObject params) throws JSONException
		{	
			if (!mIsCartRequest)
			{
				// Search mode: parentId is sent empty, the collection id scopes the search, and
				// the term plus the optional sort go inside searchParams.
				if (!Utils.Strings.isBlankString(mSearchStr))
				{
					params.put(PARENT_ID_KEY, EMPTY_STRING);
					params.put(CATALOG_ID_KEY, mCollectionId);
					JSONObject searchParams = new JSONObject();
					searchParams.put(TERM_KEY, mSearchStr);
					if(!Utils.Strings.isBlankString(mSortField)){
						searchParams.put(SORT_FIELD_KEY, mSortField);
						searchParams.put(SORT_ORDER_KEY, mSortOrder);
					}
					params.put(SEARCH_PARAMS_KEY, searchParams);
				}
				else
				{
					// Without a catalog id, the feed's parent id is used for storeItemId; with
					// one, the catalog id is used.
					if (Utils.Strings.isBlankString(mCatalogId))
					{	
						params.put(STORE_ITEM_ID_KEY, mParentId);
						params.put(ROOT_ID_KEY, mCollectionId);
					}
					else
					{
						params.put(STORE_ITEM_ID_KEY, mCatalogId);
						params.put(ROOT_ID_KEY, mCatalogId);
					}
					
					// This runs after either branch, so rootId is sent as mCollectionId; for
					// example parent "p1", collection "c1" and catalog "k9" send storeItemId "k9"
					// and rootId "c1".
					params.put(ROOT_ID_KEY, mCollectionId);

					// params is sent as an empty string when no sort is set, otherwise as an
					// object holding sortField and sortOrder.
					if(Utils.Strings.isBlankString(mSortField))
					{
						params.put(PARAMS_KEY, EMPTY_STRING);
					}
					else
					{
						JSONObject sortParams = new JSONObject();
						if(!Utils.Strings.isBlankString(mSortField)){
							sortParams.put(SORT_FIELD_KEY, mSortField);
							sortParams.put(SORT_ORDER_KEY, mSortOrder);
						}
						params.put(PARAMS_KEY, sortParams);
					}
				}
			}
		}

		@Override
		public PageFeedImpl.IResponseHandler<IStoreHeader, IStoreFeedItemData> getResponseHandler()
		{
			if (sParseResponder == null)
			{
				sParseResponder = new PageFeedImpl.IResponseHandler<IStorePageData.IStoreHeader, IStorePageData.IStoreFeedItemData>() {
					
					// Builds a fresh header from the response, with the passed headerData as
					// fallback for name, description, header image and type, then parses the items
					// array into entries; the returned list is null when the response has no items
					// array.
					@Override
					protected Pair<IStoreHeader, List<IStoreFeedItemData>> parseResult(JSONObject response, IStoreHeader headerData) 
					{
						ArrayList<IStoreFeedItemData> feed = null;
						StoreFeedHeader header = new StoreFeedHeader();
						header.mName = ParseUtils.getStringValueNotNull(response, NAME_KEY, headerData.getName());
						header.mDescription = ParseUtils.getStringValueNotNull(response, DESCRIPTION_KEY, headerData.getDescription());
						header.mHeaderImage = ParseUtils.getStringValueNotNull(response, HEADER_KEY, headerData.getHeaderImage());
						// Item count is not inherited: a response without totalItems gives 0.
						header.mTotalItems = response.optInt(TOTAL_ITEMS_KEY);
						header.mType = ParseUtils.getStringValueNotNull(response, TYPE_KEY, headerData.getType());
						header.mPaymentProviderJson = headerData.getPaymentProviderJson();
						header.mCurrencySign = headerData.getCurrencySign();
						header.mTaxable = headerData.getTaxable();
						// The hide flags fall back to headerData only when meta exists; without
						// meta they stay at the new header's false defaults.
						JSONObject meta = response.optJSONObject(META_KEY);
						if(meta!=null){
							header.mHideSearch = meta.optBoolean(HIDE_SEARCH_KEY, headerData.getHideSearch());
							header.mHideCounters = meta.optBoolean(HIDE_COUNTERS_KEY, headerData.getHideCounters());
							header.mHideSort = meta.optBoolean(HIDE_SORT_KEY, headerData.getHideSort());
						}
						
						// The payment object comes from root when root is present, otherwise from
						// the top level; its first provider becomes the header's provider.
						JSONObject root = response.optJSONObject(ROOT_KEY);
						JSONObject paymentProviderFromList = null;
						if(root!=null){
							paymentProviderFromList = root.optJSONObject(PAYMENT_KEY);
						}else{
							paymentProviderFromList = response.optJSONObject(PAYMENT_KEY);
						}
						if(paymentProviderFromList!=null){
							JSONArray paymentProviders = paymentProviderFromList.optJSONArray(PROVIDERS_KEY);
							if(paymentProviders!=null){
								header.mPaymentProviderJson = paymentProviders.optJSONObject(0);
							}
							
							JSONObject meta2 = paymentProviderFromList.optJSONObject(META_KEY);
							if(meta2!=null){
								header.mCurrencySign = ParseUtils.getStringValueNotNull(meta2, CURRENCY_SIGN_KEY, headerData.getCurrencySign());
								// taxable defaults to false here rather than to the previous
								// header's value.
								header.mTaxable = meta2.optBoolean("taxable");
							}
						}else{
							// With no payment object, the previous header's provider JSON is
							// passed to entries in its place, so entries look for providers and
							// taxes keys inside that object.
							paymentProviderFromList = header.getPaymentProviderJson();
						}
						
						// The response's own id takes precedence as the entries' collection id,
						// with collection.id passed as the fallback; {id:"A", collection:{id:"B"}}
						// gives "A", and without a top-level id it gives "B".
						JSONObject collection = response.optJSONObject(COLLECTION_KEY);
						String catalogId = collection!=null ? ParseUtils.getStringValueNotNull(collection,ID_KEY):null;
						catalogId = ParseUtils.getStringValueNotNull(response, ID_KEY, catalogId);
						JSONArray items = response.optJSONArray(ITEMS_KEY);
						if (items != null)
						{
							final int itemCount = items.length();
							feed = new ArrayList<IStoreFeedItemData>();
							for (int i = 0; i < itemCount; i++)
							{
								// An element holding an item key is a wrapper: its inner item is
								// parsed, and the wrapper's status (0 when absent) becomes the
								// entry's cart item status. Plain elements are parsed directly.
								if(!items.optJSONObject(i).has(ITEM_KEY)){
									feed.add(new StoreFeedItemDataImpl(items.optJSONObject(i), catalogId, header, paymentProviderFromList));
								}else{
									JSONObject catalogItem = items.optJSONObject(i);
									IStoreFeedItemData responseItem = new StoreFeedItemDataImpl(catalogItem.optJSONObject(ITEM_KEY), catalogId, header, paymentProviderFromList);
									responseItem.setCartItemStatus(catalogItem.optInt(STATUS_KEY));
									feed.add(responseItem);
								}
							}
						}
						return new Pair<IStoreHeader, List<IStoreFeedItemData>>(header, feed);
					}
				};
			}
			return sParseResponder;
		}

		/**
		 * Takes effect on the next getParams call; a blank field turns sorting off whatever the
		 * order value.
		 */
		@Override
		public void setSortParams(String sortField, int sortOrder)
		{
			mSortField = sortField;
			mSortOrder = sortOrder;
		}
		
		@Override
		public String getSortField() {
			return mSortField;
		}
		
		@Override
		public int getSortOrder() {
			return mSortOrder;
		}
	}

	/**
	 * Plain holder written field by field by the feed constructors, the clone methods and
	 * parseResult; it has no setters, so all writes happen inside this outer class.
	 */
	private static class StoreFeedHeader implements IStoreHeader
	{
		private String mName = null;
		private String mDescription = null;
		private String mSubtitle = null;
		private String mHeaderImage = null;
		private int mTotalItems;
		/**
		 * Defaults kept when nothing sets them: type "1", an empty currency sign and false hide
		 * flags.
		 */
		private String mType = "1";
		private String mCurrencySign = EMPTY_STRING;
		public boolean mTaxable;
		public boolean mHideSearch = false;
		public boolean mHideCounters = false;
		public boolean mHideSort = false;
		public JSONObject mPaymentProviderJson = null;
		
		@Override
		public String getName()
		{
			return mName;
		}

		@Override
		public String getDescription()
		{
			return mDescription;
		}

		@Override
		public String getHeaderImage()
		{
			return mHeaderImage;
		}

		@Override
		public String getSubtitle()
		{
			return mSubtitle;
		}

		@Override
		public int getTotalItems() {
			return mTotalItems;
		}

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public String getCurrencySign() {
			return mCurrencySign;
		}
		
		@Override
		public boolean getHideSort() {
			return mHideSort;
		}

		@Override
		public boolean getHideCounters() {
			return mHideCounters;
		}

		@Override
		public boolean getHideSearch() {
			return mHideSearch;
		}

		@Override
		public JSONObject getPaymentProviderJson() {
			return mPaymentProviderJson;
		}

		@Override
		public boolean getTaxable() {
			return mTaxable;
		}
	}

	/**
	 * One entry of a feed. Type "3" makes it an item with prices, stock, options and variants; any
	 * other type gets only images, hide flags and an item count.
	 */
	private static class StoreFeedItemDataImpl implements IStoreFeedItemData 
	{
		public static final String CURRENCY_KEY = "currencySign";
		public static final String CURRENT_STOCK_KEY = "currentStock";
		private static final String DATA_KEY = "data";
		private static final String DESCRIPTION_KEY = "description";
		private static final String DETAILS_KEY = "details";
		private static final String GALLERY_KEY = "gallery";
		private static final String HEADER_KEY = "header";
		private static final String ID_KEY = "id";
		private static final String IMAGES_KEY = "images";
		private static final String INVENTORY_KEY = "inventory";
		private static final String IS_FIXED_AMOUNT_KEY = "isFixedAmount";
		private static final String ITEM_TYPE = "3";
		private static final String KEY_KEY = "key";
		private static final String MAIN_KEY = "main";
		private static final String META_KEY = "meta";
		private static final String NAME_KEY = "name";
		private static final String OPTIONS_KEY = "options";
		private static final String PAYMENT_KEY = "payment";
		private static final String PRICE_KEY = "price";
		private static final String PROVIDERS_KEY = "providers";
		public static final String STATUS_KEY = "status";
		private static final String TAXES_KEY = "taxes";
		private static final String THUMBNAIL_KEY = "thumbnail";
		private static final String TOTAL_ITEMS_KEY = "totalItems";
		private static final String TYPE_KEY = "type";
		private static final int TYPE_SHIPPING = 1;
		private static final int TYPE_TAX = 2;
		private static final String URL_KEY = "url";
		private static final String VALUE_KEY = "value";
		private static final String VARIANTS_KEY = "variants";
		private List<IStoreItemVariant> mVariants;
		private List<Integer> mOptionSelection;
		private String mSelectedVariant;
		private int mSelectedQuantity;
		private Map<String, List<String>> mOptions;
		
		/**
		 * parentHeader supplies currency, provider and hide-flag fallbacks, and
		 * paymentProviderFromList is the object searched for list-level providers and taxes. item
		 * must be non-null because it is dereferenced directly.
		 */
		public StoreFeedItemDataImpl(JSONObject item, String collectionId, StoreFeedHeader parentHeader, JSONObject paymentProviderFromList)
		{
			mId = ParseUtils.getStringValueNotNull(item, ID_KEY);
			mName = ParseUtils.getStringValueNotNull(item, NAME_KEY);
			mDescription = ParseUtils.getStringValueNotNull(item, DESCRIPTION_KEY, mDescription);
			// mParentId is set to the entry's own id, not to a parent's.
			mParentId = ParseUtils.getStringValueNotNull(item, ID_KEY);
			mType = ParseUtils.getStringValueNotNull(item, TYPE_KEY);
			mCollectionId = collectionId;
			mVariants = new ArrayList<IStoreItemVariant>();
			mOptions = new LinkedHashMap<String, List<String>>();
			JSONObject meta = item.optJSONObject(META_KEY);
			mMeta = meta;
			if (isItem())
			{
				mId = ParseUtils.getStringValueNotNull(item, ID_KEY);
				if(meta!=null){
					mDetails = ParseUtils.getStringValueNotNull(meta, DETAILS_KEY);
				}
				JSONObject images = item.optJSONObject(IMAGES_KEY);
				if(images!=null){
					JSONObject main = images.optJSONObject(MAIN_KEY);
					if(main!=null){
						mMainImage =ParseUtils.getStringValueNotNull(main, URL_KEY);
					}
					JSONObject thumbnail = images.optJSONObject(THUMBNAIL_KEY);
					if(thumbnail!=null){
						mThumbnailImage =ParseUtils.getStringValueNotNull(thumbnail, URL_KEY);
					}
					JSONArray gallery = images.optJSONArray(GALLERY_KEY);
					// The gallery is only created when an images object exists, so it stays null
					// otherwise. A variant then leaves its own gallery null too.
					mImageGallery = new ArrayList<String>();
					if(gallery!=null){
						for (int i = 0; i < gallery.length(); i++)
						{
							try
							{
								mImageGallery.add(ParseUtils.getStringValueNotNull(gallery.getJSONObject(i), URL_KEY));
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				JSONObject payment = item.optJSONObject(PAYMENT_KEY);
				// Currency starts from the parent header and is replaced below only by a non-blank
				// sign in the item's payment meta.
				mCurrencySign = parentHeader.getCurrencySign();
				
				JSONObject inventoryObj = item.optJSONObject(INVENTORY_KEY);
				if(inventoryObj!=null){
					mInventoryStatus = inventoryObj.optInt(STATUS_KEY);
					// Stock defaults to -1 when absent, which isInStock treats as unlimited;
					// without an inventory object the status stays 0 and the stock -1.
					mInventoryStock = inventoryObj.optInt(CURRENT_STOCK_KEY, -1);
				}
				
				// The list-level provider is taken first, an item-level provider read later
				// replaces it, and the parent header's provider is the last fallback.
				if(paymentProviderFromList!=null){
					JSONArray paymentProviders = paymentProviderFromList.optJSONArray(PROVIDERS_KEY);
					if(paymentProviders!=null){
						mPaymentProviderJson = paymentProviders.optJSONObject(0);
					}
				}
				
				// List-level taxes run first and item-level taxes after, so for the same type the
				// item's value wins. Type 2 sets tax and type 1 sets shipping, and other types are
				// skipped; {type:2, data:{value:5}, isFixedAmount:true} gives tax 5, fixed, while
				// a missing value keeps the current one.
				JSONArray taxes = null;
				if(paymentProviderFromList!=null){
					taxes = paymentProviderFromList.optJSONArray(TAXES_KEY);
				}
				if(taxes!=null){
					for (int i = 0; i < taxes.length(); i++)
					{
						int type = taxes.optJSONObject(i).optInt(TYPE_KEY);
						if(TYPE_TAX == type){
							mTaxPrice = taxes.optJSONObject(i).optJSONObject(DATA_KEY).optDouble(VALUE_KEY, mTaxPrice);
							mIsTaxPriceFixed = taxes.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsTaxPriceFixed);
						}
						else if(TYPE_SHIPPING == type){
							mShippingPrice = taxes.optJSONObject(i).optJSONObject(DATA_KEY).optDouble(VALUE_KEY, mShippingPrice);
							mIsShippingPriceFixed = taxes.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsShippingPriceFixed);
						}
					}
				}
				if(payment!=null){
					// optDouble returns NaN when price is absent or not numeric, so a payment
					// without a price gives NaN, whereas an item with no payment object keeps 0.
					mPriceValue = payment.optDouble(PRICE_KEY);
					JSONArray paymentProviders = payment.optJSONArray(PROVIDERS_KEY);
					if(paymentProviders!=null){
						mPaymentProviderJson = paymentProviders.optJSONObject(0);
					}
					JSONObject paymentMeta = payment.optJSONObject(META_KEY);
					if(paymentMeta!=null){
						String currencySign = paymentMeta.optString(CURRENCY_KEY);
						if(!Utils.Strings.isBlankString(currencySign))
							mCurrencySign = currencySign;
					}
				}
				taxes = null;
				if(payment!=null){
					taxes = payment.optJSONArray(TAXES_KEY);
				}
				if(taxes!=null){
					for (int i = 0; i < taxes.length(); i++)
					{
						int type = taxes.optJSONObject(i).optInt(TYPE_KEY);
						if(TYPE_TAX == type){
							mTaxPrice = taxes.optJSONObject(i).optJSONObject(DATA_KEY).optDouble(VALUE_KEY, mTaxPrice);
							mIsTaxPriceFixed = taxes.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsTaxPriceFixed);
						}
						else if(TYPE_SHIPPING == type){
							mShippingPrice = taxes.optJSONObject(i).optJSONObject(DATA_KEY).optDouble(VALUE_KEY, mShippingPrice);
							mIsShippingPriceFixed = taxes.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, mIsShippingPriceFixed);
						}
					}
				}
				
				// Final fallbacks to the parent header when neither the list nor the item supplied
				// a sign or a provider.
				if(Utils.Strings.isBlankString(mCurrencySign))
					mCurrencySign = parentHeader.getCurrencySign();
				if(mPaymentProviderJson==null)
					mPaymentProviderJson = parentHeader.getPaymentProviderJson();
				
				// Each option key maps to its list of value strings. LinkedHashMap keeps the
				// response order of keys, an option without a value array is skipped, and a
				// repeated key replaces the earlier list.
				JSONArray optionsArr = item.optJSONArray(OPTIONS_KEY);
				if(optionsArr != null){
					for (int i = 0; i < optionsArr.length(); i++)
					{
						JSONObject currOption = optionsArr.optJSONObject(i);
						String key = ParseUtils.getStringValueNotNull(currOption, KEY_KEY);
						JSONArray valuesArr = optionsArr.optJSONObject(i).optJSONArray(VALUE_KEY);
						if(valuesArr !=null){
							int numValues = valuesArr.length();
							List<String> currValues = new ArrayList<String>();
							for (int j = 0; j < numValues; j++)
							{
								currValues.add(valuesArr.optString(j));
							}
							mOptions.put(key, currValues);
						}
						
					}
				}

				// Variants are parsed last because each one reads this entry's getters for
				// fallbacks, so every field above must already be set.
				JSONArray variants = item.optJSONArray(VARIANTS_KEY);
				if(variants!=null && variants.length()!=0){
					for (int i = 0; i < variants.length(); i++)
					{
						mVariants.add(new StoreItemVariant(variants.optJSONObject(i), this));
					}
				}
			}
			else
			{
				// Non-item entries read header, main and thumbnail images and copy the hide flags
				// from the parent header; price, stock and taxes keep their defaults and mVariants
				// stays empty.
				JSONObject headerObjects = item.optJSONObject(IMAGES_KEY);
				if ( headerObjects != null)
				{
					mHeaderImage = ParseUtils.getStringValueNotNull(headerObjects, HEADER_KEY);
					
					JSONObject main = headerObjects.optJSONObject(MAIN_KEY);
					if(main!=null){
						mMainImage =ParseUtils.getStringValueNotNull(main, URL_KEY);
					}
					JSONObject thumbnail = headerObjects.optJSONObject(THUMBNAIL_KEY);
					if(thumbnail!=null){
						mThumbnailImage =ParseUtils.getStringValueNotNull(thumbnail, URL_KEY);
					}
				}

				mHideSort = parentHeader.getHideSort();
				mHideSearch = parentHeader.getHideSearch();
				mHideCounters = parentHeader.getHideCounters();
				mTotalItems= item.optInt(TOTAL_ITEMS_KEY, 0);
			}
		}
		
		@Override
		public String getId()
		{
			return mId;
		}
		@Override
		public String getName()
		{
			return mName;
		}
		@Override
		public String getDescription()
		{
			return mDescription;
		}
		@Override
		public String getType()
		{
			return mType;
		}
		@Override
		public String getCollectionId()
		{
			return mCollectionId;
		}
		@Override
		public String getParentId()
		{
			return mParentId;
		}
		
		@Override
		public String getMainImage()
		{
			return mMainImage;
		}
		@Override
		public String getThumbnailImage()
		{
			return mThumbnailImage;
		}
		@Override
		public String getHeaderImage()
		{
			return mHeaderImage;
		}
		@Override
		public boolean isItem() {
			return mType.equals(ITEM_TYPE);
		}
		@Override
		public String getDetails() {
			return mDetails;
		}
		private String mMainImage;
		private String mThumbnailImage;
		private String mHeaderImage;
		private String mId;
		private String mName;
		private String mDescription;
		private String mParentId;
		private String mType;
		private String mCollectionId;
		private String mDetails;
		private double mPriceValue;
		private String mCurrencySign;
		private int mTotalItems = 0;
		private boolean mHideSearch; 
		private boolean mHideCounters; 
		private boolean mHideSort; 

		private double mShippingPrice = 0;
		private double mTaxPrice = 0;
		private boolean mIsShippingPriceFixed = false;
		private boolean mIsTaxPriceFixed = false;
		private JSONObject mPaymentProviderJson = null;
		@Override
		public double getPriceValue() {
			return mPriceValue;
		}

		@Override
		public int getTotalItems() {
			return mTotalItems;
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
		public JSONObject getPaymentProviderJson() {
			return mPaymentProviderJson;
		}
		@Override
		public List<String> getImageGallery() {
			return mImageGallery;
		}
		
		@Override
		public String getCurrencySign() {
			return mCurrencySign;
		}

		@Override
		public List<IStoreItemVariant> getVariants()
		{
			return mVariants;
		}
		
		
		@Override
		public Map<String, List<String>> getOptions() {
			return mOptions;
		}

		private List<String> mImageGallery;
		private int mCartItemStatus;
		
		@Override
		public boolean getHideSearch()
		{
			return mHideSearch;
		}

		@Override
		public boolean getHideCounters()
		{
			return mHideCounters;
		}

		@Override
		public boolean getHideSort()
		{
			return mHideSort;
		}

		private JSONObject mMeta;

		private int mInventoryStatus = 0;

		private int mInventoryStock = -1;

		@Override
		public void setCartItemStatus(int status)
		{
			mCartItemStatus = status;
		}
		
		@Override
		public int getCartItemStatus()
		{
			return mCartItemStatus;
		}


		@Override
		public void setCollectionId(String collectionId)
		{
			mCollectionId = collectionId;
		}


		@Override
		public void setOptionSelection(List<Integer> optionSelection)
		{
			mOptionSelection = optionSelection;
		}

		@Override
		public List<Integer> getOptionSelection()
		{
			return mOptionSelection;
		}


		@Override
		public void setSelectedVariant(String variantId)
		{
			mSelectedVariant = variantId;
		}


		@Override
		public String getSelectedVariant()
		{
			return mSelectedVariant;
		}
		
		/**
		 * Linear search over mVariants by id; returns null when no variant is selected or when the
		 * id matches none.
		 */
		@Override
		public IStoreItemVariant getSelectedVariantObject()
		{
			IStoreItemVariant selectedVariantObject = null;
			if (!Utils.Strings.isBlankString(mSelectedVariant))
			{
				for (int i = 0; i < mVariants.size(); i++)
				{
					if(getSelectedVariant().equals(mVariants.get(i).getId())){
						selectedVariantObject = mVariants.get(i);
						break;
					}
				}
			}
			return selectedVariantObject;
		}


		@Override
		public boolean isInStock()
		{
			// initiate selected item's inventory to default values
			int selectedStatus = getInventoryStatus();
			int selectedStock = getInventoryStock();
			
			// extract variant's inventory settings if a variant is explicitly selected
			IStoreItemVariant selectedVariant = getSelectedVariantObject();
			if (selectedVariant != null)
			{
				selectedStatus = selectedVariant.getInventoryStatus();
				selectedStock = selectedVariant.getInventoryStock();
			}
			
			// calculate the final availability and return; status 0 means in stock
			boolean isInStock = (selectedStatus == 0)
								&&
								(
									selectedStock < 0
									||
									selectedStock >= getSelectedQuantity()
								);
			return isInStock;
		}
		
		
		/**
		 * Entries match by id. When the other entry has a non-blank selected variant, the selected
		 * variant ids must match as well; a blank one on the other side compares by id alone.
		 */
		@Override
		public boolean equals(Object other) {
			if(other!=null && other instanceof StoreFeedItemDataImpl){
				StoreFeedItemDataImpl otherItem = (StoreFeedItemDataImpl)other;
				boolean equals = mId.equals(otherItem.mId);
				if(equals && !Utils.Strings.isBlankString(otherItem.getSelectedVariant())){
					equals = otherItem.getSelectedVariant().equals(getSelectedVariant());
				}
				return equals;
			}
			return false;
		}


		/**
		 * With options, the entry has stock when the list left after StoreUtils removes
		 * unavailable variants is non-empty; the cast holds because the constructor creates
		 * mVariants as an ArrayList.
		 */
		@Override
		public boolean hasStock()
		{
			if (getOptions()!=null && getOptions().size()>0)
			{
				return StoreUtils.removeUnavailableVariants((ArrayList<IStoreItemVariant>)getVariants()).size() != 0;
			}
			else
			{
				//If the item doesn't have options, just return if it's in stock and disregard quantity
				return getInventoryStatus() == 0;
			}
		}


		@Override
		public void setSelectedQuantity(int quantity)
		{
			mSelectedQuantity = quantity;
		}


		@Override
		public int getSelectedQuantity()
		{
			return mSelectedQuantity;
		}


		@Override
		public JSONObject getMeta()
		{
			return mMeta;
		}


		@Override
		public int getInventoryStatus()
		{
			return mInventoryStatus;
		}


		@Override
		public int getInventoryStock()
		{
			return mInventoryStock;
		}
	}

	/**
	 * One variant of an item entry. Each field is read from the variant JSON and, where absent,
	 * from the parent entry, which is why the parent must be fully parsed before its variants are
	 * built.
	 */
	private static class StoreItemVariant implements IStorePageData.IStoreItemVariant
	{

		private static final String CURRENCY_SIGN_KEY = "currencySign";
		private static final String NAME_KEY = "name";
		private static final String OPTION_SELECT_KEY = "optionSelect";
		private static final String INVENTORY_KEY = "inventory";
		public static final String CURRENT_STOCK_KEY = "currentStock";
		private static final String STATUS_KEY = "status";
		private static final String ID_KEY = "id";
		private static final String META_KEY = "meta";
		private static final String DETAILS_KEY = "details";
		private static final String GALLERY_KEY = "gallery";
		private static final String IS_FIXED_AMOUNT_KEY = "isFixedAmount";
		private static final String TAXES_KEY = "taxes";
		private static final String VALUE_KEY = "value";
		private static final int TYPE_TAX = 2;
		private static final int TYPE_SHIPPING = 1;
		private static final String DATA_KEY = "data";
		private static final String TYPE_KEY = "type";
		private static final String PRICE_KEY = "price";
		private static final String PAYMENT_KEY = "payment";
		private static final String PROVIDERS_KEY = "providers";
		private static final String URL_KEY = "url";
		private static final String MAIN_KEY = "main";
		private static final String THUMBNAIL_KEY = "thumbnail";
		private static final String HEADER_KEY = "header";
		private static final String IMAGES_KEY = "images";
		private static final String DESCRIPTION_KEY = "description";
		private String mId;
		private String mName;
		private String mDescription;
		private String mParentId;
		private String mType;
		private String mCollectionId;
		private String mMainImage;
		private String mThumbnailImage;
		private String mHeaderImage;
		private String mDetails;
		private double mPriceValue = 0;
		private String mCurrencySign;
		private int mTotalItems = 0;
		private double mShippingPrice = 0;
		private double mTaxPrice = 0;
		private boolean mIsShippingPriceFixed = false;
		private boolean mIsTaxPriceFixed = false;
		private JSONObject mPaymentProviderJson = null;
		private List<String> mImageGallery;
		private int mStatus;
		private List<Integer> mOptionSelect = null;
		private int mInventoryStatus = 0;
		private int mInventoryStock = -1;
		private JSONObject mMeta = null;

		public StoreItemVariant(JSONObject jsonVariant, StoreFeedItemDataImpl parentItem)
		{
			mName = ParseUtils.getStringValueNotNull(jsonVariant, NAME_KEY, parentItem.getName());
			mDescription = ParseUtils.getStringValueNotNull(jsonVariant, DESCRIPTION_KEY, parentItem.getDescription());
			// Both mParentId and mId hold the variant's own id.
			mParentId = ParseUtils.getStringValueNotNull(jsonVariant, ID_KEY);
			mType = ParseUtils.getStringValueNotNull(jsonVariant, TYPE_KEY, parentItem.getType());
			// optInt gives 0 when the variant has no numeric status.
			mStatus = jsonVariant.optInt(STATUS_KEY);
			mCollectionId = parentItem.getCollectionId();
			mId = ParseUtils.getStringValueNotNull(jsonVariant, ID_KEY);
			
			JSONObject meta = jsonVariant.optJSONObject(META_KEY);
			if(meta!=null){
				// Details and meta are set only when the variant has a meta object; otherwise
				// details stay null instead of inheriting the parent's.
				mDetails = ParseUtils.getStringValueNotNull(meta, DETAILS_KEY, parentItem.getDetails());
				mMeta=meta;
			}
			
			JSONObject images = jsonVariant.optJSONObject(IMAGES_KEY);
			mHeaderImage = ParseUtils.getStringValueNotNull(images, HEADER_KEY, parentItem.getHeaderImage());
			// Main and thumbnail images are set only when images and their sub-objects exist;
			// otherwise they stay null rather than inheriting, unlike the header image above.
			if(images!=null){
				JSONObject main = images.optJSONObject(MAIN_KEY);
				if(main!=null){
					mMainImage =ParseUtils.getStringValueNotNull(main, URL_KEY, parentItem.getMainImage());
				}
				JSONObject thumbnail = images.optJSONObject(THUMBNAIL_KEY);
				if(thumbnail!=null){
					mThumbnailImage =ParseUtils.getStringValueNotNull(thumbnail, URL_KEY, parentItem.getThumbnailImage());
				}
				JSONArray gallery = images.optJSONArray(GALLERY_KEY);
				if(gallery!=null){
					mImageGallery = new ArrayList<String>();
					for (int i = 0; i < gallery.length(); i++)
					{
						try
						{
							mImageGallery.add(ParseUtils.getStringValueNotNull(gallery.getJSONObject(i), URL_KEY));
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}else if(parentItem.getImageGallery()!=null){
					// Without its own gallery, the variant copies the parent's list into a new
					// ArrayList, so later changes to one list do not affect the other; this only
					// happens when the variant has an images object.
					mImageGallery = new ArrayList<String>(parentItem.getImageGallery());
				}
			}
			JSONObject payment = jsonVariant.optJSONObject(PAYMENT_KEY);
			if(payment!=null){
				mPriceValue = payment.optDouble(PRICE_KEY, parentItem.getPriceValue());
				// When a payment object exists, the currency is read from it, falling back to the
				// parent's sign.
				mCurrencySign = ParseUtils.getStringValueNotNull(payment, CURRENCY_SIGN_KEY, parentItem.getCurrencySign());
				// A blank sign read from the payment object still falls back to the parent's sign.
				if(Utils.Strings.isBlankString(mCurrencySign))
					mCurrencySign = parentItem.getCurrencySign();
				// The variant's provider is the first entry of its own providers, otherwise the
				// parent's provider.
				JSONArray paymentProviders = payment.optJSONArray(PROVIDERS_KEY);
				if(paymentProviders!=null){
					mPaymentProviderJson = paymentProviders.optJSONObject(0);
				}else{
					mPaymentProviderJson = parentItem.getPaymentProviderJson();
				}
			}else{
				mPaymentProviderJson = parentItem.getPaymentProviderJson();
				mCurrencySign = parentItem.getCurrencySign();
			}

			JSONArray taxes = null;
			if(payment!=null){
				taxes = payment.optJSONArray(TAXES_KEY);
			}
			// A missing value or flag in a tax entry falls back to the parent's. When the variant
			// has a taxes array, a type it does not list stays at 0 and false rather than the
			// parent's; only a missing array copies all four values from the parent.
			if(taxes!=null){
				for (int i = 0; i < taxes.length(); i++)
				{
					int type = taxes.optJSONObject(i).optInt(TYPE_KEY);
					if(TYPE_TAX == type){
						mTaxPrice = taxes.optJSONObject(i).optJSONObject(DATA_KEY).optDouble(VALUE_KEY, parentItem.getTaxPrice());
						mIsTaxPriceFixed = taxes.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, parentItem.isTaxPriceFixed());
					}
					else if(TYPE_SHIPPING == type){
						mShippingPrice = taxes.optJSONObject(i).optJSONObject(DATA_KEY).optDouble(VALUE_KEY, parentItem.getShippingPrice());
						mIsShippingPriceFixed = taxes.optJSONObject(i).optBoolean(IS_FIXED_AMOUNT_KEY, parentItem.isShippingPriceFixed());
					}
				}
			}else{
				mTaxPrice = parentItem.getTaxPrice();
				mIsTaxPriceFixed = parentItem.isTaxPriceFixed();
				mShippingPrice = parentItem.getShippingPrice();
				mIsShippingPriceFixed = parentItem.isShippingPriceFixed();
			}
			
			// Inventory is not inherited: without an inventory object the variant has status 0 and
			// stock -1, which isInStock treats as in stock.
			JSONObject inventoryObj = jsonVariant.optJSONObject(INVENTORY_KEY);
			if(inventoryObj!=null){
				mInventoryStatus = inventoryObj.optInt(STATUS_KEY);
				mInventoryStock = inventoryObj.optInt(CURRENT_STOCK_KEY, -1);
			}
			// The optionSelect list keeps array order, non-numeric entries become 0 through
			// optInt, and the list stays null when the key is absent.
			JSONArray optionSelectArray = jsonVariant.optJSONArray(OPTION_SELECT_KEY);
			if (optionSelectArray!=null)
			{
				final int numOptions = optionSelectArray.length();
				
				if (mOptionSelect == null)
				{
					mOptionSelect = new ArrayList<Integer>();
				}
				
				for (int i = 0; i < numOptions; i++)
				{
					mOptionSelect.add(optionSelectArray.optInt(i));
				}
			}
		}


		@Override
		public String getId()
		{
			return mId;
		}
		@Override
		public String getName()
		{
			return mName;
		}
		@Override
		public String getDescription()
		{
			return mDescription;
		}
		@Override
		public String getType()
		{
			return mType;
		}
		@Override
		public String getCollectionId()
		{
			return mCollectionId;
		}
		/**
		 * isDefault and isDisabled return false, and isItem returns true, for every variant.
		 */
		@Override
		public boolean isDefault()
		{
			return false;
		}
		@Override
		public String getParentId()
		{
			return mParentId;
		}
		@Override
		public boolean isDisabled()
		{
			return false;
		}
		@Override
		public boolean isItem()
		{
			return true;
		}
		@Override
		public String getMainImage()
		{
			return mMainImage;
		}
		@Override
		public String getThumbnailImage()
		{
			return mThumbnailImage;
		}
		@Override
		public String getHeaderImage()
		{
			return mHeaderImage;
		}
		@Override
		public String getDetails()
		{
			return mDetails;
		}
		@Override
		public double getPriceValue()
		{
			return mPriceValue;
		}
		@Override
		public String getCurrencySign()
		{
			return mCurrencySign;
		}
		@Override
		public int getTotalItems()
		{
			return mTotalItems;
		}
		@Override
		public double getShippingPrice()
		{
			return mShippingPrice;
		}
		@Override
		public double getTaxPrice()
		{
			return mTaxPrice;
		}
		@Override
		public boolean isShippingPriceFixed()
		{
			return mIsShippingPriceFixed;
		}
		@Override
		public boolean isTaxPriceFixed()
		{
			return mIsTaxPriceFixed;
		}
		@Override
		public JSONObject getPaymentProviderJson()
		{
			return mPaymentProviderJson;
		}
		@Override
		public List<String> getImageGallery()
		{
			return mImageGallery;
		}
		@Override
		public int getStatus()
		{
			return mStatus;
		}
		@Override
		public List<Integer> getOptionSelect()
		{
			return mOptionSelect;
		}
		@Override
		public JSONObject getMeta()
		{
			return mMeta;
		}
		@Override
		public int getInventoryStatus()
		{
			return mInventoryStatus;
		}
		@Override
		public int getInventoryStock()
		{
			return mInventoryStock;
		}
	}
}
