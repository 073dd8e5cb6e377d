package com.zalnovio.app.pages;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zalnovio.app.Utils;

/**
 * A tappable link inside a text: a tap opens the link in the internal browser.
 */
public class LinkedText extends ClickableSpan {
	protected String mLink;
	private Context mContext;

	/**
	 * Without a context, a tap opens the link with the tapped view's context.
	 */
	public LinkedText() {
	}

	public LinkedText(Context context) {
		mContext = context;
	}

	public void setLink(String link) {
		mLink = link;
	}

	/**
	 * A fresh span that acts like this one, for the next link of the text.
	 */
	public LinkedText newInstance() {
		// Only the context carries over; the new span has no link until setLink.
		return new LinkedText(mContext);
	}

	@Override
	public void onClick(View widget) {
		Context context = mContext != null ? mContext : widget.getContext();
		Utils.UI.openUrlInInternalBrowser(context, mLink, null);
	}
}
