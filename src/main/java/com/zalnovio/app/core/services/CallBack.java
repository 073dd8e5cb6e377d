package com.zalnovio.app.core.services;

/**
 * The answer of an asynchronous request: its result, or the reason it failed.
 */
public interface CallBack<T> {
	public void success(T result);
	/**
	 * The reason is text, such as "No service map entry for" with the service name.
	 */
	public void fail(String error);
}
