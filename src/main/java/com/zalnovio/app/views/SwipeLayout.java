/*
 * Moves the last child sideways by setting its translationX, bounded by the widths of the
 * registered edge views, and settles it open or shut when the finger lifts. onInterceptTouchEvent
 * records the down point and the starting offset and decides when a horizontal drag begins.
 * onTouchEvent then moves the surface relative to that start and, on release, hands the final
 * position to setOpen. setOpen is also the public way to open or close, and the only place mOpen
 * is set. Listeners are called in the order they were added.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A row whose top child (the surface, its last child) slides sideways to show the view under it
 * (added with addDrag): the drag edge names the side that view sits on, so DragEdge.Left opens by
 * swiping right. Released past half of the view's width it stays open, else it closes.
 */
public class SwipeLayout extends FrameLayout {

	/**
	 * LayDown: the view under the surface stays in place while the surface slides off it.
	 */
	public enum ShowMode {
		LayDown, PullOut
	}

	public enum DragEdge {
		Left, Right
	}

	public interface SwipeListener {
		public void onStartOpen(SwipeLayout layout);

		public void onOpen(SwipeLayout layout);

		public void onStartClose(SwipeLayout layout);

		public void onClose(SwipeLayout layout);

		public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

		public void onHandRelease(SwipeLayout layout, float xvel, float yvel);
	}

	private final Map<DragEdge, View> mDragViews = new EnumMap<DragEdge, View>(DragEdge.class);
	private final List<SwipeListener> mListeners = new ArrayList<SwipeListener>();
	private ShowMode mShowMode = ShowMode.PullOut;
	private boolean mLeftSwipeEnabled = true;
	private boolean mRightSwipeEnabled = true;
	/**
	 * The down point and mStartOffset are captured at ACTION_DOWN, so each move sets the offset to
	 * the start plus the total finger travel rather than adding up per-event deltas.
	 */
	private float mDownX;
	private float mDownY;
	private float mStartOffset;
	private boolean mDragging;
	/**
	 * Decides whether a newly started drag reports onStartClose or onStartOpen.
	 */
	private boolean mOpen;

	public SwipeLayout(Context context) {
		super(context);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShowMode(ShowMode mode) {
		mShowMode = mode;
	}

	public ShowMode getShowMode() {
		return mShowMode;
	}

	public void setLeftSwipeEnabled(boolean enabled) {
		mLeftSwipeEnabled = enabled;
	}

	public void setRightSwipeEnabled(boolean enabled) {
		mRightSwipeEnabled = enabled;
	}

	public void addDrag(DragEdge edge, View child) {
		mDragViews.put(edge, child);
	}

	public void addSwipeListener(SwipeListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Needs at least one child; drag views must be added before the surface, because a FrameLayout
	 * draws its later children on top.
	 */
	private View getSurface() {
		return getChildAt(getChildCount() - 1);
	}

	/**
	 * The surface's offset kept within what the edges' views allow.
	 */
	private float clamp(float offset) {
		// Example: with a 120 px Left view and an 80 px Right view, both enabled, offsets are kept
		// between -80 and 120, so 150 becomes 120. A disabled or missing side gives a bound of 0,
		// so the surface cannot move that way.
		View left = mLeftSwipeEnabled ? mDragViews.get(DragEdge.Left) : null;
		View right = mRightSwipeEnabled ? mDragViews.get(DragEdge.Right) : null;
		float max = left == null ? 0 : left.getWidth();
		float min = right == null ? 0 : -right.getWidth();
		return Math.max(min, Math.min(max, offset));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
			mStartOffset = getSurface().getTranslationX();
			mDragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging) {
			float dx = event.getX() - mDownX;
			// A drag starts only when horizontal travel passes the touch slop and is larger than
			// vertical travel; dx 30 with dy 40 stays undecided, which lets vertical scrolling
			// reach a parent list.
			if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
				mDragging = true;
				for (SwipeListener listener : mListeners) {
					if (mOpen) {
						listener.onStartClose(this);
					} else {
						listener.onStartOpen(this);
					}
				}
			}
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Returning true on the down keeps the rest of the gesture coming here when no
				// child took it.
				return true;
			case MotionEvent.ACTION_MOVE:
				// When this view itself holds the gesture, the framework no longer calls
				// onInterceptTouchEvent, so it is called here to make the drag decision.
				if (mDragging || onInterceptTouchEvent(event)) {
					// Example: start 0, down at x 200, move to x 260 gives offset 60, which is
					// then clamped.
					float offset = clamp(mStartOffset + event.getX() - mDownX);
					getSurface().setTranslationX(offset);
					for (SwipeListener listener : mListeners) {
						listener.onUpdate(this, (int) offset, 0);
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					mDragging = false;
					for (SwipeListener listener : mListeners) {
						listener.onHandRelease(this, 0, 0);
					}
					float offset = getSurface().getTranslationX();
					// A positive offset means the surface moved right and uncovered the Left view.
					// With a 120 px Left view, a release at 70 (more than 60) opens to 120, while
					// a release at 50 closes. Offset 0 picks Right and always closes.
					View shown = mDragViews.get(offset > 0 ? DragEdge.Left : DragEdge.Right);
					setOpen(shown != null && Math.abs(offset) > shown.getWidth() / 2f, offset > 0 ? DragEdge.Left : DragEdge.Right);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	/**
	 * Opens the surface off the view at edge, or closes it.
	 */
	public void setOpen(boolean open, DragEdge edge) {
		View shown = mDragViews.get(edge);
		// The target is 0 when closing or when no view is registered for the edge. Opening on Left
		// moves the surface right by that view's width; opening on Right moves it left by the
		// width.
		float target = !open || shown == null ? 0 : (edge == DragEdge.Left ? shown.getWidth() : -shown.getWidth());
		getSurface().setTranslationX(clamp(target));
		mOpen = target != 0;
		// Listeners hear onOpen or onClose on every call, even when the state is unchanged, so
		// close() on a closed row still sends onClose.
		for (SwipeListener listener : mListeners) {
			if (mOpen) {
				listener.onOpen(this);
			} else {
				listener.onClose(this);
			}
		}
	}

	public void close() {
		// The edge has no effect when closing, since the target is 0 either way.
		setOpen(false, DragEdge.Left);
	}
}
