/*
 * Fetches optional rich data for a received push message in the background, then passes it to the
 * notification handler. createData packs the message id, text and an "extra" flag as the job's
 * input. doWork calls downloadPushData, which contacts the server only when the flag is "true" in
 * any letter case, the id is non-empty, a URL template is stored under
 * NOTIFICATIONDATA_PUSHDATA_GET and the app id is not blank. The reply's result.pushData may yield
 * a notification-center part and an in-app part, and either can stay null. handleNotification runs
 * even after a failure, and the job reports success even when nothing was downloaded.
 */
package com.zalnovio.app.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.MainThreadExecutor;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.UrlGenerator;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPushDataWorker extends Worker {
    private static final String TAG = "ShowNotificationWorker";

    private static final String PARAM_MESSAGE_ID = "messageId";
    private static final String PARAM_APP_ID = "appId";
    private static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_MESSAGE_EXTRA = "KEY_MESSAGE_EXTRA";
    private static final String KEY_RESULT = "result";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_PUSH_DATA = "pushData";
    private static final String KEY_INITIAL = "initial";
    private static final String KEY_IN_APP = "inApp";

    private final MainThreadExecutor mainThreadExecutor;

    public DownloadPushDataWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.mainThreadExecutor = MainThreadExecutor.getInstance();
    }

    /**
     * Stores the three values under the KEY_ constants that downloadPushData reads back. The extra
     * flag is compared as text, so only "true" in any letter case leads to a download.
     */
    public static Data createData(@Nullable String messageId, @Nullable String message, String extra) {
        return new Data.Builder()
            .putString(KEY_MESSAGE_ID, messageId)
            .putString(KEY_MESSAGE, message)
            .putString(KEY_MESSAGE_EXTRA, extra)
            .build();
    }

    @NonNull
    @Override
    public Result doWork() {
        // Starts as a pair of nulls, so a throw inside downloadPushData still leaves a pair to
        // pass to the handler. The error is logged without the Throwable itself.
        Pair<Notification.NotificationCenter, Notification.InApp> data = Pair.create(null, null);
        try {
            data = downloadPushData();
        } catch (Throwable t) {
            Utils.Log.e(TAG, "Failed to show a notification.");
        }
        handleNotification(data.first, data.second);
        // Success is returned whether or not data arrived, so WorkManager marks the job done and
        // does not retry it.
        return Result.success();
    }

    private Pair<Notification.NotificationCenter, Notification.InApp> downloadPushData() {
        String message_id = getInputData().getString(KEY_MESSAGE_ID);
        String extraDataStrFlag = getInputData().getString(KEY_MESSAGE_EXTRA);
        String appId = getApplicationContext().getString(R.string.app_id);

        Notification.NotificationCenter notificationCenter = null;
        Notification.InApp inApp = null;
        // For example, extra "TRUE" with id "17" goes on to the request, while extra "yes" or an
        // empty id skips the network and returns two nulls. The null check must come first so
        // equalsIgnoreCase is never called on null.
        if (extraDataStrFlag != null && !TextUtils.isEmpty(message_id) && extraDataStrFlag.equalsIgnoreCase("true")) {
            Utils.Log.i(TAG, "doInBackground - message " + message_id + " has extra data.");

            String getPushDataURLTemplate = PreferencesWrapper.getStringValue("NOTIFICATIONDATA_PUSHDATA_GET", "");
            if (!TextUtils.isEmpty(getPushDataURLTemplate) && !Utils.Strings.isBlankString(appId)) {
                String url = generatePushDataString(getPushDataURLTemplate, message_id, appId);
                if (url != null) {
                    Utils.Log.i(TAG, "doInBackground - getting message data: " + url);
                    Object res = AjaxCallback.http(url, null, 30000);
                    // Only a JSONObject reply is used; null or any other result type leaves both
                    // parts null.
                    if (res != null && res instanceof JSONObject) {
                        JSONObject result = (JSONObject)res;
                        boolean success = result.optBoolean(KEY_SUCCESS, false);
                        // Each chained assignment reuses result to step from the reply to
                        // result.pushData. Unless success is true and both nested objects exist,
                        // both parts stay null.
                        if (success && ((result = result.optJSONObject(KEY_RESULT)) != null) && ((result = result.optJSONObject(KEY_PUSH_DATA)) != null)) {
                            JSONObject temp;
                            // The "initial" and "inApp" entries are read independently, so a reply
                            // can produce either part, both or neither.
                            if ((temp = result.optJSONObject(KEY_INITIAL)) != null) {
                                Utils.Log.i(TAG, "doInBackground - has rich notification center data");
                                notificationCenter = new Notification.NotificationCenter(temp);
                            }
                            else {
                                Utils.Log.i(TAG, "doInBackground - no rich notification center data");
                            }

                            if ((temp = result.optJSONObject(KEY_IN_APP)) != null) {
                                Utils.Log.i(TAG, "doInBackground - has rich notification inApp data");
                                inApp = new Notification.InApp(temp);
                            }
                            else {
                                Utils.Log.i(TAG, "doInBackground - no rich notification inApp data");
                            }
                        }
                    }
                }
            }
        }
        return Pair.create(notificationCenter, inApp);
    }

    /**
     * Puts messageId and appId into a JSON object under "messageId" and "appId" and lets
     * UrlGenerator fill the template from it. A JSONException is logged and yields null, which
     * makes the caller skip the request.
     */
    private String generatePushDataString(String template, String messageId, String appId) {
        String url = null;

        try {
            JSONObject params = new JSONObject();
            params.put(PARAM_MESSAGE_ID, messageId);
            params.put(PARAM_APP_ID, appId);
            url = UrlGenerator.getInstance().generateUrl(template, params);
        } catch (JSONException e) {
            Utils.Log.e(TAG, "failed to generate rich push app", e);
        }

        return url;
    }

    private void handleNotification(Notification.NotificationCenter notificationCenter, Notification.InApp inApp) {
        // The handler call goes through the main-thread executor's executeBlocking rather than
        // running on the worker's thread. Either part may be null and is passed on as it is.
        mainThreadExecutor.executeBlocking(() -> NotificationHandler.getInstance().handleNotification(getApplicationContext(), notificationCenter, inApp));
    }
}
