/*
 * Lets the user drag a content view vertically inside this layout and springs it back on release.
 * The owner must call setContentLayout before any touch is handled, and may call setViewPager so
 * that the current page's view and its locked card can be looked up on the first touch.
 * onTouchEvent drives the gesture in three phases: ACTION_DOWN records the pointer and sets the
 * pivot, ACTION_MOVE moves the content once the touch slop is passed, and ACTION_UP or
 * ACTION_CANCEL animates everything back. onTouchEvent_current_view runs the same gesture on this
 * layout itself by changing its top margin.
 */
package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.animation.TensionInterpolator;
import com.zalnovio.app.pages.generic.IPullToRefreshView;

public class MotionLayout extends RelativeLayout implements IPullToRefreshView{
	public static final int PULL_TO_REFRESH_MAX_VALUE = 50;
    public static final int INVALID_POINTER_ID = -1;
    private static int REFRESH_PULL_AREA = -1;
    private static final double DISORDERED_MAX_ROTATION_RADIANS = 0.04908738521234052;

    private final Rect childRect = new Rect();
    private final Matrix mMatrix = new Matrix();

    /**
     * mThreshold is the largest translationY the content may take while dragging: 245 by default,
     * or 120 once top scaling has been turned off.
     */
    private int mFlingSlop, mTouchSlop, mThreshold = 245;
    private float mLastTouchX, mLastTouchY;
    private int mActivePointerId = INVALID_POINTER_ID;
    private boolean mDragging;
    
    private boolean motionEnabled = true;
    private PullToRefreshListener mListener;
    private boolean mPullDownEnabled;
	private View mContentLayout;
	private View mTopLayout;
	private View mLockedCardLayout;
	private boolean mTopScaleEnabled = true;
	private ViewPager mViewPager;
	private float startY;
	private boolean mLockedCardVisible = false;

	public MotionLayout(Context context) {
		super(context);
        init(context);
	}
	
