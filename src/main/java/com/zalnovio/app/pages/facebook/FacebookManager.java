package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.IServiceMap;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's likes, unlikes and comments to Facebook's Graph API (FACEBOOK_GRAPH_API in the
 * service map) as the signed-in user, signing in first when nobody is, and hands the Graph's
 * answer to the requester as the SDK's Response.
 */
public class FacebookManager {
	private static final String TAG = "FacebookManager";
	private static final String GRAPH_SERVICE = "FACEBOOK_GRAPH_API";
	private static final String PREF_ACCESS_TOKEN = "access_token";
	private static final String PREF_USER_ID = "facebook_user_id";
	private static final String PREF_APP_ID = "facebook_app_id";

	/**
	 * Created on first use by getInstance and kept for the process.
	 */
	private static FacebookManager sInstance;

	public interface IFacebookActionListener {
		/**
		 * Called off the UI thread; response is null when the request could not be sent.
		 */
		public void onCompleteFacebookAction(Response response, RequestEntry requestEntry);
	}

	public interface userInfoCallback {
		/**
		 * The signed-in user ("userId", "userName", "userProfileUrl"), or null when it could not
		 * be had.
		 */
		public void success(JSONObject user);
	}

	/**
	 * One action on a post or comment: type 0 like, 1 comment, 2 unlike.
	 */
	public static class RequestEntry {
		/**
		 * Indexed by request type: 0 "Like", 1 "Comment", 2 "Unlike"; keep in step with the cases
		 * in send.
		 */
		public static final String[] POST_ACTIONS_TEXT = {"Like", "Comment", "Unlike"};

		private final String mObjectId;
		private final int mRequestType;
		private final IFacebookActionListener mListener;

		public RequestEntry(String objectId, int requestType, IFacebookActionListener listener) {
			mObjectId = objectId;
			mRequestType = requestType;
			mListener = listener;
		}

		public String getObjectId() {
			return mObjectId;
		}

		public int getRequestType() {
			return mRequestType;
		}

		public IFacebookActionListener getListener() {
			return mListener;
		}
	}

	/**
	 * Synchronized so only one instance is ever created.
	 */
	public static synchronized FacebookManager getInstance() {
		if (sInstance == null) {
			sInstance = new FacebookManager();
		}
		return sInstance;
	}

	/**
	 * Likes and comments are offered when the app has a Facebook app id.
	 */
	public boolean isPostEnable() {
		// A missing or blank app id turns likes and comments off.
		return !Utils.Strings.isBlankString(PreferencesWrapper.getStringValue(PREF_APP_ID, null));
	}

