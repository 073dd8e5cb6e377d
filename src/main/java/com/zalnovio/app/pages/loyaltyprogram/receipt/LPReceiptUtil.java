/*
 * Per-page store and uploader for a receipt. getInstance keeps one object per page id, and the
 * waiting receipt is saved in preferences as the JSON text of LPReceiptDetails under a
 * page-specific key. uploadReceipt first saves the receipt as waiting, then builds a JSON body
 * with amount, capture time and the Base64 picture and sends it through the injected IServices,
 * with the access token and app id as criteria. Only a successful answer clears the saved receipt,
 * so after a failure it remains and getReadyForUploadReceipt still returns it.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.content.Context;
import android.util.Base64;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.initialization.AppEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps, per loyalty page, the receipt waiting for upload, and uploads it. A receipt stays waiting
 * (and shows on top of my rewards) until the server accepts it.
 */
public class LPReceiptUtil {

	private static final String TAG = "LPReceiptUtil";
	private static final String UPLOAD_SERVICE = "LOYALTY_PROGRAM_RECEIPT_UPLOAD";

	/**
	 * Maps each page id to its instance; read and written only inside the synchronized
	 * getInstance.
	 */
	private static final HashMap<String, LPReceiptUtil> sInstances = new HashMap<String, LPReceiptUtil>();

	private final Context mContext;
	private final String mPageId;

	private LPReceiptUtil(Context context, String pageId) {
		// The application context lets an instance outlive the activity that created it.
		mContext = context.getApplicationContext();
		mPageId = pageId;
	}

	public static synchronized LPReceiptUtil getInstance(Context context, String pageId) {
		LPReceiptUtil instance = sInstances.get(pageId);
		// The first call for a page id creates the instance; later calls return that same one,
		// whatever context they pass.
		if (instance == null) {
			instance = new LPReceiptUtil(context, pageId);
			sInstances.put(pageId, instance);
		}
		return instance;
	}

	private String getKey() {
		// One preferences key per page, so each loyalty page has at most one waiting receipt.
		return "loyaltyProgramReceiptReadyForUpload_" + mPageId;
	}

	/**
	 * The receipt waiting for upload, or null.
	 */
	public LPReceiptDetails getReadyForUploadReceipt() {
		String json = PreferencesWrapper.getStringValue(getKey());
		// No stored value, or blank text, means nothing is waiting.
		if (Utils.Strings.isBlankString(json)) {
			return null;
		}
		try {
			return new LPReceiptDetails(new JSONObject(json));
		} catch (JSONException e) {
			// Stored text that is not JSON is treated as nothing waiting; it stays in preferences
			// until replaced or removed.
			return null;
		}
	}

	public void setReadyForUploadReceipt(LPReceiptDetails receipt) {
		if (receipt == null) {
			// Null removes the stored receipt; any other receipt replaces the one stored before.
			PreferencesWrapper.removeValue(getKey(), true);
		} else {
			PreferencesWrapper.saveString(getKey(), receipt.toString(), true);
		}
	}

	/**
	 * Sends the receipt (amount, capture time, picture) as the customer of the access token; on
	 * success it no longer waits for upload, and the callback gets the server's answer (id,
	 * points).
	 */
	public void uploadReceipt(final LPReceiptDetails receipt, String accessToken, final CallBack<JSONObject> callback) {
		// Saved before sending, so the receipt stays waiting if the upload fails.
		setReadyForUploadReceipt(receipt);
		try {
			JSONObject body = new JSONObject();
			body.put("amount", receipt.getAmount());
			body.put("capturedAt", receipt.getCapturedAt());
			// putOpt drops the image key when there is no picture path.
			body.putOpt("image", readImageBase64(receipt.getImagePath()));

			JSONObject criteria = new JSONObject();
			criteria.putOpt("accessToken", accessToken);
			criteria.putOpt("globalAppId", AppEngine.getInstance().getAppId());

			HashMap<String, Object> payload = new HashMap<String, Object>();
			// The body goes as a raw UTF-8 JSON entity under the payload key given here, together
			// with a JSON content type header.
			payload.put("%entity", new StringEntity(body.toString(), "UTF-8"));
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");

			// The server's answer is handed on unchanged; only success clears the waiting receipt.
			Injector.getInstance().inject(IServices.class).executeService(UPLOAD_SERVICE, criteria, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject result) {
					setReadyForUploadReceipt(null);
					callback.success(result);
				}

				@Override
				public void fail(String error) {
					callback.fail(error);
				}
			}, payload, IServices.ExecType.FORCE_NETWORK, null, headers, 30000, true);
		} catch (Exception e) {
			Utils.Log.e(TAG, "Failed to upload the receipt", e);
			// Any error while building the request, such as failing to read the picture, reports
			// failure with a null message; the receipt stays waiting.
			callback.fail(null);
		}
	}

	private String readImageBase64(String path) throws IOException {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		// The buffer is sized from the file length, and the loop reads until the buffer is full or
		// the stream ends, since one read can return fewer bytes than asked.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		// NO_WRAP keeps the Base64 text on a single line, with no line breaks inside the JSON
		// string value.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
