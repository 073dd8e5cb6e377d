/*
 * Carries one notification-center entry from the caller to the system notification. createData
 * parcels the entry into a byte array under KEY_NOTIFICATION, and doWork unparcels it, fetches its
 * image over HTTP and loads the notification_icon drawable by name. Each bitmap that loads goes
 * into a map, keyed by the image URL or by NOTIFICATION_ICON. The map and the entry then go to
 * NotificationHandler on the main thread. A missing image or icon only leaves its key out of the
 * map.
 */
package com.zalnovio.app.gcm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.MainThreadExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Background job that fetches the images of one notification-center entry (its image URL, and the
 * app's notification_icon drawable when it has one) and then has NotificationHandler show the
 * system notification on the main thread. It needs the input built by createData.
 */
public class DownloadNotificationImagesWorker extends Worker {
    private static final String TAG = "DownloadNotificationImagesWorker";

    private static final String KEY_NOTIFICATION = "KEY_NOTIFICATION";
    private static final String NOTIFICATION_ICON = "drawable/notification_icon";
    /**
     * Milliseconds, used as both the connect and the read timeout, so each phase may wait up to 30
     * seconds.
     */
    private static final int TIMEOUT = 30000;

    public DownloadNotificationImagesWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * The entry travels parcelled, so every field (its sound too) reaches the notification.
     */
    public static Data createData(Notification.NotificationCenter notification) {
        Parcel parcel = Parcel.obtain();
        try {
            notification.writeToParcel(parcel, 0);
            // marshall returns the bytes, so the parcel can be recycled right after. Data limits
            // its total size, so a very large entry makes build throw.
            return new Data.Builder().putByteArray(KEY_NOTIFICATION, parcel.marshall()).build();
        } finally {
            parcel.recycle();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        final Notification.NotificationCenter notification = readNotification();
        if (notification == null) {
            Utils.Log.e(TAG, "doWork - no notification to show");
            return Result.failure();
        }
        // Keys are the entry's image URL and NOTIFICATION_ICON; either may be absent.
        final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
        String imageUrl = notification.getImageUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
            Bitmap image = download(imageUrl);
            if (image != null) {
                bitmaps.put(imageUrl, image);
            }
        }
        Resources resources = getApplicationContext().getResources();
        // A "type/name" string with a null type is resolved in this package; 0 means the app has
        // no such drawable, so no icon is decoded.
        int iconId = resources.getIdentifier(NOTIFICATION_ICON, null, getApplicationContext().getPackageName());
        Bitmap icon = iconId == 0 ? null : BitmapFactory.decodeResource(resources, iconId);
        if (icon != null) {
            bitmaps.put(NOTIFICATION_ICON, icon);
        }
        // The work reports success whether or not any bitmap was obtained.
        MainThreadExecutor.getInstance().executeBlocking(() -> NotificationHandler.getInstance().displayCenterNotification(getApplicationContext(), notification, bitmaps));
        return Result.success();
    }

    private Notification.NotificationCenter readNotification() {
        byte[] bytes = getInputData().getByteArray(KEY_NOTIFICATION);
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it must be rewound
            // before createFromParcel reads.
            parcel.setDataPosition(0);
            Notification notification = Notification.CREATOR.createFromParcel(parcel);
            // An entry of any other Notification type counts as no notification, so doWork fails.
            return notification instanceof Notification.NotificationCenter ? (Notification.NotificationCenter) notification : null;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Null when the image cannot be fetched or decoded: the notification then shows without it.
     */
    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 gives no image, including redirects that HttpURLConnection
            // does not follow itself.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Utils.Log.e(TAG, "download - " + url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data that is not an image.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Utils.Log.e(TAG, "download - failed to fetch " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
