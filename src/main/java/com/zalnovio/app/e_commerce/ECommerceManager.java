/*
 * Queues commerce messages, given as URI strings, and delivers each to the implementer registered
 * under the message's key_name query parameter, or to the "default" implementer when that key is
 * absent or unregistered. sendMessage appends to the queue and then runs it, while refresh reruns
 * whatever is still pending. A pass stops at the first message whose chosen implementer is
 * inactive or rejects it, leaving that message and the rest queued. A message with no implementer
 * at all is skipped and kept, so later messages can be delivered before it.
 */
package com.zalnovio.app.e_commerce;

import android.net.Uri;

import com.zalnovio.app.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ECommerceManager {
	public static final String DEFAULT_RESPONDER = "default";
	public static final String COMMERCE_SCHEME = "cimp";
	public static final String COMMERCE_KEY_NAME = "key_name";		// name of key of the target that should respond
	public static final String COMMERCE_PARAMS = "params";			// commerce params key
	public static final String COMMERCE_RESULT_KEY = "result";		// result key
	public static final String COMMERCE_SHOULD_CLOSE = "shouldclose";

	
	private static final String TAG = "ECommerceManager";
	private static ECommerceManager sInstance;
	
	private Map<String, ECommerceImplementer> mImplementers = new ConcurrentHashMap<String, ECommerceImplementer>();
	
	/**
	 * Pending actions in arrival order; an entry is removed only after its implementer accepts it.
	 */
	private List<ImplementerAction> mActions = new ArrayList<ImplementerAction>();

	public interface ECommerceImplementer {
		boolean sendInternalMessage(String message);
		
		boolean isActive();
	}
	
	private abstract class ImplementerAction {
		public abstract String getTarget();
		
		public abstract boolean implement(ECommerceImplementer implementer);
	}
	
	private class SendingMessageAction extends ImplementerAction {
		private final String mMessage;
		
		public SendingMessageAction(String message) {
			mMessage = message;
		}

		@Override
		public String getTarget() {
			try {
				Uri uri = Uri.parse(mMessage);
				return uri.getQueryParameter(COMMERCE_KEY_NAME);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return null;
		}

		@Override
		public boolean implement(ECommerceImplementer implementer) {
			if (implementer != null) {
				Utils.Log.i(getClass().getSimpleName(), "Sending internal message: " + mMessage);
				return implementer.sendInternalMessage(mMessage);
			}
			return false;
		}
	}
	
	private ECommerceManager() {
		
	}
	
	public static ECommerceManager getInstance() {
		if (sInstance == null) {
			sInstance = new ECommerceManager();
		}
		
		return sInstance;
	}
	
	/**
	 * A null implementer unregisters the key, and a null key is ignored.
	 */
	public void setImplementer(String targetKey, ECommerceImplementer implementer) {
		if (targetKey == null) {
			return;
		}
		
		if (implementer == null) {
			mImplementers.remove(targetKey);
			return;
		}
		
		mImplementers.put(targetKey, implementer);
	}
	
	public void refresh() {
		runActions();
	}
	
	public void sendMessage(String message) {
		if (!Utils.Strings.isBlankString(message)) {
			mActions.add(new SendingMessageAction(message));	// add message to actions queue
		}
		
		runActions();
	}
	
	private synchronized void runActions() { 
		// iterate over a copy so performed actions can be removed from the queue
		ArrayList<ImplementerAction> tempList = new ArrayList<ImplementerAction>(mActions);
		
		while (!tempList.isEmpty()) {
			try {
				ImplementerAction action = tempList.get(0);
				ECommerceImplementer implementer = null;
				
				String target = action.getTarget();
				tempList.remove(action);
				
				implementer = target == null ? null : mImplementers.get(target);
				
				if (implementer == null) {		// if no target issued or handler is not yet declared
					implementer = mImplementers.get(DEFAULT_RESPONDER); // fall back to the default responder
				} 
				
				// No handler and no default: keep the action queued and try the next one.
				if (implementer == null) {
					continue;
				}
				
				// if target is active, and action was performed, remove action
				if (implementer.isActive() && action.implement(implementer)) {
					mActions.remove(action);
					Utils.Log.i(TAG,"Action did perform");
					
				} else {
					Utils.Log.i(TAG, "Action did not perform");
					// Stop the pass so this and later actions wait for the next sendMessage or
					// refresh.
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				break;
			}
		}
	}
}
