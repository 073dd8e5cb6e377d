/*
 * Builds the app's top header bar inside a container and holds the intent extra keys used by the
 * map screens. setHeader inflates the header layout and a direction-specific stub. It shows either
 * a text title or an asynchronously loaded image according to the app header type. It then applies
 * the page-title or app-header display mode, the orientation height and the theme colours. The
 * returned HeaderViewHolder keeps the views, so callers can set a back listener and call
 * configureHeaderHeight again after a configuration change.
 */
package com.zalnovio.app.pages.map;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public final class MapDisplayUtils 
{
	/**
	 * Extra keys for the map intent built in MapFactory; the latitude, longitude, title and
	 * address arrays are parallel, matched by index.
	 */
	public static final String POINT_KEY_LAT = "location_lat";
	public static final String POINT_KEY_LON = "location_lon";
	public static final String POINT_TITLE_KEY = "title_key";
	public static final String POINT_ADDRESS_KEY = "address_key";
	public static final String PAGE_TITLE = "page_title";
	
	public static final double MAP_SCALE = 1e6;
	
	private static final float HEADER_TEXT_SIZE = 20f;
	
	/**
	 * Fields are filled by setHeader and setPageTitleDisplay; both display modes go through
	 * setPageTitleDisplay, so the back area, back icon, app icon and page title are set whichever
	 * mode is chosen.
	 */
	public static class HeaderViewHolder
	{
		private boolean mIsRtl;
		
		private View mRoot;
		
		private View mTitleView;
		private View mAppIcon;
		private TextView mPageTitle;
		private ImageView mBackIcon;
		private View mBackArea;
		/**
		 * When null, a click on the back area sends a simulated hardware back key instead.
		 */
		private View.OnClickListener mOnBackListener;  

		public View getRootView()
		{
			return mRoot;
		}
		
		public void setOnBackClickListener(View.OnClickListener listener){
			mOnBackListener = listener;
		}
	}
	
	public static HeaderViewHolder setHeader(ViewGroup container, String pageTitle,int pageIcon)
	{
		final HeaderViewHolder viewHolder = new HeaderViewHolder();
		final Context context = container.getContext();
		final IAppData appData = Injector.getInstance().inject(IAppData.class);
		final IAppData.IHeader header = appData.getApplicationHeader();
		viewHolder.mIsRtl = appData.isRtl();
		
		// With attachToRoot true, inflate returns the container itself, so mRoot is the container
		// and the later height changes resize it.
		viewHolder.mRoot = LayoutInflater.from(context).inflate(R.layout.header_action, container, true /** attachToRoot*/);
		//inflate
		final ViewStub stub = (ViewStub)viewHolder.mRoot.findViewById(R.id.stub);
		// The stub must be inflated before the finds below, which look up views from the
		// direction-specific layout.
		stub.setLayoutResource(viewHolder.mIsRtl ? R.layout.header_action_rtl : R.layout.header_action_ltr);
		stub.inflate();

		final AQuery rootAQ = new AQuery(viewHolder.mRoot);
		final AQuery textAQ = rootAQ.find(R.id.header_text);
		final AQuery imageAQ = rootAQ.find(R.id.header_img);

		//set default visibilities
		viewHolder.mRoot.findViewById(R.id.actions_container).setVisibility(View.GONE);
		
		View effectiveTitleView = null;
		
		// Type 0 shows the header content as text and type 1 shows the header image; the chosen
		// view becomes the title view used by the display-mode helpers.
		switch (header.getType()) 
		{
			case 0: // text header
				imageAQ.gone();
				effectiveTitleView = textAQ.visible().text(header.getContent()).textSize(HEADER_TEXT_SIZE).getView();
				break;
				
			case 1: // image header
			{
				textAQ.gone();
				imageAQ.visible();
				effectiveTitleView = imageAQ.getView();
				final ImageView headerIv = imageAQ.getImageView();
				// The image arrives asynchronously, is scaled to the portrait action-bar height,
				// and then the width is recomputed, because the drawable's intrinsic width is
				// known only after loading.
				ImageLoader.getInstance().loadImage(header.getImageUrl(), new SimpleImageLoadingListener()
				{
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
					{
						if(loadedImage != null)
						{
							Resources resources = headerIv.getResources();
							int height = resources.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
							loadedImage = Utils.Images.scaleImage(loadedImage, -1, height, true);
							headerIv.setImageBitmap(loadedImage);

							Configuration configuration = resources.getConfiguration();
							setHeaderImageWidth(configuration,viewHolder);
						}
					}
				});
			}
			break;
		}

		// display 1 shows the page title
		if(header.getDisplay() == 1)
		{
			// setPageTitle then hides the header title view and shows the app icon and the
			// page-title text.
			setPageTitleDisplay(viewHolder, effectiveTitleView,pageIcon);
			setPageTitle(viewHolder, pageTitle);
		}
		else
		{
			// This path also runs setPageTitleDisplay but then hides the app icon; the title view
			// keeps the visibility set in the switch.
			setAppHeaderDisplay(viewHolder, effectiveTitleView,pageIcon);
		}
		// Must run after mTitleView is assigned, since it reads its resources and
		// setHeaderImageWidth inspects it.
		configureHeaderHeight(viewHolder, viewHolder.mTitleView.getResources().getConfiguration());
		// Colours are applied after every header view exists so the new views are included.
		LayoutApplier.getInstance().applyColors(container);

		return viewHolder;
	}
	
	/**
	 * Applies only to image headers. The width starts from the visible display frame and is
	 * replaced by the drawable's intrinsic width once an image is present. In landscape it is
	 * scaled by the landscape-to-portrait bar-height ratio: for example, 300 px wide with 168 px
	 * and 144 px heights gives a scale of about 0.857 and a width of 257.
	 */
	private static void setHeaderImageWidth(Configuration configuration, HeaderViewHolder holder)
	{
		if(holder.mTitleView instanceof ImageView)
		{
			//set the image width to keep aspect ratio
			Rect parentRect	= new Rect();
			holder.mRoot.getWindowVisibleDisplayFrame(parentRect);
			int width = parentRect.width();
			Drawable drawable = ((ImageView) holder.mTitleView).getDrawable();
			if(drawable != null)
			{
				//set width based on image
				width = drawable.getIntrinsicWidth();
			}
			
			float scale = 1;
			if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				Resources resources = holder.mTitleView.getResources();
				int portraitHeight = resources.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
				int landscapeHeight = resources.getDimensionPixelSize(R.dimen.action_bar_height_landscape);
				scale = (float)landscapeHeight / (float)portraitHeight;
			}
			holder.mTitleView.getLayoutParams().width  = (int)((float)width * scale);
		}
	}
	
	private static void setPageTitleDisplay(final HeaderViewHolder viewHolder, View title,int pageIcon)
	{
		viewHolder.mRoot.findViewById(R.id.spinner_icon).setVisibility(View.GONE);
		viewHolder.mRoot.findViewById(R.id.description).setVisibility(View.GONE);
		viewHolder.mTitleView = title;
		viewHolder.mBackArea = viewHolder.mRoot.findViewById(R.id.back_area);
		viewHolder.mPageTitle = (TextView) viewHolder.mRoot.findViewById(R.id.title);
		viewHolder.mBackIcon = (ImageView) viewHolder.mBackArea.findViewById(R.id.back_icon);
		
		// A pageIcon of -1 selects the default back arrow for the layout direction; any other
		// value is used as a drawable resource id.
		int resId = pageIcon;
		if(resId == -1)
		{
			resId = viewHolder.mIsRtl ? R.drawable.ic_action_back_rtl : R.drawable.ic_action_back_ltr;
		}
		viewHolder.mBackIcon.setImageResource(resId);
		viewHolder.mAppIcon = viewHolder.mBackArea.findViewById(R.id.icon);
		
		AQuery aqua = new AQuery(viewHolder.mAppIcon);
		// The "icon" drawable is resolved by name at runtime and passed as the fallback image;
		// getIdentifier returns 0 when no such drawable exists.
		int appIconResId = viewHolder.mRoot.getResources().getIdentifier("icon", "drawable", viewHolder.mRoot.getContext().getPackageName());
		aqua.image(Injector.getInstance().inject(IAppData.class).getApplicationIcon(), true, true, 0, appIconResId, new BitmapAjaxCallback() 
		{
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status)
			{
				// A null bitmap leaves whatever the icon view already shows.
				if(bm != null) 
				{
					iv.setImageBitmap(bm);
				}
			}
		});
		
		viewHolder.mBackArea.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// A custom listener fully replaces the default; otherwise a down and up back key
				// pair is dispatched pre-IME from the clicked view, as a hardware back press would
				// be.
				if(viewHolder.mOnBackListener!= null){
				    viewHolder.mOnBackListener.onClick(v);
				}else{
					//simulate hard back key
					v.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					v.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			}
		});
	}
	
	/**
	 * Toggles the header title view against the app icon and page-title pair, so exactly one side
	 * is visible.
	 */
	private static void setTitleVisible(HeaderViewHolder viewHolder, boolean visible)
	{
		viewHolder.mTitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
		viewHolder.mAppIcon.setVisibility(visible ? View.GONE : View.VISIBLE);
		viewHolder.mPageTitle.setVisibility(visible ? View.GONE : View.VISIBLE);		
	}
	
	private static void setPageTitle(HeaderViewHolder viewHolder, String pageTitle)
	{
		setTitleVisible(viewHolder,false);
		if(pageTitle != null) viewHolder.mPageTitle.setText(pageTitle);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.mPageTitle.getLayoutParams();
		// Aligns the page title to the leading side for the direction and centres it vertically;
		// this relies on the title's parent being a FrameLayout.
		lp.gravity = (viewHolder.mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
		
		
		viewHolder.mBackArea.setClickable(true);
	}
	
	private static void setAppHeaderDisplay(HeaderViewHolder viewHolder, View title,int backIcon)
	{
		setPageTitleDisplay(viewHolder, title,backIcon);
		viewHolder.mAppIcon.setVisibility(View.GONE);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.mPageTitle.getLayoutParams();
		lp.gravity = (viewHolder.mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
	}
	
	/**
	 * Public so owners can call it again on configuration changes. A null holder or root is
	 * ignored. The height comes from the orientation's action-bar dimension, and the image width
	 * is recomputed with the same configuration.
	 */
	public static void configureHeaderHeight(HeaderViewHolder viewHolder, Configuration newConfig)
	{
		// set contentView height to header (action bar)
		if(viewHolder != null && viewHolder.mRoot != null)
		{
			int resId = (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) ? R.dimen.action_bar_height_landscape : R.dimen.action_bar_height_portrait;
			viewHolder.mRoot.getLayoutParams().height = viewHolder.mRoot.getResources().getDimensionPixelSize(resId); 
			setHeaderImageWidth(newConfig, viewHolder);
		}
	}
	
}
