package com.zalnovio.app.data;

/**
 * Share texts as a content gives them; SocialInfo can be built from one.
 */
public interface ShareInfo {
	public String getTitle();
	public String getShortDescription();
	public String getDialogTitle();
	public String getUrl();
	/**
	 * Each share channel has its own fields. For email these are a subject and a body.
	 */
	public String getEmailSubject();
	public String getEmailBody();
	public String getTwitterTitle();
	public String getTwitterFrom();
	public String getFacebookDescription();
}
