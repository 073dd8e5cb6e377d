/*
 * Holds one analytics record as plain fields, filled only through the nested Builder, whose
 * setters each write one field of a single record and return the builder so calls chain. The
 * record's constructor is private and the class has no setters of its own, so once built a record
 * changes only through a builder that still holds it. Boxed fields left unset read as null,
 * boolean fields as false, and the two primitive number fields as -1. AnalyticsManager reads a
 * finished record's dispatch flag to decide whether its providers send at once.
 */
package com.zalnovio.app.Analytics;

/**
 * One analytics record: the category and action that say what happened, and the fields that
 * action carries. Records are built with the Builder; unset fields stay null (or -1 for the
 * payment sum and the provider error).
 */
public class AnalyticsBuilderObject {
	/**
	 * Boxed, so null tells a record with no category apart from one whose category is 0; the same
	 * holds for every Integer field below and for the Long loading time.
	 */
	private Integer mCategory;
	private Integer mAction;
	private Integer mType;
	private Integer mStatus;
	private String mId;
	private String mItemId;
	private String mItemType;
	/**
	 * Primitive, so a record whose builder never called list reads false, exactly as one that
	 * passed false.
	 */
	private boolean mList;
	private String mLink;
	private String mUrl;
	private String mAdditionalData;
	private Long mLoadingTime;
	private String mPageId;
	private String mPageLabel;
	private String mPageType;
	private String mPageSubType;
	private String mTabId;
	private Integer mTabIndex;
	private String mPushMessageId;
	private String mPushMessageReferrerType;
	private Integer mSocialProviderType;
	private Integer mSocialActivityType;
	private String mSocialId;
	private String mSchemeType;
	private String mData;
	private String mTargetUrl;
	private String mSessionId;
	private String mCouponId;
	private Integer mGalleryIndex;
	private Integer mGalleryCount;
	private String mTerm;
	private String mCardId;
	private String mSlotType;
	private Integer mSlotIndex;
	private Integer mSlotsCount;
	private Integer mPaymentType;
	private Integer mProviderType;
	private String mProviderId;
	/**
	 * Kept primitive with -1 as its unset value, so readers test for -1 rather than null; a sum of
	 * exactly -1 reads the same as no sum at all.
	 */
	private double mPaymentSum = -1;
	/**
	 * Same -1 convention as the payment sum: an error code of -1 can't be told apart from no error
	 * given.
	 */
	private int mProviderError = -1;
	private Integer mCodeLocation;
	private Integer mCodeType;
	private String mFormId;
	private String mFormType;
	/**
	 * False by default, like every boolean field here; the builder's isDataSelected is the only
	 * way to make it true.
	 */
	private boolean mIsDataSelected;
	private String mCartId;
	private String mCatalogId;
	private String mPrevItemId;
	private boolean mFirst;
	private boolean mEmpty;
	private Integer mOrigin;
	private String mListId;
	private Integer mListType;
	private Integer mOriginType;
	private Integer mOriginModuleType;
	private String mOriginId;
	private Integer mFlipError;
	private String mCardToken;
	private Integer mAppointmentInteractionType;
	private String mLocationId;
	private String mServiceId;
	private String mPersonnelId;
	private Integer mPrizeInteractionType;
	private Integer mPrizeInteractionLocation;
	/**
	 * When true, AnalyticsManager calls dispatch on each provider right after that provider's
	 * processRecord for this record.
	 */
	private boolean mShouldDispatchImmediate;

	/**
	 * Private, so records come only from Builder.build; the nested Builder may call it because
	 * Java lets a nested class reach its outer class's private members.
	 */
	private AnalyticsBuilderObject() {
	}

	/**
	 * Returns the boxed value as stored; assigning an unset (null) result straight to an int
	 * throws NullPointerException on unboxing, and the same goes for every Integer and Long
	 * getter.
	 */
	public Integer getCategory() {
		return mCategory;
	}

	public Integer getAction() {
		return mAction;
	}

	public Integer getType() {
		return mType;
	}

	public Integer getStatus() {
		return mStatus;
	}

	public String getId() {
		return mId;
	}

	public String getItemId() {
		return mItemId;
	}

