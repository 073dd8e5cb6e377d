/*
 * setText turns plain text into a SpannableString with Linkify spans whenever a link is found, and
 * onTouchEvent maps each touch to a character offset through the layout. A touch on a
 * ClickableSpan is consumed, and the link's onClick runs on ACTION_UP; other touches get
 * TextView's own handling.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A text view whose web addresses, e-mail addresses and phone numbers become links. A tap on a
 * link opens it; any other touch goes on as usual, so the view can sit in a clickable row.
 */
public class LinkifiedTextView extends TextView {

	public LinkifiedTextView(Context context) {
		super(context);
	}

	public LinkifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinkifiedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Text that is already Spanned is shown as given, without linkifying, so its spans are
		// kept.
		if (text != null && !(text instanceof Spanned)) {
			SpannableString linked = new SpannableString(text);
			// addLinks returns false when nothing matched; the text is then set unchanged, with
			// the caller's buffer type.
			if (Linkify.addLinks(linked, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS)) {
				super.setText(linked, BufferType.SPANNABLE);
				return;
			}
		}
		super.setText(text, type);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ClickableSpan link = findLinkAt(event);
		if (link != null) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				link.onClick(this);
			}
			// Returns true for every event over a link, not only UP, so the gesture stays in this
			// view.
			return true;
		}
		return super.onTouchEvent(event);
	}

	private ClickableSpan findLinkAt(MotionEvent event) {
		CharSequence text = getText();
		Layout layout = getLayout();
		if (!(text instanceof Spanned) || layout == null) {
			return null;
		}
		// Moves the touch into layout space by removing the total padding, which includes compound
		// drawables, and adding the scroll.
		int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
		int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
		int line = layout.getLineForVertical(y);
		int offset = layout.getOffsetForHorizontal(line, x);
		ClickableSpan[] links = ((Spanned) text).getSpans(offset, offset, ClickableSpan.class);
		// When several spans cover the offset, the first one returned is used.
		return links.length > 0 ? links[0] : null;
	}
}
