package com.zalnovio.app.pages.scratch;

import java.io.Serializable;

/**
 * A prize won on a scratch card and saved for later, kept in the feed's prize list file.
 */
public class WinPrizeObject implements Serializable {
	/**
	 * A fixed id keeps saved prize lists readable only while the field layout stays compatible
	 * with Java serialization; renaming or retyping a field can make stored lists fail to load.
	 */
	private static final long serialVersionUID = 1L;

	private final String mImageUrl;
	private final String mSubTitle;
	private final String mDominantColor;

	public WinPrizeObject(String imageUrl, String subTitle, String dominantColor) {
		mImageUrl = imageUrl;
		mSubTitle = subTitle;
		mDominantColor = dominantColor;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getSubTitle() {
		return mSubTitle;
	}

	public String getDominantColor() {
		return mDominantColor;
	}
}
