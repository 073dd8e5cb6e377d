package com.zalnovio.app.views.TwoWayGridView;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A grid of adapter items that scrolls either vertically or horizontally, with one direction for
 * portrait and one for landscape (SCROLL_VERTICAL by default for both).
 * <p>
 * The items are placed in lines that follow one another in the scroll direction. Scrolling
 * vertically, a line is a row of numColumns items, left to right; scrolling horizontally, a line
 * is a column of numRows items, top to bottom. The count across the lines may be AUTO_FIT: as
 * many items as fit, going by the first item's size. The other count is not used. The space
 * across is divided evenly between the cells (less the spacing between them); items that match
 * their parent fill their cell, and each line is as long as its longest item.
 * <p>
 * Every item keeps its view in the grid (there is no recycling). The views are taken from the
 * adapter again, with the current view as convertView when its view type is unchanged, after a
 * change of the adapter's data and after any change of the grid's settings, so an adapter that
 * sizes its views for the current settings (DynamicGridNavigation) is applied again.
 * <p>
 * A click on an item view goes to the OnItemClickListener with the item's position. Dragging
 * along the scroll direction scrolls the grid and flings it on release.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

	/**
	 * For setNumColumns and setNumRows: as many items across as fit.
	 */
	public static final int AUTO_FIT = -1;

	/**
	 * For setScrollDirectionPortrait and setScrollDirectionLandscape.
	 */
	public static final int SCROLL_VERTICAL = 0;
	/**
	 * Any value other than SCROLL_HORIZONTAL scrolls vertically.
	 */
	public static final int SCROLL_HORIZONTAL = 1;

	private ListAdapter mAdapter;
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Both a change and an invalidation take all views from the adapter again at the next
			// measure.
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	/**
	 * Set when the item views have to be taken from the adapter again at the next measure.
	 */
	private boolean mRebindViews;
	/**
	 * The adapter's view type of each child, by position.
	 */
	private int[] mViewTypes = new int[0];

	private int mNumColumns = AUTO_FIT;
	private int mNumRows = AUTO_FIT;
	private int mHorizontalSpacing;
	private int mVerticalSpacing;
	private int mScrollDirectionPortrait = SCROLL_VERTICAL;
	private int mScrollDirectionLandscape = SCROLL_VERTICAL;

	// Worked out by the last measure; used by layout and scrolling.
	private boolean mVertical = true;
	/**
	 * Never below 1, so layout and scrolling can divide by it.
	 */
	private int mCountAcross = 1;
	private int mCellAcross;
	/**
	 * The start of each line along the scroll direction, from the start of the content.
	 */
	private int[] mLineStarts = new int[0];
	/**
	 * The length of the content along the scroll direction, paddings included.
	 */
	private int mContentLength;

	/**
	 * A scroll to a position asked for before the grid was laid out; done after the next layout.
	 */
	private int mPendingPosition = INVALID_POSITION;
	private int mPendingScrollPerItem;

	private final OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private boolean mIsBeingDragged;
	private float mDownMotion;
	private float mLastMotion;

	private final OnClickListener mItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The children are in position order.
			int position = indexOfChild(v);
			// indexOfChild is the position because bindViews keeps child i at index i; -1 means
			// the view is no longer a child. The checks cover data that shrank before the next
			// rebind.
			if (position >= 0 && mAdapter != null && position < mAdapter.getCount()
					&& mAdapter.isEnabled(position)) {
				performItemClick(v, position, mAdapter.getItemId(position));
			}
		}
	};

	public TwoWayGridView(Context context) {
		this(context, null);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Replaces the adapter; the views of the previous one are dropped and the grid goes back to
	 * its start.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// The previous adapter must no longer rebind this grid.
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// Cleared so that none of the previous adapter's views is offered to the new one as
		// convertView; mViewTypes keeps one entry per child.
		removeAllViewsInLayout();
		mViewTypes = new int[0];
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		onDataChanged();
	}

	/**
	 * Scrolls, at once, so that the line holding the position starts the visible area (or as
	 * near as the content allows).
	 */
	@Override
	public void setSelection(int position) {
		smoothScrollToPositionWithScrollPerItem(position, 0);
	}

	/**
	 * Scrolls so that the line holding the position starts the visible area (or as near as the
	 * content allows). The scroll takes scrollPerItem milliseconds for each item between the
	 * first visible position and the given one; 0 scrolls at once. A position past the last item
	 * goes to the last item. Asked before the grid is laid out, the scroll is done after the next
	 * layout.
	 */
	public void smoothScrollToPositionWithScrollPerItem(int position, int scrollPerItem) {
		// Until layout the line starts and sizes are stale, so the request waits; only the last
		// one is kept.
		if (mRebindViews || isLayoutRequested() || !isLaidOut()) {
			mPendingPosition = position;
			mPendingScrollPerItem = scrollPerItem;
			return;
		}
		scrollToPosition(position, scrollPerItem);
	}

	/**
	 * @param direction SCROLL_VERTICAL or SCROLL_HORIZONTAL, used while in portrait
	 */
	public void setScrollDirectionPortrait(int direction) {
		mScrollDirectionPortrait = direction;
		onSettingsChanged();
	}

	/**
	 * @param direction SCROLL_VERTICAL or SCROLL_HORIZONTAL, used while in landscape
	 */
	public void setScrollDirectionLandscape(int direction) {
		mScrollDirectionLandscape = direction;
		onSettingsChanged();
	}

	/**
	 * @param numColumns the items in each row when scrolling vertically, or AUTO_FIT
	 */
	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
		onSettingsChanged();
	}

	/**
	 * @param numRows the items in each column when scrolling horizontally, or AUTO_FIT
	 */
	public void setNumRows(int numRows) {
		mNumRows = numRows;
		onSettingsChanged();
	}

	/**
	 * @param spacing the horizontal space between two columns, in pixels
	 */
	public void setHorizontalSpacing(int spacing) {
		mHorizontalSpacing = spacing;
		onSettingsChanged();
	}

	/**
	 * @param spacing the vertical space between two rows, in pixels
	 */
	public void setVerticalSpacing(int spacing) {
		mVerticalSpacing = spacing;
		onSettingsChanged();
	}

	private void onSettingsChanged() {
		// Rebinding lets an adapter that sizes its views from the settings apply them again.
		mRebindViews = true;
		requestLayout();
	}

	private void onDataChanged() {
		updateEmptyStatus();
		mRebindViews = true;
		requestLayout();
	}

	private boolean isScrollVertical() {
		// Read at every measure, so a rotation switches the direction at the next measure.
		boolean landscape = getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		int direction = landscape ? mScrollDirectionLandscape : mScrollDirectionPortrait;
		return direction != SCROLL_HORIZONTAL;
	}

	/**
	 * Takes the item views from the adapter again when the data or the settings changed. A child
	 * is passed back as convertView when its view type is unchanged.
	 */
	private void bindViews() {
		if (!mRebindViews) {
			return;
		}
		mRebindViews = false;
		int count = (mAdapter == null) ? 0 : mAdapter.getCount();
		int[] viewTypes = new int[count];
		for (int i = 0; i < count; i++) {
			View current = (i < getChildCount()) ? getChildAt(i) : null;
			int viewType = mAdapter.getItemViewType(i);
			// mViewTypes has one entry per child, so it is read only while current exists.
			// IGNORE_ITEM_VIEW_TYPE is never reused, and a changed type gets null.
			View convertView = (current != null && viewType != Adapter.IGNORE_ITEM_VIEW_TYPE
					&& viewType == mViewTypes[i]) ? current : null;
			View child = mAdapter.getView(i, convertView, this);
			viewTypes[i] = viewType;
			// The adapter may return the convertView or a new view; only a new one replaces the
			// child at the same index.
			if (child != current) {
				if (current != null) {
					removeViewInLayout(current);
				}
				// Params are made sure to exist and fit, since measureItem reads their width and
				// height.
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = generateDefaultLayoutParams();
				} else if (!checkLayoutParams(lp)) {
					lp = generateLayoutParams(lp);
				}
				// The in-layout add requests no new layout from inside measure.
				addViewInLayout(child, i, lp, true);
			}
			// Set on every bind, replacing any click listener the adapter put on the item's root
			// view.
			child.setOnClickListener(mItemClickListener);
		}
		// Children past the new count belong to items that are gone.
		if (getChildCount() > count) {
			removeViewsInLayout(count, getChildCount() - count);
		}
		mViewTypes = viewTypes;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean vertical = isScrollVertical();
		// The old offset is on the other axis, so the scroll starts over.
		if (vertical != mVertical) {
			mVertical = vertical;
			mScroller.forceFinished(true);
			scrollTo(0, 0);
		}
		bindViews();

		// "Across" is the direction of the lines' items, "along" the scroll direction.
		int acrossSpec = vertical ? widthMeasureSpec : heightMeasureSpec;
		int alongSpec = vertical ? heightMeasureSpec : widthMeasureSpec;
		int acrossPadding = vertical ? getPaddingLeft() + getPaddingRight()
				: getPaddingTop() + getPaddingBottom();
		int alongPadding = vertical ? getPaddingTop() + getPaddingBottom()
				: getPaddingLeft() + getPaddingRight();
		int acrossSpacing = vertical ? mHorizontalSpacing : mVerticalSpacing;
		int alongSpacing = vertical ? mVerticalSpacing : mHorizontalSpacing;
		boolean acrossUnspecified = MeasureSpec.getMode(acrossSpec) == MeasureSpec.UNSPECIFIED;
		int acrossSpace = Math.max(0, MeasureSpec.getSize(acrossSpec) - acrossPadding);
		int count = getChildCount();

		int countAcross = vertical ? mNumColumns : mNumRows;
		if (countAcross == AUTO_FIT) {
			int itemAcross = 0;
			if (count > 0) {
				View first = getChildAt(0);
				measureItem(first, vertical, acrossUnspecified
						? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
						: MeasureSpec.makeMeasureSpec(acrossSpace, MeasureSpec.AT_MOST));
				itemAcross = vertical ? first.getMeasuredWidth() : first.getMeasuredHeight();
			}
			// With 1000 px across, 10 px spacing and a 240 px first item: (1000 + 10) / 250 = 4
			// items. Max(1) avoids dividing by zero when the item and the spacing are both 0.
			countAcross = acrossUnspecified ? 1
					: (acrossSpace + acrossSpacing) / Math.max(1, itemAcross + acrossSpacing);
		}
		// A count of 0 or below, or an auto fit where nothing fits, gives one item per line.
		countAcross = Math.max(1, countAcross);
		// Without a size across, the cells take the size of the largest item.
		int cellSpec = acrossUnspecified ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(Math.max(0,
						(acrossSpace - acrossSpacing * (countAcross - 1)) / countAcross),
						MeasureSpec.EXACTLY);

		// Rounded up: 10 items at 4 across make 3 lines.
		int lines = (count + countAcross - 1) / countAcross;
		int[] lineStarts = new int[lines];
		int along = 0;
		int largestAcross = 0;
		for (int line = 0; line < lines; line++) {
			// Spacing goes only between lines, not before the first.
			if (line > 0) {
				along += alongSpacing;
			}
			lineStarts[line] = along;
			int lineLength = 0;
			int end = Math.min(count, (line + 1) * countAcross);
			for (int i = line * countAcross; i < end; i++) {
				View child = getChildAt(i);
				measureItem(child, vertical, cellSpec);
				lineLength = Math.max(lineLength,
						vertical ? child.getMeasuredHeight() : child.getMeasuredWidth());
				largestAcross = Math.max(largestAcross,
						vertical ? child.getMeasuredWidth() : child.getMeasuredHeight());
			}
			along += lineLength;
		}

		mCountAcross = countAcross;
		// Without a size across, every cell is as large as the largest item.
		mCellAcross = acrossUnspecified ? largestAcross : MeasureSpec.getSize(cellSpec);
		mLineStarts = lineStarts;
		// Paddings are included so it compares directly with the view's height or width.
		mContentLength = along + alongPadding;

		int acrossSize = resolveSize(acrossPadding + mCellAcross * countAcross
				+ acrossSpacing * (countAcross - 1), acrossSpec);
		int alongSize = resolveSize(mContentLength, alongSpec);
		if (vertical) {
			setMeasuredDimension(acrossSize, alongSize);
		} else {
			setMeasuredDimension(alongSize, acrossSize);
		}
	}

	/**
	 * Measures an item inside its cell across, and at its own size along the scroll direction.
	 */
	private void measureItem(View child, boolean vertical, int cellSpec) {
		LayoutParams lp = child.getLayoutParams();
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// MATCH_PARENT fills the cell, WRAP_CONTENT gets at most the cell, a fixed size is kept
		// even past the cell.
		int acrossSpec = getChildMeasureSpec(cellSpec, 0, vertical ? lp.width : lp.height);
		// Along the scroll direction items take their own length, whatever their params say.
		int alongSpec = getChildMeasureSpec(unspecified, 0, vertical ? lp.height : lp.width);
		if (vertical) {
			child.measure(acrossSpec, alongSpec);
		} else {
			child.measure(alongSpec, acrossSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int acrossStart = mVertical ? getPaddingLeft() : getPaddingTop();
		int alongStart = mVertical ? getPaddingTop() : getPaddingLeft();
		int acrossSpacing = mVertical ? mHorizontalSpacing : mVerticalSpacing;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int across = acrossStart + (i % mCountAcross) * (mCellAcross + acrossSpacing);
			// Relies on the child count being the one measured, since mLineStarts has one entry
			// per line.
			int along = alongStart + mLineStarts[i / mCountAcross];
			int left = mVertical ? across : along;
			int top = mVertical ? along : across;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}

		// Done after the children are placed, so line starts and the scroll range are current.
		if (mPendingPosition != INVALID_POSITION) {
			int position = mPendingPosition;
			mPendingPosition = INVALID_POSITION;
			scrollToPosition(position, mPendingScrollPerItem);
		} else {
			// Keeps the scroll inside the range of the new layout.
			scrollToOffset(getScrollOffset());
		}
	}

	private void scrollToPosition(int position, int scrollPerItem) {
		int count = getChildCount();
		// Negative positions and an empty grid leave the scroll alone.
		if (count == 0 || position < 0) {
			return;
		}
		position = Math.min(position, count - 1);
		// Lines near the end stop at the end of the content instead of at the top.
		int target = clampOffset(mLineStarts[position / mCountAcross]);
		int current = getScrollOffset();
		// Counted in items, not lines: 20 ms per item from position 0 to 12 takes 240 ms.
		int duration = scrollPerItem * Math.abs(position - getFirstVisiblePosition());
		mScroller.forceFinished(true);
		// No duration, or already there, jumps at once.
		if (duration <= 0 || target == current) {
			scrollToOffset(target);
		} else {
			if (mVertical) {
				mScroller.startScroll(0, current, 0, target - current, duration);
			} else {
				mScroller.startScroll(current, 0, target - current, 0, duration);
			}
			// computeScroll moves the scroll on each frame from here.
			postInvalidateOnAnimation();
		}
	}

	/**
	 * The first position of the line at the start of the visible area.
	 */
	private int getFirstVisiblePosition() {
		int offset = getScrollOffset();
		int line = 0;
		// The line holding the start of the visible area, even when partly scrolled off.
		while (line + 1 < mLineStarts.length && mLineStarts[line + 1] <= offset) {
			line++;
		}
		return line * mCountAcross;
	}

	private int getScrollOffset() {
		return mVertical ? getScrollY() : getScrollX();
	}

	private int getMaxScrollOffset() {
		// 0 when the content fits, which leaves nothing to drag or fling.
		return Math.max(0, mContentLength - (mVertical ? getHeight() : getWidth()));
	}

	private int clampOffset(int offset) {
		return Math.max(0, Math.min(offset, getMaxScrollOffset()));
	}

	private void scrollToOffset(int offset) {
		offset = clampOffset(offset);
		if (mVertical) {
			scrollTo(0, offset);
		} else {
			scrollTo(offset, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each step is clamped, so a range that shrank mid-scroll stops it at the end.
			scrollToOffset(mVertical ? mScroller.getCurrY() : mScroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	// The scroll range is the content's, so that fading edges, scroll bars and
	// canScrollVertically/Horizontally (SwipeRefreshLayout) see the scrolling.
	@Override
	protected int computeVerticalScrollRange() {
		return mVertical ? mContentLength : super.computeVerticalScrollRange();
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return mVertical ? super.computeHorizontalScrollRange() : mContentLength;
	}

	private float getMotion(MotionEvent ev) {
		return mVertical ? ev.getY() : ev.getX();
	}

	/**
	 * Takes the gesture over as a drag once it has moved past the touch slop along the scroll
	 * direction, when there is something to scroll.
	 */
	private void startDragIfPastSlop(float motion) {
		// With nothing to scroll no drag starts, so touches stay with the items and the parents.
		if (!mIsBeingDragged && getMaxScrollOffset() > 0
				&& Math.abs(motion - mDownMotion) > mTouchSlop) {
			mIsBeingDragged = true;
			mLastMotion = motion;
			ViewParent parent = getParent();
			if (parent != null) {
				// Keeps the parents from taking the rest of the gesture.
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private void trackMovement(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void endDrag() {
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			// Returned to the pool; a new one is obtained at the next event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownMotion = getMotion(ev);
			mLastMotion = mDownMotion;
			// A touch during a fling stops it and is kept from the items.
			mIsBeingDragged = !mScroller.isFinished();
			mScroller.forceFinished(true);
			trackMovement(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			trackMovement(ev);
			startDragIfPastSlop(getMotion(ev));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		// True sends the rest of the gesture here and a cancel to the touched item.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Reached when no item took the down, or after the gesture was taken over.
		trackMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mDownMotion = getMotion(ev);
			mLastMotion = mDownMotion;
			break;
		case MotionEvent.ACTION_MOVE:
			float motion = getMotion(ev);
			startDragIfPastSlop(motion);
			if (mIsBeingDragged) {
				// A finger moving up or left gives a positive delta and scrolls forward.
				// Truncated: a 3.6 px move scrolls 3 px.
				int delta = (int) (mLastMotion - motion);
				// The fraction left over is kept for the next move.
				mLastMotion -= delta;
				scrollToOffset(getScrollOffset() + delta);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				// Pixels per second, capped at the platform's maximum fling speed.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				float velocity = mVertical ? mVelocityTracker.getYVelocity()
						: mVelocityTracker.getXVelocity();
				if (Math.abs(velocity) > mMinimumVelocity) {
					// Negated because the content moves against the finger: a fast upward swipe
					// has a negative velocity but scrolls forward.
					fling((int) -velocity);
				}
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		// Always true, so the whole gesture keeps coming here once it reaches this method.
		return true;
	}

	private void fling(int velocity) {
		int max = getMaxScrollOffset();
		if (mVertical) {
			// The fling stays within 0 and the largest offset; the other axis is held at 0.
			mScroller.fling(0, getScrollY(), 0, velocity, 0, 0, 0, max);
		} else {
			mScroller.fling(getScrollX(), 0, velocity, 0, 0, max, 0, 0);
		}
		postInvalidateOnAnimation();
	}
}
