package com.zalnovio.app.views;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Moves a view vertically for platforms whose views have no translation of their own (before
 * API 11); one proxy per view.
 */
public final class AnimatorProxy {

	/**
	 * Keys are weak and each proxy holds its view only weakly, so an entry does not keep its view
	 * alive.
	 */
	private static final WeakHashMap<View, AnimatorProxy> PROXIES = new WeakHashMap<View, AnimatorProxy>();

	private final WeakReference<View> mView;
	private float mTranslationY;

	public static AnimatorProxy wrap(View view) {
		AnimatorProxy proxy = PROXIES.get(view);
		if (proxy == null) {
			proxy = new AnimatorProxy(view);
			PROXIES.put(view, proxy);
		}
		return proxy;
	}

	private AnimatorProxy(View view) {
		mView = new WeakReference<View>(view);
	}

	public float getTranslationY() {
		return mTranslationY;
	}

	/**
	 * Offsets the view by the change from the last translation.
	 */
	public void setTranslationY(float translationY) {
		View view = mView.get();
		// Once the view is collected, calls do nothing and the stored value stays.
		if (view != null && mTranslationY != translationY) {
			// Both values are rounded before subtracting, so whole-pixel moves do not drift. For
			// example, 0 → 0.6 → 1.2 moves 1 px, then 0 px.
			view.offsetTopAndBottom(Math.round(translationY) - Math.round(mTranslationY));
			mTranslationY = translationY;
			view.invalidate();
		}
	}
}
