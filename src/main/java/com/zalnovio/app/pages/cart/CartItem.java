/*
 * Holds one cart line as a plain serializable bean. Identity comes from the product id plus the
 * variant id, and the hash uses the id alone. Because of this, the same product in different
 * variants lands in one hash bucket but counts as separate lines.
 */
package com.zalnovio.app.pages.cart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Kept in the cart file. Two lines are equal when they hold the same product and the same variant
 * (or both none), so adding it again adds to the line's quantity.
 */
public class CartItem implements ICartItem, Serializable {
	/**
	 * Fixed so that stored cart files stay readable while the class's fields keep their shape.
	 */
	private static final long serialVersionUID = 1L;

	private String mId;
	private String mCollectionId;
	private int mQuantity;
	private String mVariants;
	private String mVariantMeta;
	private String mVariantId;
	private String mName;
	private String mImageUrl;
	private double mPrice;
	private double mShipping;
	private double mTax;
	/**
	 * Always either null or a list that belongs to this item, never the caller's list.
	 */
	private ArrayList<Integer> mOptionSelection;

	public String getId() { return mId; }
	public void setId(String id) { mId = id; }
	public String getCollectionId() { return mCollectionId; }
	public void setCollectionId(String collectionId) { mCollectionId = collectionId; }
	public int getQuantity() { return mQuantity; }
	public void setQuantity(int quantity) { mQuantity = quantity; }
	public String getVariants() { return mVariants; }
	public void setVariants(String variants) { mVariants = variants; }
	public String getVariantMeta() { return mVariantMeta; }
	public void setVariantMeta(String variantMeta) { mVariantMeta = variantMeta; }
	public String getVariantId() { return mVariantId; }
	public void setVariantId(String variantId) { mVariantId = variantId; }
	public String getName() { return mName; }
	public void setName(String name) { mName = name; }
	public String getImageUrl() { return mImageUrl; }
	public void setImageUrl(String imageUrl) { mImageUrl = imageUrl; }
	public double getPrice() { return mPrice; }
	public void setPrice(double price) { mPrice = price; }
	public double getShipping() { return mShipping; }
	public void setShipping(double shipping) { mShipping = shipping; }
	public double getTax() { return mTax; }
	public void setTax(double tax) { mTax = tax; }
	public List<Integer> getOptionSelection() { return mOptionSelection; }

	/**
	 * Copies the list, so later changes to the caller's list do not reach the stored item.
	 */
	public void setOptionSelection(List<Integer> optionSelection) {
		mOptionSelection = optionSelection == null ? null : new ArrayList<Integer>(optionSelection);
	}

	/**
	 * A line whose id is null equals nothing, not even itself. Otherwise both ids must match and
	 * the variant ids must match or both be null. For example, ("p1", null) equals ("p1", null)
	 * but not ("p1", "v2").
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CartItem)) {
			return false;
		}
		CartItem item = (CartItem) other;
		return mId != null && mId.equals(item.mId)
				&& (mVariantId == null ? item.mVariantId == null : mVariantId.equals(item.mVariantId));
	}

	/**
	 * Uses only the id, which stays consistent with equals because equal lines always share an id.
	 * ("p1", null) and ("p1", "v2") hash alike but are unequal.
	 */
	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}
}
