/*
 * Hosts a WebView that loads the URL passed in the launching intent, switching between loading,
 * retry and page views as loads start, fail and finish. When the page asks for a file, pickFile
 * opens a system chooser, adding camera apps for images, and onActivityResult hands the chosen Uri
 * back to whichever WebView callback is pending. On API 19 it also registers a JavaScript
 * interface: the chosen image is base64-encoded in the background, rotated first when its EXIF
 * orientation requires it, then the page is notified and pulls the text in chunks.
 * mCameraOutputFileUri, set in pickFile, is read both by onActivityResult and by the encoding
 * task.
 */
package com.zalnovio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.Display;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StaffOnlyActivity extends Activity {
	
	private static final String MIME_TYPE_IMAGE = "image/*";
	
	private static final String TAG = "StaffOnlyActivity";
	
    public static final String KEY_TARGET_URI = "target_uri";
    
    /**
     * Navigating to this URL, compared case-insensitively in shouldOverrideUrlLoading, finishes
     * the activity.
     */
    public static final String BROWSER_ACTIONS_CLOSE = "browser://actions/close";

    /**
     * Request code for the chooser started in pickFile; onActivityResult ignores results carrying
     * any other code.
     */
    private static final int RESULTCODE = 4521;
    
	/**
	 * View states understood by setState; any other value leaves every visibility unchanged.
	 */
	private static final int STATE_LOADING = 0;
	private static final int STATE_RETRY = 1;
	private static final int STATE_WEB = 2;
	
	
	/**
	 * Set when the main page fails to load, so that the onPageFinished that follows does not cover
	 * the retry view; cleared by the reload button.
	 */
	private boolean mIsError = false;
	
	
	private View mViewLoading;
    private View mViewRetry;
    private WebView mViewWeb;
	
	/**
	 * Only one of these is set at a time, because releasePreviousListeners clears both before
	 * either is stored; onActivityResult answers and clears whichever is set.
	 */
	private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageMulti;
    
    
    /**
     * Non-null only on API 19; onActivityResult passes it the chosen Uri when no multi-file
     * callback was pending.
     */
    private ImagePickerKitKat mKitKatInterface;
    
    /**
     * Absolute path of the file a camera app is asked to write, renewed on each image request; the
     * encoding task reads EXIF from this path when the picked Uri equals mCameraOutputFileUri.
     */
    private String mCameraOutputFileName = null;

    private Uri mCameraOutputFileUri;
	
	
	/**
	 * Page-side protocol: call fileChooser, wait for kitkatImageSelected() to be invoked, then
	 * call read repeatedly until it returns null.
	 */
	private class ImagePickerKitKat {
    	
    	/**
    	 * Number of base64 characters returned by each read call.
    	 */
    	private final int BUFFER_SIZE = 2048;
    	
		private int mPosition;
    	private String encodedImage;
    	private FileEncoding encoder = null;
    	
        @JavascriptInterface 
        public void fileChooser(String contentTypesList){
        	
        	// Resetting here makes read return null until a new encoding finishes; clearing
        	// encoder makes a replaced task's onPostExecute skip storing its result.
        	encodedImage = null;
    		mPosition = 0;
    		
        	if (encoder != null) {
    			encoder.cancel(true);
    			encoder = null;
    		}
        	
        	pickFile(contentTypesList);
        }
        
        @JavascriptInterface 
        public void analyzeImage(Uri uri) {
        	startAsyncTaskInParallel(new FileEncoding(StaffOnlyActivity.this), uri);
        }
        
        private void startAsyncTaskInParallel(FileEncoding encoder, Uri uri) {
        	this.encoder = encoder;
        	
        	// THREAD_POOL_EXECUTOR runs the task on the shared pool instead of AsyncTask's default
        	// serial executor.
        	encoder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        }
    	
        @JavascriptInterface 
    	public String read() {
        	String bytesBlock = null;
    		
        	try {
				// Example with a 5000-character string: calls return [0,2048), [2048,4096), then
				// [4096,5000) with mPosition set to 5000, and every later call returns null. At
				// exactly 4096 characters the second call already hits the first branch and
				// returns the tail.
				if (encodedImage != null && mPosition < encodedImage.length()) {
					
					int nextPosition = mPosition + BUFFER_SIZE;
					
					if (nextPosition >= encodedImage.length()) {
						
						Utils.Log.i(TAG, "Finished to write buffered image");
						
						bytesBlock = encodedImage.substring(mPosition);
						mPosition = encodedImage.length();
						
					} else {
						
						if (mPosition == 0) {
							Utils.Log.i(TAG, "Starting to write buffered image");
						}
						
						bytesBlock = encodedImage.substring(mPosition, nextPosition);
						mPosition = nextPosition;
					}
				}				
			} catch (Exception e) {
			}
        	
        	return bytesBlock;
        	
    	}	
    	
        /**
         * Turns a picked image Uri into a base64 string off the UI thread; the result is stored in
         * encodedImage by onPostExecute.
         */
        private class FileEncoding extends AsyncTask<Uri, Void, String> {

        	private ContentResolver mResolver;
        	
        	public FileEncoding(Context context) {
        		mResolver = context.getContentResolver();
            }
        	
        	
        	/**
        	 * Copies the stream to EOF in 1024-byte reads; the returned array is exactly as long
        	 * as the data read.
        	 */
        	public byte[] readBytes(InputStream inputStream) throws IOException {
        		// this dynamically extends to take the bytes you read
        		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        		// this is storage overwritten on each iteration with bytes
        		int bufferSize = 1024;
        		byte[] buffer = new byte[bufferSize];

        		// we need to know how may bytes were read to write them to the byteBuffer
        		int len = 0;
        		while ((len = inputStream.read(buffer)) != -1) {
        		    byteBuffer.write(buffer, 0, len);
        		}

        		// and then we can return your byte array.
        		return byteBuffer.toByteArray();
        	}
        	
        	@Override
        	protected String doInBackground(Uri... params) {
        		
            	// With no usable Uri the task yields null, so onPostExecute stores null and the
            	// page is not notified.
            	if (params != null && params.length > 0 && params[0] != null) {
            		
            		try {
						Utils.Log.i(TAG, "delivering image by encoding to base 64");
						
						Uri selectedImageUri = params[0];
						String abspath = null;
						ExifInterface exif = null;
						
						// For a camera capture the file path is known from pickFile; other Uris
						// are resolved to a path, and when that fails exif stays null and no
						// rotation is tried.
						if (selectedImageUri.equals(mCameraOutputFileUri)) {
							Utils.Log.i(TAG, "Image from camera - fixing orientation");
							
							abspath = mCameraOutputFileName;
							exif = new ExifInterface(abspath);
							
						} else {
							
							abspath = FileUtils.getPath(StaffOnlyActivity.this, selectedImageUri);
							
							if (abspath != null) {
								exif = new ExifInterface(abspath);
							}
						}
						
						if (exif != null) {
							Utils.Log.d("EXIF value", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
						}
						
						// rotateImageIfNeeded already returns the raw bytes when no rotation
						// applies, so this fallback runs only if it returned null.
						byte[] byteImage = rotateImageIfNeeded(selectedImageUri, exif);
						
						if (byteImage == null) {
							InputStream inputStream = mResolver.openInputStream(selectedImageUri);
							byteImage = readBytes(inputStream);
						}
						
						if (byteImage != null) {
							// Base64.DEFAULT inserts line breaks into the output, and these are
							// counted in the chunk positions used by read.
							return Base64.encodeToString(byteImage, Base64.DEFAULT);
						}

			        } catch (IOException e) {
			        	Utils.Log.i(TAG, "Error while trying to encode image: ", e);
			        } finally {
			        	Utils.Log.i(TAG, "Finished delivering image by encoding to base 64");
			        }
            	}
            	
				return null;
        	}

			/**
			 * When a rotation is needed the image is decoded, rotated, and re-encoded as PNG, so
			 * the page receives PNG bytes whatever the source format; otherwise the original bytes
			 * are returned.
			 */
			private byte[] rotateImageIfNeeded(Uri selectedImageUri, ExifInterface exif)
					throws IOException {
				byte[] byteImage = null;
				boolean rotationNeeded = exif != null && isRotationNeeded(exif);
				
				if (rotationNeeded) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Each OutOfMemoryError doubles this value (1, 2, 4, 8 ...); at 4 the decoded
					// bitmap has a quarter of the width and height, one sixteenth of the pixels.
					// The loop repeats until an attempt succeeds.
					options.inSampleSize = 1;
					
					// This allows to fix 'out of memory' by sampling the image greater each time.
					while (byteImage == null) {
						try {
							Utils.Log.i(TAG, "Trying to fix orientation with sampling: " + options.inSampleSize);
							
							InputStream imageStream = mResolver.openInputStream(selectedImageUri);

							Bitmap imageFileThumb = BitmapFactory.decodeStream(
									imageStream,
									null, options);
							
							imageFileThumb = Utils.Images.rotateImageIfNeeded(exif, imageFileThumb);

							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// PNG is lossless, so the quality argument of 100 has no effect on it.
							imageFileThumb.compress(Bitmap.CompressFormat.PNG, 100, stream);
							byteImage = stream.toByteArray();
							
						} catch (OutOfMemoryError e) {
							Utils.Log.e(TAG, "not enough memory to rotate the image: ", e);
							options.inSampleSize *= 2;
						}
					}	
				} else {
					InputStream inputStream = mResolver.openInputStream(selectedImageUri);
					byteImage = readBytes(inputStream);
				}
				return byteImage;
        	}
        	
        	private boolean isRotationNeeded(ExifInterface exif) {
        		boolean rotationNeeded = false;
				// A missing orientation tag counts as normal; only the three plain rotations
				// return true, so mirrored orientation values leave the image untouched.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				
				switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
				case ExifInterface.ORIENTATION_ROTATE_180:
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotationNeeded = true;
				}
				
				return rotationNeeded;
        	}
        	
            /**
             * Runs on the UI thread. A null encoder means fileChooser has since cleared this task,
             * so its result is dropped; otherwise the string is stored for read and the page is
             * told, only when encoding produced something.
             */
            protected void onPostExecute(String encodedImageUri) {
        		super.onPostExecute(encodedImageUri);

        		if (encoder != null) { // if task was stopped then don't do anything.
        			Utils.Log.i(TAG, "Finish encoding image ");
        			
        			encoder = null;
        			encodedImage = encodedImageUri;
        			
    				if (encodedImageUri != null) {
            			mViewWeb.loadUrl("javascript:kitkatImageSelected();");
    				}
        		}
        	}
    	}
        
    };
	
	
	
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		final String url = intent != null ? intent.getStringExtra(KEY_TARGET_URI) : null;
		
		// A missing or empty target URL finishes the activity.
		if (TextUtils.isEmpty(url)) {
			finish();
		}
        
        Display.setActivityOrientation(this);
		setContentView(R.layout.activity_staff_only);
		
		mViewLoading = findViewById(R.id.staff_loading);
		mViewRetry = findViewById(R.id.staff_retry);
		mViewWeb = (WebView) findViewById(R.id.staff_web_view);
		
		// Both the loading and retry views carry their own close button, each wired to close and
		// placed on the start side for the current direction.
		configureCloseButton(mViewLoading);
		
		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		findAndTranslateText(localization, mViewLoading, R.id.loading_title, "{$IndicatorLoading}");
		
		configureCloseButton(mViewRetry);
		
		findAndTranslateText(localization, mViewRetry, R.id.title, "{$DialogCaptionNetworkUnavailable}");
		findAndTranslateText(localization, mViewRetry, R.id.description, "{$DialogCaptionNetworkUnavailableDescription}");
		findAndTranslateText(localization, mViewRetry, R.id.reload_btn, "{$ButtonRetry}");
		
		View btnReload = mViewRetry.findViewById(R.id.reload_btn);
		if (btnReload != null) {
			btnReload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The flag is reset before reloading so that the next successful
					// onPageFinished can show the page.
					mIsError = false;
					setState(STATE_LOADING);
					mViewWeb.reload();
				}
			});
		}
		
		mViewWeb.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				// Only a failure of the page currently shown switches to retry; errors for other
				// URLs, such as subresources, are ignored.
				if (view.getUrl().equalsIgnoreCase(failingUrl)) {
					setState(STATE_RETRY);
					mIsError = true;
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// onPageFinished also fires after a failed load, so the flag keeps the retry view
				// up in that case.
				if (!mIsError) {
					setState(STATE_WEB);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The close URL finishes the activity; every other URL takes the default
				// WebViewClient handling.
				if (url != null && url.equalsIgnoreCase(BROWSER_ACTIONS_CLOSE)) {
					close();
					return false;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}	
			}
		});
		
		mViewWeb.setWebChromeClient(new WebChromeClient() {
			
			// The three-argument and one-argument forms delegate to the two-argument one, so every
			// variant cancels earlier callbacks and reaches pickFile.
			public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType, String capture) {
				openFileChooser(uploadMessage, acceptType);
			}

		    public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType) { 
		        releasePreviousListeners();
		    	
		        mUploadMessage = uploadMessage;
		        
		        pickFile(acceptType);
		    }

		    public void openFileChooser(ValueCallback<Uri> uploadMessage) {
		       openFileChooser(uploadMessage, null);
		    }

		    @SuppressLint("NewApi")
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		    	releasePreviousListeners();
		    	
		        mUploadMessageMulti = filePathCallback;
		        
		        pickFile(null);
		        
		        return true;
		    }

			// Answering a pending callback with null cancels the earlier request before a new one
			// is stored, so the page is not left waiting on it.
			private void releasePreviousListeners() {
				if(mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
		        }

		        if(mUploadMessageMulti != null) {
		        	mUploadMessageMulti.onReceiveValue(null);
		        	mUploadMessageMulti = null;
		        }
			}
		});
		
		WebSettings settings = mViewWeb.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setAllowFileAccess(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		
		setState(STATE_LOADING);
		
		LayoutApplier.getInstance().applyColors(findViewById(R.id.root));
		
		// The CookieSyncManager instance must exist before onResume and onPause call getInstance.
		CookieSyncManager cm = CookieSyncManager.createInstance(this);
		cm.startSync();
		cm.sync();
		
		// The JavaScript bridge is exposed to the page as "jsInterface", and only when the device
		// runs API 19.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			mKitKatInterface = new ImagePickerKitKat();
			mViewWeb.addJavascriptInterface(mKitKatInterface, "jsInterface");
		}
		
		Utils.Log.i(TAG, "Loading staff entrance url: " + url);
		mViewWeb.loadUrl(url);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history, and only leaves the activity when there is no page
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mViewWeb.canGoBack()) {
			mViewWeb.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void pickFile(String contentTypesList) {
		if (Utils.Strings.isBlankString(contentTypesList)) {
			contentTypesList = MIME_TYPE_IMAGE;
		}
		
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType(contentTypesList);

		Intent chooserIntent = Intent.createChooser(i, "Select Source");
		
		if (MIME_TYPE_IMAGE.equalsIgnoreCase(contentTypesList)) {
			
			// Determine Uri of camera image to  save.
			final File root = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "MyDir" + File.separator);
			root.mkdirs();
			final String fname = "img_" + System.currentTimeMillis() + ".png";
			final File sdImageMainDirectory = new File(root, fname);
			
			// Both path and Uri are kept because the encoding task needs the path for EXIF, while
			// onActivityResult and the camera intents use the Uri.
			mCameraOutputFileName = sdImageMainDirectory.getAbsolutePath();
			mCameraOutputFileUri = Uri.fromFile(sdImageMainDirectory);
			
			// Camera.
			List<Intent> cameraIntents = new ArrayList<Intent>();
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);        
			PackageManager packageManager = getPackageManager();
			List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
			for(ResolveInfo res : listCam) {
			    final String packageName = res.activityInfo.packageName;
			    final Intent intent = new Intent(captureIntent);
			    // Each camera activity gets its own explicit intent, so each shows as a separate
			    // entry next to the content pickers.
			    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			    intent.setPackage(packageName);
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraOutputFileUri);
			    cameraIntents.add(intent);
			}

			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
			
		}
		
		
		
	    startActivityForResult(chooserIntent, RESULTCODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
       	if (RESULTCODE == requestCode)
       	{
       		Uri result = null;
       		
       		// Cases: a null intent, or one without data, counts as a camera capture and yields
       		// mCameraOutputFileUri; an intent whose data is set and whose action is not
       		// ACTION_IMAGE_CAPTURE yields that data. Any non-OK result leaves result null, which
       		// cancels the pending callback.
       		if (Activity.RESULT_OK == resultCode) {
       			
       			boolean isCamera = true;
       			if (intent != null) {
       				if (intent.getData() != null) {
       					String action = intent.getAction();
       					isCamera = action == null ? false : action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
       				}
				}
       			
	       		if (isCamera) {	
	                result = mCameraOutputFileUri;
	            } else {
	                result = intent.getData();
	            }
       		}
       		
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }

            if (mUploadMessageMulti != null) {
            	
            	// The multi-file callback gets a one-element array, or null when nothing was
            	// chosen.
            	Uri[] uriList = result != null ? new Uri[] { result } : null;
            	
            	mUploadMessageMulti.onReceiveValue(uriList);
            	mUploadMessageMulti = null;
            } 
            
            else if (result != null) {// in case of kitkat
            	if (mKitKatInterface != null) {
            		mKitKatInterface.analyzeImage(result);
            	}
            }
	    }
	}

	/**
	 * A missing view is skipped; the text comes from the localization service for the given key.
	 */
	private static void findAndTranslateText(ILocalization localization, View parent, int id, String key) {
		TextView textView = (TextView) parent.findViewById(id);
		if (textView != null) {
			textView.setText(localization.getTranslatedString(key, null, null));
		}
	}
	
	/**
	 * Rebuilds the close button's layout params so it aligns to the parent's left in right-to-left
	 * layouts and to the right otherwise, keeping its other rules and margins. The cast requires
	 * the button's parent to be a RelativeLayout.
	 */
	private void configureCloseButton(View stateView) {
		if (stateView != null) {
			View closeButton = stateView.findViewById(R.id.close);
			if (closeButton != null) {
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						close();
					}
				});
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
				int[] rules = params.getRules();
				
				RelativeLayout.LayoutParams newParams;
				
				if (Injector.getInstance().inject(IAppData.class).isRtl()) {
					newParams = copyAllRulesBut(rules, RelativeLayout.ALIGN_PARENT_RIGHT);
					newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				} else {
					newParams = copyAllRulesBut(rules, RelativeLayout.ALIGN_PARENT_LEFT);
					newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				
				newParams.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
				
				closeButton.setLayoutParams(newParams);
			}
		}
	}

	// The rules array is indexed by verb and holds each verb's anchor (0 when unset).
	private RelativeLayout.LayoutParams copyAllRulesBut(int[] rules, final int rule) {
		// The new params are always WRAP_CONTENT in both dimensions. Example: with
		// ALIGN_PARENT_RIGHT and BELOW set, excluding ALIGN_PARENT_RIGHT keeps only BELOW with its
		// anchor, and the caller then adds ALIGN_PARENT_LEFT.
		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < rules.length; i++) {
			if (i != rule && rules[i] != 0) {
				newParams.addRule(i, rules[i]);
			}	
		}
		
		return newParams;
	}
	
	private void close() {
		finish();
	}
	
	private void setState(int newState) {
		
		Utils.Log.i(TAG, "setState: " + newState);
		
		// Exactly one of the three views is made visible; the others become INVISIBLE, so they
		// keep their place in the layout.
		switch(newState) {
		
		case STATE_LOADING:
			mViewLoading.setVisibility(View.VISIBLE);
			mViewRetry.setVisibility(View.INVISIBLE);
			mViewWeb.setVisibility(View.INVISIBLE);
			break;
			
		case STATE_RETRY:
			mViewLoading.setVisibility(View.INVISIBLE);
			mViewRetry.setVisibility(View.VISIBLE);
			mViewWeb.setVisibility(View.INVISIBLE);
			break;
		
		case STATE_WEB:
			mViewLoading.setVisibility(View.INVISIBLE);
			mViewRetry.setVisibility(View.INVISIBLE);
			mViewWeb.setVisibility(View.VISIBLE);
			break;
			
		}
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Cookie syncing runs only while the activity is in the foreground; onPause flushes the
		// cookies once more before stopping it.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		// The WebView is freed and destroyed before the superclass teardown; the analytics event
		// is then sent on every destroy, however the activity was closed.
		mViewWeb.freeMemory();
		mViewWeb.destroy();
		super.onDestroy();
		
		Utils.Usages.sendAnalytics("infopage.staff.back_click", "infopage.staff", null, false);
	}
}
