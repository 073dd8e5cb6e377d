package com.zalnovio.app.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The zoomable image of a gallery page. The image is fitted to the view and centred; pinching
 * zooms it between that fit and MAX_ZOOM times it, and dragging pans a zoomed image, never past
 * its edges. A new image or size starts again from the fit.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 3f;
    /** Pixels an image edge may be off the view edge and still count as at that edge. */
    private static final float EDGE_TOLERANCE = 1f;

    /** Fits the drawable into the view, centred. */
    private final Matrix mBaseMatrix = new Matrix();
    /** The user's zoom and pan, applied after mBaseMatrix. */
    private final Matrix mZoomMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mImageRect = new RectF();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;

    /**
     * The last focus, in view pixels, that the next move is measured from.
     */
    private float mLastFocusX;
    private float mLastFocusY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type is needed for setImageMatrix to take effect. Other scale types
        // ignore the matrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = getZoom();
                // Keeps the total zoom in [1, MAX_ZOOM]. For example, zoom 2.5 times a pinch
                // factor of 1.6 is 4, which is clamped to 3, so the step applied is 3 / 2.5 = 1.2.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                // Scaled about the pinch focus, so the point between the fingers stays in place.
                mZoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image starts from the fit, not from the previous image's zoom.
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so the zoom starts over.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        // Panning follows the focus (the mean of the fingers still down), so lifting or adding a
        // finger doesn't make the image jump.
        int action = event.getActionMasked();
        // On ACTION_POINTER_UP the finger being lifted is still in the event, so it is left out of
        // the focus.
        int liftedIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != liftedIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        // count is never zero: ACTION_POINTER_UP always leaves at least one finger down.
        float focusX = sumX / count;
        float focusY = sumY / count;

        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch belongs to the image: the pager must not take it for a swipe.
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastFocusX = focusX;
                mLastFocusY = focusY;
                break;
            case MotionEvent.ACTION_DOWN:
            // Taking the new focus on a down or a lift makes the next move start from it instead
            // of jumping.
            case MotionEvent.ACTION_POINTER_UP:
                mLastFocusX = focusX;
                mLastFocusY = focusY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans during a pinch as well. applyZoom then pulls the image back into the view,
                // so an image at the fit cannot move.
                mZoomMatrix.postTranslate(focusX - mLastFocusX, focusY - mLastFocusY);
                applyZoom();
                mLastFocusX = focusX;
                mLastFocusY = focusY;
                break;
        }
        // Every event is consumed, so this view receives the whole gesture.
        return true;
    }

    /**
     * True while the zoomed image reaches past the view on the side it would pan in from, so the
     * pager leaves the drag to the image until that edge is shown.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // Without a drawable there is nothing to pan, so the pager may scroll.
        if (!computeImageRect()) {
            return false;
        }
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (direction < 0) {
            // For example, a left edge at -40 px still has 40 px to pan before the pager takes
            // over.
            return mImageRect.left < -EDGE_TOLERANCE;
        }
        return mImageRect.right > viewWidth + EDGE_TOLERANCE;
    }

    private float getZoom() {
        mZoomMatrix.getValues(mValues);
        // Only the x scale is read. The zoom matrix only ever gets equal x and y scales and
        // translations, so this value is the zoom.
        return mValues[Matrix.MSCALE_X];
    }

    private void resetZoom() {
        // When no fit can be computed (no drawable, no intrinsic size or no layout yet), the base
        // matrix stays the identity and the image is drawn at its own size.
        mZoomMatrix.reset();
        mBaseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            // For example, a 2000x1000 image in a 1000x1000 view is scaled by 0.5 and moved down
            // 250 px.
            mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyZoom();
    }

    /**
     * Keeps the image within the view (centred along a side where it is smaller than the view,
     * covering the view along a side where it is larger) and shows it.
     */
    private void applyZoom() {
        if (computeImageRect()) {
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // The correction goes into mZoomMatrix, so it carries over into later gestures.
            mZoomMatrix.postTranslate(getCorrection(mImageRect.left, mImageRect.right, viewWidth),
                    getCorrection(mImageRect.top, mImageRect.bottom, viewHeight));
        }
        // The fit is applied first and the zoom after it, so the zoom works in view pixels.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mZoomMatrix);
        setImageMatrix(mDrawMatrix);
    }

    /**
     * Returns the shift that brings the image span start..end into 0..viewSize. For example,
     * 100..700 in 1000 px shifts by 100 to be centred at 200..800, and -300..900 shifts by 100 so
     * its right edge meets 1000.
     */
    private static float getCorrection(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0f) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0f;
    }

    /**
     * Sets mImageRect to where the drawable shows in the view; false without a drawable.
     */
    private boolean computeImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return false;
        }
        mImageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // mDrawMatrix is only scratch here. applyZoom sets it again before drawing.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mZoomMatrix);
        mDrawMatrix.mapRect(mImageRect);
        return true;
    }
}
