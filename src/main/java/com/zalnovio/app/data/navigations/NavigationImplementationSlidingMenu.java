/*
 * Wraps the activity's app_container in a DrawerLayout and adds a side menu that lists the app
 * pages. The menu opens from the right or from the left depending on the RTL setting.
 * createNavigationLayout builds the drawer and must run first; applicationLoaded then wires the
 * home button and opens the initial page through mHandler, and the other callbacks use
 * mSlidingMenu only when it is non-null. Menu clicks are passed to the NavigationListener. Drawer
 * sliding fades the page environment, and with exit method 2 the back key opens the drawer.
 */
package com.zalnovio.app.data.navigations;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.fragments.nav.SlidingMenuAdapter;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.views.ComoDrawerLayout;

import org.json.JSONObject;

public class NavigationImplementationSlidingMenu extends NavigationProviderImpl.NavigationImplementationBase implements DrawerLayout.DrawerListener{

    /**
     * Static and not final; mPrevPage copies it minus one when each instance is created, so a
     * value set later does not reach instances that already exist.
     */
    public static int INIT_PAGE_INDEX;
    private static final String TAG = "NavigationImplementationSlidingMenu";

	private DrawerLayout mSlidingMenu;
	private int mDrawerGravity;
	private Handler mHandler;
	private NavigationListener mListener;

	private int mPrevPage = INIT_PAGE_INDEX - 1;
	
	public NavigationImplementationSlidingMenu(int nav, JSONObject metaObj){
		super(nav, metaObj);
		// Makes the back key open a closed drawer by default; see handleBackPressed.
		setExitMethod(2);
	}
	
	@Override
	public void createNavigationLayout(final FragmentActivity activity, final NavigationListener navListener, int current_page) {
		mListener = navListener;
		final boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		mDrawerGravity = isRtl ? Gravity.RIGHT : Gravity.LEFT;
        mSlidingMenu = new ComoDrawerLayout(activity);
		mSlidingMenu.setDrawerListener(this);
		View rootChild = activity.findViewById(R.id.app_container);
		ViewParent parent = rootChild.getParent();
		
		// The content must be moved into the drawer as child 0 before the menu is added as child
		// 1, and onConfigurationChange relies on that index. If the parent is not a ViewGroup, the
		// drawer is never attached.
		if (parent instanceof ViewGroup) {
			ViewGroup parentGroup = (ViewGroup) parent;
			parentGroup.addView(mSlidingMenu);
			parentGroup.removeView(rootChild);
			mSlidingMenu.addView(rootChild, 0);
		}

		final int item_sliding_menu_layout = isRtl ? R.layout.sliding_menu_list_item_view_rtl :
                R.layout.sliding_menu_list_item_view_ltr;
		final LayoutInflater inflater = activity.getLayoutInflater();
		final View root = inflater.inflate(isRtl ? R.layout.sliding_menu_list_layout_rtl : R.layout.sliding_menu_list_layout_ltr, mSlidingMenu, false);
		
		final SlidingMenuAdapter adapter = new SlidingMenuAdapter(item_sliding_menu_layout,
                Injector.getInstance().inject(IAppData.class).getPages());

		setSlidingMenuHeader(root);

        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The highlight moves only if the listener accepts the page; otherwise the previous page
        // is re-selected. The drawer closes in both cases.
        adapter.setOnItemClickListener(page -> {
            if (mListener.onPageClicked(page))
                mPrevPage = page;
            adapter.selectItem(mPrevPage);
            mSlidingMenu.closeDrawer(mDrawerGravity);
        });
        recyclerView.setAdapter(adapter);

		LayoutApplier.getInstance().applyColors(root);
		
		mSlidingMenu.addView(root, 1);
		final DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) root.getLayoutParams();
		layoutParams.gravity = mDrawerGravity;
		layoutParams.width = getSlidingMenuWidth(activity);
		root.setLayoutParams(layoutParams);
		
		// Message 0 opens INIT_PAGE_INDEX and is sent from applicationLoaded.
		mHandler = new Handler(new Handler.Callback() {			
			@Override
			public boolean handleMessage(Message msg) {
			    if (msg.what == 0)
				    mListener.onPageClicked(INIT_PAGE_INDEX);
				return true;
			}
		});
		
