/*
 * Stores one wishlist entry, a product id and a meta string, so it can be kept in the wishlist
 * file by Java serialization; equality and hashing use only the id.
 */
package com.zalnovio.app.pages.store;

import java.io.Serializable;

/**
 * Kept in the wishlist file; equal to another entry of the same product.
 */
public class WishlistItem implements IWishlistItem, Serializable {
	/**
	 * Fixed so that entries already written to the wishlist file stay readable.
	 */
	private static final long serialVersionUID = 1L;

	private String mId;
	private String mMeta;

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public void setId(String id) {
		mId = id;
	}

	@Override
	public String getMeta() {
		return mMeta;
	}

	@Override
	public void setMeta(String meta) {
		mMeta = meta;
	}

	@Override
	public boolean equals(Object other) {
		// An entry whose id is null equals nothing, not even itself.
		return other instanceof WishlistItem && mId != null && mId.equals(((WishlistItem) other).mId);
	}

	@Override
	public int hashCode() {
		// Hashes by id alone, matching equals; a null id hashes to 0.
		return mId == null ? 0 : mId.hashCode();
	}
}
