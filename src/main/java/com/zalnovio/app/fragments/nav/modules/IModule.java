package com.zalnovio.app.fragments.nav.modules;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

/**
 * A module of the app definition, kept by its id; the registry builds it from its JSON. A
 * navigation shows it through its view.
 */
public interface IModule {
	public String getModuleId();

	/**
	 * Builds the module's view for the given container and reading direction.
	 */
	public View getView(FragmentActivity activity, ViewGroup container, boolean isRtl);
}
