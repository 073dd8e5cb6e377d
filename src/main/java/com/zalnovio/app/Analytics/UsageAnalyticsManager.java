/*
 * Turns analytics records into JSON usage events, caches them, and posts them in batches to a
 * remote usage service. processRecord picks the meta fields for each recognized action number and
 * stamps the event with time, type, item and page details. It then stores the event through
 * UsageAnalyticsCacheManager and asks sendUsages whether a batch is due. sendUsages copies the
 * whole cache into a temporary string and empties the cache before the request, then builds a
 * header of app, device and location details; a failed call puts the temporary batch back. The
 * time of the last successful send is kept in preferences and, with a minimum cache size, holds
 * back non-forced sends, while dispatch forces a send of whatever is cached.
 */
package com.zalnovio.app.Analytics;

import android.content.Context;
import android.os.Build;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.pages.IController;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IAnalyticsProvider with no instance fields, so all shared state sits in the cache
 * manager singleton and in preferences.
 */
public class UsageAnalyticsManager implements IAnalyticsProvider {
    private static final String Key_App_Version = "appVersion";
    private static final String Key_APP_ID = "appId";
    /**
     * Preferences key for the epoch-millisecond time of the last successful upload; it reads as 0
     * when missing, so the first batch is not held back by the interval.
     */
    private static final String Key_Usage_Last_Sending_Time = "usageLastSendingTime";
    /**
     * 30 * 1000 = 30000 ms: a non-forced send needs at least 30 seconds since the last successful
     * send.
     */
    private static final int Key_Minimum_send_interval_milliSeconds = 30 * 1000;
    /**
     * A non-forced send also needs at least 10 cached events; with 9 cached nothing is posted,
     * even if the interval has passed.
     */
    private static final int Key_Minimum_Number_Of_Cache_Usage_Items_before_Sending = 10;
    /**
     * Body layout: the event array goes under usageItems and the header object under usageHeader.
     */
    private static final String Key_Usage_Items = "usageItems";
    private static final String Key_Usage_Header = "usageHeader";
    private static final String Key_Device_Type = "deviceType";
    private static final String Key_Latitude = "latitude";
    private static final String Key_Longitude = "longitude";
    private static final String Key_Device_Variant = "deviceVariant";
    private static final String Key_OS_Version = "osVersion";
    private static final String Key_Platform = "platform";
    private static final String Key_UuId = "uuId";
    private static final String Key_TimeStamp = "timeStamp";
    /**
     * Service name passed to IServices.executeService for the upload request.
     */
    private static final String Usage_Service_Name = "UMS_USAGE_PUT";

    /**
     * Private; the context argument is not stored.
     */
    private UsageAnalyticsManager(Context context) {}

