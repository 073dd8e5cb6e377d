/*
 * Turns a branches page response into feed data. BranchesPageDataImpl hands its payload to
 * BranchesFeedDataImpl, which keeps the listId from the response's "params" and writes it into
 * request params for the CMS_BRANCHES_GET service. Each response's "items" array passes through a
 * lazily created response handler to parseItem, which builds one item per entry with images, map
 * coordinates, opening hours, layout items and bottom buttons. Items having both latitude and
 * longitude are counted during parsing and get a distance from the current location through the
 * injected ILocation; calculateDistanceOfItemsFromMe redoes that count and those distances over
 * the items the feed currently holds.
 */
package com.zalnovio.app.pages.branches.data;

import android.util.Pair;

import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.utils.businesshours.OpeningDay;
import com.zalnovio.app.utils.businesshours.OpeningHours;
import com.zalnovio.app.utils.businesshours.OpeningTime;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchesPageDataImpl extends PageDataImpl<IBranchesPageData.IBranchesFeedData> implements IBranchesPageData {

	public static String TAG = "BranchesPageDataImpl";

	public BranchesPageDataImpl(JSONObject response) {
		super(response);
	}

	@Override
	protected IBranchesFeedData buildContentData(JSONObject payload) {
		// A null payload yields no feed data at all rather than an empty feed.
		return payload != null ? new BranchesFeedDataImpl(payload) : null;
	}


    /**
     * Feed pages are typed Void, so no paging cursor is carried between responses.
     */
    public static class BranchesFeedDataImpl extends PageFeedImpl<Void, IBranchesPageData.IBranchesFeedItemData> implements IBranchesPageData.IBranchesFeedData {

        private final static String BRANCHES_SERVICE_NAME = "CMS_BRANCHES_GET";
		private static final String TYPE_KEY = "type";
		private static final String LIST_ID_KEY = "listId";

		private static final String PARAMS_KEY = "params";

		private String mType;
		private JSONObject mParams;
		/**
		 * Shared between parseResult, parseItem and calculateDistanceOfItemsFromMe, each of which
		 * either resets or increments it.
		 */
		private int mNumberOfItemsWithKnownLocation = 0;
		private String mListId = null;


        public BranchesFeedDataImpl(JSONObject response)
        {
            super(response);
			// listId stays null unless the response holds a "params" object; the current null
			// value is passed to ParseUtils as the fallback.
			if (response != null) {
				JSONObject params = response.optJSONObject(PARAMS_KEY);
				if (params != null) {
					mListId = ParseUtils.getStringValueNotNull(params, LIST_ID_KEY, mListId);
				}
			}
        }
        
		@Override
		protected void getParams(JSONObject jsonParams) throws JSONException {
			// Sends back the listId read in the constructor under the same "listId" key it was
			// read from.
			jsonParams.put(LIST_ID_KEY, mListId);
		}
		
        /******************** PARSE ***********************/
        private IResponseHandler<Void, IBranchesPageData.IBranchesFeedItemData> sParseHandler = null;

        @Override
        public IResponseHandler<Void, IBranchesPageData.IBranchesFeedItemData> getResponseHandler() {
            // Created on the first call and reused afterwards, so every call on this feed returns
            // the same handler instance.
            if (sParseHandler == null) {
                sParseHandler = new IResponseHandler<Void, IBranchesPageData.IBranchesFeedItemData>() {

                    @Override
                    protected Pair<Void, List<IBranchesPageData.IBranchesFeedItemData>> parseResult(JSONObject payload, Void lastPage) {
                        // Without an "items" array the returned list stays null rather than empty,
                        // and the location count is left untouched.
                        List<IBranchesPageData.IBranchesFeedItemData> parsedItems = null;
                        JSONArray feedItems = payload.optJSONArray("items");
                        if (feedItems != null) {
                            int len = feedItems.length();
                            parsedItems = new LinkedList<IBranchesPageData.IBranchesFeedItemData>();
                            // Reset before the loop, so after parsing the count covers only this
                            // response's items rather than adding to a previous response's count.
                            mNumberOfItemsWithKnownLocation = 0;
                            for (int i = 0; i < len; i++) {
                                JSONObject feedItem = feedItems.optJSONObject(i);
                                // A non-object entry gives a null feedItem, and parseItem still
                                // returns an item with every field unset, so the list length
                                // equals the array length.
                                parsedItems.add(parseItem(feedItem, ParseUtils.getStringValueNotNull(payload, "title")));
                            }
                        }
                        // The first element is always null because the page type is Void.
                        return new Pair<Void, List<IBranchesPageData.IBranchesFeedItemData>>(null, parsedItems);
                    }

                };
            }
            return sParseHandler;
        }

        private IBranchesPageData.IBranchesFeedItemData parseItem(JSONObject item, String pageTitle) {
            // Fields are assigned directly; each section runs only when its key holds a JSON
            // object or array, and a missing section leaves the matching getter returning null.
            BranchesFeedItemDataImpl newItem = new BranchesFeedItemDataImpl();
            
            if (item != null) {
                newItem.mId = ParseUtils.getStringValueNotNull(item, "id");
                newItem.mName = ParseUtils.getStringValueNotNull(item, "name");
                newItem.mAlias = ParseUtils.getStringValueNotNull(item, "alias");
                newItem.mDefaultImage = ParseUtils.getStringValueNotNull(item,"defaultImage");
                JSONObject images = item.optJSONObject("images");

				if (images != null) {
					// The images holder is attached whenever "images" is an object, even if it has
					// no gallery, thumbnail or main entry, so getImages can be non-null with all
					// URLs null.
					BranchesFeedItemDataImpl.BranchesFeedItemImagesDataImpl imagesData = new BranchesFeedItemDataImpl.BranchesFeedItemImagesDataImpl();
					JSONArray galleryArray = images.optJSONArray("gallery");
					if (galleryArray != null) {
						int galleryLen = galleryArray.length();
						imagesData.mGalleryArray = new ArrayList<String>();
						for (int imageIt = 0; imageIt < galleryLen; imageIt++) {
							try {
								// getJSONObject throws for an entry that is not an object; the
								// empty catch drops that entry and moves on to the next one.
								JSONObject imageObj = galleryArray.getJSONObject(imageIt);
								String url = ParseUtils.getStringValueNotNull(imageObj, "url");
								// Null or empty URLs are dropped, so the gallery list can be
								// shorter than the JSON array, e.g. three entries with one empty
								// url give two URLs.
								if (url != null && url.length() > 0) {
									imagesData.mGalleryArray.add(url);
								}
							} catch (JSONException imageException) {
							}
						}
					}


					// Thumbnail and main images are each read from their own object's "url"; a
					// missing object leaves that URL null.
					JSONObject thumbnailImage = images.optJSONObject("thumbnail");
					if (thumbnailImage != null) {
						imagesData.mThumbnailUrl = ParseUtils.getStringValueNotNull(thumbnailImage, "url");
					}

					JSONObject mainImage = images.optJSONObject("main");
					if (mainImage != null) {
						imagesData.mMainImageUrl = ParseUtils.getStringValueNotNull(mainImage, "url");
					}
					newItem.mImages = imagesData;
				}
                
                JSONObject map = item.optJSONObject("map");
                
                if (map != null) {
                    BranchesFeedItemDataImpl.BranchesFeedItemMapDataImpl mapData = new BranchesFeedItemDataImpl.BranchesFeedItemMapDataImpl();
                    mapData.mAddress = ParseUtils.getStringValueNotNull(map, "address");
                    mapData.mTitle = ParseUtils.getStringValueNotNull(map, "title");
                    
                    // optDouble returns NaN for a missing or non-numeric value; the next lines
                    // turn NaN into null so getLat and getLong report absence as null.
                    Double lat = map.optDouble("lat");
                    Double longitude = map.optDouble("long");
                    
                    lat = Double.isNaN(lat)? null:lat;
                    longitude = Double.isNaN(longitude)? null:longitude;
                    
                    mapData.mLat = lat;
                    mapData.mLong = longitude;
                    // Distance is computed only when both coordinates exist, with longitude passed
                    // before latitude; e.g. "lat" 52.1 with no "long" leaves the distance null and
                    // the item uncounted.
                    if (mapData.mLat != null  && mapData.mLong != null){
                    	mNumberOfItemsWithKnownLocation++;
                    	mapData.mDistanceFromMe = Injector.getInstance().inject(ILocation.class).getDistanceFromMyLocation(mapData.mLong, mapData.mLat);
                    }
                    newItem.mMap = mapData;
                }

                JSONObject openingHours = item.optJSONObject("openingHours");
                if (openingHours != null) {
                	OpeningTime openingTime = new OpeningTime();
                	// alwaysOpen defaults to false, and a missing timezoneOffset reaches the
                	// setter as NaN from optDouble.
                	openingTime.setAlwaysOpen(openingHours.optBoolean("alwaysOpen", false));
					openingTime.setTimezoneOffset(openingHours.optDouble("timezoneOffset"));

                	// Without a "days" array the OpeningTime still carries the always-open flag
                	// and offset, which is all the list row reads.
                	JSONArray openingArray = openingHours.optJSONArray("days");
                	if (openingArray != null) {
						int openingLen = openingArray.length();
						for (int i = 0; i < openingLen; i++) {
							JSONObject openingItem = openingArray.optJSONObject(i);
							if (openingItem != null) {
								OpeningDay openingDay = new OpeningDay();
								// optInt gives 0 for a missing day, and a missing start or end
								// below is likewise 0.
								openingDay.setDay(openingItem.optInt("day"));
								JSONArray hoursArray = openingItem.optJSONArray("hours");
								if (hoursArray != null) {
									ArrayList<OpeningHours> hoursList = new ArrayList<>();
									// The list is attached before it is filled, so every hours
									// entry added in the loop ends up on this day; a day without
									// an "hours" array never gets a list set.
									openingDay.setDayHours(hoursList);
									int hoursLen = hoursArray.length();
									for (int j = 0; j < hoursLen; j++) {
										JSONObject openingHoursItem = hoursArray.optJSONObject(j);
										// Entries of the hours array that are not objects are
										// skipped.
										if (openingHoursItem != null) {
											OpeningHours hours = new OpeningHours();
											hours.setStartTime(openingHoursItem.optInt("start"));
											hours.setEndTime(openingHoursItem.optInt("end"));
											hoursList.add(hours);
										}
									}
								}
								// Each day object produces one setOpeningDay call on the same
								// OpeningTime; non-object day entries are skipped.
								openingTime.setOpeningDay(openingDay);
							}
						}

					}
                	newItem.mOpeningTime = openingTime;
				}

                JSONArray buttonsJSONArray = item.optJSONArray("layoutItems");
                if (buttonsJSONArray != null) {
                    int len = buttonsJSONArray.length();
                    // The list exists whenever "layoutItems" is an array, even if every entry gets
                    // skipped, so the getter returns an empty list rather than null in that case.
                    newItem.mLayoutItemsArray = new ArrayList<IBranchesPageData.IBranchesFeedLayoutItemData>();
                    for (int i = 0; i < len; i++) {
                        try {
                            // getJSONObject throws for a non-object entry; the empty catch skips
                            // it, so only object entries become layout items.
                            JSONObject currentJSONObject = buttonsJSONArray.getJSONObject(i);
                            if (currentJSONObject != null) {
                            	BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl currentButtonData = new BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl();
                            	
                            	JSONObject iconJSONObject = currentJSONObject.optJSONObject("icon");
                            	if (iconJSONObject != null) {
                                	currentButtonData.mIcon = ParseUtils.getStringValueNotNull(iconJSONObject, "url");
                            	}
                            	
                            	JSONObject dataJSONObject = currentJSONObject.optJSONObject("data");
                            	if (dataJSONObject != null) {
                            		BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl.BranchesFeedLayoutItemDataInnerImpl dataInnerJSONObject = new BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl.BranchesFeedLayoutItemDataInnerImpl();
                            		dataInnerJSONObject.mUrl = ParseUtils.getStringValueNotNull(dataJSONObject, "url");
                            		// usageData is kept as its JSON text, or null when absent or
                            		// not an object.
                            		dataInnerJSONObject.mUsageData = dataJSONObject.optJSONObject("usageData") != null ? dataJSONObject.optJSONObject("usageData").toString() : null;
                                	currentButtonData.mData = dataInnerJSONObject;
                            	}
                            	
                            	currentButtonData.mTitle = ParseUtils.getStringValueNotNull(currentJSONObject, "title");
                            	currentButtonData.mType = ParseUtils.getStringValueNotNull(currentJSONObject, "type");
                        		// cpType is read only for layout items; bottom buttons below are
                        		// parsed the same way but leave mCPType null.
                        		currentButtonData.mCPType =  ParseUtils.getStringValueNotNull(currentJSONObject, "cpType");
                        		newItem.mLayoutItemsArray.add(currentButtonData);
                            }
                        }
                        catch (JSONException e) {

                        }
                    }
                }
                
                // Bottom buttons share the layout-item type and parsing steps, apart from cpType.
                JSONArray bottombuttonsJSONArray = item.optJSONArray("buttons");
                if (bottombuttonsJSONArray != null) {
                    int len = bottombuttonsJSONArray.length();
                    newItem.mBottomButtonsArray = new ArrayList<IBranchesPageData.IBranchesFeedLayoutItemData>();
                    for (int i = 0; i < len; i++) {
                        try {
                            // As above, a non-object entry throws here and is dropped by the
                            // catch.
                            JSONObject currentJSONObject = bottombuttonsJSONArray.getJSONObject(i);
                            if (currentJSONObject != null) {
                            	BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl currentButtonData = new BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl();
                            	
                            	JSONObject iconJSONObject = currentJSONObject.optJSONObject("icon");
                            	if (iconJSONObject != null) {
                                	currentButtonData.mIcon = ParseUtils.getStringValueNotNull(iconJSONObject, "url");
                            	}
                            	
                            	JSONObject dataJSONObject = currentJSONObject.optJSONObject("data");
                            	if (dataJSONObject != null) {
                            		BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl.BranchesFeedLayoutItemDataInnerImpl dataInnerJSONObject = new BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl.BranchesFeedLayoutItemDataInnerImpl();
                            		dataInnerJSONObject.mUrl = ParseUtils.getStringValueNotNull(dataJSONObject, "url");
                            		dataInnerJSONObject.mUsageData = dataJSONObject.optJSONObject("usageData") != null ? dataJSONObject.optJSONObject("usageData").toString() : null;
                                	currentButtonData.mData = dataInnerJSONObject;
                            	}
                            	
                            	currentButtonData.mTitle = ParseUtils.getStringValueNotNull(currentJSONObject, "title");
                            	currentButtonData.mType = ParseUtils.getStringValueNotNull(currentJSONObject, "type");
                        		newItem.mBottomButtonsArray.add(currentButtonData);
                            }
                        }
                        catch (JSONException e) {

                        }
                    }
                }
            }
            return newItem;
        }

		@Override
		public int getNumberOfItemsWithKnownLocation() {
			// Reflects whichever ran last of a parse with an "items" array or
			// calculateDistanceOfItemsFromMe.
			return mNumberOfItemsWithKnownLocation;
		}
        
        @Override
        protected String getServiceMapKey() {
        	// The key the base feed class looks up for this feed's service.
        	return BRANCHES_SERVICE_NAME;
        }

		/**
		 * Holder filled by parseItem; getters return the stored references, including the lists,
		 * without copying.
		 */
		private static class BranchesFeedItemDataImpl implements IBranchesPageData.IBranchesFeedItemData {

            private String mId;
            private String mName;
            private String mAlias;
            private String mDefaultImage;
            private IBranchesPageData.IBranchesFeedItemImagesData mImages;
    		private IBranchesPageData.IBranchesFeedItemMapData mMap;
    		private ArrayList<IBranchesPageData.IBranchesFeedLayoutItemData> mLayoutItemsArray;
    		private ArrayList<IBranchesPageData.IBranchesFeedLayoutItemData> mBottomButtonsArray;
			private OpeningTime mOpeningTime;

			@Override
            public String getId() {
                return mId;
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getAlias(){
            	return mAlias;
            }
            
            @Override
            public String getDefaultImage(){
            	return mDefaultImage;
            }

            @Override
            public IBranchesPageData.IBranchesFeedItemImagesData getImages() {
                return mImages;
            }

			@Override
			public OpeningTime getBranchesOpeningTime() {
				return mOpeningTime;
			}
            
            @Override
            public ArrayList<IBranchesPageData.IBranchesFeedLayoutItemData> getLayoutItemsArray(){
            	return mLayoutItemsArray;
            }
            
    		@Override
    		public ArrayList<IBranchesPageData.IBranchesFeedLayoutItemData> getBottomButtonsArray() {
    			return mBottomButtonsArray;
    		}
            @Override
            public IBranchesPageData.IBranchesFeedItemMapData getMap() {
                return mMap;
            }

            private static class BranchesFeedItemImagesDataImpl implements IBranchesPageData.IBranchesFeedItemImagesData {

                private String mThumbnailUrl;
                private String mMainImageUrl;
                private ArrayList<String> mGalleryArray;
                
                @Override
				public String getMainImageUrl() {
					return mMainImageUrl;
				}
                
				@Override
                public String getThumbnailUrl() {
                    return mThumbnailUrl;
                }

				@Override
				public ArrayList<String> getGalleryArray() {
					return mGalleryArray;
				}
            }
            
    		/**
    		 * Coordinates are null when absent; the distance is set while parsing when both exist
    		 * and can later be replaced through setDistanceFromMe.
    		 */
    		private static class BranchesFeedItemMapDataImpl implements IBranchesPageData.IBranchesFeedItemMapData {
    			
    			private String mAddress;
    			private Double mLat;
    			private Double mLong;
    			private String mTitle;
    			private Float mDistanceFromMe;
    			
    			@Override
    			public String getAddress() {
    				return mAddress;
    			}
    			
    			@Override
    			public Double getLat() {
    				return mLat;
    			}
    			
    			@Override
    			public Double getLong() {
    				return mLong;
    			}
    			
				@Override
				public void setDistanceFromMe(Float distanceFromMe) {
					mDistanceFromMe = distanceFromMe;
				}
				
				@Override
				public Float getDistanceFromMe() {
					return mDistanceFromMe;
				}
				
				@Override
				public String getTitle() {
					return mTitle;
				}
			}

            private static class BranchesFeedLayoutItemDataImpl implements IBranchesPageData.IBranchesFeedLayoutItemData {

                private String mIcon;
                private String mTitle;
                private String mType;
                public String mCPType;
                private IBranchesFeedLayoutItemData.IBranchesFeedLayoutItemDataInner mData;

                @Override
                public String getIcon() {
                    return mIcon;
                }

                @Override
                public String getTitle() {
                    return mTitle;
                }

                @Override
                public String getType() {
                    return mType;
                }
                
                @Override
                public String getCPType() {
                    return mCPType;
                }

                @Override
                public IBranchesFeedLayoutItemData.IBranchesFeedLayoutItemDataInner getData() {
                    return mData;
                }
                
                /**
                 * Holds the "data" object's url and its usageData as JSON text.
                 */
                private static class BranchesFeedLayoutItemDataInnerImpl implements IBranchesPageData.IBranchesFeedLayoutItemData.IBranchesFeedLayoutItemDataInner {

                    private String mUrl;
                    private String mUsageData;

                    @Override
                    public String getUrl() {
                        return mUrl;
                    }

                    @Override
                    public String getUsageData() {
                        return mUsageData;
                    }
                }
            }
        
        }
        
        @Override
        public void calculateDistanceOfItemsFromMe() {
        	// Count is rebuilt from the items currently held, so it matches the distances set in
        	// this pass.
        	mNumberOfItemsWithKnownLocation = 0;
    		// Walks from the last item to the first; the order does not change the result because
    		// each item is handled on its own.
    		for (int i = getFeedItemsCount()-1; i>=0 ; --i){
    			IBranchesFeedItemData item = getFeedItem(i);
    			if (item.getMap() != null && item.getMap().getLat() != null && item.getMap().getLong() != null){
    				mNumberOfItemsWithKnownLocation++;
    				// Uses the current location each time, so calling this again after the
    				// location changes refreshes every distance; longitude goes first and latitude
    				// second, as in parseItem.
    				item.getMap().setDistanceFromMe(Injector.getInstance().inject(ILocation.class).getDistanceFromMyLocation(item.getMap().getLong(), item.getMap().getLat()));
    			}
    		}
        }
        
        @Override
        public String getListId() {
            return mListId;
        }
        
    }
}
