/*
 * Routes incoming push data and builds the system tray notification. handleNotification branches
 * on whether an activity was registered through setMainActivity. Without one, it enqueues a
 * network-bound WorkManager job that gets the tray data and saves the in-app payload to
 * preferences under "notification_inapp". With one, it broadcasts the payload with the action
 * "gotNotification". displayCenterNotification takes already downloaded bitmaps, picks a
 * big-picture or big-text style, attaches PendingIntents that open ConduitFragAct with the push's
 * actions, and posts the result under one fixed id; a lazily created shared instance holds the
 * registered activity.
 */
package com.zalnovio.app.gcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class NotificationHandler {

    private static final String TAG = "NotificationHandler";
    /**
     * Every post uses this id, so a new tray notification replaces the one before it.
     */
    public final static int NOTIFICATION_ID = 0;
    public final static String ACTION = "gotNotification";
    /**
     * Set as the action on intents that open ConduitFragAct from a tap or a button, alongside the
     * KEY_NOTIFICATION_ACTIONS extra that carries the actions.
     */
    public final static String RICH_PUSH_BUTTON_ACTIONS_MAIN_KEY = "richPushButtonActionsMainKey";
    /**
     * Used as the broadcast action in NotificationDialogFragment and as the extra key for the
     * action list, both there and here.
     */
    public static final String KEY_NOTIFICATION_ACTIONS = "notificationActions";
    /**
     * Extra key for the parcelled InApp data in the ACTION broadcast.
     */
    public static final String IN_APP_DATA = "inAppData";

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static NotificationHandler instance;
    protected NotificationHandler() {}

    /**
     * Null until setMainActivity is called; whether it is null alone decides which branch
     * handleNotification takes.
     */
    private Activity mainActivity;

    public static NotificationHandler getInstance() {
        if(instance == null) {
            instance = new NotificationHandler();
        }
        return instance;
    }

    /**
     * Cancels the tray notification with the given id, normally NOTIFICATION_ID, through the
     * system NotificationManager.
     */
    public void removeNotificationFromNotificationCenter(Context context, String notificationCenterImageUrl, int notificationId) {
        Utils.Log.i(TAG, "removeNotificationFromNotificationCenter - removing notification from notification center");
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    public void handleNotification(Context context, Notification.NotificationCenter notificationCenterData, Notification.InApp inAppData) {
        Utils.Log.i(TAG, "handleNotification - displaying notification");

        // No registered activity: the tray images are fetched in the background and the in-app
        // payload is stored for later instead of being shown now.
        if(mainActivity == null) {
            Utils.Log.i(TAG, "handleNotification - application is on foreground.");

            if(notificationCenterData != null) {
                Utils.Log.i(TAG, "handleNotification - downloading notification center images.");

                // The job waits until a network connection is available before it runs.
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DownloadNotificationImagesWorker.class)
                        .setInputData(DownloadNotificationImagesWorker.createData(notificationCenterData))
                        .setConstraints(constraints)
                        .build();

                WorkManager.getInstance(context).enqueue(workRequest);

                if (inAppData != null) {
                    // Marks the payload so that NotificationDialogFragment.playSound skips its
                    // sound when the stored notification is later shown, leaving the sound to the
                    // tray entry.
                    inAppData.setNotificationDisplayedInCenter(true);
                }
            }
            if(inAppData != null) {
                Utils.Log.i(TAG, "handleNotification - saving in app notification data.");
                // A null JSON result skips saving, so nothing is stored for that push.
                JSONObject json = inAppData.toJson(null);
                if (json != null)
                {
                    // Initializes the preferences with this context before writing, because this
                    // path can run without any activity.
                    PreferencesWrapper.init(context);
                    PreferencesWrapper.saveString("notification_inapp", json.toString(), true);
                }
            }
        }
        else {
            Utils.Log.i(TAG, "handleNotification - application is on foreground.");
            if(inAppData != null) {
                // With a registered activity the in-app payload is broadcast at once and nothing
                // is stored.
                displayNotificationFragmentDialog(context, inAppData);
            }
        }
    }

    /**
     * bitmaps must not be null: both style branches below call containsKey on it, and a bitmap is
     * used only when its key is present.
     */
    public void displayCenterNotification(Context context, final Notification.NotificationCenter data, final Map<String, Bitmap> bitmaps) {
        //create the system notification
        if(data != null) {
            Utils.Log.i(TAG, "displayCenterNotification - building notification");

            String tickerText = data.getTitle();
            String text  = data.getText();

            final String packageName = context.getPackageName();
            final Resources resources = context.getResources();

            final long when = System.currentTimeMillis();

            // A blank title falls back to the app name, while the ticker always shows the body
            // text.
            String title = TextUtils.isEmpty(tickerText) ? context.getString(R.string.app_name) : tickerText;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setWhen(when)
                    .setContentText(text)
                    .setTicker(text);

            //set sound
            int soundResId = 0;
            // soundResId stays 0 when no sound is named or the raw resource is missing, and that 0
            // later selects the default sound.
            if(!TextUtils.isEmpty(data.getSound())) {
                soundResId = resources.getIdentifier(data.getSound(), "raw", packageName);
                if(soundResId != 0) {
                    builder.setSound(Uri.parse("android.resource://" + packageName + "/" +soundResId));
                }
            }

            //add action to clicking the notification
            Intent mainActivityIntent = new Intent(context, ConduitFragAct.class);
            if(data.getDefaultAction() != null) {
                mainActivityIntent.setAction(RICH_PUSH_BUTTON_ACTIONS_MAIN_KEY);
                mainActivityIntent.putParcelableArrayListExtra(KEY_NOTIFICATION_ACTIONS, data.getDefaultAction());
            }
            // The request code comes from a Random seeded with the post time, so this tap intent
            // does not share a PendingIntent with earlier ones, and FLAG_UPDATE_CURRENT does not
            // overwrite their action extras.
            PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(context, new Random(when).nextInt(), mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(mainActivityPendingIntent);

            int smallIconResId = 0;
            final String imageUrl = data.getImageUrl();
            // Big-picture style is used only when the image URL was downloaded into the map under
            // that URL as the key.
            if(!TextUtils.isEmpty(imageUrl) && bitmaps.containsKey(imageUrl)) {
                Utils.Log.i(TAG, "displayCenterNotification - Notification big image style");
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmaps.get(imageUrl))
                        .setSummaryText(text);

                if (bitmaps.containsKey("drawable/notification_icon")) {
                    bigPictureStyle.bigLargeIcon(bitmaps.get("drawable/notification_icon"));
                }

                builder.setStyle(bigPictureStyle);
                // The collapsed view prefers the thumbnail bitmap and otherwise reuses the full
                // picture as the large icon.
                if (bitmaps.containsKey("image_thumbnail")) {
                    builder.setLargeIcon(bitmaps.get("image_thumbnail"));
                } else {
                    builder.setLargeIcon(bitmaps.get(imageUrl));
                }

                // getIdentifier returns 0 when the resource is missing, and the fallback below
                // then supplies the small icon.
                smallIconResId = resources.getIdentifier("drawable/notification_icon_small", null, packageName);
            } else {
                Utils.Log.i(TAG, "displayCenterNotification - Notification large text style");
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(text);

                builder.setStyle(bigTextStyle);

                // When the large-icon bitmap exists, the small icon is the dedicated small
                // variant; otherwise the regular icon resource serves as the small icon.
                if (bitmaps.containsKey("drawable/notification_icon")) {
                    builder.setLargeIcon(bitmaps.get("drawable/notification_icon"));

                    smallIconResId = resources.getIdentifier("drawable/notification_icon_small", null, packageName);
                } else {
                    smallIconResId = resources.getIdentifier("drawable/notification_icon", null, packageName);
                }
            }

            //add small icon
            if(smallIconResId == 0) {
                // Last fallback, so a 0 small icon id is passed to the builder only if this
                // resource is missing too.
                String ICON_NAME = "drawable/icon";
                smallIconResId = resources.getIdentifier(ICON_NAME, null, packageName);
            }

            builder.setSmallIcon(smallIconResId);

            //add buttons
            int numOfButtons = data.getButtonsCount();
            if(numOfButtons > 0) {
                // One generator seeded once gives each button a different request code, so the
                // buttons' PendingIntents keep their own action lists.
                Random r = new Random(System.currentTimeMillis());

                Utils.Log.i(TAG, "displayCenterNotification - Adding buttons. has " + numOfButtons + " buttons");

                for (int i = 0; i < numOfButtons; i++) {
                    Notification.Button button = data.getButton(i);
                    if (button != null) {
                        //create the Intent and the Pending Intent for the button
                        Intent buttonIntent = new Intent(context, ConduitFragAct.class);
                        buttonIntent.setAction(RICH_PUSH_BUTTON_ACTIONS_MAIN_KEY);

                        buttonIntent.putParcelableArrayListExtra(KEY_NOTIFICATION_ACTIONS, button.getActions());
                        // FLAG_ONE_SHOT makes each button intent usable only once.
                        PendingIntent pIntent = PendingIntent.getActivity(context, r.nextInt(), buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                        int iconResourceId = 0;
                        if (!TextUtils.isEmpty(button.getIconUrl())) {
                            // The button's icon value is treated as a drawable name; a missing
                            // drawable yields 0, which adds the action without an icon.
                            iconResourceId = resources.getIdentifier("drawable/" + button.getIconUrl(), null, context.getPackageName());
                        }

                        String localizedTitle = button.getTitle();
                        // An empty or null title becomes an empty string before it is translated.
                        if(TextUtils.isEmpty(button.getTitle())) {
                            localizedTitle = "";
                        }

                        ILocalization localization = Injector.getInstance().inject(ILocalization.class);
                        String localizedBtnTitle = localization.getTranslatedString(localizedTitle, null, null);

                        builder.addAction(iconResourceId, localizedBtnTitle, pIntent);
                    }
                }
            }

            android.app.Notification notification = null;
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26 a notification needs a channel, so the channel id is set on the builder
            // and the high-importance channel is registered with the manager.
            if (Build.VERSION.SDK_INT >= 26 && manager != null) {
                String id_channel  = "como_notification_01";
                CharSequence name_channel = "como_notification_manager";
                int importance_channel = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(id_channel, name_channel, importance_channel);

                notification = builder.setChannelId(id_channel).build();

                manager.createNotificationChannel(mChannel);
            } else if (manager != null) {
                notification = builder.build();
            }

            // The system default sound is added only when no custom raw sound was resolved above.
            if(soundResId == 0) {
                notification.defaults |= android.app.Notification.DEFAULT_SOUND;
            }
            // Auto-cancel removes the notification from the tray once the user taps it.
            notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

            //send the notification to the system
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            Utils.Log.i(TAG, "displayCenterNotification - no notification to display");
        }
    }

    /**
     * The broadcast is limited to this app's package and carries the InApp parcel under
     * IN_APP_DATA.
     */
    private void displayNotificationFragmentDialog(Context context, Notification.InApp inAppNotification) {
        Utils.Log.i(TAG, "displayNotificationFragmentDialog - displaying in app notification.");
        Intent activityIntent = new Intent();
        activityIntent.setAction(ACTION);
        activityIntent.setPackage(context.getPackageName());
        activityIntent.putExtra(NotificationHandler.IN_APP_DATA, inAppNotification);
        context.sendBroadcast(activityIntent);
    }

    /**
     * Sends an analytics record only when a non-empty "messageId" value is stored in the
     * preferences.
     */
    public void sendPushIndicationToAnalyticsIfHaveAny() {
        Utils.Log.i(TAG, "sendPushIndicationToAnalyticsIfHaveAny - sending usage report for message");

        String messageId = PreferencesWrapper.getStringValue("messageId");
        if(messageId != null && messageId.length() > 0) {
            Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
                    new AnalyticsBuilderObject
                            .Builder()
                            .action(3)
                            .pushMessageId(messageId)
                            .build());
        }
    }

    /**
     * Registering an activity makes handleNotification broadcast in-app data immediately; passing
     * null returns it to storing the data.
     */
    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
