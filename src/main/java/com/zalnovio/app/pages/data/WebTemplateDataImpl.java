package com.zalnovio.app.pages.data;

import com.zalnovio.app.pages.web_page.data.WebPageDataImpl;

import org.json.JSONObject;

/**
 * The data of a page whose type the app has no class for: the backend renders such a page as a
 * web template, so it is read like a web page, each content's link pointing at the rendered
 * template.
 */
public class WebTemplateDataImpl extends WebPageDataImpl {

	/**
	 * Reads the json exactly as a web page does and adds nothing of its own.
	 */
	public WebTemplateDataImpl(JSONObject json) {
		super(json);
	}
}
