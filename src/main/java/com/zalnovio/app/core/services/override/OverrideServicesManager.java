/*
 * Builds a lookup from service name to the executor class and JSON params that override that
 * service. The constructor parses a server-supplied array of key, version and params entries,
 * builds a fixed table of client executor classes per service and version, and for each service
 * found in both keeps the highest version that both sides list. getServiceOverride then returns
 * that pair, or null when nothing matched. The map is filled once in the constructor and only read
 * afterwards.
 */
package com.zalnovio.app.core.services.override;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverrideServicesManager {
	/**
	 * Starting value for the best version found; a service whose matched versions never rise above
	 * it gets no entry.
	 */
	private static final int NO_OVERRIDE_VERSION = -1;
	private HashMap<String, Pair<Class<? extends ServiceExecutor>, JSONObject>> mOverrideServices;
	
	public OverrideServicesManager(JSONArray services) {
		mOverrideServices = new HashMap<String, Pair<Class<? extends ServiceExecutor>, JSONObject>>();
		
		HashMap<String, ArrayList<Pair<Integer, JSONObject>>> amsOverrideServices = parseAmsOverrideServices(services);
		HashMap<String, ArrayList<Pair<Integer, Class<? extends ServiceExecutor>>>> clientOverrideServices = createClientOverrideServices();
		createFinalOverrideServices(amsOverrideServices, clientOverrideServices);
	}
	
	public Pair<Class<? extends ServiceExecutor>, JSONObject> getServiceOverride(String serviceName){
		return mOverrideServices.get(serviceName);
	}
	
	private void createFinalOverrideServices(HashMap<String, ArrayList<Pair<Integer, JSONObject>>> amsOverrideServices,
											 HashMap<String, ArrayList<Pair<Integer, Class<? extends ServiceExecutor>>>> clientOverrideServices){
		
		// Services listed by only one side are skipped.
		for (String serviceKey : amsOverrideServices.keySet()) {
			if(clientOverrideServices.containsKey(serviceKey)){
				ArrayList<Pair<Integer, JSONObject>> amsOverrideService = amsOverrideServices.get(serviceKey);
				ArrayList<Pair<Integer, Class<? extends ServiceExecutor>>> clientOverrideService = clientOverrideServices.get(serviceKey);
				
				Pair<Integer, Class<? extends ServiceExecutor>> resultPair = null;
				Pair<Integer, JSONObject> filteredAmsPair = null;
				int maxVersion = NO_OVERRIDE_VERSION;
				
				// Every server version is compared with every client version. Example: server
				// versions 1 and 3 against client versions 1 and 2 match only on 1, so the
				// version-1 params are paired with that class. A version listed twice by the
				// server keeps its first params, because a later equal version is not greater.
				for(Pair<Integer, JSONObject> amsPair : amsOverrideService){
					for(Pair<Integer, Class<? extends ServiceExecutor>> clientPair : clientOverrideService){
						if(amsPair.first == clientPair.first){
							//perfect match
							if(amsPair.first > maxVersion){
								maxVersion = amsPair.first;
								filteredAmsPair = amsPair;
								resultPair = clientPair;
							}
						}
					}
				}
				
				if(maxVersion != NO_OVERRIDE_VERSION){
					mOverrideServices.put(serviceKey, new Pair<Class<? extends ServiceExecutor>, JSONObject>(resultPair.second, filteredAmsPair.second));
				}
			}
		}
	}
	
	private HashMap<String, ArrayList<Pair<Integer, Class<? extends ServiceExecutor>>>> createClientOverrideServices(){
		HashMap<String, ArrayList<Pair<Integer, Class<? extends ServiceExecutor>>>> clientOverrideServices = 
				new HashMap<String, ArrayList<Pair<Integer, Class<? extends ServiceExecutor>>>>();
		// Several service keys share one list object, which is not modified after this method.
		ArrayList<Pair<Integer, Class<? extends ServiceExecutor>>> twitterServices = new ArrayList<Pair<Integer, Class<? extends ServiceExecutor>>>();
		twitterServices.add(new Pair<Integer, Class<? extends ServiceExecutor>>(1, TwitterServiceExecutor.class));
		twitterServices.add(new Pair<Integer, Class<? extends ServiceExecutor>>(2, TwitterServiceExecutor.class));
		clientOverrideServices.put("CMS_TWITTER_USER_GET", twitterServices);
		clientOverrideServices.put("CMS_TWITTER_QUERY_GET", twitterServices);
		
		ArrayList<Pair<Integer, Class<? extends ServiceExecutor>>> facebookServices = new ArrayList<Pair<Integer, Class<? extends ServiceExecutor>>>();
		facebookServices.add(new Pair<Integer, Class<? extends ServiceExecutor>>(1, FacebookExecutor.class));
		clientOverrideServices.put("CMS_FACEBOOK_DATA_GET", facebookServices);
		clientOverrideServices.put("CMS_FACEBOOK_COMMENTS_GET", facebookServices);
		clientOverrideServices.put("CMS_FACEBOOK_LIKES_GET", facebookServices);
		
		return clientOverrideServices;
	}
	
	private HashMap<String, ArrayList<Pair<Integer, JSONObject>>> parseAmsOverrideServices(JSONArray amsOverrideServices){
		HashMap<String, ArrayList<Pair<Integer, JSONObject>>> parsedOverrideServices = new HashMap<String, ArrayList<Pair<Integer, JSONObject>>>();
		// A null array yields an empty map, so no service is overridden.
		if(amsOverrideServices == null){
			return parsedOverrideServices;
		}
		try{
			for (int i = 0; i < amsOverrideServices.length(); i++) {
				JSONObject overrideServiceJSON = amsOverrideServices.getJSONObject(i);
				String key = overrideServiceJSON.getString("key");
				ArrayList<Pair<Integer, JSONObject>> idToParamsList = null;
				// Entries with the same key collect into one list in array order.
				if(parsedOverrideServices.containsKey(key)){
					idToParamsList = parsedOverrideServices.get(key);
				}else{
					idToParamsList = new ArrayList<Pair<Integer,JSONObject>>(); 
				}
				idToParamsList.add(new Pair<Integer, JSONObject>(overrideServiceJSON.getInt("version") , overrideServiceJSON.getJSONObject("params")));
				parsedOverrideServices.put(key, idToParamsList);
			}
		}
		catch(JSONException e){
			// A malformed entry, missing its key, version or params, stops parsing there; only the
			// entries before it are kept.
			return parsedOverrideServices;
		}
		return parsedOverrideServices;
	}
}
