package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer the sliding-menu navigation wraps around the app container
 * (NavigationImplementationSlidingMenu): the content goes in as child 0 and the menu as child 1,
 * with the menu's gravity set on its layout params. It behaves as the stock DrawerLayout.
 */
public class ComoDrawerLayout extends DrawerLayout {

	/**
	 * Only the constructors are defined, so every behaviour, child gravity and opening included,
	 * comes from DrawerLayout.
	 */
	public ComoDrawerLayout(Context context) {
		super(context);
	}

	public ComoDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComoDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
