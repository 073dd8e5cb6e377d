package com.zalnovio.app.pages.facebook;

/**
 * Stand-in for signing in to Facebook (the SDK's login dialog or the Facebook app, which can't run
 * here): the user is taken as signed in at once, with the access token of the account that the
 * backend stand-in's Facebook API knows (stubs/data/facebook.json). FacebookManager asks it for a
 * token when a like or comment needs a signed-in user.
 */
public class FacebookSignIn {
	private static final String SIGNED_IN_TOKEN = "stand-in-user-token";

	/**
	 * The signed-in user's access token.
	 */
	public static String signIn() {
		return SIGNED_IN_TOKEN;
	}
}
