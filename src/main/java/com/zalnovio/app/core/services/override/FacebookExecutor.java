/*
 * Fetches a Facebook page's feed, a post's comments or a post's likes from URLs found in the
 * service map, and reshapes each JSON response into a result envelope passed to a CallBack.
 * executeService picks one path by the service name given at construction. The feed path fires two
 * asynchronous AQuery requests, one for the page header and one for the posts, and both write into
 * the shared resultJson nested inside finalJson. The synchronized dataFinished and headerFinished
 * pair uses two flags so that success is sent after whichever response arrives second. The
 * comments and likes paths each make one request and report as soon as it returns.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;
import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookExecutor extends ServiceExecutor{
	/**
	 * Service names that select the branch in executeService and getCacheKey, and name the
	 * service-map entries whose URL templates getFacebookUrl fills.
	 */
	private static final String CMS_FACEBOOK_DATA_GET = "CMS_FACEBOOK_DATA_GET";
	private static final String CMS_FACEBOOK_COMMENTS_GET = "CMS_FACEBOOK_COMMENTS_GET";
	private static final String CMS_FACEBOOK_LIKES_GET = "CMS_FACEBOOK_LIKES_GET";
	private static final String CMS_FACEBOOK_USER_GET = "CMS_FACEBOOK_USER_GET";
	/**
	 * Pattern handed to Utils.DateTime.dateToLong to turn a comment's created_time text into a
	 * long.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss+SSSS";
	private String accessToken;
	private CallBack<JSONObject> resultCallback;
	private String facebookProfileName;
	private String userId;
	private String mPostId;
	private Context context;
	private int mTake;
	/**
	 * Payload filled by the response handlers; the constructor nests it in finalJson under
	 * "result", so writes to it show up in what finalJson carries.
	 */
	private JSONObject resultJson;
	private JSONObject finalJson;
	private String mServiceName;
	private String mPostSource;
	/**
	 * Set by whichever of the feed and header responses finishes first, and read by the other;
	 * both are guarded by the synchronized finish methods.
	 */
	private boolean dataFlag;
	private boolean headerFlag;
	
	public FacebookExecutor(Context context, String serviceName,
			JSONObject params, Map<String, Object> queryParams, String method,
			Map<String, String> headers, Integer timeout) {
		super(context, serviceName, params, queryParams, method, headers, timeout);
		// executeService reads the token and user id again, so values saved after construction are
		// still picked up.
		accessToken = PreferencesWrapper.getStringValue("access_token", null);
		userId = PreferencesWrapper.getStringValue("facebook_user_id", null);
		facebookProfileName = ParseUtils.getStringValueNotNull(params, "pageName");
		mPostId = ParseUtils.getStringValueNotNull(params, "postId");
		// Page size defaults to 25 when params has no "take".
		mTake = params.optInt("take",25);
		mServiceName = serviceName;
		this.context = context;
		finalJson = new JSONObject();
		resultJson = new JSONObject();
		try {
			// extraInfo arrives as a JSON string and only its "type" is kept; getPostsData treats
			// "posts" as the posts listing and anything else, including a missing value, as the
			// feed.
			if(!Utils.Strings.isBlankString(ParseUtils.getStringValueNotNull(params, "extraInfo"))){
				JSONObject extraInfo = new JSONObject(ParseUtils.getStringValueNotNull(params, "extraInfo"));
				mPostSource = ParseUtils.getStringValueNotNull(extraInfo, "type");
			}
			
			// Attaching resultJson here means every handler fills this one object rather than
			// building a new envelope.
			finalJson.putOpt("result", resultJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dataFlag = false;
		headerFlag = false;
	}

	@Override
	public void executeService(CallBack<JSONObject> resultCallback,
			boolean staleData) {
		accessToken = PreferencesWrapper.getStringValue("access_token", null);
		userId = PreferencesWrapper
				.getStringValue("facebook_user_id", null);
		// Service names other than the three constants do nothing, so the callback is never called
		// for them.
		if(mServiceName.equals(CMS_FACEBOOK_DATA_GET)){
			// The feed path keeps the callback in the field because both inner handlers and both
			// finish methods call it later; the two requests start in this order, but their
			// responses may complete in either order.
			this.resultCallback = resultCallback;
			getUserInfo();
			getPostsData();
		}
		else if(mServiceName.equals(CMS_FACEBOOK_COMMENTS_GET)){
			getComments(resultCallback);
		}
		else if(mServiceName.equals(CMS_FACEBOOK_LIKES_GET)){
			getLikes(resultCallback);
		}
	}

	private void getPostsData() {
		// The local copy keeps the filled-in template from overwriting the inherited field; a
		// non-blank inherited URL is used as it stands.
		String mOverrideUrl = this.mOverrideUrl;
		if(Utils.Strings.isBlankString(mOverrideUrl)){
			// The two branches differ only in the extraInfo type placed into the URL template.
			if ("posts".equals(mPostSource)) {
				HashMap<String, Object> queryParam = new HashMap<String, Object>();
				queryParam.put("pageName", facebookProfileName);
				queryParam.put("extraInfo", "{\"type\":\"posts\"}");
				queryParam.put("skip", 0);

				queryParam.put("take", mTake);
				mOverrideUrl = getFacebookUrl(CMS_FACEBOOK_DATA_GET, queryParam);
			} else {
				HashMap<String, Object> queryParam = new HashMap<String, Object>();
				queryParam.put("pageName", facebookProfileName);
				queryParam.put("extraInfo", "{\"type\":\"feed\"}");
				queryParam.put("skip", 0);
				queryParam.put("take", mTake);
				mOverrideUrl = getFacebookUrl(CMS_FACEBOOK_DATA_GET, queryParam);
			}
		}	
		// The ajax call returns at once; the callback runs later with the parsed JSONObject, or
		// with null when the request or parsing fails.
		AQuery aq = new AQuery(context);
		aq.ajax(mOverrideUrl, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject jobj,
							AjaxStatus status) {
						if (jobj != null) {
							try {
								JSONArray finalArray = new JSONArray();
								JSONObject result = jobj.optJSONObject("result");
								JSONArray array = result != null ? result.optJSONArray("data") : null;
								// A missing result or data array is thrown so that it ends up in
								// the catch below, which reports failure.
								if(array == null){
									throw new JSONException("No feed data");
								}
								for (int index = 0; index < array.length(); index++) {
									JSONObject jsonObject = array.getJSONObject(index);
									JSONObject finalObject = new JSONObject();
									finalObject.putOpt("icon", ParseUtils.getStringValueNotNull(jsonObject, "icon"));
									finalObject.putOpt("likeable", true);
									finalObject.putOpt("commentable", true);
									finalObject.putOpt("time", jsonObject.optLong("created_time"));
									finalObject.putOpt("videoUrl", ParseUtils.getStringValueNotNull(jsonObject, "source"));
									finalObject.putOpt("link", ParseUtils.getStringValueNotNull(jsonObject, "link"));
									finalObject.putOpt("name", ParseUtils.getStringValueNotNull(jsonObject, "name"));
									// A plain number under "likes" wins; optLong gives 0 when
									// "likes" is an object, so the else reads the object form,
									// using its "count" or else the size of its data array.
									// Example: a data array of 3 entries plus a paging.next link
									// gives likesCount 3 and likesPlusSign true.
									long likesCount = jsonObject.optLong("likes");
									if(likesCount >0){
										finalObject.putOpt("likesCount", likesCount);
									}
									else{
										JSONObject likesObject = jsonObject.optJSONObject("likes");
										if(likesObject != null){
											if(likesObject.has("count")){
												finalObject.putOpt("likesCount", likesObject.optInt("count"));
											}
											else{
												JSONArray likesArray = likesObject.optJSONArray("data");
												if(likesArray != null && likesArray.length() > 0){
													JSONObject likeObj = likesArray.getJSONObject(0);
													String userIdFromResponse = ParseUtils.getStringValueNotNull(likeObj, "id");
													// Only the first entry of the likes array is
													// compared with the stored user id, so wasLiked is
													// set just when that entry is the current user.
													if(userIdFromResponse.equals(userId)){
														finalObject.putOpt("wasLiked", true);
													}
													finalObject.putOpt("likesCount", likesArray.length());
												}
												else{
													finalObject.putOpt("likesCount", 0);
												}
												JSONObject pagingObject = likesObject.optJSONObject("paging");
												if(pagingObject != null && pagingObject.has("next")){
													finalObject.putOpt("likesPlusSign", true);
												}
												else{
													finalObject.putOpt("likesPlusSign", false);
												}
											}
										}
									}
									// summary.total_count is preferred; without a summary the data
									// entries are counted and commentsPlusSign marks a next page.
									// Posts with no comments object get no commentCount at all.
									JSONObject commentsObject = jsonObject.optJSONObject("comments");
									if(commentsObject != null){
										JSONObject summary = commentsObject.optJSONObject("summary");
										if(summary != null){
											finalObject.putOpt("commentCount", summary.optLong("total_count"));
										}
										else{
											JSONArray commentsArray = commentsObject.optJSONArray("data");
											finalObject.putOpt("commentCount", commentsArray != null ? commentsArray.length() : 0);
											JSONObject pagingObject =  commentsObject.optJSONObject("paging");
											if(pagingObject != null && pagingObject.has("next")){
												finalObject.putOpt("commentsPlusSign", true);
											}
											else{
												finalObject.putOpt("commentsPlusSign", false);
											}
										}
									}
									String type = ParseUtils.getStringValueNotNull(jsonObject, "type");
									finalObject.putOpt("type", type);
									if(type.equals("photo")){
										finalObject.putOpt("largeImage", ParseUtils.getStringValueNotNull(jsonObject, "image"));
									}
									else if(type.equals("link") || type.equals("video")){
										Uri imageUri = Uri.parse(ParseUtils.getStringValueNotNull(jsonObject, "picture"));
										String largeImageStr = imageUri.getQueryParameter("url");
										if(!Utils.Strings.isBlankString(largeImageStr)){
											finalObject.putOpt("largeImage", largeImageStr);
										}
									}
									else{
										// putOpt ignores a null value, so largeImage, like
										// selected and shareInfo below, is simply absent from the
										// object.
										finalObject.putOpt("largeImage", null);
									}
									JSONObject socialInfo = new JSONObject();
									// "story" stands in for the message only when there is no
									// message, status_type is present and the type is not video,
									// photo or link.
									String message = ParseUtils.getStringValueNotNull(jsonObject, "message", null);
									if(message == null && jsonObject.has("status_type")){
										if(!type.equalsIgnoreCase("video") && !type.equalsIgnoreCase("photo") && !type.equalsIgnoreCase("link")){
											message = ParseUtils.getStringValueNotNull(jsonObject, "story");
										}
									}
									socialInfo.putOpt("shortDesc", message);
									String socialId = ParseUtils.getStringValueNotNull(jsonObject, "id"); 
									// The social id carries a "Facebook:" prefix, while the bare
									// id is stored under "id".
									socialInfo.putOpt("socialId","Facebook:"+ socialId);
									socialInfo.putOpt("imageUrl", ParseUtils.getStringValueNotNull(jsonObject, "picture"));
									socialInfo.putOpt("url", ParseUtils.getStringValueNotNull(jsonObject, "link"));
									finalObject.putOpt("socialInfo", socialInfo);
									
									finalObject.putOpt("message", message);
									finalObject.putOpt("image", ParseUtils.getStringValueNotNull(jsonObject, "picture"));
									finalObject.putOpt("id", socialId);
									finalObject.putOpt("selected", null);
									finalObject.putOpt("items", new JSONArray());
									
									finalObject.putOpt("fromPicture", ParseUtils.getStringValueNotNull(jsonObject, "picture"));
									finalObject.putOpt("shareInfo", null);
									JSONObject fromObject = jsonObject.optJSONObject("from");
									if(fromObject != null){
										finalObject.putOpt("fromName", ParseUtils.getStringValueNotNull(fromObject, "name"));
										JSONObject from = new JSONObject();
										from.putOpt("id", ParseUtils.getStringValueNotNull(fromObject, "id"));
										from.putOpt("category", ParseUtils.getStringValueNotNull(fromObject, "category"));
										from.putOpt("name", ParseUtils.getStringValueNotNull(fromObject, "name"));
										finalObject.putOpt("from", from);
									}
									
									// Posts still without message text whose type is not video,
									// photo or link are dropped, so the output array can be
									// shorter than the input.
									if(message == null && !type.equalsIgnoreCase("video") && !type.equalsIgnoreCase("photo") && !type.equalsIgnoreCase("link")){
										// don't add
									}
									else{
										finalArray.put(finalObject);
									}
								}
								// Paging is read from the top level of the response, not from its
								// result object.
								JSONObject paging = jobj.optJSONObject("paging");
								resultJson.putOpt("paging", paging);
								resultJson.putOpt("data", finalArray);
								// Sends success now if the header response has already finished;
								// otherwise only raises dataFlag.
								dataFinished();
							}  catch (JSONException e) {
								// Any JSONException, including the "No feed data" thrown above,
								// sends fail; the header request still runs on its own.
								e.printStackTrace();
								Utils.Log.v(getClass().getName(), "JSON Error in execute service " + CMS_FACEBOOK_DATA_GET + " ");
								resultCallback
										.fail("Error when trying to retrieve feed data");
							}
						} else {
							Utils.Log
									.v(getClass().getName(), "Error when trying to retrieve feed data");
							resultCallback
									.fail("Error when trying to retrieve feed data");
						}
					}

				});
	}
	
	/**
	 * Each "{key}" in the template is replaced with the value's toString, null values become
	 * empty, and a literal "{}" is then removed. Example: "{pageName}/feed?take={take}" with
	 * pageName "acme" and take 25 gives "acme/feed?take=25". Placeholders with no matching key
	 * stay in the URL as written.
	 */
	private String getFacebookUrl(String serviceName, Map<String, Object> queryParams) {
        IServiceMap iMap = Injector.getInstance().inject(IServiceMap.class);
        String url = iMap.getServiceEntry(serviceName).getUrl();
        if (queryParams != null) {
            for (Map.Entry<String, Object> item : queryParams.entrySet()) {
                url = url.replace(String.format("{%s}", item.getKey()), item.getValue() != null ? item.getValue().toString() : "");
            }
        }
        url = url.replace("{}", "");
        return url;
    }
	private void getUserInfo(){
		HashMap<String, Object> queryParam = new HashMap<String, Object>();
		queryParam.put("pageName",
				facebookProfileName);
		// The text "null" fills the extraInfo placeholder for the header request.
		queryParam.put("extraInfo", "null");
		String overrideURL = getFacebookUrl(CMS_FACEBOOK_USER_GET, queryParam);
		AQuery aq = new AQuery(context);
		aq.ajax(overrideURL, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject jobj,
							AjaxStatus status) {
						if (jobj != null) {
							try {
								// On the feed path only this handler sets the envelope fields;
								// since success needs both flags, they are always in place before
								// it is sent.
								finalJson.putOpt("error", null);
								finalJson.putOpt("maxAge", 900);
								finalJson.putOpt("success", true);
								JSONObject result = jobj.optJSONObject("result");
								String id = ParseUtils.getStringValueNotNull(result, "id");
								resultJson.putOpt("id", id);
								resultJson.putOpt("category", ParseUtils.getStringValueNotNull(result, "category"));
								// A page without a likes value reports 0.
								resultJson.putOpt("likes", result.optInt("likes",0));
								resultJson.putOpt("name", ParseUtils.getStringValueNotNull(result, "name"));
								resultJson.putOpt("picture", ParseUtils.getStringValueNotNull(result, "picture"));
								headerFinished();
							} catch (Exception e) {
								e.printStackTrace();
								Utils.Log.v(getClass().getName(), "JSON Error in execute service " + CMS_FACEBOOK_USER_GET + " ");
								resultCallback
										.fail("Error when trying to retrieve user data");
							}
						} else {
							Utils.Log
									.v(getClass().getName(), "Error when trying to retrieve user data");
							resultCallback
									.fail("Error when trying to retrieve user data");
						}
					}

				});
	}
	
	/**
	 * Whichever of this and headerFinished runs second sees the other's flag and sends success.
	 * Synchronizing on the instance keeps the check and set from interleaving; if either request
	 * fails, its finish method never runs and success is not sent.
	 */
	private synchronized void dataFinished(){
		if(headerFlag){
			resultCallback.success(finalJson);
		}
		else{
			dataFlag = true;
		}
	}
	
	private synchronized void headerFinished(){
		if(dataFlag){
			resultCallback.success(finalJson);
		}
		else{
			headerFlag = true;
		}
	}
	
	/**
	 * The callback is stored in the field and the inner handler calls it through
	 * FacebookExecutor.this.
	 */
	private void getComments(final CallBack<JSONObject> resultCallback) {
		this.resultCallback = resultCallback;
		HashMap<String, Object> queryParam = new HashMap<String, Object>();
		queryParam.put("postId",
				mPostId);
		// The page size fills the "limit" placeholder of the comments URL.
		queryParam.put("limit", mTake);
		String overrideURL = getFacebookUrl(CMS_FACEBOOK_COMMENTS_GET, queryParam);
		AQuery aq = new AQuery(context);
		aq.ajax(overrideURL, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject jobj,
							AjaxStatus status) {
						if (jobj != null) {
							try {
								JSONArray finalArray = new JSONArray();
								JSONObject result = jobj.optJSONObject("result");
								// With no result object, resultJson gets no data or paging, but
								// the envelope is still marked successful.
								if(result != null){
									JSONArray array = result.optJSONArray("data");  
									if(array != null){
										for(int i=0; i<array.length(); i++){
											JSONObject jsonObj = array.getJSONObject(i);
											JSONObject finalObject = new JSONObject();
											JSONObject from = jsonObj.optJSONObject("from");
											if(from != null){
												finalObject.putOpt("fromName", ParseUtils.getStringValueNotNull(from, "name"));
												finalObject.putOpt("profilePicture", ParseUtils.getStringValueNotNull(from, "picture"));
											}
											finalObject.putOpt("message", ParseUtils.getStringValueNotNull(jsonObj, "message"));
											finalObject.putOpt("objectId", ParseUtils.getStringValueNotNull(jsonObj, "id"));
											// Here created_time is parsed as text with
											// DATE_FORMAT, unlike the feed path, which reads it as
											// a number through optLong.
											finalObject.putOpt("time", Utils.DateTime.dateToLong(DATE_FORMAT, ParseUtils.getStringValueNotNull(jsonObj, "created_time")));
											finalArray.put(finalObject);
										}
									}
									JSONObject paging = result.optJSONObject("paging");
									resultJson.putOpt("paging", paging);
									resultJson.putOpt("data", finalArray);
									JSONObject summary = result.optJSONObject("summary");
									if(summary != null){
										resultJson.putOpt("total_comments_count", summary.optInt("total_count"));
									}
								}
								
								finalJson.putOpt("error", null);
								finalJson.putOpt("maxAge", 900);
								finalJson.putOpt("success", true);
								
								FacebookExecutor.this.resultCallback.success(finalJson);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Utils.Log
									.v(getClass().getName(), "Error when trying to retrieve comments data");
							FacebookExecutor.this.resultCallback
									.fail("Error when trying to retrieve comments data");
						}
					}

				});
	}
	
	/**
	 * Only the total count from the summary is reported; the individual likes in the response are
	 * not copied.
	 */
	private void getLikes(final CallBack<JSONObject> resultCallback) {
		this.resultCallback = resultCallback;
		HashMap<String, Object> queryParam = new HashMap<String, Object>();
		queryParam.put("postId",
				mPostId);
		queryParam.put("limit", mTake);
		String overrideURL = getFacebookUrl(CMS_FACEBOOK_LIKES_GET, queryParam);
		AQuery aq = new AQuery(context);
		aq.ajax(overrideURL, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject jobj,
							AjaxStatus status) {
						if (jobj != null) {
							try {
								JSONObject result = jobj.optJSONObject("result");
								if(result != null){
									JSONObject summary = result.optJSONObject("summary");
									if(summary != null){
										resultJson.putOpt("total_likes_count", summary.optInt("total_count"));
									}
								}
								
								finalJson.putOpt("error", null);
								finalJson.putOpt("maxAge", 900);
								finalJson.putOpt("success", true);
								
								FacebookExecutor.this.resultCallback.success(finalJson);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Utils.Log
									.v(getClass().getName(), "Error when trying to retrieve comments data");
							FacebookExecutor.this.resultCallback
									.fail("Error when trying to retrieve comments data");
						}
					}

				});
	}

	/**
	 * Keys are built from the same URL templates as the requests, with the page name or post id
	 * and mTake under "take"; placeholders not given here stay in the key as written.
	 */
	@Override
	public String getCacheKey() {
		if (mServiceName.equals(CMS_FACEBOOK_DATA_GET)) {
			Map<String, Object> queryParams = new HashMap<String, Object>();
			queryParams.put("pageName", facebookProfileName);
			queryParams.put("take", mTake);
			queryParams.put("skip", 0);
			return getFacebookUrl(CMS_FACEBOOK_DATA_GET, queryParams);
		} else if (mServiceName.equals(CMS_FACEBOOK_COMMENTS_GET)) {
			Map<String, Object> queryParams = new HashMap<String, Object>();
			queryParams.put("postId", mPostId);
			queryParams.put("take", mTake);
			return getFacebookUrl(CMS_FACEBOOK_COMMENTS_GET, queryParams);
		}
		else if (mServiceName.equals(CMS_FACEBOOK_LIKES_GET)) {
			Map<String, Object> queryParams = new HashMap<String, Object>();
			queryParams.put("postId", mPostId);
			queryParams.put("take", mTake);
			return getFacebookUrl(CMS_FACEBOOK_LIKES_GET, queryParams);
		}
		// Unknown service names get an empty key.
		return "";
	}
}
