/*
 * A header grid that reports vertical finger drags to a quick-return listener. A down event
 * records startY and calls onScrollDown. Down and move events then report the distance from
 * startY, with the flag true when the finger has moved up. All events still reach the grid's own
 * handling.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Extends HeaderGridView to implement IQuickReturnView, reporting vertical drags to a quick-return listener.
 */
public class ObservableGridView extends HeaderGridView implements IQuickReturnView {

	private QuickReturnListener mCallback;
	private float startY;
	
	public ObservableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mCallback != null) {
			final float y = event.getY();
			
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				startY = y;
				mCallback.onScrollDown();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				// Other actions (such as up or cancel) skip the distance report.
				return super.onTouchEvent(event);
			}
			
			// With startY 300 and y 220, this calls onScroll(80, true).
			if (y > startY) {
				mCallback.onScroll(y-startY, false);
			} else if (y < startY) {
				mCallback.onScroll(startY-y, true);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setQuickReturnListener(QuickReturnListener qrListener) {
		mCallback = qrListener;
	}
	
	
}
