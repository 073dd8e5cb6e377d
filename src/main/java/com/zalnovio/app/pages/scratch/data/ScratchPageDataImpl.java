/*
 * Turns a scratch page's JSON into typed data. The page content becomes a feed object that
 * supplies request parameters from its "params" object, a service key, and a response handler.
 * That handler turns the response's "items" array into item objects. An item can later be given
 * card-details JSON through setScratchCardDetails, which builds details that carry over the item's
 * own instructions and info. Won prizes are stored per feed in a file named from the feed id, and
 * hasPrizes and getPrizeCount read that file back on every call.
 */
package com.zalnovio.app.pages.scratch.data;

import android.content.Context;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.pages.scratch.WinPrizeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScratchPageDataImpl extends PageDataImpl<IScratchPageData.IScratchFeedData> implements IScratchPageData {
    public ScratchPageDataImpl(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected IScratchFeedData buildContentData(JSONObject jsonObject) {
        // A missing content object yields null content rather than an empty feed.
        return jsonObject != null ? new ScratchFeedDataImpl(jsonObject) : null;
    }

    private static class ScratchFeedDataImpl extends PageFeedImpl<Void, IScratchFeedItemData> implements IScratchFeedData {

        public static final String FILE_NAME_PREFIX = "ScratchPrizeList_";
        public static final String ID_KEY = "id";
        public static final String TITLE_KEY = "title";
        public static final String INFO_KEY = "info";
        public static final String INSTRUCTIONS_KEY = "instructions";
        public static final String CARD_TERMS_KEY = "termsUrl";
        private static final String SCRATCH_CMS_SERVICE_NAME = "CMS_SCRATCH_GET";
        private static final String MOTIVATION_KEY = "motivation";
        private static final String FEED_PARAMS_KEY = "params";
        private static final String LOCK_TYPE_KEY = "lockType";

        private JSONObject mAMSParams;
        /**
         * Static, so it is shared by all feed instances; each getResponseHandler call replaces it
         * with a new handler.
         */
        private static IResponseHandler<Void, IScratchFeedItemData> sParseHandler;

        private String fileNameKey;

        public ScratchFeedDataImpl(JSONObject json) {
            super(json);
            // Uses the mId set by the superclass constructor, so a feed with id "42" stores its
            // prizes under "ScratchPrizeList_42" and separate feeds keep separate lists.
            fileNameKey = FILE_NAME_PREFIX + mId;
            if (json != null) {
                mAMSParams = json.optJSONObject(FEED_PARAMS_KEY);
            }
        }

        @Override
        protected void getParams(JSONObject params) throws JSONException {
            // Nested JSONObject values are put as their string form, so {"filter":{"a":1}} becomes
            // "filter" -> "{\"a\":1}"; strings, numbers and arrays are copied unchanged.
            if (mAMSParams != null) {
                Iterator<String> iterator = mAMSParams.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object o = mAMSParams.get(key);
                    if (o instanceof JSONObject) {
                        o = o.toString();
                    }
                    params.put(key, o);
                }
            }
        }

        @Override
        public IResponseHandler<Void, IScratchFeedItemData> getResponseHandler() {
            sParseHandler = new IResponseHandler<Void, IScratchFeedItemData>() {
                @Override
                protected Pair<Void, List<IScratchFeedItemData>> parseResult(JSONObject jsonObject, Void notUsed) {
                    // Stays null when "items" is absent, so the caller gets a null list; an empty
                    // array gives an empty list instead.
                    List<IScratchFeedItemData> scratchPage = null;
                    JSONArray jsonArray = jsonObject.optJSONArray("items");
                    if (jsonArray != null) {
                        final int length = jsonArray.length();
                        scratchPage = new ArrayList<>();
                        for (int i = 0; i < length; i++) {
                            JSONObject item = jsonArray.optJSONObject(i);
                            // A non-object entry gives null here, and parseItem still returns an
                            // item with every field unset, so the list length always equals the
                            // array length.
                            scratchPage.add(parseItem(item));
                        }
                    }
                    return new Pair<Void, List<IScratchFeedItemData>>(null, scratchPage);
                }

                private IScratchFeedItemData parseItem(JSONObject object) {
                    ScratchFeedItemDataImpl itemData = new ScratchFeedItemDataImpl();
                    if (object != null) {
                        // Card details are not parsed here; they are attached later through
                        // setScratchCardDetails.
                        itemData.mId = ParseUtils.getStringValueNotNull(object, ID_KEY);
                        itemData.mTitle = ParseUtils.getStringValueNotNull(object, TITLE_KEY);
                        itemData.mMotivation = ParseUtils.getStringValueNotNull(object, MOTIVATION_KEY);
                        // optInt gives 0 when the key is missing or not numeric.
                        itemData.mLockType = object.optInt(LOCK_TYPE_KEY);
                        itemData.mInstructions = ParseUtils.getStringValueNotNull(object, INSTRUCTIONS_KEY);
                        itemData.mInfo = ParseUtils.getStringValueNotNull(object, INFO_KEY);
                        itemData.mCardTerms = ParseUtils.getStringValueNotNull(object, CARD_TERMS_KEY);
                    }
                    return itemData;
                }
            };
            return sParseHandler;
        }

        @Override
        protected String getServiceMapKey() {
            return SCRATCH_CMS_SERVICE_NAME;
        }

        @Override
        public ArrayList<WinPrizeObject> getPrizeList(Context context) {
            // Whatever object the file holds is cast to a prize list; a missing file gives null,
            // which is replaced by an empty list, so callers always get a list.
            ArrayList<WinPrizeObject> prizeList = (ArrayList<WinPrizeObject>) Utils.FileManager.getObjectFromFile(fileNameKey, context);
            if (prizeList == null) {
                prizeList = new ArrayList<>();
            }
            return prizeList;

        }

        @Override
        public void setPrizeList(ArrayList<WinPrizeObject> prizeList, Context context) {
            // Overwrites this feed's stored list entirely; this is what makes the thank-you prize
            // action appear.
            Utils.FileManager.saveObjectToFile(fileNameKey, prizeList, context);
        }

        @Override
        public Boolean hasPrizes(Context context) {
            ArrayList<WinPrizeObject> prizeList = getPrizeList(context);
            // True only for at least one stored prize.
            return prizeList != null && prizeList.size() > 0;
        }

        @Override
        public int getPrizeCount(Context context) {
            // Reads the file again rather than caching, so it reflects the latest setPrizeList.
            ArrayList<WinPrizeObject> prizeList = getPrizeList(context);
            if (prizeList != null) {
                return prizeList.size();
            } else {
                return 0;
            }
        }
    }

    private static class ScratchFeedItemDataImpl implements IScratchFeedItemData {

        public String mId;
        public String mTitle;
        public String mMotivation;
        public int mLockType;
        public String mInstructions;
        public String mInfo;
        public String mCardTerms;
        /**
         * Stays null until setScratchCardDetails receives non-null JSON.
         */
        public IScratchCardDetails mCardDetails;


        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getMotivation() {
            return mMotivation;
        }

        @Override
        public int getLockType() {
            return mLockType;
        }

        @Override
        public void setScratchCardDetails(JSONObject detailsJsonObject) {
            // A null argument leaves any earlier details in place.
            if (detailsJsonObject != null) {
                // Instructions and info come from the feed item, not from the details JSON.
                mCardDetails = new ScratchCardDetailsImpl(detailsJsonObject, getInstructions(), getInfo());
            }
        }

        @Override
        public String getInstructions() {
            return mInstructions;
        }

        @Override
        public String getInfo() {
            return mInfo;
        }

        @Override
        public String getCardTerms() {
            return mCardTerms;
        }

        @Override
        public IScratchCardDetails getScratchCardDetails() {
            return mCardDetails;
        }

        /**
         * Non-static inner class, so each instance is tied to the item that created it.
         */
        private class ScratchCardDetailsImpl implements IScratchCardDetails {
            private String mId;
            private String mTitle;
            private String mInstructions;
            private String mImageUrl;
            private String mSubTitle;
            private boolean mIsWinning;
            private String mDominantColor;
            private String mInfo;
            private String mShareText;

            public ScratchCardDetailsImpl(JSONObject details, String instructions, String info) {
                // optString gives an empty string when a key is missing.
                mId = details.optString(ScratchFeedDataImpl.ID_KEY);
                mTitle = details.optString(ScratchFeedDataImpl.TITLE_KEY);
                mInstructions = instructions;
                JSONObject imageJson = details.optJSONObject("image");
                if (imageJson != null) {
                    // Image URL and dominant color stay null when "image" is absent, unlike the
                    // other strings, which default to an empty string.
                    mImageUrl = imageJson.optString("url");
                    mDominantColor = imageJson.optString("dominantColor");
                }
                mSubTitle = details.optString("subTitle");
                //type 1 marks a winning card.
                int winningType = details.optInt("type", 2);
                if (winningType == 1) {
                    mIsWinning = true;
                } else {
                    mIsWinning = false;
                }
                mInfo = info;
                mShareText = details.optString("shareText");
            }

            @Override
            public String getId() {
                return mId;
            }

            @Override
            public String getTitle() {
                return mTitle;
            }

            @Override
            public String getInstructions() {
                return mInstructions;
            }

            @Override
            public String getImageUrl() {
                return mImageUrl;
            }

            @Override
            public String getSubTitle() {
                return mSubTitle;
            }

            @Override
            public boolean isWinning() {
                return mIsWinning;
            }

            @Override
            public String getInfo() {
                return mInfo;
            }

            @Override
            public String getShareText() {
                return mShareText;
            }

            @Override
            public String getDominantColor() {
                return mDominantColor;
            }
        }
    }

    @Override
    public boolean isMissingData() {
        // Always false, so this page is never reported as missing data.
        return false;
    }
}
