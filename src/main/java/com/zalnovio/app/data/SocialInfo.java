/*
 * Holds the texts used to share one item and fills missing ones from related fields. build copies
 * ten string fields from a JSON response, and the other constructors take a single string or a
 * ShareInfo. Email body and Facebook description fall back to the short description, and Twitter
 * title and email subject fall back to the title. The dialog title falls back to a localized
 * string.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.core.Injector;

import org.json.JSONObject;

public class SocialInfo {

	public static final String TITLE_KEY = "title";
	public static final String SHORT_DESC_KEY = "shortDesc";
	public static final String DIALOG_TITLE_KEY = "dialogTitle";
	public static final String IMAGE_URL_KEY = "imageUrl";
	public static final String URL_KEY = "url";
	public static final String EMAIL_SUBJECT_KEY = "emailSubject";
	public static final String EMAIL_BODY_KEY = "emailBody";
	public static final String TWITTER_TITLE_KEY = "twitterTitle";
	public static final String TWITTER_FROM_KEY = "twitterFrom";
	public static final String FB_DESC_KEY = "fbDesc";

	private String title;
	private String shortDesc;
	private String dialogTitle;
	private String imageUrl;
	private String url;
	private String emailSubject;
	private String emailBody;
	private String twitterTitle;
	private String twitterFrom;
	private String fbDesc;

	/**
	 * Returns null for a null response, so callers must check the result before use.
	 */
	public static SocialInfo build(JSONObject response) {
		SocialInfo result = null;
		if (response != null) {
			result = new SocialInfo();
			result.title = ParseUtils.getStringValueNotNull(response, TITLE_KEY, null);
			result.shortDesc = ParseUtils.getStringValueNotNull(response, SHORT_DESC_KEY, null);
			result.dialogTitle = ParseUtils.getStringValueNotNull(response, DIALOG_TITLE_KEY, null);
			result.imageUrl = ParseUtils.getStringValueNotNull(response, IMAGE_URL_KEY, null);
			result.url = ParseUtils.getStringValueNotNull(response, URL_KEY, null);
			result.emailSubject = ParseUtils.getStringValueNotNull(response, EMAIL_SUBJECT_KEY, null);
			result.emailBody = ParseUtils.getStringValueNotNull(response, EMAIL_BODY_KEY, null);
			result.twitterTitle = ParseUtils.getStringValueNotNull(response, TWITTER_TITLE_KEY, null);
			result.twitterFrom = ParseUtils.getStringValueNotNull(response, TWITTER_FROM_KEY, null);
			result.fbDesc = ParseUtils.getStringValueNotNull(response, FB_DESC_KEY, null);
		}
		return result;
	}
	
	public String getTwitterFrom() {
		return twitterFrom;
	}

	/**
	 * The one string serves as both title and URL, so getTwitterTitle and getEmailSubject also
	 * return it.
	 */
	public SocialInfo(String title) {
		this.title = title;
		this.url = title;
	}

	
	/**
	 * imageUrl stays null because only text fields are copied from the ShareInfo.
	 */
	public SocialInfo(ShareInfo shareInfo) {
		this.title = shareInfo.getTitle();
		this.shortDesc = shareInfo.getShortDescription();
		this.dialogTitle = shareInfo.getDialogTitle();
		this.imageUrl = null;
		this.url = shareInfo.getUrl();
		this.emailSubject = shareInfo.getEmailSubject();
		this.emailBody = shareInfo.getEmailBody();
		this.twitterTitle = shareInfo.getTwitterTitle();
		this.twitterFrom = shareInfo.getTwitterFrom();
		this.fbDesc = shareInfo.getFacebookDescription();
	}
	
	/**
	 * All fields start null, so every getter returns null until a setter runs.
	 */
	public SocialInfo() {
		
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * For example, with emailBody null and shortDesc "Great read", this returns "Great read".
	 */
	public String getEmailBody() {
		return this.emailBody == null ? this.shortDesc : this.emailBody;
	}
	
	public String getTwitterTitle() {
		return this.twitterTitle == null ? this.title : this.twitterTitle;
	}
	
	public String getFbDesc() {
		return this.fbDesc == null ? this.shortDesc : this.fbDesc;
	}
	
	public String getEmailSubject() {
		return this.emailSubject == null ? this.title : this.emailSubject;
	}

	public String getUrl() {
		return url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getDialogTitle(JSONObject dictionary) {
		// The dictionary is used only when no explicit dialog title is set, for the localized
		// default.
		return this.dialogTitle == null ? Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$TitleShareVia}", dictionary, null)
				: this.dialogTitle;
	}
	
	public String getShortDesc() {
		return shortDesc;
	}
	
	/**
	 * Setting a field back to null brings back its getter's fallback, where one exists.
	 */
	public void setTwitterFrom(String twitterFrom) {
		this.twitterFrom = twitterFrom;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}
	
	public void setTwitterTitle(String twitterTitle) {
		this.twitterTitle = twitterTitle;
	}
	
	public void setFbDesc(String fbDesc) {
		this.fbDesc = fbDesc;
	}
	
	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}
	
	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}
}
