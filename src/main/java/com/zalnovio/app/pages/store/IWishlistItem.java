package com.zalnovio.app.pages.store;

/**
 * A product kept in the wishlist file: its id and its meta JSON (as text).
 */
public interface IWishlistItem {
	public String getId();
	public void setId(String id);
	/**
	 * JSON as text; parse it before reading fields.
	 */
	public String getMeta();
	public void setMeta(String meta);
}
