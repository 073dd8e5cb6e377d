/*
 * Wraps two ways of fetching JSON over HTTP: the instance ajax methods run asynchronously through
 * an AQuery bound to a Context and report through a CallBack, while the static http methods block
 * on an Apache DefaultHttpClient and return either the parsed JSONObject or an error string. Both
 * paths copy caller headers onto the request and apply the given timeout. The asynchronous
 * overloads funnel into one that picks the verb and decides how an empty body is treated.
 */
package com.zalnovio.app.core.services;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Helper for performing JSON network requests through AQuery or the Apache HTTP client.<br>
 * 
 */
public class AjaxCallback {
	private AQuery mAq;
	
	/**
	 * Also acts as a marker value: http() compares the timeout against it and, when equal, builds
	 * a client without setting explicit connection or socket timeouts, while ajax() passes it to
	 * AQuery like any other timeout.
	 */
	public static final int NO_TIMEOUT = 30 * 1000;
	
	public enum Method { GET, POST, PUT, DELETE }
	
	public AjaxCallback(Context c) {
		this.mAq = new AQuery(c);
	}
	
	/**
	 * Always issues a GET; a non-null JSON body goes to success, and a null one goes to fail with
	 * AQuery's error text.
	 */
	public void ajax(String url, final CallBack<JSONObject> callback, Map<String, String> headers, int timeout) {
		com.androidquery.callback.AjaxCallback<JSONObject> cb = new com.androidquery.callback.AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json,
					AjaxStatus status) {
				if (json != null) {
					callback.success(json);
				} else {
					callback.fail(status.getError());
				}
			}
		};
		cb.timeout(timeout);
		
		if (headers != null) {
			for (String key : headers.keySet()) {
				cb.header(key, headers.get(key));
			}
		}
		
		mAq.ajax(url, JSONObject.class, cb);
	}
	
	public void ajax(String url, final Map<String, Object> params, final CallBack<JSONObject> callback, Map<String, String> headers, int timeout) {
		this.ajax(url, params, callback, headers, timeout, Method.POST, false);
	}
	
	/**
	 * With ignoreEmptyResponse set, a missing body with no error is reported as success with an
	 * empty JSONObject; without it, a null body always counts as failure. A null method matches no
	 * branch, so no request is sent and the callback never fires.
	 */
	public void ajax(String url, final Map<String, Object> params, final CallBack<JSONObject> callback, Map<String, String> headers, int timeout, Method method, final boolean ignoreEmptyResponse) {
		com.androidquery.callback.AjaxCallback<JSONObject> cb = new com.androidquery.callback.AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json,
					AjaxStatus status) {
				if (ignoreEmptyResponse) {
					if (status == null || status.getError() == null) {
						if (json == null) {
							json = new JSONObject();
						}
						
						callback.success(json);
					} else {
						callback.fail(status.getError());
					}
				} else {
					if (json != null) {
						callback.success(json);
					} else {
						callback.fail(status.getError());
					}
				}
			}
		};
		cb.timeout(timeout);
		
		if (headers != null) {
			for (String key : headers.keySet()) {
				cb.header(key, headers.get(key));
			}
		}
		
		if (Method.POST == method) {
			mAq.ajax(url, params, JSONObject.class, cb);
		} else if (Method.PUT == method) {
			// PUT sends the HttpEntity the caller stored under the "%entity" key of params, so
			// params must be non-null here, and uses the header map's Content-Type as the body
			// type.
			mAq.put(url, headers == null ? null : headers.get("Content-Type"), (HttpEntity)params.get("%entity"), JSONObject.class, cb);
		} else if (Method.GET == method) {
			mAq.ajax(url, JSONObject.class, cb);
		}
		
		// This check is separate from the POST/PUT/GET chain.
		if (Method.DELETE == method) {
			mAq.delete(url, JSONObject.class, cb);
		}
	}
	
	public static Object http(String url, Map<String, String> headers, int timeout) {
		return http(url, null, headers, timeout);
	}
	
	/**
	 * A null params map means GET; otherwise the entries are form-encoded into a POST body.
	 * Returns the JSONObject only for a 200 response whose body parses as JSON; otherwise returns
	 * the status line or the exception message as a String.
	 */
	public static Object http(String url, Map<String, Object> params, Map<String, String> headers, int timeout) {
		
		String err = null;
		JSONObject result = null;
		
		try {
			HttpRequestBase client = null;
			
			if (params == null) {
				client = new HttpGet(url);
			} else {
				client = new HttpPost(url);
				
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (String key : params.keySet()) {
					// Entries whose value is null throw on toString and are skipped, so {a=1,
					// b=null} sends only a=1.
					try {
						pairs.add(new BasicNameValuePair(key, params.get(key).toString()));
					} catch (Throwable e) {}
				}
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs);
				((HttpPost)client).setEntity(entity);
			}
			
			if (headers != null) {
				for (String key : headers.keySet()) {
					client.addHeader(key, headers.get(key));
				}
			}
			
			HttpClient httpClient;
			
			if (NO_TIMEOUT == timeout) {
				httpClient = new DefaultHttpClient();
			} else {
				HttpParams params2 = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params2, timeout);
				HttpConnectionParams.setSoTimeout(params2, timeout);
				
				httpClient = new DefaultHttpClient(params2);
			}
			
			HttpResponse response = httpClient.execute(client);
			
			if (response != null) {
				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
					String text = EntityUtils.toString(response.getEntity());
					result = new JSONObject(text);
				} else {
					err = response.getStatusLine().toString();
				}
			}
		} catch (Throwable t) {
			err = t.getMessage();
		}
		
		if (result != null) {
			return result;
		} else {
			return err;
		}
	}
}
