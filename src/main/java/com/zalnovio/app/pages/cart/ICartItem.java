package com.zalnovio.app.pages.cart;

import java.util.List;

/**
 * A line of the cart file: a product, or one variant of it, with the quantity and the prices it
 * was added at.
 */
public interface ICartItem {
	/**
	 * Together with getVariantId, this is what decides that two lines are the same line.
	 */
	public String getId();
	public void setId(String id);
	public String getCollectionId();
	public void setCollectionId(String collectionId);
	public int getQuantity();
	public void setQuantity(int quantity);
	/**
	 * The variant's "Option: value" text.
	 */
	public String getVariants();
	public void setVariants(String variants);
	public String getVariantMeta();
	public void setVariantMeta(String variantMeta);
	/**
	 * Null for the product without a variant. Two lines with null variants and the same id are
	 * equal.
	 */
	public String getVariantId();
	public void setVariantId(String variantId);
	public String getName();
	public void setName(String name);
	public String getImageUrl();
	public void setImageUrl(String imageUrl);
	public double getPrice();
	public void setPrice(double price);
	public double getShipping();
	public void setShipping(double shipping);
	public double getTax();
	public void setTax(double tax);
	/**
	 * CartItem keeps its own copy of the list given to setOptionSelection.
	 */
	public List<Integer> getOptionSelection();
	public void setOptionSelection(List<Integer> optionSelection);
}
