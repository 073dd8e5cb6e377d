/*
 * Drives the app's social pages under Robolectric against a BackendStub that serves one page, then
 * checks what the screen shows and what the stub recorded. Most tests call start with a page id;
 * it launches the app and leaves mBackend set so tearDown can stop it. The helpers find views by
 * their exact shown text. rowWith climbs from the matching TextView to the list's direct child,
 * and clickRow and comment act on that row as a tap would. Waits go through AppDriver.waitFor,
 * given a condition over the texts under app_content.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.stubs.BackendStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The social pages against the backend stand-in, which plays Facebook, Twitter and Instagram:
 * reading the wall, liking and commenting; reading tweets and following a mention; the Instagram
 * grid, a photo's likes and comments and the followers lists.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialPagesTest {
	/**
	 * Stub id of the post shown first on the wall; the stub's likers and comments lists are read
	 * under this key.
	 */
	private static final String POST = "p-zalnovio_1";
	private BackendStub mBackend;

	@After
	public void tearDown() {
		// Null when the test never reached start, or when BackendStub.start threw before the
		// assignment.
		if (mBackend != null) {
			mBackend.stop();
		}
	}

	private ConduitFragAct start(String page) throws Exception {
		// The 0 is the navigation type, the value StartApp passes as nav; the string is the id of
		// the single page served.
		mBackend = BackendStub.start(0, page);
		ConduitFragAct activity = AppDriver.launch();
		AppDriver.waitForApp(activity);
		return activity;
	}

	private static List<String> screen(ConduitFragAct activity) {
		return AppDriver.texts(activity.findViewById(R.id.app_content));
	}

	private static void waitForText(ConduitFragAct activity, String text) {
		// List.contains compares whole view texts, so "2 comments" does not match "12 comments".
		AppDriver.waitFor("\"" + text + "\" on screen", () -> screen(activity).contains(text));
	}

	/**
	 * The shown row (or header) holding the text.
	 */
	private static View rowWith(ConduitFragAct activity, String text) {
		// find gives null when no shown TextView has exactly this text, and the loop below then
		// throws a NullPointerException.
		View row = find(activity.findViewById(R.id.app_content), text);
		// Stops at the view whose parent is the list, so a header and a row are both returned as
		// the list's direct child. With no list above, the cast fails once the parent is no longer
		// a View.
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		return row;
	}

	private static View find(View view, String text) {
		// Only shown views count, so a hidden view with the same text is skipped.
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			// Depth-first in child order; the first match wins.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void clickRow(ConduitFragAct activity, String text) {
		View row = rowWith(activity, text);
		AbsListView list = (AbsListView) row.getParent();
		// This is the adapter position, which counts list headers, so the item listener gets the
		// same position and id a real tap would give.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static void comment(ConduitFragAct activity, String postText, String comment) {
		// Opens the row's comment dialog; the newest AlertDialog is then taken to be that dialog.
		rowWith(activity, postText).findViewById(R.id.facebook_list_item_comment_layout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The first EditText in the dialog's tree takes the text; findEditText does not check
		// visibility.
		findEditText(dialog.getWindow().getDecorView()).setText(comment);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void facebookUserLikesAPostCommentsAndReadsTheComments() throws Exception {
		ConduitFragAct activity = start("facebook");
		String post = "Fresh croissants every morning from 7.";
		waitForText(activity, post);
		assertTrue(screen(activity).containsAll(Arrays.asList("Zalnovio Cafe", "1 likes", "1 comments")));

		// Liking puts "u-dana" next to the existing "u-omer", and the row's label turns to
		// "Unlike".
		rowWith(activity, post).findViewById(R.id.facebook_list_item_like_layout).performClick();
		waitForText(activity, "Unlike");
		assertEquals(Arrays.asList("u-dana", "u-omer"), mBackend.getFacebookLikers(POST));
		assertEquals("Like posted", ShadowToast.getTextOfLatestToast());

		// The new comment goes after the existing one, and the count goes from 1 to 2.
		comment(activity, post, "Lovely!");
		waitForText(activity, "2 comments");
		assertEquals(Arrays.asList("Best in town!", "Lovely!"), mBackend.getFacebookComments(POST));

		// Clicking the row itself opens the post, with its comments and the commenters' names.
		clickRow(activity, post);
		waitForText(activity, "Lovely!");
		assertTrue(screen(activity).containsAll(Arrays.asList("Best in town!", "Omer Katz", "Dana Levi")));
	}

	@Test
	public void facebookRefusesAnEmptyCommentAndUnlikes() throws Exception {
		ConduitFragAct activity = start("facebook");
		String post = "Fresh croissants every morning from 7.";
		waitForText(activity, post);

		// A comment of a single space is refused: a toast reports the failure, the stub keeps its
		// one comment and the count stays at 1.
		comment(activity, post, " ");
		AppDriver.waitFor("the failure toast", () -> "unable to post".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Collections.singletonList("Best in town!"), mBackend.getFacebookComments(POST));
		assertTrue(screen(activity).contains("1 comments"));

		View like = rowWith(activity, post).findViewById(R.id.facebook_list_item_like_layout);
		like.performClick();
		waitForText(activity, "Unlike");
		// A second press on the like control unlikes, which leaves only the like that was there
		// before.
		rowWith(activity, post).findViewById(R.id.facebook_list_item_like_layout).performClick();
		AppDriver.waitFor("the post unliked", () -> !screen(activity).contains("Unlike"));
		assertEquals(Collections.singletonList("u-omer"), mBackend.getFacebookLikers(POST));
	}

	@Test
	public void facebookWallComesInPagesOfTheOverridesSize() throws Exception {
		ConduitFragAct activity = start("facebook");
		String first = "Fresh croissants every morning from 7.";
		waitForText(activity, first);
		ListView wall = (ListView) rowWith(activity, first).getParent();
		// Adapter position of the third post, counted after the headers: with one header this is 1
		// + 2 = 3.
		int third = wall.getHeaderViewsCount() + 2;
		AppDriver.waitFor("the second page", () -> {
			// Each check scrolls to the last item, so the list reaches its end until a post from
			// the next page shows.
			wall.setSelection(wall.getAdapter().getCount() - 1);
			return screen(activity).contains("We are open on holidays too.");
		});
		assertTrue(wall.getAdapter().getItem(third) != null);
	}

	@Test
	public void twitterUserReadsTweetsOpensOneAndItsMention() throws Exception {
		ConduitFragAct activity = start("twitter");
		String tweet = "New menu with @omer: http://zalnovio.example/menu #coffee";
		waitForText(activity, tweet);
		// "1,200" is a count written with a thousands separator. containsAll ignores the repeated
		// name, so the name needs to be on screen only once.
		assertTrue(screen(activity).containsAll(Arrays.asList("Zalnovio Cafe", "@zalnovio", "1,200",
				"Thursday is jazz night", "Zalnovio Cafe")));

		// The page of this tweet shows "Retweeted by".
		clickRow(activity, "Thursday is jazz night");
		waitForText(activity, "Retweeted by");

		// Back to the feed before the other tweet is opened.
		activity.getSupportFragmentManager().popBackStackImmediate();
		waitForText(activity, tweet);
		clickRow(activity, tweet);
		AppDriver.waitFor("the tweet", () -> AppDriver.isShown(activity, R.id.twitter_details_page_description));
		TextView text = activity.findViewById(R.id.twitter_details_page_description);
		assertEquals(tweet, text.getText().toString());
		ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		// The text holds a mention, an address and a hashtag, and three clickable spans are
		// expected.
		assertEquals(3, links.length);
		// Clicking the first span is expected to lead to a screen showing "@omer" and the tweet
		// "Morning #coffee at Zalnovio".
		links[0].onClick(text);
		waitForText(activity, "Morning #coffee at Zalnovio");
		assertTrue(screen(activity).contains("@omer"));
	}

	@Test
	public void twitterWithoutAnOverrideOfAVersionTheAppHasLoadsNoTweets() throws Exception {
		mBackend = BackendStub.start(0, "twitter");
		// Set before launch, so the app meets the changed version on its first load of the feed.
		mBackend.setOverrideVersion("CMS_TWITTER_USER_GET", 3);
		ConduitFragAct activity = AppDriver.launch();
		AppDriver.waitForApp(activity);
		// The feed's request fails, and the list offers to reload.
		waitForText(activity, "The app could not load");
		assertFalse(screen(activity).contains("Thursday is jazz night"));
	}

	@Test
	public void instagramUserOpensAPhotoItsLikesCommentsAndFollowers() throws Exception {
		ConduitFragAct activity = start("instagram");
		waitForText(activity, "followers");
		// The "2" and "1" match the followers and following lists checked at the end: omer and
		// dana, then omer alone.
		assertTrue(screen(activity).containsAll(Arrays.asList("Zalnovio Cafe", "2", "1", "photos", "following")));

		// The list that holds the profile header is the photo grid itself.
		AbsListView grid = (AbsListView) rowWith(activity, "followers").getParent();
		AppDriver.waitFor("the photos", () -> grid.getAdapter().getCount() > 3);
		int photo = 0;
		// Skips the leading positions whose adapter item is null; the first non-null one is taken
		// as a photo.
		while (grid.getAdapter().getItem(photo) == null) {
			photo++;
		}
		// No row view is passed, and the position also serves as the id.
		grid.performItemClick(null, photo, photo);
		waitForText(activity, "Latte art");
		assertTrue(screen(activity).containsAll(Arrays.asList("Zalnovio Cafe", "2", "likes", "1", "comments")));

		activity.findViewById(R.id.likes_text).performClick();
		waitForText(activity, "Omer Katz");
		assertTrue(screen(activity).containsAll(Arrays.asList("omer", "dana", "Dana Levi")));
		// Back from the likers to the photo before its comments are opened.
		activity.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.waitFor("the photo", () -> AppDriver.isShown(activity, R.id.comments_text));
		activity.findViewById(R.id.comments_text).performClick();
		waitForText(activity, "So pretty");

		// Two pops, comments then photo, lead back to the grid.
		activity.getSupportFragmentManager().popBackStackImmediate();
		activity.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.waitFor("the grid", () -> AppDriver.isShown(activity, R.id.followers));
		activity.findViewById(R.id.followers).performClick();
		AppDriver.waitFor("the followers", () -> screen(activity).containsAll(Arrays.asList("omer", "dana")));
		activity.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.waitFor("the grid", () -> AppDriver.isShown(activity, R.id.following));
		activity.findViewById(R.id.following).performClick();
		AppDriver.waitFor("the followed", () -> screen(activity).contains("omer") && !screen(activity).contains("dana"));
	}
}
