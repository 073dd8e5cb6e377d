package com.zalnovio.appx.analytics;

import java.util.LinkedHashMap;

/**
 * Stand-in for the event properties of the app maker's analytics library, which can't be had.
 * The properties of one tracked event, by name; each put returns this for chaining.
 */
public class Properties extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public static final String KEY_CATEGORY = "category";
    public static final String KEY_LABEL = "label";
    public static final String KEY_NON_INTERACTION = "nonInteraction";

    public Properties putCategory(String category) {
        put(KEY_CATEGORY, category);
        return this;
    }

    public Properties putLabel(String label) {
        put(KEY_LABEL, label);
        return this;
    }

    /**
     * Marks an event that the user did not cause directly.
     */
    public Properties putNonInteraction(boolean nonInteraction) {
        put(KEY_NON_INTERACTION, nonInteraction);
        return this;
    }
}
