/*
 * Runs a full-screen camera preview with a strip of selectable overlay images, and on capture
 * saves a JPEG of the photo with the chosen overlay drawn over it. The launching intent supplies
 * parallel arrays of thumbnails, names and full images, plus a target file path. Each row in the
 * strip selects an index into the full-image array and shows that image over the preview. The
 * surface view's callbacks own the camera: it is opened when the surface is created, sized and
 * oriented when the surface changes, and released and nulled when it is destroyed. Pressing done
 * triggers the picture callback, which downsamples, rotates, composites, writes the file and
 * returns its file URI as the activity result.
 */
package com.zalnovio.app.pages.livealbum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class LiveAlbumCameraActivity extends Activity
{
	public static final String EXTRA_THUMBNAILS = "THUMBNAILS";
	public static final String EXTRA_NAMES = "NAMES";
	public static final String EXTRA_IMAGES = "IMAGES";
	public static final String EXTRA_IDS = "IDS";
	/**
	 * On input this is read as a plain file path; the result uses the same key for a file URI
	 * built from that path.
	 */
	public static String EXTRA_IMG_URI = "ImageUri";
	
	private static final String TAG = "LiveAlbum";
	
	public static final int REQUEST_TAKE_PICTURE = 2;
	/**
	 * Set true only by previewCamera, and read by surfaceChanged to decide whether a running
	 * preview must be stopped before new parameters are applied.
	 */
	boolean isPreviewRunning = true;
	/**
	 * Blocks a second takePicture call while one is in flight; only surfaceCreated clears it, when
	 * it opens the camera again.
	 */
	private boolean mTakingPicture = false;
	
	public Camera mCamera;
	private CameraSurfaceView mSurfaceView = null;
	private AQuery mOverlayImage;
	
	private String[] mImages;
	private String mImgUri;
	private int mSelectedOverlayIndex;
   
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mSurfaceView = new CameraSurfaceView(this);
		
		setContentView(R.layout.live_album_camera_preview);
		FrameLayout previewRoot = (FrameLayout)findViewById(R.id.live_album_camera_preview_root);
		// Index 0 places the preview beneath the overlay image and buttons already in the layout,
		// so they draw on top of it.
		previewRoot.addView(mSurfaceView, 0);
		
		mOverlayImage = new AQuery(this, previewRoot).id(R.id.live_album_camera_preview_overlay_image);
		
		Button btn_done = (Button)findViewById(R.id.live_album_preview_button_done);
		
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (mTakingPicture) {
					return;
				}
				mTakingPicture = true;
				// Only the JPEG callback is supplied, so mPicture receives compressed bytes.
				mCamera.takePicture(null, null, mPicture);
			}
		};
		
		btn_done.setOnClickListener(listener);
		
		Button btn_cancel = (Button)findViewById(R.id.live_album_preview_button_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		// The three string arrays are read at the same positions as ids, so each needs at least
		// ids.length entries; the id values are only used for the count.
		String[] thumbnails = getIntent().getStringArrayExtra(EXTRA_THUMBNAILS);
		String[] names = getIntent().getStringArrayExtra(EXTRA_NAMES);
		mImages = getIntent().getStringArrayExtra(EXTRA_IMAGES);
		int[] ids = getIntent().getIntArrayExtra(EXTRA_IDS);
		mImgUri = getIntent().getStringExtra(EXTRA_IMG_URI);
		
		LinearLayout overlaysContainer = (LinearLayout)findViewById(R.id.live_album_everlays_container);
		LayoutInflater li = getLayoutInflater();
		// Each inflated row shows thumbnail i and name i; tapping the row selects full image i as
		// the overlay.
		for (int i = 0; i < ids.length; i++) {
			LinearLayout overlay = (LinearLayout)li.inflate(R.layout.live_album_overlay_image, null);
			AQuery overlayAQ = new AQuery(this, overlay);
			ImageLoader.getInstance().loadImage(overlayAQ.id(R.id.live_album_overlay_thumbnail_img).getImageView(), thumbnails[i]);
			overlayAQ.id(R.id.live_album_overlay_thumbnail_txt).text(names[i]);
			overlay.setOnClickListener(new OverlayClickListener(i));
			overlaysContainer.addView(overlay);
		}
		
		LayoutApplier.getInstance().applyColors(previewRoot);
	}
	
	/**
	 * Loads mImages[index] into the overlay view; capture reads whatever drawable that view holds,
	 * so the last tapped row is the one composited.
	 */
	private void selectOverlay(int index)
	{
		mSelectedOverlayIndex = index;
		ImageLoader.getInstance().loadImage(mOverlayImage.getImageView(), mImages[mSelectedOverlayIndex]);
	}
	
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
		// Target bound passed for both sides when choosing the sample size of the decoded photo.
		private static final int MAX_SIZE = 1024;

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only reads the JPEG dimensions into options, so the sample size is
			// chosen without allocating the full bitmap; the second decode applies it.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inJustDecodeBounds = false;
			
			options.inSampleSize = Utils.Images.calculateInSampleSize(options, MAX_SIZE, MAX_SIZE);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			
			//rotate
			Matrix matrix = new Matrix();
            // A 90 degree turn swaps the sides, so for example a 1280x960 decode becomes 960x1280.
            matrix.postRotate(90);
            
            Bitmap scaled = Bitmap.createBitmap(bitmap, 
            		0, 0, 
            		bitmap.getWidth(), bitmap.getHeight(), 
            		matrix, false);
            bitmap.recycle();
            
			Drawable drawable = mOverlayImage.getImageView().getDrawable();
			// With no overlay selected the view has no drawable, and the rotated photo is saved
			// unchanged.
			if (drawable != null) {
				Bitmap overlay = ImageLoader.getBitmap(drawable);
				Canvas canvas = new Canvas(scaled);
				//draw overlay
				Matrix m = new Matrix();
				int w = scaled.getWidth();
				int h = scaled.getHeight();
				int overlayWidth = overlay.getWidth();
				int overlayHeight = overlay.getHeight();
				float kScale;
				float dx = 0;
				float dy = 0;

				// Scales the overlay to cover the photo and centres it, cropping the overflow. For
				// a 960x1280 photo and a 600x600 overlay, 600*1280 > 960*600, so kScale = 1280/600
				// ≈ 2.13 and dx = (960 - 1280) * 0.5 = -160, trimming 160 px from each side.
				// Otherwise the width is matched and dy splits the vertical overflow.
				if (overlayWidth * h > w * overlayHeight) {
					kScale = (float)h / (float)overlayHeight;
					dx = (w - kScale * overlayWidth) * 0.5f;
				}
				else {
					kScale = (float)w / (float)overlayWidth;
					dy = (h - kScale * overlayHeight) * 0.5f;                        
				}

				m.setScale(kScale, kScale);
				m.postTranslate(dx, dy);
				
				canvas.drawBitmap(overlay, m, null);
				
				overlay.recycle();
				
			}
			// mImgUri is used as a filesystem path; a failed write is only logged, and RESULT_OK
			// is still returned below.
			File pictureFile = new File(mImgUri);

			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				scaled.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				Log.d("In Saving File", "" + e);
			} catch (IOException e) {
				Log.d("In Saving File", "" + e);
			}
			
			scaled.recycle();
			
			Intent result = new Intent();
			result.putExtra(EXTRA_IMG_URI, "file://" + mImgUri);
			setResult(RESULT_OK, result);

			finish();
		}
	};
    
    private class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback 
    {
        /**
         * Largest gap, in pixels, between the surface height and a preview size's width that still
         * counts as a near match.
         */
        private static final int MIN_WIDTH_DELTA = 100;
		private SurfaceHolder mHolder;

        public CameraSurfaceView(Context context)
        {
            super(context);
            mHolder = getHolder();
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
        {
            // mCamera must already be open from surfaceCreated; a size is picked before the
            // preview is stopped and reconfigured.
            Camera.Size selected = getFixedCameraSize(w,h);
            int selectedHeight = selected.height;
            int selectedWidth = selected.width;
     
            if(isPreviewRunning)
            {
            	mCamera.stopPreview();
            }
            
            Camera.Parameters parameters = mCamera.getParameters();
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      
            // Set height and width of camera according to display width/height
            if(display.getRotation() == Surface.ROTATION_0)
            {
                parameters.setPreviewSize(selectedWidth, selectedHeight);
                // In the natural rotation the preview is turned 90 degrees to fill the surface.
                mCamera.setDisplayOrientation(90);
            }
        
            if(display.getRotation() == Surface.ROTATION_90)
            {
                // For ROTATION_90 and ROTATION_270 the selected width and height are passed
                // swapped; the 90 and 180 branches leave the display orientation as it was.
                parameters.setPreviewSize(selectedHeight, selectedWidth);
            }
        
            if(display.getRotation() == Surface.ROTATION_180)
            {
                parameters.setPreviewSize(selectedWidth, selectedHeight);
            }
        
            if(display.getRotation() == Surface.ROTATION_270)
            {
                parameters.setPreviewSize(selectedHeight, selectedWidth);
                mCamera.setDisplayOrientation(180);    
            }
            // Parameters are applied while the preview is stopped, then previewCamera restarts it
            // on this surface.
            mCamera.setParameters(parameters);
        
            previewCamera(); 
        }

		// The surface height is matched against the camera width and vice versa
		private Camera.Size getFixedCameraSize(int w, int h) {
			List<Camera.Size> sizes;
			Camera.Parameters params = mCamera.getParameters();
			sizes = params.getSupportedPreviewSizes();
            Camera.Size selected = null;
            // A size whose height equals w and whose width is within 100 of h becomes a candidate,
            // and a later candidate replaces an earlier one; an exact match ends the search. For a
            // 1080x1920 surface, 1872x1080 is a candidate (|1920-1872| = 48) and 1920x1080 is
            // exact. With neither, the first supported size is used.
            for (int i = 0; i < sizes.size(); i++) {
            	Camera.Size size = sizes.get(i);
            	if(Math.abs(h - size.width) < MIN_WIDTH_DELTA && size.height == w)
            		selected = size;
            	if(size.width == h && size.height == w){
            		selected = size;
            		break;
            	}
            }
            if (null == selected) {
            	selected = sizes.get(0);
            }
			return selected;
		}

		public void previewCamera() 
        {
            try 
            {
                // Any exception is swallowed and leaves isPreviewRunning as it was.
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
                isPreviewRunning = true;
            } 
            catch (Exception e)
            { 
                
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) 
        {
            try 
            {
                // The preview starts here on the new surface, before surfaceChanged has chosen a
                // size for it.
                mCamera = Camera.open();    
                mTakingPicture = false;
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }        
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) 
        {
            if(mCamera != null)
            {
                // Releasing here frees the camera, which is why surfaceCreated must open it again.
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    }
    
    private class OverlayClickListener implements View.OnClickListener
    {

    	/**
    	 * Position in the parallel overlay arrays, fixed when the row was inflated.
    	 */
    	private int mIndex;
    	
    	public OverlayClickListener(int index)
    	{
    		mIndex = index;
    	}
    	
		@Override
		public void onClick(View v) {
			selectOverlay(mIndex);
			
		}
    	
    }
}
