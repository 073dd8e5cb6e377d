/*
 * Turns a loyalty-cards page's JSON into a feed of loyalty cards, each split into numbered slots,
 * and keeps each card's progress in preferences under the card id. The page builds one
 * LoyaltyCardFeedDataImpl from its content JSON. That feed supplies request parameters and a
 * response handler, shared across instances, that turns each response's "items" array into card
 * items. Each new card item restores its cached punch count, block time, daily punches and last
 * punch date, and the handler then keeps only cards that have started and are not
 * hidden-without-punches. Slots take their text, layout, icon and style from presets chosen by
 * type, then from the card's default overrides, then from per-slot overrides, and punch changes on
 * a slot are counted back into its card.
 */
package com.zalnovio.app.pages.loyaltycards.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page data whose content is a single loyalty card feed; the content JSON that reaches
 * buildContentData becomes that feed.
 */
public class LoyaltyCardsPageDataImpl extends
        PageDataImpl<ILoyaltyCardsPageData.ILoyaltyCardsFeedData> implements ILoyaltyCardsPageData {

    /**
     * Log tag for the error logs written by the card item class when cached JSON cannot be read or
     * written.
     */
    public static String TAG = LoyaltyCardsPageDataImpl.class.getSimpleName();

    public LoyaltyCardsPageDataImpl(JSONObject data) {
        super(data);
    }

    @Override
    protected int getDefaultFeedNavigation() {
        return 0;
    }

    /**
     * A null content object yields a null feed rather than an empty one, so callers must handle a
     * page without content.
     */
    @Override
    protected ILoyaltyCardsFeedData buildContentData(JSONObject data) {
        ILoyaltyCardsFeedData feedData = null;
        if (data != null) {
            feedData = new LoyaltyCardFeedDataImpl(data);
        }
        return feedData;
    }

    /**
     * Mutable feed header of id, name and total item count. The response handler fills a copy of
     * the current header from each response and keeps the old values for keys the response lacks.
     */
    private static class LoyaltyFeedHeader implements ILoyaltyFeedHeader {
        private String mId;
        private String mName;
        private int mTotalItems = 0;

        public LoyaltyFeedHeader() {
            mId = null;
            mName = null;
            mTotalItems = 0;
        }

        /**
         * Starts from the empty defaults, so a null header gives a null id, a null name and a
         * count of 0.
         */
        public LoyaltyFeedHeader(ILoyaltyFeedHeader header) {
            this();
            if (header != null) {
                mId = header.getId();
                mName = header.getName();
                mTotalItems = header.getTotalItems();
            }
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
        public int getTotalItems() {
            return mTotalItems;
        }
    }

    /**
     * Feed of loyalty cards. The constructor reads the feed id and the "type" and "listId" entries
     * of its "params" object, getParams sends them with each request, and the shared handler
     * parses responses into card items.
     */
    public static class LoyaltyCardFeedDataImpl
            extends
                PageFeedImpl<ILoyaltyFeedHeader, ILoyaltyCardsFeedItemData>
            implements
                ILoyaltyCardsFeedData {

        private static final String ID_KEY = "id";
        /**
         * Key returned by getServiceMapKey to select the service this feed requests.
         */
        private static final String LOYALTY_CARDS_SERVICE_NAME = "CMS_LOYALTYCARDS_GET";
        private static final String PARAMS_KEY = "params";

        private static final String NAME_KEY = "name";
        private static final String TOTAL_ITEMS_KEY = "totalItems";
        private static final String LIST_ID_KEY = "listId";
        private static final String TYPE_KEY = "type";

        /**
         * One handler for all instances of this feed, created by the first getResponseHandler call
         * and kept for the life of the class.
         */
        private static IResponseHandler<ILoyaltyFeedHeader, ILoyaltyCardsFeedItemData> sParseHandler;

        private String mListId;
        private JSONObject mParams;
        private String mType;

        /**
         * After construction mParams is never null, while mType and mListId stay null when
         * "params" or its keys are absent.
         */
        public LoyaltyCardFeedDataImpl(JSONObject jsonData) {
            super(jsonData);
            if (jsonData != null) {
                mId = ParseUtils.getStringValueNotNull(jsonData, ID_KEY, null);
                mParams = jsonData.optJSONObject(PARAMS_KEY);
                if (mParams != null) {
                    mType = ParseUtils.getStringValueNotNull(mParams,
                            TYPE_KEY, null);
                    mListId = ParseUtils.getStringValueNotNull(mParams,
                            LIST_ID_KEY, null);
                }
            }
            // Also reached when jsonData itself is null, which leaves an empty params object.
            if (mParams == null) {
                mParams = new JSONObject();
            }
        }

        /**
         * With the org.json put used here, a null mType or mListId removes that key, so absent
         * values are left out of the request instead of being sent as null.
         */
        @Override
        protected void getParams(JSONObject jsonParams) throws JSONException {
            jsonParams.put(TYPE_KEY, mType);
            jsonParams.put(LIST_ID_KEY, mListId);
        }

        /**
         * This feed has no channel object and returns null for it.
         */
        @Override
        protected IPageData.IPageContent.IChannel createChannel() {
            return null;
        }

        @Override
        protected String getServiceMapKey() {
            return LOYALTY_CARDS_SERVICE_NAME;
        }

        /**
         * Only the first call builds the handler; every later call, from any instance, returns
         * that same object.
         */
        @Override
        public IResponseHandler<ILoyaltyFeedHeader, ILoyaltyCardsFeedItemData> getResponseHandler() {
            if (sParseHandler == null) {
                sParseHandler = new IResponseHandler<ILoyaltyFeedHeader, ILoyaltyCardsFeedItemData>() {

                    @Override
                    protected Pair<ILoyaltyFeedHeader, List<ILoyaltyCardsFeedItemData>> parseResult(
                            JSONObject jsonData,
                            ILoyaltyFeedHeader currentHeader) {
                        // The copy keeps the previous header's values, which then serve as the
                        // fallbacks for each key below. Example: a response without "name" keeps
                        // the earlier name, and one without "totalItems" keeps the earlier count.
                        LoyaltyFeedHeader header = new LoyaltyFeedHeader(
                                currentHeader);
                        header.mId = ParseUtils.getStringValueNotNull(
                                jsonData, ID_KEY, header.getId());
                        header.mName = ParseUtils.getStringValueNotNull(
                                jsonData, NAME_KEY, header.getName());
                        header.mTotalItems = jsonData.optInt(TOTAL_ITEMS_KEY,
                                header.getTotalItems());

                        // iterate over items and update data
                        List<ILoyaltyCardsFeedItemData> items = null;
                        // A missing "items" array leaves items null, while an empty array gives an
                        // empty list, so callers see the two cases differently.
                        JSONArray itemsJson = jsonData
                                .optJSONArray("items");
                        JSONObject itemJson;
                        if (itemsJson != null) {
                            int len = itemsJson.length();
                            items = new ArrayList<ILoyaltyCardsFeedItemData>();
                            for (int c = 0; c < len; c++) {
                                // optJSONObject gives null for an entry that is not a JSON object.
                                itemJson = itemsJson.optJSONObject(c);
                                LoyaltyCardFeedItemDataImpl feedItem = new LoyaltyCardFeedItemDataImpl(
                                        itemJson);

                                // The cache must be restored before checkIfToShowItem runs,
                                // because the punched-once flag it reads is set only from the
                                // cached punch count.
                                feedItem.updateLoyaltyCardFeedItemFromCache();

                                if (checkIfToShowItem(feedItem)) {
                                    items.add(feedItem);
                                }
                            }
                        }
                        // The first element of the returned pair is null, so callers get only the
                        // item list from this handler.
                        return new Pair<LoyaltyCardsPageDataImpl.ILoyaltyFeedHeader, List<ILoyaltyCardsFeedItemData>>(
                                null, items);
                    }
                };
            }
            return sParseHandler;
        }

        /**
         * Decides whether a card stays in the list. Both date checks run first for their side
         * effects on the coming-soon and expired flags, but only the start date affects the
         * result, so an expired card that has started is still shown. A hidden card is kept only
         * once it has a cached punch count below its slot count.
         */
        private boolean checkIfToShowItem(ILoyaltyCardsFeedItemData feedItem) {
            boolean showItem = false;
            boolean isStarted = feedItem.isStartDateValid();
            // updates the expired flag of the item
            feedItem.isEndDateValid();

            // Example: a hidden card with no cached punches returns false. A hidden card with 2 of
            // 5 slots punched and no start date returns true, as does any visible card whose start
            // time has passed.
            if (feedItem.isHidden() && !feedItem.getIsPunchedOnce()) {
                return false;
            }
            else {
                if (isStarted) {
                    showItem = true;
                }
                else {
                    return false;
                }
            }

            return showItem;
        }
    }

    /**
     * One loyalty card parsed from a feed item, with its slots built from totalSlots and its
     * progress kept in the preferences entry named by its id. The constructor parses both kinds of
     * overrides before generating slots, because each slot's constructor applies them.
     */
    public static class LoyaltyCardFeedItemDataImpl implements
            ILoyaltyCardsFeedItemData {

        private static final String AFTERPUNCHLAYOUT_KEY = "afterPunchLayout";
        private static final String AFTERPUNCHTEXT_KEY = "afterPunchText";
        private static final String AT_KEY = "at";
        private static final String BACKGROUND_KEY = "background";
        private static final String CODEATTEMPTSCOOLDOWN_KEY = "codeAttemptsCoolDown";
        private static final String CODEATTEMPTS_KEY = "codeAttempts";
        private static final String DEFAULTOVERRIDES_KEY = "defaultOverrides";
        private static final String DESCRIPTION_KEY = "description";
        private static final String DISCLAIMER_KEY = "disclaimer";
        private static final String FREEBIENAME_KEY = "freebieName";
        private static final String HEADER_KEY = "header";
        private static final String ICONS_KEY = "icons";
        private static final String ICON_KEY = "icon";
        private static final String IMAGES_KEY = "images";
        private static final String ID_KEY = "id";
        private static final String ISHIDDEN_KEY = "isHidden";
        private static final String LIMITS_KEY = "limits";
        private static final String LISTORDER_KEY = "listOrder";
        private static final String OFFERTITLE_KEY = "offerTitle";
        private static final String OVERRIDES_KEY = "overrides";
        private static final String PUNCHESPERDAY_KEY = "punchesPerDay";
        private static final String PUNCHLAYOUT_KEY = "punchLayout";
        private static final String PUNCHTEXT_KEY = "punchText";
        private static final String SLOTTYPE_KEY = "slotType";
        private static final String STYLE_KEY = "style";
        private static final String TITLE_KEY = "title";
        private static final String TOTALSLOTS_KEY = "totalSlots";
        private static final String VALIDFROM_KEY = "validFrom";
        private static final String VALIDITY_KEY = "validity";
        private static final String VALIDUNTIL_KEY = "validUntil";
        private static final String SOCIALINFO_KEY = "socialInfo";

        /**
         * Returned by getIsPunchedOnce; set true when the cached punch count lies strictly between
         * zero and the number of slots.
         */
        private boolean mIsStamped;
        /**
         * Set only by isEndDateValid, when the card has an end date.
         */
        private boolean mIsExpired;
        private boolean mIsHidden;
        /**
         * Slot handed to setNextSlotToProcess and returned as-is by getNextSlotToProcess.
         */
        private ILoyaltyCardsFeedItemSlot mLastSlotPressed;
        /**
         * Recomputed from the slots each time a slot's punch flag changes, and written to the
         * cache by setLoyaltyCardFeedItemSlots.
         */
        private int mNumberOfSlotsPunched;
        /**
         * Restored from the cache, where a missing value reads as 3.
         */
        private int mPunchesPerCurrentDay;
        private String mLastPunchDate;
        private boolean mIsComingSoon;

        /**
         * Value stored by setLoyaltyCardFeedItemBlockUntilTime; 0 means no block, which is also
         * what a missing cache entry gives.
         */
        private long mBlockUntil;
        /**
         * Kept in memory only; no method here writes it to the cache.
         */
        private int mWrongCodeCount;
        private String mDescription;
        private String mDisclaimer;
        /**
         * Properties applied to every slot before per-slot overrides; its slot type also picks the
         * type of every generated slot.
         */
        private LoyaltyCardsFeedItemDefaultOverrides mDefultOverrides;
        private LoyaltyCardsFeedItemImages mImages;
        private String mId;
        private JSONObject mIcons;
        private LoyaltyCardsFeedItemLimits mLimits;
        private int mListOrder;
        /**
         * Per-slot overrides in JSON order; null when the card has no "overrides" array.
         */
        private ArrayList<LoyaltyCardsFeedItemOverrides> mOverrides;
        private String mTitle;
        private int mTotalSlots;
        private LoyaltyCardsFeedItemValidity mValidity;
        private String mValidFrom;
        private String mValidUntil;
        private String mOfferTitle;
        private JSONObject mSocialInfo;
        /**
         * Slots in index order, owned by this card; getSlotsArray returns this list itself.
         */
        private ArrayList<LoyaltyCardsFeedItemSlot> mSlotsArray;

        /**
         * Counters start at zero and flags false; updateLoyaltyCardFeedItemFromCache replaces them
         * with cached values afterwards.
         */
        public LoyaltyCardFeedItemDataImpl(JSONObject jsonData) {

            // init Defaults
            mIsStamped = false;
            mIsExpired = false;
            mIsComingSoon = false;
            mNumberOfSlotsPunched = 0;
            mLastSlotPressed = null;
            mPunchesPerCurrentDay = 0;
            mLastPunchDate = null;
            mBlockUntil = 0;

            // parse result

            mId = ParseUtils.getStringValueNotNull(jsonData, ID_KEY,
                    null);
            // A missing "isHidden" reads as false.
            mIsHidden = jsonData.optBoolean(ISHIDDEN_KEY);

            mTitle = ParseUtils.getStringValueNotNull(jsonData,
                    TITLE_KEY, null);
            mOfferTitle = ParseUtils.getStringValueNotNull(jsonData,
                    OFFERTITLE_KEY, null);
            mDisclaimer = ParseUtils.getStringValueNotNull(jsonData,
                    DISCLAIMER_KEY, null);
            mDescription = ParseUtils.getStringValueNotNull(jsonData,
                    DESCRIPTION_KEY, null);
            mValidFrom = ParseUtils.getStringValueNotNull(jsonData,
                    VALIDFROM_KEY, null);
            mValidUntil = ParseUtils.getStringValueNotNull(jsonData,
                    VALIDUNTIL_KEY, null);

            // Missing numbers read as 0, so a card without "totalSlots" gets no slots.
            mListOrder = jsonData.optInt(LISTORDER_KEY);
            mTotalSlots = jsonData.optInt(TOTALSLOTS_KEY);

            mIcons = jsonData.optJSONObject(ICONS_KEY);
            mSocialInfo = jsonData.optJSONObject(SOCIALINFO_KEY);

            // parse overrides
            JSONArray jsonOverridesArray = jsonData
                    .optJSONArray(OVERRIDES_KEY);

            // Each array entry becomes one overrides object, in order; the order matters because
            // later entries win for the same slot.
            if (jsonOverridesArray != null) {
                mOverrides = new ArrayList<LoyaltyCardsFeedItemOverrides>();

                for (int i = 0; i < jsonOverridesArray.length(); i++) {

                    LoyaltyCardsFeedItemOverrides overrides = new LoyaltyCardsFeedItemOverrides(
                            jsonOverridesArray.optJSONObject(i));
                    mOverrides.add(overrides);

                }

            }

            // parse defaultOverrides
            JSONObject objectDefaultOverrides = jsonData
                    .optJSONObject(DEFAULTOVERRIDES_KEY);

            // Must be set before generateSlots, which reads its slot type.
            if (objectDefaultOverrides != null) {
                mDefultOverrides = new LoyaltyCardsFeedItemDefaultOverrides(
                        objectDefaultOverrides);
            }

            // parse images
            JSONObject imagesJson = jsonData.optJSONObject(IMAGES_KEY);
            if (imagesJson != null) {
                mImages = new LoyaltyCardsFeedItemImages(imagesJson);
            }

            // parse limits
            JSONObject limitsJson = jsonData.optJSONObject(LIMITS_KEY);
            // Built even when "limits" is absent, so getFeedItemLimits always returns an object
            // holding at least the defaults.
            mLimits = new LoyaltyCardsFeedItemLimits(limitsJson);

            // parse validity
            JSONObject validityJson = jsonData
                    .optJSONObject(VALIDITY_KEY);

            // Without "validity" the date getters return 0, which the date checks treat as having
            // no start or end.
            if (validityJson != null) {
                mValidity = new LoyaltyCardsFeedItemValidity(validityJson);
            }

            // Make Slot objects
            generateSlots();
        }

        /**
         * One slot of a card, holding its type, 1-based index, punch flag and the display values
         * chosen by applyPresetForSlot.
         */
        public static class LoyaltyCardsFeedItemSlot implements
                ILoyaltyCardsFeedItemSlot {
            protected String mAfterPunchLayout;
            protected String mAfterPunchText;
            protected String mFreebieName;
            protected String mIcon;

            protected String mPunchLayout;
            protected String mPunchText;

            protected String mStyle;
            protected int mSlotIndex;
            protected String mSlotType;
            protected boolean isSlotPunched = false;

            /**
             * Owning card, set only by the three-argument constructor; the overrides subclasses
             * use the no-argument one and leave it null.
             */
            LoyaltyCardFeedItemDataImpl mLoyaltyCardFeedItemData;

            public LoyaltyCardsFeedItemSlot() {

            }

            /**
             * Type and index are assigned before applyPresetForSlot, which branches on the type
             * and matches the index against each override's "at" list.
             */
            public LoyaltyCardsFeedItemSlot(
                    LoyaltyCardFeedItemDataImpl feedItem, String slotType,
                    int index) {

                mSlotType = slotType;
                mSlotIndex = index;
                mLoyaltyCardFeedItemData = feedItem;
                feedItem.applyPresetForSlot(this);

            }

            /**
             * Stores the flag and then has the card recount every slot, so getNumberOfSlotsPunched
             * is current after each call.
             */
            @Override
            public void setSlotPunched(boolean flag) {
                isSlotPunched = flag;

                mLoyaltyCardFeedItemData.updateNumberOfSlotsPunched();

            }

            @Override
            public boolean isSlotPunched() {
                return isSlotPunched;
            }

            @Override
            public String getAfterPunchText() {
                return mAfterPunchText;
            }

            @Override
            public String getPunchText() {
                return mPunchText;
            }

            @Override
            public String getFreebieName() {
                return mFreebieName;
            }

            @Override
            public String getSlotType() {
                return mSlotType;
            }

            @Override
            public String getAfterPunchLayout() {
                return mAfterPunchLayout;
            }

            @Override
            public String getPunchLayout() {
                return mPunchLayout;
            }

            @Override
            public String getIcon() {
                return mIcon;
            }

            @Override
            public int getSlotIndex() {
                return mSlotIndex;
            }

            @Override
            public String getStyle() {
                return mStyle;
            }

        }

        /**
         * Override entry holding the slot numbers in "at" and any slot property present in its
         * JSON. Properties whose key is absent stay null, and applyPresetForSlot keeps the earlier
         * value for every null property.
         */
        public static class LoyaltyCardsFeedItemOverrides extends
                LoyaltyCardsFeedItemSlot {
            private ArrayList<Integer> mAt;

            public LoyaltyCardsFeedItemOverrides(JSONObject jsonData) {

                parseAtArray(jsonData);
                parseDefaultProperties(jsonData, this);

            }

            /**
             * mAt stays null when there is no "at" key, which applyPresetForSlot treats as
             * matching no slot.
             */
            private void parseAtArray(JSONObject jsonData) {

                // Parse ARRAY INTEGER
                if (jsonData != null && jsonData.has(AT_KEY)) {

                    mAt = new ArrayList<Integer>();

                    JSONArray jsonOverridesArray = jsonData
                            .optJSONArray(AT_KEY);

                    // A present "at" value that is not an array leaves mAt an empty list.
                    if (jsonOverridesArray != null) {

                        for (int i = 0; i < jsonOverridesArray.length(); i++) {
                            // Non-numeric entries read as 0, which matches no slot because slots
                            // start at 1.
                            mAt.add(jsonOverridesArray.optInt(i));
                        }

                    }
                }

            }

            /**
             * Each property is replaced only when its key exists; otherwise it keeps the slot's
             * current value, which is null for a new overrides object.
             */
            private void parseDefaultProperties(JSONObject jsonData,
                    LoyaltyCardsFeedItemSlot slot) {
                slot.mIcon = jsonData.has(ICON_KEY) ? ParseUtils
                        .getStringValueNotNull(jsonData, ICON_KEY,
                                null) : slot.mIcon;
                slot.mSlotType = jsonData.has(SLOTTYPE_KEY) ? ParseUtils
                        .getStringValueNotNull(jsonData,
                                SLOTTYPE_KEY, null) : slot.mSlotType;

                slot.mFreebieName = jsonData.has(FREEBIENAME_KEY) ? ParseUtils
                        .getStringValueNotNull(jsonData,
                                FREEBIENAME_KEY, null)
                        : slot.mFreebieName;

                slot.mPunchLayout = jsonData.has(PUNCHLAYOUT_KEY) ? ParseUtils
                        .getStringValueNotNull(jsonData,
                                PUNCHLAYOUT_KEY, null)
                        : slot.mPunchLayout;

                slot.mAfterPunchLayout = jsonData
                        .has(AFTERPUNCHLAYOUT_KEY) ? ParseUtils
                        .getStringValueNotNull(jsonData,
                                AFTERPUNCHLAYOUT_KEY, null) : slot.mAfterPunchLayout;
                slot.mPunchText = jsonData.has(PUNCHTEXT_KEY) ? ParseUtils
                        .getStringValueNotNull(jsonData,
                                PUNCHTEXT_KEY, null) : slot.mPunchText;
                slot.mAfterPunchText = jsonData
                        .has(AFTERPUNCHTEXT_KEY) ? ParseUtils
                        .getStringValueNotNull(jsonData,
                                AFTERPUNCHTEXT_KEY, null) : slot.mAfterPunchText;
                slot.mStyle = jsonData.has(STYLE_KEY) ? ParseUtils
                        .getStringValueNotNull(jsonData,
                                STYLE_KEY, null) : slot.mStyle;

            }

        }

        /**
         * Same parsing as a per-slot override, but applyPresetForSlot applies it to all slots and
         * ignores its "at" list.
         */
        public static class LoyaltyCardsFeedItemDefaultOverrides extends
                LoyaltyCardsFeedItemOverrides {

            public LoyaltyCardsFeedItemDefaultOverrides(JSONObject jsonData) {
                super(jsonData);
            }

        }

        /**
         * Header and background image values read from "images"; getHeaderImage returns the header
         * one.
         */
        public static class LoyaltyCardsFeedItemImages {
            private String mBackgroundImage;
            private String mHeaderImage;

            public LoyaltyCardsFeedItemImages(JSONObject jsonData) {
                mHeaderImage = ParseUtils.getStringValueNotNull(
                        jsonData, HEADER_KEY, null);
                mBackgroundImage = ParseUtils.getStringValueNotNull(
                        jsonData, BACKGROUND_KEY, null);
            }

        }

        /**
         * Per-card limits. Each key missing from "limits" takes its default, and a null object
         * takes all three defaults.
         */
        public static class LoyaltyCardsFeedItemLimits {
            private int mPunchesPerDay;
            private int mCodeAttempts;
            private long mCodeAttemptsCoolDown;

            public LoyaltyCardsFeedItemLimits(JSONObject jsonData) {
                // missing values fall back to the default settings

                if (jsonData != null) {
                    mPunchesPerDay = jsonData.optInt(PUNCHESPERDAY_KEY,
                            3);
                    mCodeAttempts = jsonData.optInt(CODEATTEMPTS_KEY,
                            3);
                    mCodeAttemptsCoolDown = jsonData
                            .optLong(CODEATTEMPTSCOOLDOWN_KEY,
                            86400000L);
                }
                else {
                    mPunchesPerDay = 3;
                    mCodeAttempts = 3;
                    mCodeAttemptsCoolDown = 86400000L;
                }

            }

            public int getPunchesPerDay() {
                return mPunchesPerDay;
            }

            public int getCodeAttempts() {
                return mCodeAttempts;
            }

            public long getCodeAttemptsCoolDown() {
                return mCodeAttemptsCoolDown;
            }
        }

        /**
         * Slots are numbered 1 to mTotalSlots. A total of 0 or less leaves mSlotsArray null, which
         * updateLoyaltyCardFeedItemData checks before reading its size. The slot type comes from
         * the default overrides when set, otherwise "punch".
         */
        private void generateSlots() {
            if (mTotalSlots > 0) {
                mSlotsArray = new ArrayList<LoyaltyCardsFeedItemSlot>();
                String slotType;
                if (mDefultOverrides != null && mDefultOverrides.mSlotType != null)
                    slotType = mDefultOverrides.mSlotType;
                else
                    slotType = "punch";
                // Example: totalSlots 3 gives slots 1, 2 and 3 in order, so an override with
                // "at":[2] reaches only the middle slot.
                for (int i = 1; i <= mTotalSlots; i++) {
                    LoyaltyCardsFeedItemSlot slot = new LoyaltyCardsFeedItemSlot(
                            this, slotType, i);
                    mSlotsArray.add(slot);
                }
            }
        }

        /**
         * Start and end times in epoch seconds, since the date checks compare them against the
         * current time in milliseconds divided by 1000; a missing key reads as 0.
         */
        public static class LoyaltyCardsFeedItemValidity {
            private long mValidFrom;
            private long mValidUntil;

            public LoyaltyCardsFeedItemValidity(JSONObject jsonData) {
                mValidFrom = jsonData.optLong(VALIDFROM_KEY);
                mValidUntil = jsonData.optLong(VALIDUNTIL_KEY);
            }
        }

        /**
         * Non-positive values are ignored and leave both the field and the cache unchanged.
         * Otherwise the cached entry is read, updated and saved whole, so its other keys are kept.
         */
        @Override
        public void setLoyaltyCardFeedItemBlockUntilTime(long blockUntil) {

            if (blockUntil > 0) {

                mBlockUntil = blockUntil;
                JSONObject jsonLoyaltyCardFeedItem = getLoyaltyCardFeedItemJsonObjectFromCache();
                // Must match the key read back in updateLoyaltyCardFeedItemData.
                String TAG_BLOCKUNTILTIME = "blockUntilTimeMS";

                try {
                    jsonLoyaltyCardFeedItem.put(TAG_BLOCKUNTILTIME,
                            mBlockUntil);

                    saveLoyaltyCardFeedItemToCach(jsonLoyaltyCardFeedItem);

                }
                catch (JSONException e) {
                    Utils.Log.e(
                            TAG,
                            "ERROR setLoyaltyCardFeedItemBlockUntilTime TO JSON",
                            e);
                }
            }
        }

        /**
         * Persists the current punched-slot count, so slots must be marked before this is called.
         * The cached entry is read, updated and saved whole, keeping its other keys.
         */
        @Override
        public void setLoyaltyCardFeedItemSlots() {

            // Same key that updateLoyaltyCardFeedItemData reads the count from.
            String TAG_PUNCHES = "currentPunches";

            // load data from cache
            JSONObject jsonLoyaltyCardFeedItem = getLoyaltyCardFeedItemJsonObjectFromCache();
            try {
                // add or change numberOfSlotsPunched in cach
                jsonLoyaltyCardFeedItem.put(TAG_PUNCHES,

                mNumberOfSlotsPunched);

                saveLoyaltyCardFeedItemToCach(jsonLoyaltyCardFeedItem);
            }
            catch (JSONException e) {
                Utils.Log.e(TAG,
                        "ERROR MAKE setLoyaltyCardFeedItemSlots TO JSON", e);
            }

        }

        /**
         * Returns an empty object when nothing is stored or the stored text cannot be parsed, so
         * callers never receive null.
         */
        private JSONObject getLoyaltyCardFeedItemJsonObjectFromCache() {
            JSONObject jsonLoyaltyCardFeedItem = new JSONObject();

            String loyaltyCardsFeedItemJSON = PreferencesWrapper
                    .getStringValue(this.getId());

            if (!Utils.Strings.isBlankString(loyaltyCardsFeedItemJSON)) {

                // feed cache containing feedItems jsonObject
                try {
                    jsonLoyaltyCardFeedItem = new JSONObject(
                            loyaltyCardsFeedItemJSON);

                }
                catch (JSONException e) {
                    Utils.Log.e(TAG,
                            "ERROR getLoyaltyCardFeedItemJsonObjectFromCache FROM JSON",
                            e);
                }
            }
            return jsonLoyaltyCardFeedItem;
        }

        /**
         * Stores the entry under the card id, replacing any earlier value.
         */
        private void saveLoyaltyCardFeedItemToCach(JSONObject jsonLoyaltyCardFeedItem) {
            String loyaltyCardFeedItemString = jsonLoyaltyCardFeedItem
                    .toString();

            if (!Utils.Strings
                    .isBlankString(loyaltyCardFeedItemString)) {

                PreferencesWrapper.saveString(this.getId(),
                        loyaltyCardFeedItemString, true);

            }
        }

        /**
         * Called by the response handler on each new card item, before its visibility is checked.
         */
        @Override
        public void updateLoyaltyCardFeedItemFromCache() {

            JSONObject jsonLoyaltyCardFeedItem = getLoyaltyCardFeedItemJsonObjectFromCache();

            if (jsonLoyaltyCardFeedItem != null) {

                updateLoyaltyCardFeedItemData(jsonLoyaltyCardFeedItem);
            }
            else {

                Utils.Log.e(TAG,
                        "ERROR updateLoyaltyCardFeedItemFromCache FROM JSON");
            }

        }

        /**
         * Restores cached state. Block time defaults to 0, daily punches to 3 and the last date to
         * an empty string, and these are set even when the card has no slots.
         */
        private void updateLoyaltyCardFeedItemData(final JSONObject jsonMaybeCached) {
            String TAG_PUNCHES = "currentPunches";
            String TAG_BLOCKUNTILTIME = "blockUntilTimeMS";
            String TAG_PUNCHES_PER_CURRENT_DAY = "punches_per_current_day";
            String TAG_LAST_PUNCH_DATE = "last_punch_date";

            // A missing count reads as 0, which takes the regular branch.
            int numberOfSlotsPunched = jsonMaybeCached
                    .optInt(TAG_PUNCHES);

            mBlockUntil = jsonMaybeCached.optLong(TAG_BLOCKUNTILTIME, 0);
            mPunchesPerCurrentDay = jsonMaybeCached.optInt(
                    TAG_PUNCHES_PER_CURRENT_DAY, 3);
            mLastPunchDate = jsonMaybeCached.optString(TAG_LAST_PUNCH_DATE,
                    "");

            boolean isPunched = true;

            // A cached count equal to the slot count means the card was completed, so its cache
            // entry is dropped and no slot is marked as punched. With no slots at all the list is
            // null, so no slot state is restored.
            if (mSlotsArray == null) {
                return;
            }
            // Example with 5 slots: a cached 5 clears the entry and leaves 0 punched, a cached 2
            // sets punched-once and marks slots 1 and 2, and a cached 0 or 7 leaves every slot
            // unpunched.
            if (numberOfSlotsPunched == mSlotsArray.size()) {
                // is finished

                removeLoyaltyCardFeedItemFromCache();
                isPunched = false;
            }
            else if (numberOfSlotsPunched > 0
                    && numberOfSlotsPunched < mSlotsArray.size()) {
                // is punched once

                setIsPunchedOnce(true);
            }
            else {
                // regular
                isPunched = false;
            }

            // Marks the first N slots in order, since the cache keeps only a count and not which
            // slots were punched. isPunched is false in the completed and regular cases, so the
            // loop then only recounts. A cached count larger than the slot count stops at the end
            // of the list.
            for (int currentSlot = 0; currentSlot < numberOfSlotsPunched
                    && currentSlot < mSlotsArray.size(); currentSlot++) {

                // Each call triggers a recount, so mNumberOfSlotsPunched ends equal to the number
                // of slots marked here.
                mSlotsArray.get(currentSlot).setSlotPunched(isPunched);

            }
        }

        /**
         * Deletes the whole entry for this id, including block time, daily punches and last punch
         * date, not just the count.
         */
        @Override
        public void removeLoyaltyCardFeedItemFromCache() {

            PreferencesWrapper.removeValue(getId(), true);
        }

        @Override
        public int getPunchesPerCurrentDay() {
            return mPunchesPerCurrentDay;
        }

        /**
         * Updates the field and the cached entry, keeping the entry's other keys.
         */
        @Override
        public void setPunchesPerCurrentDay(int punches) {
            mPunchesPerCurrentDay = punches;

            // load from cache or create
            JSONObject jsonLoyaltyCardFeedItem = getLoyaltyCardFeedItemJsonObjectFromCache();
            // Must match the key updateLoyaltyCardFeedItemData reads.
            try {
                // add or change punches per current day in cach
                jsonLoyaltyCardFeedItem.put("punches_per_current_day",

                mPunchesPerCurrentDay);

                saveLoyaltyCardFeedItemToCach(jsonLoyaltyCardFeedItem);
            }
            catch (JSONException e) {
                Utils.Log.e(TAG,
                        "ERROR MAKE setPunchesPerCurrentDay TO JSON", e);
            }

        }

        @Override
        public String getLastPunchDate() {
            return mLastPunchDate;

        }

        /**
         * Stored as given. With the org.json put used here a null date removes the key, which
         * later reads back as an empty string.
         */
        @Override
        public void setLastPunchDate(String pDate) {
            mLastPunchDate = pDate;

            // load from cache or create
            JSONObject jsonLoyaltyCardFeedItem = getLoyaltyCardFeedItemJsonObjectFromCache();
            try {
                // add or change last punch date in cach
                jsonLoyaltyCardFeedItem.put("last_punch_date",

                mLastPunchDate);

                saveLoyaltyCardFeedItemToCach(jsonLoyaltyCardFeedItem);
            }
            catch (JSONException e) {
                Utils.Log.e(TAG,
                        "ERROR MAKE setLastPunchDate TO JSON", e);
            }

        }

        @Override
        public int getNumberOfSlotsPunched() {
            return mNumberOfSlotsPunched;
        }

        @Override
        public LoyaltyCardsFeedItemLimits getFeedItemLimits() {
            return mLimits;
        }

        /**
         * Counts punched slots from scratch on each call. Only slots call it, and slots exist only
         * when mSlotsArray is non-null.
         */
        private int updateNumberOfSlotsPunched() {

            int numOfSlotsPunched = 0;

            for (ILoyaltyCardsFeedItemSlot slot : mSlotsArray) {
                if (slot.isSlotPunched()) {
                    numOfSlotsPunched++;
                }

            }
            mNumberOfSlotsPunched = numOfSlotsPunched;
            return numOfSlotsPunched;
        }

        /**
         * The slot's punch flag chooses the "punched" or "whole" entry of the icon set, and a
         * missing entry or a null icons object returns null. Example: icons
         * {"star":{"whole":{"bg":"b"}}} with an unpunched slot whose icon is "star" returns "b"
         * for stateCode 0 and null for 1.
         */
        @Override
        public String getImageForKey(ILoyaltyCardsFeedItemSlot slot,
                int stateCode) {

            // stateCode 0 selects the background image, 1 the overlay image
            String urlToReturn = null;

            // Uses the icon set named by the slot when present, otherwise the "default" set. The
            // "default" set may be missing, which returns null. The state code picks "bg" for 0 and
            // "overlay" for 1, and any other code returns null.
            if (mIcons != null) {

                // Presets give every slot the icon "default", so a slot without its own icon
                // override reads the card's "default" set through this branch when the card
                // defines one.
                if (mIcons.has(slot.getIcon())) {

                    JSONObject itemDefaultIconData = mIcons.optJSONObject(slot
                            .getIcon());

                    if (slot.isSlotPunched()) {

                        JSONObject jsonPunched = itemDefaultIconData
                                .optJSONObject("punched");
                        if (jsonPunched != null) {
                            if (stateCode == 0) {
                                urlToReturn = ParseUtils.getStringValueNotNull(
                                        jsonPunched, "bg", null);
                            }
                            else if (stateCode == 1) {
                                urlToReturn = ParseUtils.getStringValueNotNull(
                                        jsonPunched, "overlay", null);
                            }
                        }

                    }
                    else {

                        JSONObject jsonWhole = itemDefaultIconData
                                .optJSONObject("whole");

                        if (jsonWhole != null) {
                            if (stateCode == 0) {
                                urlToReturn = ParseUtils.getStringValueNotNull(
                                        jsonWhole, "bg", null);
                            }
                            else if (stateCode == 1) {
                                urlToReturn = ParseUtils.getStringValueNotNull(
                                        jsonWhole, "overlay", null);
                            }
                        }
                    }

                }
                else {
                    // Reached when the slot's icon names no set in "icons".
                    JSONObject itemDefaultIconData = mIcons
                            .optJSONObject("default");
                    if (itemDefaultIconData == null) {
                        return urlToReturn;
                    }

                    if (slot.isSlotPunched()) {

                        JSONObject jsonPunched = itemDefaultIconData
                                .optJSONObject("punched");

                        if (jsonPunched != null) {
                            if (stateCode == 0) {
                                urlToReturn = ParseUtils.getStringValueNotNull(
                                        jsonPunched, "bg", null);
                            }
                            else if (stateCode == 1) {
                                urlToReturn = ParseUtils.getStringValueNotNull(
                                        jsonPunched, "overlay",
                                null);
                            }
                        }

                    }
                    else {

                        JSONObject jsonWhole = itemDefaultIconData
                                .optJSONObject("whole");
                        if (jsonWhole != null) {
                            if (stateCode == 0) {
                                urlToReturn = ParseUtils.getStringValueNotNull(
                                        jsonWhole, "bg", null);
                            }
                            else if (stateCode == 1) {
                                urlToReturn = ParseUtils.getStringValueNotNull(
                                        jsonWhole, "overlay", null);
                            }
                        }
                    }

                }

            }

            return urlToReturn;
        }

        @Override
        public long getBlockUntil() {
            return mBlockUntil;
        }

        @Override
        public int getWrongCodeCount() {
            return mWrongCodeCount;
        }

        @Override
        public void setWrongCodeCount(int count) {
            mWrongCodeCount = count;
        }

        /**
         * No check is made that the slot belongs to this card.
         */
        @Override
        public ILoyaltyCardsFeedItemSlot getNextSlotToProcess() {
            return mLastSlotPressed;
        }

        @Override
        public void setNextSlotToProcess(ILoyaltyCardsFeedItemSlot slot) {
            mLastSlotPressed = slot;
        }

        @Override
        public String getDisclaimer() {
            return mDisclaimer;
        }

        @Override
        public JSONObject getIconsJSON() {
            return mIcons;
        }

        @Override
        public ArrayList<LoyaltyCardsFeedItemSlot> getSlotsArray() {
            return mSlotsArray;
        }

        @Override
        public int getTotalSlots() {
            return mTotalSlots;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public boolean isHidden() {
            return mIsHidden;
        }

        /**
         * Set when the cache is restored; setSlotPunched does not change it.
         */
        @Override
        public boolean getIsPunchedOnce() {
            return mIsStamped;
        }

        @Override
        public boolean isExpired() {
            return mIsExpired;
        }

        @Override
        public void setIsPunchedOnce(boolean isStamped) {
            mIsStamped = isStamped;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        /**
         * Null when the card has no "images" object.
         */
        @Override
        public String getHeaderImage() {
            if (mImages != null)
                return mImages.mHeaderImage;
            else
                return null;
        }

        /**
         * 0 without "validity", which isStartDateValid treats as already started.
         */
        @Override
        public long getValidFrom() {
            if (mValidity != null)
                return mValidity.mValidFrom;
            else
                return 0l;
        }

        @Override
        public long getValidUntil() {
            if (mValidity != null)
                return mValidity.mValidUntil;
            else
                return 0l;
        }

        @Override
        public boolean isComingSoon() {
            return mIsComingSoon;
        }

        /**
         * Compares validFrom in seconds with the current second and records a future start as
         * coming soon. Example: validFrom 1000 at second 999 gives -1, so the card is not started
         * and is coming soon; at second 1000 the difference is 0 and it counts as started. With no
         * start date the coming-soon flag is left unchanged.
         */
        @Override
        public boolean isStartDateValid() {

            long startDate = getValidFrom();

            if (startDate <= 0)
                return true;
            else {

                boolean isStarted = ((System.currentTimeMillis() / 1000)
                        - getValidFrom() >= 0);
                // not started yet means coming soon
                mIsComingSoon = !isStarted;

                return isStarted;

            }

        }

        /**
         * A card stays active through the second equal to validUntil. Example: validUntil 500 is
         * active at second 500 and expired at second 501, which sets mIsExpired. With no end date
         * the expired flag is left unchanged.
         */
        @Override
        public boolean isEndDateValid() {

            long endDate = getValidUntil();
            if (endDate <= 0)
                return true;
            else {

                boolean isActive = (getValidUntil() - (System
                        .currentTimeMillis() / 1000) >= 0);
                // is expired
                mIsExpired = !isActive;
                return isActive;
            }

        }

        @Override
        public String getOfferTitle() {
            return mOfferTitle;
        }

        /**
         * Sets a slot's display values in three layers, each replacing only the values it defines:
         * presets chosen by slot type, then the card's default overrides, then every per-slot
         * override whose "at" list contains the slot index. Types other than "punch",
         * "mid-freebie" and "freebie" get no layout or style from the presets.
         */
        public void applyPresetForSlot(LoyaltyCardsFeedItemSlot slot) {

            // settup default

            slot.mIcon = "default";
            // Baseline values every slot starts from, whatever its type.
            slot.mFreebieName = "{$HtmlTextLoyaltyCardsDefaultFreebieName}";
            slot.mPunchText = "$auto";
            slot.mAfterPunchText = "$auto";

            // Case-insensitive, so "Punch" and "PUNCH" take this branch too. The type must be
            // non-null here; generateSlots always passes "punch" or a non-null default type.
            if (slot.mSlotType.equalsIgnoreCase("punch")) {

                slot.mPunchLayout = "{$HtmlTextLoyaltyCardsDialogStampCaption}";
                slot.mAfterPunchLayout = "{$HtmlTextLoyaltyCardsDialogCongratsCaption}";
                slot.mStyle = "watermark";

            }
            else if (slot.mSlotType
                    .equalsIgnoreCase("mid-freebie")) {

                slot.mPunchLayout = "{$HtmlTextLoyaltyCardsDialogStampCaption}";
                slot.mAfterPunchLayout = "{$HtmlTextLoyaltyCardsDialogCongratsCaption}";
                slot.mStyle = "watermark";

            }
            else if (slot.mSlotType
                    .equalsIgnoreCase("freebie")) {

                slot.mPunchLayout = "{$HtmlTextLoyaltyCardsDialogCongratsCaption}";
                slot.mAfterPunchLayout = "{$HtmlTextLoyaltyCardsDialogCongratsCaption}";

                slot.mStyle = "normal";

            }

            // override with every non-null property of the default overrides

            LoyaltyCardsFeedItemOverrides mDef;
            // The default overrides' slot type and "at" list are not applied here; generateSlots
            // already used the type.
            if (mDefultOverrides != null) {
                mDef = mDefultOverrides;

                // Only non-null values replace the presets, so a default override without an icon
                // leaves "default" in place.
                slot.mIcon = mDef.mIcon == null ? slot.mIcon : mDef.mIcon;
                slot.mFreebieName = mDef.mFreebieName == null ? slot.mFreebieName
                        : mDef.mFreebieName;

                slot.mPunchLayout = mDef.mPunchLayout == null ? slot.mPunchLayout
                        : mDef.mPunchLayout;
                slot.mAfterPunchLayout = mDef.mAfterPunchLayout == null ? slot.mAfterPunchLayout
                        : mDef.mAfterPunchLayout;
                slot.mPunchText = mDef.mPunchText == null ? slot.mPunchText
                        : mDef.mPunchText;
                slot.mAfterPunchText = mDef.mAfterPunchText == null ? slot.mAfterPunchText
                        : mDef.mAfterPunchText;
                slot.mStyle = mDef.mStyle == null ? slot.mStyle
                        : mDef.mStyle;

            }
            // OVERRIDE DEFAULT ITEM LEVEL OVERRIDES

            if (mOverrides != null) {

                // Entries are applied in list order, so the last one naming a slot wins. Example:
                // [{"at":[3],"style":"a"},{"at":[3],"style":"b"}] leaves slot 3 with style "b".
                for (int i = 0; i < mOverrides.size(); i++) {
                    mDef = mOverrides.get(i);

                    boolean gotSlot = false;

                    // An entry without "at" applies to no slot.
                    if (mDef.mAt != null) {

                        for (int j : mDef.mAt) {

                            // current slot is to change from default
                            if (j == slot.mSlotIndex) {
                                gotSlot = true;
                                break;
                            }

                        }

                        if (gotSlot) {
                            // A type changed here does not re-run the preset branch above, so the
                            // slot keeps the presets of its original type unless this entry sets
                            // them.
                            slot.mSlotType = mDef.mSlotType == null ? slot.mSlotType
                                    : mDef.mSlotType;

                            slot.mIcon = mDef.mIcon == null ? slot.mIcon
                                    : mDef.mIcon;
                            slot.mFreebieName = mDef.mFreebieName == null ? slot.mFreebieName
                                    : mDef.mFreebieName;
                            slot.mPunchLayout = mDef.mPunchLayout == null ? slot.mPunchLayout
                                    : mDef.mPunchLayout;
                            slot.mAfterPunchLayout = mDef.mAfterPunchLayout == null ? slot.mAfterPunchLayout
                                    : mDef.mAfterPunchLayout;
                            slot.mPunchText = mDef.mPunchText == null ? slot.mPunchText
                                    : mDef.mPunchText;
                            slot.mAfterPunchText = mDef.mAfterPunchText == null ? slot.mAfterPunchText
                                    : mDef.mAfterPunchText;
                            slot.mStyle = mDef.mStyle == null ? slot.mStyle
                                    : mDef.mStyle;

                        }
                    }
                }

            }

        }

    }

}
