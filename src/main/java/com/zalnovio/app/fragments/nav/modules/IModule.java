package com.zalnovio.app.fragments.nav.modules;

/**
 * A module of the app definition, kept by its id; the registry builds it from its JSON.
 */
public interface IModule {
	public String getModuleId();
}
