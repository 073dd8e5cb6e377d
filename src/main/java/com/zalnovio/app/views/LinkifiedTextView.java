package com.zalnovio.app.views;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view whose web addresses, mail addresses and phone numbers become links that open their
 * app when tapped.
 */
public class LinkifiedTextView extends TextView {

    public LinkifiedTextView(Context context) {
        super(context);
        init();
    }

    public LinkifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinkifiedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        setLinksClickable(true);
    }
}