    @Override
    public boolean processRecord(AnalyticsBuilderObject record) {
        try {
            // Every handled case sets this to true and only case 6 can set it back to false; a
            // false value stops the record after the switch.
            boolean isMeta = false;
            // The switch unboxes this Integer, so a null action throws, and the outer catch logs
            // it and returns false.
            Integer action = record.getAction();
            JSONObject meta;
            JSONObject usage;
            usage = new JSONObject();
            meta = new JSONObject();
            // Each case copies the fields it needs into meta, mostly skipping nulls so that absent
            // values produce no key; actions 9 and 18 have no case and fall to default.
            switch (action) {
                case 1:
                    isMeta = true;
                    if (record.getPageLabel() != null)
                        meta.put("label", record.getPageLabel());
                    if (record.getPushMessageId() != null)
                        meta.put("messageId", record.getPushMessageId());
                    if (record.getPushMessageReferrerType() != null)
                        meta.put("referrerAction", record.getPushMessageReferrerType());
                    break;
                case 2:
                    isMeta = true;
                    if (record.getUrl() != null)
                        meta.put("url", record.getUrl());
                    if (record.getAdditionalData() != null)
                        meta.put("additionalData", record.getAdditionalData());
                    break;
                case 3:
                    isMeta = true;
                    if (record.getPushMessageId() != null)
                        meta.put("messageId", record.getPushMessageId());
                    break;
                case 4:
                    isMeta = true;
                    // status and socialProviderType are written together or not at all; if either
                    // is null, meta stays empty for this action.
                    if (record.getStatus() != null && record.getSocialProviderType() != null) {
                        meta.put("status", record.getStatus());
                        meta.put("socialProviderType", record.getSocialProviderType());
                    }
                    break;
                case 5:
                    isMeta = true;
                    // objectId is written only when a share type is present, so a social id on its
                    // own is dropped.
                    if (record.getSocialProviderType() != null) {
                        meta.put("shareType", record.getSocialProviderType());
                        if (record.getSocialId() != null) {
                            meta.put("objectId", record.getSocialId());
                        }
                    }
                    break;
                case 6:
                    isMeta = true;
                    if (record.getTabId() != null) {
                        meta.put("viewId", record.getTabId());
                    }
                    // With a loading time set, isMeta becomes false, so the record is never cached
                    // and processRecord returns false even though viewId was already added to
                    // meta.
                    if (record.getLoadingTime() != null)
                        isMeta = false;
                    break;
                case 7:
                    isMeta = true;
                    if (record.getUrl() != null)
                        meta.put("url", record.getUrl());
                    break;
                case 8:
                    isMeta = true;
                    break;
                case 10:
                    isMeta = true;
                    // The coupon id gates both keys, so status is written alongside a coupon id
                    // and never on its own.
                    if (record.getCouponId() != null) {
                        meta.put("couponId", record.getCouponId());
                        meta.put("status", record.getStatus());
                    }
                    break;
                case 11:
                    isMeta = true;
                    if (record.getStatus() != null) {
                        meta.put("status",record.getStatus());
                    }
                    if (record.getSlotType() != null) {
                        meta.put("slotType", record.getSlotType());
                    }
                    if (record.getCardId() != null) {
                        meta.put("cardId", record.getCardId());
                    }
                    if (record.getSlotIndex() != null) {
                        meta.put("slotIndex", record.getSlotIndex());
                    }
                    if (record.getSlotsCount() != null) {
                        meta.put("slotsCount", record.getSlotsCount());
                    }
                    break;

                case 12:
                    isMeta = true;
                    if (record.getSocialActivityType() != null)
                        meta.put("type", record.getSocialActivityType());
                    if (record.getStatus() != null)
                        meta.put("status", record.getStatus());
                    if (record.getSocialId() != null)
                        meta.put("objectId", record.getSocialId());
                    break;
                case 13:
                    isMeta = true;

                    if (record.getSchemeType() != null)
                        meta.put("type", record.getSchemeType());
                    if (record.getData() != null)
                        meta.put("data", record.getData());
                    break;
                case 14:
                    isMeta = true;
                    String itemId = record.getItemId();
                    if (itemId != null && !itemId.isEmpty()) {
                        meta.put("id", itemId);
                    }

                    // list is written only when true; false is expressed by leaving the key out.
                    if (record.isList()) {
                        meta.put("list", record.isList());}

                    if (record.getItemType() != null) {
                        meta.put("type", record.getItemType());}

                    if (record.getLink() != null) {
                        meta.put("link", record.getLink());}
                    break;
                case 15:
                    isMeta = true;
                    if (record.getGalleryIndex() != null) {
                        meta.put("index", record.getGalleryIndex());
                        meta.put("count", record.getGalleryCount());
                    }
                    break;
                case 16:
                    isMeta = true;
                    if(record.getTerm() != null)
                        meta.put("term", record.getTerm());
                    break;
                case 17:{

                    isMeta = true;
                    if(record.getStatus() != null)
                        meta.put("status", record.getStatus());
                    if(record.getPaymentType() != null)
                        meta.put("paymentType", record.getPaymentType());
                    // itemId was declared in case 14; Java scopes it to the whole switch block, so
                    // later cases reuse it, and each assigns it before reading.
                    itemId = record.getItemId();
                    if(itemId != null && !itemId.isEmpty())
                        meta.put("itemId", itemId);
                    if(record.getProviderType() != null)
                        meta.put("providerType", record.getProviderType());
                    if(record.getProviderId() != null)
                        meta.put("providerId", record.getProviderId());
                    // Values greater than -1 are written, so a sum of 0 is sent while -1 is left
                    // out; providerError below follows the same rule.
                    if(record.getPaymentSum() > -1)
                        meta.put("paymentSum", record.getPaymentSum());
                    if(record.getProviderError() > -1)
                        meta.put("providerError",record.getProviderError());
                }
                    break;
                case 19:
                    isMeta = true;
                    if(record.getType() != null)
                        meta.put("type", record.getType());
                    break;

                case 20:
                    isMeta = true;
                    if (record.getType() != null)
                        meta.put("type", record.getType());
                    break;

                case 21:
                    isMeta = true;
                    if (record.getSchemeType() != null)
                        meta.put("type", record.getSchemeType());

                    if (!Utils.Strings.isBlankString(record.getTargetUrl()))
                        meta.put("targetUrl", record.getTargetUrl());

                    if (!Utils.Strings.isBlankString(record.getSessionId()))
                        meta.put("sessionId", record.getSessionId());
                    break;
                case 22:
                    isMeta = true;

                    if (record.getStatus() != null)
                        meta.put("status", record.getStatus());

                    if (record.getCodeLocation() != null)
                        meta.put("location", record.getCodeLocation());

                    if (record.getCodeType() != null)
                        meta.put("type", record.getCodeType());

                    break;
                case 23:
                    isMeta = true;

                    if (record.getFormType() != null)
                        meta.put("type", record.getFormType());

                    if (record.getFormId() != null) {
                        meta.put("formId", record.getFormId());
                    }
                    break;

                case 24: {
                    isMeta = true;
                    itemId = record.getItemId();
                    if (itemId != null) {
                        meta.put("itemId", record.getItemId());
                    }
                    // isDataSelected is written every time, unlike the other keys of this case.
                    meta.put("isDataSelected", record.getIsDataSelected());
                    if (record.getType() != null) {
                        meta.put("type", record.getType());
                    }
                }
                    break;

                case 25:
                    isMeta = true;
                    Integer clickType = record.getType();
                    if (clickType != null) {
                        meta.put("type", clickType);
                    }
                    String cartId = record.getCartId();
                    if (cartId != null && !cartId.isEmpty()) {
                        meta.put("cartId", cartId);}

                    String catalogId = record.getCatalogId();
                    if (catalogId != null && !catalogId.isEmpty()) {
                        meta.put("catalogId", catalogId);}

                    itemId = record.getItemId();
                    if (itemId != null && !itemId.isEmpty()) {
                        meta.put("itemId", itemId);}

                    // isFirst and isEmpty, like list in case 14, appear only when true.
                    if (record.isFirst()) {
                        meta.put("isFirst", record.isFirst());}

                    if (record.isEmpty()) {
                        meta.put("isEmpty", record.isEmpty());}

                    Integer origin = record.getOrigin();
                    // An origin greater than -1 is written, so 0 is included and -1 is skipped.
                    if (origin > -1) {
                        meta.put("origin", origin);}

                    String prevItemId = record.getPrevItemId();
                    if (!Utils.Strings.isBlankString(prevItemId)) {
                        meta.put("prevItemId", prevItemId);
                    }
                    break;

                case 26:
                    isMeta = true;
                    Integer viewType = record.getType();
                    if (viewType != null) {
                        meta.put("type", viewType);
                    }
                    String listId = record.getListId();
                    if (listId != null && !listId.isEmpty()) {
                        meta.put("listId", listId);
                    }
                    Integer listType = record.getListType();
                    if (listType != null) {
                        meta.put("listType", listType);
                    }
                    itemId = record.getItemId();
                    if (itemId != null && !itemId.isEmpty()) {
                        meta.put("itemId", itemId);
                    }
                    if (record.isFirst()) {
                        meta.put("isFirst", record.isFirst());
                    }
                    if (record.isEmpty()) {
                        meta.put("isEmpty", record.isEmpty());
                    }
                    // origin is always added as an object; with none of the three origin fields
                    // set it is written as an empty object.
                    JSONObject originObj = new JSONObject();
                    if (record.getOriginModuleType() != null) {
                        originObj.put("moduleType", record.getOriginModuleType());}

                    if (record.getOriginType() != null) {
                        originObj.put("type", record.getOriginType());}

                    if (record.getOriginId() != null) {
                        originObj.put("id", record.getOriginId());}
                    meta.put("origin", originObj);

                    break;

                case 27:
                    isMeta = true;

                    if(record.getStatus() != null)
                        meta.put("status", record.getStatus());

                    if (record.getFlipError() != null)
                        meta.put("flipError", record.getFlipError());

                    if(record.getCardToken() != null)
                        meta.put("cardToken", record.getCardToken());
                    break;

                case 28:
                    isMeta = true;

                    if (record.getType() != null)
                        meta.put("type", record.getType());

                    if (record.getId() != null)
                        meta.put("id", record.getId());

                    // Same origin object layout as case 26, again added even when empty.
                    JSONObject originObj2 = new JSONObject();
                    if (record.getOriginModuleType() != null)
                    {originObj2.put("moduleType", record.getOriginModuleType());}

                    if (record.getOriginType() != null)
                    {originObj2.put("type", record.getOriginType());}

                    if (record.getOriginId() != null)
                    {originObj2.put("id", record.getOriginId());}

                    meta.put("origin", originObj2);
                    break;

                case 29:

                    isMeta = true;
                    if(record.getId() != null)
                        meta.put("id", record.getId());

                    if (record.getAppointmentInteractionType() != null)
                        meta.put("interactionType", record.getAppointmentInteractionType());

                    if(record.getStatus() != null)
                        meta.put("status", record.getStatus());
                    break;

                case 30:

                    isMeta = true;
                    if(record.getLocationId() != null)
                        meta.put("locationId", record.getLocationId());

                    if (record.getServiceId() != null)
                        meta.put("serviceId", record.getServiceId());

                    if(record.getPersonnelId() != null)
                        meta.put("personnId", record.getPersonnelId());

                    if(record.getStatus() != null)
                        meta.put("status", record.getStatus());
                    break;

                case 31:

                    isMeta = true;
                    if(record.getPrizeInteractionType() != null)
                        meta.put("type", record.getPrizeInteractionType());

                    if (record.getPrizeInteractionLocation() != null)
                        meta.put("location", record.getPrizeInteractionLocation());
                    break;
                default:
                    return false;
            }
            // Copies the record's pageId and pageType into usage; the page block further down
            // writes the same keys again, keeping the record's values and falling back to the
            // focused page's.
            addDefaultValuesToUsageData(usage, record);
            if (!isMeta) {
                return false;
            }

            // Event time is stored in whole seconds by integer division, e.g. 12345678 ms becomes
            // 12345.
            usage.put("timestamp", System.currentTimeMillis() / 1000);
            usage.put("eventType", action);
            usage.put("meta", meta);

            // itemId is also written at the top level of the event, in addition to any id or
            // itemId key a case placed in meta.
            String itemId = record.getItemId();
            if (itemId != null && !itemId.isEmpty())
                usage.put("itemId", itemId);

            // A JSONException in the page lookup is logged and the event is still cached, without
            // whichever page fields had not been written yet.
            try {
                // The controller of the page in focus fills page fields the record leaves null; it
                // and its page data are checked for null before each use.
                IController controller = Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs();

                String pageType = record.getPageType();
                if (pageType == null && controller != null && controller.getIPageData() != null && controller.getIPageData().getType() != null)
                    pageType = controller.getIPageData().getType();
                // When neither source has a value, put is called with null, which in Android's
                // org.json removes the key rather than storing null; pageSubType and pageId below
                // behave the same way.
                usage.put("pageType", pageType);

                String pageSubType = record.getPageSubType();
                if (pageSubType == null && controller != null && controller.getIPageData() != null && controller.getIPageData().getPageSubType() != null)
                    pageSubType = controller.getIPageData().getPageSubType();
                usage.put("pageSubType", pageSubType);

                String pageId = record.getPageId();
                if (pageId == null && controller != null && controller.getIPageData() != null && controller.getIPageData().getId() != null)
                    pageId = controller.getIPageData().getId();
                usage.put("pageId", pageId);

            } catch (JSONException e) {
                Utils.Log.e("UsageAnalyticsManager", "UsageAnalyticsManager processRecord Error", e);
            }
            // The event is stored before any send attempt, so a send that is skipped or fails
            // leaves it in the cache for a later batch.
            UsageAnalyticsCacheManager.getInstance().addUsageToDB(usage);
            // Not forced: a post happens here only when the size and interval thresholds are both
            // met.
            sendUsages(false);

        } catch (Exception e) {
            Utils.Log.e("UsageAnalyticsManager", "UsageAnalyticsManager processRecord Error", e);
            return false;
        }
        return true;
    }