		root.findViewById(R.id.button_info).setOnClickListener(v -> {
            Utils.Navigation.openInfoFragment(activity, false, true);
            // Passing -1 clears the highlight, since the info screen is not in the page list.
            adapter.selectItem(-1);
            mSlidingMenu.closeDrawer(mDrawerGravity);
        });
	}
	
	@Override
	public void handleBackIcon(ImageView imageView, int icon) {
		// Only icon 0 is replaced with the drawer icon, and its horizontal padding is removed.
		if (icon == 0) {
			int padB = imageView.getPaddingBottom();
			int padT = imageView.getPaddingTop();
			imageView.setImageResource(R.drawable.ic_drawer);
			imageView.setPadding(0, padT, 0, padB);
		}
	}

	@Override
	public void setExitMethod(int method) {
		// Values other than 0, 1 or 2 are ignored, which leaves the current method as it was.
		switch (method) {
		case 0:
		case 1:
		case 2:
			this.mExitMethod = method;
			break;
		}
	}
	
	@Override
	public int getDefaultExitMethod() {
		return 2;
	}

	@Override
	public void onConfigurationChange(FragmentActivity activity, Configuration newConfig) {
		super.onConfigurationChange(activity, newConfig);
		if (mSlidingMenu != null) {
			// Child 1 is the menu panel added in createNavigationLayout; its width is recomputed
			// for the new screen size.
			mSlidingMenu.getChildAt(1).getLayoutParams().width = getSlidingMenuWidth(activity);
		}
	}

	@Override
	public void applicationLoaded() {
		super.applicationLoaded();
		if (mSlidingMenu != null) {
            Injector.getInstance().inject(IPageEnvironment.class).setHomeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenu();
                }
            });
			try {
				mHandler.sendEmptyMessage(0);
			} catch (Throwable e) {
                Utils.Log.w(TAG, "applicationLoaded", e);
			}
		}
	}
	
	private void toggleMenu() {
		if (mSlidingMenu.isDrawerOpen(mDrawerGravity)) {
			mSlidingMenu.closeDrawer(mDrawerGravity);
		} else {
			mSlidingMenu.openDrawer(mDrawerGravity);
		}
	}
	
	@Override
	public boolean performNavigationAnimation() {
		if (mSlidingMenu != null) {
			// Opens the drawer and closes it 1400 ms later. The method returns true whether or not
			// a drawer exists.
			Handler h = new Handler(mSlidingMenu.getHandler().getLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						mSlidingMenu.openDrawer(mDrawerGravity);
						break;
					case 1:
						mSlidingMenu.closeDrawer(mDrawerGravity);
						break;
					}
					return true;
				}
			});
			h.sendEmptyMessage(0);
			h.sendEmptyMessageDelayed(1, 1400);
		}
		return true;
	}
	
	private void setSlidingMenuHeader(View root) {
        IAppData.IHeader header = Injector.getInstance().inject(IAppData.class).getApplicationHeader();
		AQuery aq = new AQuery(root);
		final AQuery headerText = aq.find(R.id.header_text);
		final AQuery headerImage = aq.find(R.id.header_img);
		// Type 0 shows text and type 1 shows a downloaded image; any other type leaves both views
		// as they were inflated.
		switch (header.getType()) {
		case 0: 
			headerImage.gone();
			headerText.visible().text(header.getContent());
			break;
		case 1:
			headerText.gone();
			headerImage.visible();
			headerImage.image(header.getImageUrl(), false, true, 400, 0, new BitmapAjaxCallback() {
				@Override
                protected void callback(String url, ImageView iv, Bitmap bmp, AjaxStatus status) {
                    super.callback(url, iv, bmp, status);
					if (iv != null) {
						// The bitmap is rescaled to the portrait action-bar height.
						iv.setImageBitmap(Utils.Images.scaleImage(bmp, -1, iv.getResources().getDimensionPixelSize(R.dimen.action_bar_height_portrait), true));
					}
                }
			});
			break;
		}		
	}
	
	private int getSlidingMenuWidth(FragmentActivity activity) {
		final DisplayMetrics dm = new DisplayMetrics();
		final Point screenDimension = Utils.UI.getScreenDimensions(activity, null, dm);
		final int width;
		
		// Tablets get 2.5 inches of width: an xdpi of 320 gives 800 px. Phones get 80% of the
		// shorter screen side: 1080×1920 gives 864 px.
		if (DeviceSettings.isTablet()) {
			final float xdpi = dm.xdpi;
			width = (int) (2.5 * (double) xdpi);
		}
		else {
			int lower = screenDimension.x < screenDimension.y ? screenDimension.x : screenDimension.y;
			width = (int) (0.8f * lower);
		}
		return width;
	}

	@Override
	public boolean handleBackPressed(Context context) {
		if (mSlidingMenu != null) {
			if (mExitMethod == 2) {
				// Back first opens a closed drawer. If the drawer is already open, or the exit
				// method is not 2, handling falls through to the base class.
				if (!mSlidingMenu.isDrawerOpen(mDrawerGravity)) {
					mSlidingMenu.openDrawer(mDrawerGravity);
					return true;
				}
			}
		}
		return super.handleBackPressed(context);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		// The page fades as the drawer opens; a slide offset of 0.25 gives alpha 0.75. Older API
		// levels instead toggle the enabled state in onDrawerOpened and onDrawerClosed.
		if (Build.VERSION.SDK_INT >= 11) {
			final float alpha = 1f - slideOffset;
            Injector.getInstance().inject(IPageEnvironment.class).setEnable(alpha);
		}
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		if (Build.VERSION.SDK_INT < 11) {
            Injector.getInstance().inject(IPageEnvironment.class).setEnable(false);
		}
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		if (Build.VERSION.SDK_INT < 11) {
            Injector.getInstance().inject(IPageEnvironment.class).setEnable(true);
		}
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		
	}

	@Override
	public int getDefaultHeaderDisplayType() {
		return 1;
	}

	@Override
	public int getDefaultAnimationMethod() {
		return 2;
	}
}