	public String getItemType() {
		return mItemType;
	}

	/**
	 * False both when the builder passed false and when it never called list.
	 */
	public boolean isList() {
		return mList;
	}

	public String getLink() {
		return mLink;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getAdditionalData() {
		return mAdditionalData;
	}

	public Long getLoadingTime() {
		return mLoadingTime;
	}

	public String getPageId() {
		return mPageId;
	}

	public String getPageLabel() {
		return mPageLabel;
	}

	public String getPageType() {
		return mPageType;
	}

	public String getPageSubType() {
		return mPageSubType;
	}

	public String getTabId() {
		return mTabId;
	}

	public Integer getTabIndex() {
		return mTabIndex;
	}

	public String getPushMessageId() {
		return mPushMessageId;
	}

	public String getPushMessageReferrerType() {
		return mPushMessageReferrerType;
	}

	public Integer getSocialProviderType() {
		return mSocialProviderType;
	}

	public Integer getSocialActivityType() {
		return mSocialActivityType;
	}

	public String getSocialId() {
		return mSocialId;
	}

	public String getSchemeType() {
		return mSchemeType;
	}

	public String getData() {
		return mData;
	}

	public String getTargetUrl() {
		return mTargetUrl;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public String getCouponId() {
		return mCouponId;
	}

	public Integer getGalleryIndex() {
		return mGalleryIndex;
	}

	public Integer getGalleryCount() {
		return mGalleryCount;
	}

	public String getTerm() {
		return mTerm;
	}

	public String getCardId() {
		return mCardId;
	}

	public String getSlotType() {
		return mSlotType;
	}

	public Integer getSlotIndex() {
		return mSlotIndex;
	}

	public Integer getSlotsCount() {
		return mSlotsCount;
	}

	public Integer getPaymentType() {
		return mPaymentType;
	}

	public Integer getProviderType() {
		return mProviderType;
	}

	public String getProviderId() {
		return mProviderId;
	}

	/**
	 * Returns -1 when paymentSum was never called on the builder.
	 */
	public double getPaymentSum() {
		return mPaymentSum;
	}

	public int getProviderError() {
		return mProviderError;
	}

	public Integer getCodeLocation() {
		return mCodeLocation;
	}

	public Integer getCodeType() {
		return mCodeType;
	}

	public String getFormId() {
		return mFormId;
	}

	public String getFormType() {
		return mFormType;
	}

	/**
	 * Only true when the builder passed true to isDataSelected.
	 */
	public boolean getIsDataSelected() {
		return mIsDataSelected;
	}

	public String getCartId() {
		return mCartId;
	}

	public String getCatalogId() {
		return mCatalogId;
	}

	public String getPrevItemId() {
		return mPrevItemId;
	}

	/**
	 * As with isList, false covers both never set and set to false; isEmpty behaves the same way.
	 */
	public boolean isFirst() {
		return mFirst;
	}

	public boolean isEmpty() {
		return mEmpty;
	}

	public Integer getOrigin() {
		return mOrigin;
	}

	public String getListId() {
		return mListId;
	}

	public Integer getListType() {
		return mListType;
	}

	public Integer getOriginType() {
		return mOriginType;
	}

	public Integer getOriginModuleType() {
		return mOriginModuleType;
	}

	public String getOriginId() {
		return mOriginId;
	}

	/**
	 * Null unless the builder called flipError with a value.
	 */
	public Integer getFlipError() {
		return mFlipError;
	}

	public String getCardToken() {
		return mCardToken;
	}

	public Integer getAppointmentInteractionType() {
		return mAppointmentInteractionType;
	}

	public String getLocationId() {
		return mLocationId;
	}

	public String getServiceId() {
		return mServiceId;
	}

	public String getPersonnelId() {
		return mPersonnelId;
	}

	public Integer getPrizeInteractionType() {
		return mPrizeInteractionType;
	}

	public Integer getPrizeInteractionLocation() {
		return mPrizeInteractionLocation;
	}

	/**
	 * Read by AnalyticsManager after each provider has processed the record; being false by
	 * default, a record is only processed, never pushed out at once, unless the builder set it.
	 */
	public boolean shouldDispatchImmediate() {
		return mShouldDispatchImmediate;
	}

	/**
	 * Writes straight into the private fields of the one record it owns; nothing is validated, so
	 * any mix of fields, including none at all, builds.
	 */
	public static class Builder {
		/**
		 * Final and created with the builder, so every setter and every build call on one builder
		 * touch this same instance.
		 */
		private final AnalyticsBuilderObject mRecord = new AnalyticsBuilderObject();

		/**
		 * Passing null puts the field back to unset; for this and every other setter, the last
		 * call for a field wins.
		 */
		public Builder category(Integer category) {
			mRecord.mCategory = category;
			return this;
		}

		public Builder action(Integer action) {
			mRecord.mAction = action;
			return this;
		}

		public Builder type(Integer type) {
			mRecord.mType = type;
			return this;
		}

		public Builder status(Integer status) {
			mRecord.mStatus = status;
			return this;
		}

		public Builder id(String id) {
			mRecord.mId = id;
			return this;
		}

		public Builder itemId(String itemId) {
			mRecord.mItemId = itemId;
			return this;
		}

		public Builder itemType(String itemType) {
			mRecord.mItemType = itemType;
			return this;
		}

		/**
		 * A primitive field can't return to unset: calling list(false) gives the same state as
		 * never calling it.
		 */
		public Builder list(boolean list) {
			mRecord.mList = list;
			return this;
		}

		public Builder link(String link) {
			mRecord.mLink = link;
			return this;
		}

		public Builder url(String url) {
			mRecord.mUrl = url;
			return this;
		}

		public Builder additionalData(String additionalData) {
			mRecord.mAdditionalData = additionalData;
			return this;
		}

		/**
		 * Null clears the time; a Long of 0 is kept as a real time of zero.
		 */
		public Builder loadingTime(Long loadingTime) {
			mRecord.mLoadingTime = loadingTime;
			return this;
		}

		public Builder pageId(String pageId) {
			mRecord.mPageId = pageId;
			return this;
		}

		public Builder pageLabel(String pageLabel) {
			mRecord.mPageLabel = pageLabel;
			return this;
		}

		public Builder pageType(String pageType) {
			mRecord.mPageType = pageType;
			return this;
		}

		public Builder tabId(String tabId) {
			mRecord.mTabId = tabId;
			return this;
		}

		public Builder tabIndex(Integer tabIndex) {
			mRecord.mTabIndex = tabIndex;
			return this;
		}

		public Builder pushMessageId(String pushMessageId) {
			mRecord.mPushMessageId = pushMessageId;
			return this;
		}

		public Builder socialProviderType(Integer socialProviderType) {
			mRecord.mSocialProviderType = socialProviderType;
			return this;
		}

		public Builder socialActivityType(Integer socialActivityType) {
			mRecord.mSocialActivityType = socialActivityType;
			return this;
		}

		public Builder socialId(String socialId) {
			mRecord.mSocialId = socialId;
			return this;
		}

		public Builder schemeType(String schemeType) {
			mRecord.mSchemeType = schemeType;
			return this;
		}

		public Builder targetUrl(String targetUrl) {
			mRecord.mTargetUrl = targetUrl;
			return this;
		}

		public Builder sessionId(String sessionId) {
			mRecord.mSessionId = sessionId;
			return this;
		}

		public Builder couponId(String couponId) {
			mRecord.mCouponId = couponId;
			return this;
		}

		public Builder galleryIndex(Integer galleryIndex) {
			mRecord.mGalleryIndex = galleryIndex;
			return this;
		}

		public Builder galleryCount(Integer galleryCount) {
			mRecord.mGalleryCount = galleryCount;
			return this;
		}

		public Builder term(String term) {
			mRecord.mTerm = term;
			return this;
		}

		public Builder cardId(String cardId) {
			mRecord.mCardId = cardId;
			return this;
		}

		public Builder slotType(String slotType) {
			mRecord.mSlotType = slotType;
			return this;
		}

		public Builder slotIndex(Integer slotIndex) {
			mRecord.mSlotIndex = slotIndex;
			return this;
		}

		public Builder slotsCount(Integer slotsCount) {
			mRecord.mSlotsCount = slotsCount;
			return this;
		}

		public Builder paymentType(Integer paymentType) {
			mRecord.mPaymentType = paymentType;
			return this;
		}

		public Builder providerType(Integer providerType) {
			mRecord.mProviderType = providerType;
			return this;
		}

		public Builder providerId(String providerId) {
			mRecord.mProviderId = providerId;
			return this;
		}

		/**
		 * Calling paymentSum(-1) leaves the record looking as if no sum was set, because -1 is the
		 * field's initial value.
		 */
		public Builder paymentSum(double paymentSum) {
			mRecord.mPaymentSum = paymentSum;
			return this;
		}

		/**
		 * As with paymentSum, passing -1 makes the record read as having no provider error.
		 */
		public Builder providerError(int providerError) {
			mRecord.mProviderError = providerError;
			return this;
		}

		public Builder formId(String formId) {
			mRecord.mFormId = formId;
			return this;
		}

		public Builder formType(String formType) {
			mRecord.mFormType = formType;
			return this;
		}

		public Builder isDataSelected(boolean isDataSelected) {
			mRecord.mIsDataSelected = isDataSelected;
			return this;
		}

		public Builder cartId(String cartId) {
			mRecord.mCartId = cartId;
			return this;
		}

		public Builder catalogId(String catalogId) {
			mRecord.mCatalogId = catalogId;
			return this;
		}

		public Builder prevItemId(String prevItemId) {
			mRecord.mPrevItemId = prevItemId;
			return this;
		}

		public Builder first(boolean first) {
			mRecord.mFirst = first;
			return this;
		}

		public Builder empty(boolean empty) {
			mRecord.mEmpty = empty;
			return this;
		}

		public Builder origin(Integer origin) {
			mRecord.mOrigin = origin;
			return this;
		}

		public Builder listId(String listId) {
			mRecord.mListId = listId;
			return this;
		}

		public Builder listType(Integer listType) {
			mRecord.mListType = listType;
			return this;
		}

		public Builder originType(Integer originType) {
			mRecord.mOriginType = originType;
			return this;
		}

		public Builder originModuleType(Integer originModuleType) {
			mRecord.mOriginModuleType = originModuleType;
			return this;
		}

		public Builder originId(String originId) {
			mRecord.mOriginId = originId;
			return this;
		}

		public Builder flipError(Integer flipError) {
			mRecord.mFlipError = flipError;
			return this;
		}

		public Builder cardToken(String cardToken) {
			mRecord.mCardToken = cardToken;
			return this;
		}

		public Builder appointmentInteractionType(Integer appointmentInteractionType) {
			mRecord.mAppointmentInteractionType = appointmentInteractionType;
			return this;
		}

		public Builder locationId(String locationId) {
			mRecord.mLocationId = locationId;
			return this;
		}

		public Builder serviceId(String serviceId) {
			mRecord.mServiceId = serviceId;
			return this;
		}

		public Builder personnelId(String personnelId) {
			mRecord.mPersonnelId = personnelId;
			return this;
		}

		/**
		 * Set true for a record that must go out now; AnalyticsManager then calls dispatch on each
		 * provider once that provider has processed the record.
		 */
		public Builder shouldDispatchImmediate(boolean shouldDispatchImmediate) {
			mRecord.mShouldDispatchImmediate = shouldDispatchImmediate;
			return this;
		}

		public Builder codeType(Integer codeType) {
			mRecord.mCodeType = codeType;
			return this;
		}

		public Builder codeLocation(Integer codeLocation) {
			mRecord.mCodeLocation = codeLocation;
			return this;
		}

		public Builder prizeInteractionType(Integer prizeInteractionType) {
			mRecord.mPrizeInteractionType = prizeInteractionType;
			return this;
		}

		public Builder prizeInteractionLocation(Integer prizeInteractionLocation) {
			mRecord.mPrizeInteractionLocation = prizeInteractionLocation;
			return this;
		}

		/**
		 * Returns the builder's own record, not a copy: two build calls give the same object, and
		 * a setter called afterwards changes the record already handed out, e.g. build() then
		 * category(3) makes the earlier result's getCategory() return 3.
		 */
		public AnalyticsBuilderObject build() {
			return mRecord;
		}
	}
}