    private void addDefaultValuesToUsageData(JSONObject usage, AnalyticsBuilderObject record)
    {
        // A JSONException here is swallowed, and the event continues without these two keys.
        try {
            if (record.getPageId() != null)
                usage.put("pageId", record.getPageId());

            if (record.getPageType() != null)
                usage.put("pageType", record.getPageType());
        } catch (JSONException exception) {
        }
    }


    /**
     * Posts the whole cache as one batch; force bypasses the size and interval checks but still
     * needs at least one cached event, and the outcome arrives through the callback.
     */
    private void sendUsages(boolean force)
    {
        JSONArray allUsages = UsageAnalyticsCacheManager.getInstance().getAllUsages();

        long currentTime = System.currentTimeMillis();
        final long lastSendingTime = PreferencesWrapper.getLongValue(Key_Usage_Last_Sending_Time, 0);

        // Example: not forced, 12 cached, last send at 100000 ms and now 125000 ms: 125000 <
        // 130000, so nothing is sent; from 130000 ms on the batch goes. Forced, any non-empty
        // cache is sent whatever its size or age.
        if((force && allUsages != null && allUsages.length() > 0) || (allUsages != null && allUsages.length() >= Key_Minimum_Number_Of_Cache_Usage_Items_before_Sending && currentTime >= lastSendingTime + Key_Minimum_send_interval_milliSeconds)){

            JSONObject jBody = new JSONObject();
            try {
                jBody.put(Key_Usage_Items, allUsages);
                // The batch is saved as a string before the cache is emptied, so fail() can
                // restore exactly these events; events cached during the request are not part of
                // it.
                UsageAnalyticsCacheManager.getInstance().setTempUsagesString(allUsages.toString());
                UsageAnalyticsCacheManager.getInstance().removeAllUsages(); //remove all right away and save temp

                JSONObject jHeader = new JSONObject();
                jHeader.put(Key_APP_ID, AppEngine.getInstance().getAppId());
                jHeader.put(Key_App_Version, AppEngine.getInstance().getAppVersion());
                jHeader.put(Key_Device_Type, DeviceSettings.DEVICE_TYPE_ANDROID);
                // Location is optional: with no current location, or either coordinate null, both
                // keys are left out, and only an exception sets them to 0.0.
                try {
                    if(Injector.getInstance().inject(ILocation.class).getCurrentLocation() != null){
                        Double lng = Injector.getInstance().inject(ILocation.class).getCurrentLocation().getLongitude();
                        Double lat = Injector.getInstance().inject(ILocation.class).getCurrentLocation().getLatitude();

                        if(lng != null && lat != null){
                            jHeader.put(Key_Longitude, lng.doubleValue());
                            jHeader.put(Key_Latitude, lat.doubleValue());
                        }
                    }
                } catch (Exception e) {
                    Utils.Log.e("UsageAnalyticsManager", "ERROR getting location ", e);
                    jHeader.put(Key_Longitude, 0.0);
                    jHeader.put(Key_Latitude, 0.0);
                }
                jHeader.put(Key_Device_Variant, DeviceSettings.getDeviceVariant());
                // osVersion carries the numeric Android API level.
                jHeader.put(Key_OS_Version, Build.VERSION.SDK_INT);
                jHeader.put(Key_Platform, 1);
                jHeader.put(Key_UuId, Utils.getDeviceUDID());
                // Header time is currentTime in seconds, the same moment that success saves as the
                // last sending time.
                jHeader.put(Key_TimeStamp, currentTime/1000);

                jBody.put(Key_Usage_Header, jHeader);

            } catch (Exception e) {}

            // Starts as an empty BasicHttpEntity, replaced by the UTF-8 JSON body unless the
            // StringEntity constructor throws.
            HttpEntity entity = new BasicHttpEntity();
            try {
                entity = new StringEntity(jBody.toString(), HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {}

            HashMap<String, Object> params = new HashMap<String, Object>();
            // The body reaches executeService inside params under the key %entity, with the JSON
            // content type supplied in headers.
            params.put("%entity", entity);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");

            try{
                // The request uses ExecType.FORCE_NETWORK; an exception thrown directly by this
                // call is logged, and the temporary batch is put back only in fail().
                Injector.getInstance().inject(IServices.class).executeService(Usage_Service_Name, null, new CallBack<JSONObject>() {

                    @Override
                    public void success(JSONObject response) {
                        // The saved time is when sending began, not when the response arrived, so
                        // the 30-second interval counts from the start of the request.
                        PreferencesWrapper.saveLong(Key_Usage_Last_Sending_Time, currentTime, true);
                        // The posted batch left the cache when it was sent, so entries cached
                        // while the request was in flight stay there for the next batch.
                    }

                    @Override
                    public void fail(String error) {
                        Utils.Log.e("UsageAnalyticsManager", "usage call fail :" + error);
                        // Restores the temporary batch into the cache so that a later send can
                        // include it again.
                        UsageAnalyticsCacheManager.getInstance().addTempUsagesStringToMainUsagesArray(); //add the items back
                    }

                }, params, IServices.ExecType.FORCE_NETWORK, null, headers);
            }
            catch (Exception e){
                Utils.Log.e("UsageAnalyticsManager", "usage call fail ",e);
            }
        }
    }

    @Override
    public void dispatch() {
        sendUsages(true);
    }

    @Override
    public void setData(JSONObject data) {

    }
}
