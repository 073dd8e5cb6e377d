/*
 * Receives Firebase push messages and turns each one that carries message text into a one-time
 * WorkManager job for DownloadPushDataWorker. onCreate readies preferences and WorkManager, and
 * onNewToken stores the registration token. onMessageReceived reads the "message", "id" and
 * "is_extra" extras, fills in defaults and records the id before enqueueing the job. A message is
 * dropped when the "set_push_notification" setting is false, when it has no extras, or when its
 * text is missing.
 */
package com.zalnovio.app.gcm;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GCMIntentService extends FirebaseMessagingService {

	private static final String TAG = "GCMIntentService"; 
	
	private static final String MSG_KEY = "message";
	private static final String ID_KEY = "id";
	private static final String IS_EXTRA_DATA = "is_extra";

	/**
	 * A push can start the app's process without its screen, so the settings and WorkManager are
	 * readied here too.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		PreferencesWrapper.init(this);
		// The check is needed because WorkManager throws if it is initialized a second time.
		if (!WorkManager.isInitialized()) {
			WorkManager.initialize(getApplicationContext(), new Configuration.Builder().build());
		}
	}

	/**
	 * The token is kept under "registration_id", where the pages that send it read it.
	 */
	@Override
	public void onNewToken(@NonNull String token) {
		PreferencesWrapper.saveString("registration_id", token, true);
	}

	@Override
	public void onMessageReceived(@NonNull RemoteMessage message) {
		Utils.Log.i(TAG, "onHandleIntent");
		// The setting defaults to true, so pushes are handled until it is stored as false.
		boolean isPushEnabled = PreferencesWrapper.getBooleanValue("set_push_notification", true);

		if(isPushEnabled) {

			Bundle extras = message.toIntent().getExtras();
			
			if(extras.isEmpty()) {
				Utils.Log.i(TAG, "onHandleIntent - There's no intent extras");
				return;
			}

			try {
				String msg = extras.getString(MSG_KEY);
				String id = extras.getString(ID_KEY);
				// A blank or missing id becomes "0", so the worker still gets a non-empty id; with
				// is_extra "true", a download is then attempted for id "0".
				if(Utils.Strings.isBlankString(id)) {
					id = "0";
				}
				String isExtraData = extras.getString(IS_EXTRA_DATA);
				// A missing flag becomes "false", which makes the worker skip the download.
				if (isExtraData == null) {
				    isExtraData = "false";
                }
				
				if (Utils.Log.isLoggable()) {
					Utils.Log.i(TAG, "onHandleIntent - Got Message:/n" + "id: " + id + "/n"
							+ "message: " + msg + "/n" + "is_extra: " + isExtraData);
				}

				if (msg != null) {
					Utils.Log.i(TAG, "onHandleIntent - handling the message data. starting service");

					PreferencesWrapper.saveString("messageId", id, true);

					// The CONNECTED constraint holds the job until a network is available, since
					// the worker may fetch data over HTTP.
					Constraints constraints = new Constraints.Builder()
						.setRequiredNetworkType(NetworkType.CONNECTED)
						.build();
					WorkRequest notifyWorkRequest = new OneTimeWorkRequest.Builder(DownloadPushDataWorker.class)
						.setInputData(DownloadPushDataWorker.createData(id, msg, isExtraData))
						.setConstraints(constraints)
						.build();
					WorkManager.getInstance(getApplicationContext()).enqueue(notifyWorkRequest);
				}
			} catch (Exception e) {
				// Any exception is logged and the message is dropped without enqueueing work.
				Utils.Log.e(TAG, "onHandleIntent - exception on onHandleIntent message", e);
			}
		}
	}
}
