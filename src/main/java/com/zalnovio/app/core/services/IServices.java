package com.zalnovio.app.core.services;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the backend's services by their service map key, with the response cache and the
 * services that the app definition overrides.
 */
public interface IServices {

	/**
	 * How a request uses the cache: NORMAL answers from a valid cache item alone; HIT_AND_RUN
	 * answers from it and still asks the network; HIT_AND_RUN_SILENT does the same but keeps the
	 * network answer out of the callback once the cache has answered; HIT_ON_NETWORK_FAIL asks the
	 * network and falls back to any cache item; HIT_NO_CACHE and FORCE_NETWORK always ask the
	 * network, and HIT_NO_CACHE stores nothing.
	 */
	public enum ExecType {
		NORMAL, HIT_AND_RUN, HIT_AND_RUN_SILENT, HIT_ON_NETWORK_FAIL, HIT_NO_CACHE, FORCE_NETWORK
	}

	/**
	 * serviceName is a service map key. The overloads below each add a timeout, headers, or both.
	 */
	public void executeService(String serviceName, JSONObject messageObject, CallBack<JSONObject> callback, Map<String, Object> actionParams, ExecType type, String cacheKey) throws Exception;
	public void executeService(String serviceName, JSONObject messageObject, CallBack<JSONObject> callback, Map<String, Object> actionParams, ExecType type, String cacheKey, int timeout) throws Exception;
	public void executeService(String serviceName, JSONObject messageObject, CallBack<JSONObject> callback, Map<String, Object> actionParams, ExecType type, String cacheKey, Map<String, String> headers) throws Exception;
	public void executeService(String serviceName, JSONObject messageObject, CallBack<JSONObject> callback, Map<String, Object> actionParams, ExecType type, String cacheKey, Map<String, String> headers, int timeout) throws Exception;
	/**
	 * The fullest form; the others leave out headers, timeout or ignoreEmptyResponse.
	 */
	public void executeService(String serviceName, JSONObject messageObject, CallBack<JSONObject> callback, Map<String, Object> actionParams, ExecType type, String cacheKey, Map<String, String> headers, int timeout, boolean ignoreEmptyResponse) throws Exception;

	public void setOverrideServices(JSONArray overrideServicesArr);

	public void setForceNoCache(boolean forceNoCache);
}
