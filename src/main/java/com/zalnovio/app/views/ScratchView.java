package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScratchView extends View {

  /**
   * Every touch point is appended to this one path, so cleared strokes accumulate for the view's
   * lifetime and are redrawn over a fresh surface on each frame.
   */
  private final Path mNullPath = new Path();
  private final Paint mNullPaint = new Paint();
  private final RectF mPathBounds = new RectF();
  private float mViewArea = 0;
  private Drawable mScratchSurface;
  private Bitmap mFillCache;
  private Canvas mFillCanvas;
  private final PathMeasure measure = new PathMeasure();
  private OnScratchCallback mScratchCallback = null;

  public ScratchView(Context context) {
    super(context);
    init();
  }

  public ScratchView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ScratchView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setFocusableInTouchMode(true);
    mNullPaint.setColor(0x00000000);
    mNullPaint.setStyle(Paint.Style.STROKE);
    mNullPaint.setStrokeWidth(80);
    mNullPaint.setStrokeCap(Paint.Cap.ROUND);
    mNullPaint.setStrokeJoin(Paint.Join.ROUND);
    // CLEAR mode erases destination pixels under the stroke, so the paint colour itself never
    // shows; the erased strip reveals whatever is behind this view.
    mNullPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    setScratchSurfaceDrawable(new ColorDrawable(0xFF888888));
  }

  /**
   * @param drawable instance of {@link Drawable} to be used as Scratchable surface
   */
  public void setScratchSurfaceDrawable(Drawable drawable) {
    if(drawable == null) {
      throw new NullPointerException("Scratch Surface can not be null");
    }
    mScratchSurface = drawable;
    mScratchSurface.setBounds(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());
    // The extra 0.1 keeps the divisor above zero when this runs before layout, when width and
    // height are both 0.
    mViewArea = getWidth()*getHeight()+0.1f;
    postInvalidate();
  }

  /**
   * @return Scratch Width
   */
  public float getScratchWidth() {
    return mNullPaint.getStrokeWidth();
  }

  /**
   *
   * @param scratchWidth Scratch Width
   */
  public void setScratchWidth(float scratchWidth) {
    mNullPaint.setStrokeWidth(scratchWidth);
  }

  /**
   * @param callback instance of {@link OnScratchCallback}
   */
  public void setOnScratchCallback(OnScratchCallback callback) {
    mScratchCallback = callback;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if(mScratchSurface != null ) {
      mScratchSurface.setBounds(getPaddingLeft(), getPaddingTop(), w-getPaddingRight(), h-getPaddingBottom());
    }
    // Unlike setScratchSurfaceDrawable, no offset is added here, so a 0x0 size makes the ratio in
    // onTouchEvent divide by zero.
    mViewArea = w*h;
    // The old bitmap is recycled before it is replaced; both fields are always assigned together,
    // so checking the canvas also guards the bitmap.
    if (mFillCanvas != null) mFillCache.recycle();
    mFillCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    mFillCanvas = new Canvas(mFillCache);
  }
  
  /*
   * Intercept touch event to draw scratch
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    
    if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      mNullPath.moveTo(event.getX(), event.getY());
      mNullPath.lineTo(event.getX(), event.getY());
    }
    else if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
      mNullPath.lineTo(event.getX(), event.getY());
    }
    
    if(mScratchCallback != null) {
      mNullPath.computeBounds(mPathBounds, false);
      // The path's bounding box is used as the scratched area, so a single diagonal stroke across
      // the view reports close to 1.0.
      final float scratchRatio = (mPathBounds.width()*mPathBounds.height())/mViewArea;
      measure.setPath(mNullPath, false);
      // Second value is length × width / bounds area, e.g. a 500 px stroke at width 80 inside a
      // 400×200 box gives 40000/80000 = 0.5. A single tap or straight line has zero-size bounds,
      // for which 0 is reported.
      final float boundsArea = mPathBounds.width()*mPathBounds.height();
      mScratchCallback.onScratch(scratchRatio, boundsArea > 0 ? (measure.getLength()*mNullPaint.getStrokeWidth())/boundsArea : 0f);
    }
    postInvalidate();
    return true;
  }
  
  /*
   * Draw scratchable surface and cleared path 
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The offscreen bitmap is wiped and rebuilt each frame so the CLEAR stroke punches through the
    // surface without affecting the window's own canvas.
    mFillCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
    if(mScratchSurface != null)
      mScratchSurface.draw(mFillCanvas);
    mFillCanvas.drawPath(mNullPath, mNullPaint);
    canvas.drawBitmap(mFillCache, 0, 0, null);
  }

  /**
   * A callback interface to know user interaction on scratch view
   * i.e. scratched area ratio and stroke coverage
   */
  public interface OnScratchCallback {
    
    /**
     * @param percentage Scratched bounds area as a fraction of the view area
     * @param time Stroke length times width, divided by the scratched bounds area
     */
    public void onScratch(float percentage, float time);
  }
}