	/**
	 * Runs the action; a comment first asks the user for its text.
	 */
	public void addFacebookAction(final RequestEntry requestEntry) {
		// Likes and unlikes go out at once; only a comment needs text first.
		if (requestEntry.getRequestType() != 1) {
			runInBackground(requestEntry, null);
			return;
		}
		// The dialog needs an activity, taken from the listener when it is a fragment; with any
		// other listener, or a detached fragment, the comment is dropped and the listener is never
		// called.
		final Activity activity = requestEntry.getListener() instanceof Fragment
				? ((Fragment) requestEntry.getListener()).getActivity() : null;
		if (activity == null) {
			return;
		}
		final EditText text = new EditText(activity);
		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		new AlertDialog.Builder(activity)
				.setTitle(localization.getTranslatedString("{$HtmlTextFacebookAddCommentButton}", null, null))
				.setView(text)
				.setPositiveButton(localization.getTranslatedString("{$HtmlTextFacebookPostCommentButton}", null, null), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runInBackground(requestEntry, text.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Gets the signed-in user from the Graph ("me"), signing in first when nobody is, and hands it
	 * to the callback on the UI thread as "userId", "userName" and "userProfileUrl".
	 */
	public void checkUserLoginStatus(final userInfoCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A failed sign-in or user lookup hands the callback null.
				final JSONObject me = signIn() ? getUser() : null;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.success(me != null ? toUserInfo(me) : null);
					}
				});
			}
		}).start();
	}

	private static JSONObject toUserInfo(JSONObject me) {
		JSONObject user = new JSONObject();
		try {
			// opt leaves absent fields null, and put with null removes the key, so a user without
			// "link" has no "userProfileUrl".
			user.put("userId", me.opt("id"));
			user.put("userName", me.opt("name"));
			user.put("userProfileUrl", me.opt("link"));
		} catch (JSONException e) {
			Utils.Log.e(TAG, "toUserInfo", e);
		}
		return user;
	}

	public void showResultToast(final Activity activity, final String text) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * One new thread per action; the listener runs on it, getting null when sign-in fails or
	 * nothing could be sent.
	 */
	private void runInBackground(final RequestEntry requestEntry, final String message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Response response = signIn() ? send(requestEntry, message) : null;
				requestEntry.getListener().onCompleteFacebookAction(response, requestEntry);
			}
		}).start();
	}

	/**
	 * True when a user is signed in, after signing in when nobody was: the user's token and
	 * Facebook id are kept in the preferences.
	 */
	private synchronized boolean signIn() {
		// Synchronized, so actions started together sign in once: later ones wait, then find the
		// stored id; a stored id counts as signed in without checking the token.
		if (PreferencesWrapper.getStringValue(PREF_USER_ID, null) != null) {
			return true;
		}
		// The token is saved before getUser because execute reads it from the preferences.
		PreferencesWrapper.saveString(PREF_ACCESS_TOKEN, FacebookSignIn.signIn(), true);
		JSONObject user = getUser();
		String userId = user != null ? user.optString("id", null) : null;
		if (userId == null) {
			return false;
		}
		// The id is kept only when "me" answered with one, so a failed sign-in is tried again on
		// the next action.
		PreferencesWrapper.saveString(PREF_USER_ID, userId, true);
		return true;
	}

	private JSONObject getUser() {
		Response response = execute(new Request(null, "me", new Bundle(), HttpMethod.GET));
		try {
			// No response, a Graph error or an unparsable body gives null.
			return response != null && response.getError() == null ? new JSONObject(response.getRawResponse()) : null;
		} catch (Exception e) {
			Utils.Log.e(TAG, "getUser", e);
			return null;
		}
	}

	private Response send(RequestEntry requestEntry, String message) {
		Bundle params = new Bundle();
		// Like and unlike share the "likes" edge and differ only in POST versus DELETE; any other
		// type sends nothing and gives null.
		switch (requestEntry.getRequestType()) {
			case 0:
				return execute(new Request(null, requestEntry.getObjectId() + "/likes", params, HttpMethod.POST));
			case 1:
				params.putString("message", message);
				return execute(new Request(null, requestEntry.getObjectId() + "/comments", params, HttpMethod.POST));
			case 2:
				return execute(new Request(null, requestEntry.getObjectId() + "/likes", params, HttpMethod.DELETE));
			default:
				return null;
		}
	}

	/**
	 * Sends the request to the Graph API with the signed-in user's token; the SDK reads the answer.
	 */
	private Response execute(Request request) {
		// Without a FACEBOOK_GRAPH_API entry in the service map nothing is sent.
		IServiceMap.IServiceMapEntry entry = Injector.getInstance().inject(IServiceMap.class).getServiceEntry(GRAPH_SERVICE);
		if (entry == null) {
			return null;
		}
		try {
			// The token comes first; parameter values are URL-encoded, keys are not.
			StringBuilder query = new StringBuilder("access_token=")
					.append(URLEncoder.encode(PreferencesWrapper.getStringValue(PREF_ACCESS_TOKEN, ""), "UTF-8"));
			Bundle params = request.getParameters();
			for (String key : params.keySet()) {
				// A comment "hi there" with token T gives "access_token=T&message=hi+there".
				query.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
			// POST sends the query as a form body; GET and DELETE put it in the URL, e.g. <graph
			// url>/123/likes?access_token=T.
			boolean isPost = request.getHttpMethod() == HttpMethod.POST;
			URL url = new URL(entry.getUrl() + "/" + request.getGraphPath() + (isPost ? "" : "?" + query));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(request.getHttpMethod().name());
			if (isPost) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The body is written before the SDK reads the answer from this same connection.
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			List<Response> responses = Request.executeConnectionAndWait(connection, Collections.singletonList(request));
			// One request gives at most one Response; an empty list gives null.
			return responses.isEmpty() ? null : responses.get(0);
		} catch (Exception e) {
			// Any failure, network or encoding, is logged and gives null, which callers take as
			// not sent.
			Utils.Log.e(TAG, "execute " + request.getGraphPath(), e);
			return null;
		}
	}
}