	public MotionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}
	
	public MotionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}
	
	public MotionLayout(Context context, AttributeSet attrs,
						int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
	}
	
	private void init(Context context) {
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        mFlingSlop = vc.getScaledMinimumFlingVelocity();
        mTouchSlop = vc.getScaledTouchSlop();
    }
	
	public boolean isMotionEnabled() {
		return motionEnabled;
	}

	/**
	 * Turning top scaling off lowers the drag limit to 120. Nothing here raises it back to 245, so
	 * the lower limit stays in place for later calls.
	 */
	public void setMotionEnabled(boolean enabled, boolean topScaleEnabled) {
		this.motionEnabled = enabled;
		mTopScaleEnabled = topScaleEnabled;
		if(!mTopScaleEnabled){
			mThreshold = 120;
		}
	}
	
	public boolean isTopScaleEnabled() {
		return mTopScaleEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here leaves ACTION_DOWN unconsumed, so this view receives no more of the
        // gesture while it has no content view or motion is off.
        if(mContentLayout == null || !isMotionEnabled()){
        	return false;
        }
        // The page view is found by a tag equal to the current item index, and the result is kept
        // after the first lookup. Later touches reuse the page that was current at that first
        // touch, even if the pager has moved on.
        if(mTopLayout == null && mViewPager != null){
        	mTopLayout = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
        	mLockedCardLayout = mTopLayout.findViewById(R.id.locked_card_layout);
        }
        
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
            	final int pointerIndex = ev.getActionIndex();
                mLastTouchY = ev.getY(pointerIndex);
                mActivePointerId = ev.getPointerId(pointerIndex);
                
                // The pivot is the touch Y measured from the content view's top and passed through
                // the inverse of this view's transform matrix.
                final float[] point = {
	                    mLastTouchY - mContentLayout.getTop()
	            };
	            final Matrix m = getMatrix();
	            m.invert(mMatrix);
	            mMatrix.mapPoints(point);
	            setPivotY(point[0]);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
            	// Only handle when we are dragging
            	
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                float newY = ev.getY(pointerIndex);
                float dy = newY - mLastTouchY;
                

                // mLastTouchY is only updated after dragging starts, so before that dy is measured
                // from the down point. With a slop of 16 and moves at +5, +12 and +17, dragging
                // starts at +17, and that whole 17 is applied on the same move.
                if (Math.abs(dy) > mTouchSlop) {
                    mDragging = true;
                }
                
                if (!mDragging) {
                    break;
                }
                float finalY = mContentLayout.getTranslationY() + dy;

                // A step that would leave the range 0 to mThreshold is dropped, not clamped. If
                // translationY is 240 and dy is 10, then 250 exceeds 245, so the content stays at
                // 240. mLastTouchY still advances, so the dropped distance is not applied later.
                if(finalY <= mThreshold && finalY >= 0){
	                mContentLayout.setTranslationY(finalY);
	                
	                // The mLockedCardVisible flag starts the fade-in only once per drag. Without
	                // it, every move would restart the fade from alpha 0.
	                if(isTopScaleEnabled() && mLockedCardLayout != null && !mLockedCardVisible){
		                mLockedCardLayout.setAlpha(0);
		                mLockedCardLayout.animate().setDuration(200).alpha(0.95f);
		                mLockedCardVisible = true;
	                }
                }

                mLastTouchY = newY;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
            	// Only handle when we are dragging
                if (!mDragging) {
                    break;
                }

                mDragging = false;
                mActivePointerId = INVALID_POINTER_ID;
            	
	        	// Animates translationY back to 0 and moves the pivot back to the vertical centre
	        	// of the content, together over 250 ms.
	        	ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
	                    mContentLayout,
	                    PropertyValuesHolder.ofFloat("translationY", 0),
	                    PropertyValuesHolder.ofFloat("pivotY", mContentLayout.getHeight()/2f));
	        	animator.setDuration(250);
	        	animator.setInterpolator(new AccelerateInterpolator());
	        	animator.start();
                
                if(mTopLayout != null){
                	mTopLayout.animate().setDuration(250).setInterpolator(new TensionInterpolator()).scaleX(1.0f).scaleY(1.0f);
                }
                // Fades the locked card out and clears the flag, so the next drag can fade it in
                // again.
                if(isTopScaleEnabled() && mLockedCardLayout != null){
                	mLockedCardLayout.animate().setDuration(200).alpha(0f);
                	mLockedCardVisible = false;
                }
                
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
            	final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);

                // Only the lift of the tracked pointer matters here. The other pointer takes over,
                // and its Y becomes the new baseline so the next move does not jump. For example,
                // if index 0 lifts, index 1 becomes active.
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        // Every other event is consumed, so this view keeps receiving the whole gesture.
        return true;
	}
	
	
	/**
	 * Uses the same slop and dragging rules as onTouchEvent, but moves this layout itself, and the
	 * pivot is set on both axes.
	 */
	public boolean onTouchEvent_current_view(MotionEvent ev) {
        Log.d("Touch Event", MotionEvent.actionToString(ev.getActionMasked()) + " ");
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
            	final int pointerIndex = ev.getActionIndex();
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // Remember where we started
                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = ev.getPointerId(pointerIndex);
                
                final float[] point = {
	                    x - getLeft(), y - getTop()
	            };
	            final Matrix m = getMatrix();
	            m.invert(mMatrix);
	            mMatrix.mapPoints(point);
	            setPivotX(point[0]);
	            setPivotY(point[1]);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
            	// Only handle when we are dragging

                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float y = ev.getY(pointerIndex);

                final float dy = y - mLastTouchY;

                if (Math.abs(dy) > mTouchSlop) {
                    mDragging = true;
                    Utils.Log.d("touch", "dragging == true");
                }
                
                if (!mDragging) {
                    break;
                }
                Utils.Log.d("touch", "delta y:"+dy);
                RelativeLayout.LayoutParams lp = (LayoutParams) getLayoutParams();
                // topMargin is an int, so the compound assignment truncates the fractional delta.
                // For example, a dy of 3.7 adds 3.
                lp.topMargin+=dy;
                setLayoutParams(lp);

                mLastTouchY = y;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
            	// Only handle when we are dragging
                if (!mDragging) {
                    break;
                }

                mDragging = false;
                
                mActivePointerId = INVALID_POINTER_ID;
            	
	        	// The release animation resets translationY and both pivots; the topMargin changed
	        	// during the drag is left as it is.
	        	ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
	                    this,
	                    PropertyValuesHolder.ofFloat("translationY", 0),
	                    PropertyValuesHolder.ofFloat("pivotX", getWidth() / 2f),
	                    PropertyValuesHolder.ofFloat("pivotY", getHeight() / 2f));
	        	animator.setDuration(250);
	        	animator.setInterpolator(new AccelerateInterpolator());
	        	animator.start();
                
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
            	final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);

                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        return true;
    }

	@Override
	public void setPullToRefreshListener(PullToRefreshListener listener) {
		mListener = listener;
	}

	@Override
	public boolean isRefreshable() {
		return mPullDownEnabled;
	}

	@Override
	public void setRefreshable(boolean isRefreshable) {
		mPullDownEnabled = isRefreshable;
	}
	
	public void setContentLayout(View view){
		mContentLayout = view;
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
	}
}
