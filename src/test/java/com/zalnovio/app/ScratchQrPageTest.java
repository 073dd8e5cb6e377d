/*
 * Drives the scratch card page and the QR scanner page in Robolectric against a BackendStub. open
 * starts the stub on one page, registers media info for any source, and launches the app. unlock
 * then fixes the stub's draw, opens the code screen and types a code until the card shows, and
 * scratch drags across it. Scanning runs QRScannerActivity by hand: scan takes the intent the page
 * started for a result, gives QRCamera a PNG made by qrPicture or picture, builds the scanner, and
 * feeds its result back to the page. The picture is static state in QRCamera and is cleared after
 * each test.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalnovio.app.pages.qrcode.QRScannerActivity;
import com.zalnovio.devicestub.QRCamera;
import com.zalnovio.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The scratch card page (unlock with a typed or scanned code, scratch, win or lose, redeem, the
 * prize list) and the QR scanner page, the camera showing pictures made here with ZXing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScratchQrPageTest {
	private BackendStub mBackend;
	private ConduitFragAct mActivity;

	private void open(String page) throws Exception {
		mBackend = BackendStub.start(0, page);
		// Every media source gets a MediaInfo with a duration of 100 ms and no preparation delay,
		// so the page's media player can prepare under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		mActivity = AppDriver.launch();
		AppDriver.waitForApp(mActivity);
	}

	@After
	public void tearDown() {
		// QRCamera's picture is static, so it is reset here to keep one test's picture from
		// reaching the next.
		QRCamera.setPicture(null);
		mBackend.stop();
	}

	@Test
	public void winningCardIsRedeemedWithTheStoreCode() throws Exception {
		// As these tests assert, a draw of 0.05 wins the coffee, 0.3 the cake and 0.9 nothing; the
		// stub's draw is fixed, so the outcome is the same on every run.
		unlock(0.05, "SUN1");
		scratch();
		waitForText("You won!");
		assertTrue(texts().contains("A free coffee"));
		mActivity.findViewById(R.id.redeem_button).performClick();
		// After redeem the code screen comes back; the store code is only typed, with no button
		// pressed, and the page goes on to the redeemed screen.
		typeCode("GIFT");
		AppDriver.waitFor("the prize redeemed", () -> AppDriver.isShown(mActivity, R.id.continue_button));
		assertTrue(texts().contains("Prize redeemed"));
		// Exactly one redemption is recorded, for the prize just won.
		List<JSONObject> redemptions = mBackend.getScratch().getRedemptions();
		assertEquals(1, redemptions.size());
		assertEquals("coffee", redemptions.get(0).getString("prize"));
		mActivity.findViewById(R.id.continue_button).performClick();
		waitForText("Thank you!");
	}

	@Test
	public void savedPrizeIsRedeemedFromThePrizeList() throws Exception {
		unlock(0.3, "SUN1");
		scratch();
		waitForText("A slice of cake");
		// Saving for later leads to the prize list instead of redeeming.
		mActivity.findViewById(R.id.save_for_later_text).performClick();
		AppDriver.waitFor("the prize list", () -> AppDriver.isShown(mActivity, R.id.prizes_list));
		assertTrue(texts().containsAll(List.of("My prizes", "A slice of cake")));
		ListView prizes = mActivity.findViewById(R.id.prizes_list);
		// Row 0 is the saved cake; clicking it leads to the same code screen used for redeeming at
		// once.
		prizes.performItemClick(prizes.getChildAt(0), 0, 0);
		typeCode("GIFT");
		AppDriver.waitFor("the prize redeemed", () -> AppDriver.isShown(mActivity, R.id.continue_button));
		assertEquals("cake", mBackend.getScratch().getRedemptions().get(0).getString("prize"));
	}

	@Test
	public void scannedCodeUnlocksTheCard() throws Exception {
		open("scratch");
		// The draw is set after open, since getScratch belongs to the stub that open started.
		mBackend.getScratch().setDraw(0.05);
		openCodeScreen();
		// scan presses the page's QR button, and the stub records the scanned code as the play's
		// code.
		scan(qrPicture("SUN2"));
		AppDriver.waitFor("the card", () -> AppDriver.isShown(mActivity, R.id.scratch_view));
		assertEquals("SUN2", mBackend.getScratch().getPlays().get(0).getString("code"));
	}

	@Test
	public void lostCardOffersNoPrize() throws Exception {
		unlock(0.9, "SUN3");
		scratch();
		waitForText("Sorry!");
		assertTrue(texts().contains("No prize this time"));
		assertFalse(AppDriver.isShown(mActivity, R.id.redeem_button));
		assertFalse(AppDriver.isShown(mActivity, R.id.save_for_later_text));
		// A lost play is recorded with no prize field at all.
		assertFalse(mBackend.getScratch().getPlays().get(0).has("prize"));
	}

	@Test
	public void wrongCodesAreRefused() throws Exception {
		open("scratch");
		openCodeScreen();
		typeCode("NOPE");
		// Two seconds of main-looper time are run so the page can act on the refused code; the
		// field must then be empty and still on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppDriver.waitFor("the code cleared", () -> password().getText().length() == 0);
		assertTrue(AppDriver.isShown(mActivity, R.id.password));

		// The redeem code with no prize won, scanned: an error dialog.
		scan(qrPicture("GIFT"));
		// The error comes as an AlertDialog whose message is compared in full.
		AppDriver.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("This code is not valid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Neither wrong code left a play or a redemption in the stub.
		assertTrue(mBackend.getScratch().getPlays().isEmpty());
		assertTrue(mBackend.getScratch().getRedemptions().isEmpty());
	}

	@Test
	public void scannerPageShowsTheLinkFoundAndOpensIt() throws Exception {
		open("qrscanner");
		// The scanned text is a link on the stub's own base URL, later checked as the page's text
		// and the started intent's extra.
		String link = mBackend.getBaseUrl() + "/web/about.html";
		AppDriver.waitFor("the scan button", () -> AppDriver.isShown(mActivity, R.id.button_with_image_container));
		mActivity.findViewById(R.id.button_with_image_container).performClick();
		scan(qrPicture(link));
		AppDriver.waitFor("the link", () -> texts().contains(link));
		assertTrue(texts().contains("Found:"));
		mActivity.findViewById(R.id.openLinkLinearLayout).performClick();
		Intent browser = shadowOf(mActivity).getNextStartedActivity();
		// The link is passed in the custom-tabs URL extra rather than as the intent's data.
		assertEquals(link, browser.getStringExtra("saschpe.android.customtabs.extra.URL"));
	}

	@Test
	public void pictureWithNoCodeKeepsScanning() throws Exception {
		open("qrscanner");
		AppDriver.waitFor("the scan button", () -> AppDriver.isShown(mActivity, R.id.button_with_image_container));
		mActivity.findViewById(R.id.button_with_image_container).performClick();
		// The request is taken here directly and not through scan, because scan asserts that the
		// scanner finishes.
		ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
		// A new TYPE_INT_RGB image is all black, so this 120 by 120 picture holds no code.
		QRCamera.setPicture(picture(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)));
		QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, request.intent).setup().get();
		assertFalse(scanner.isFinishing());
		assertTrue(AppDriver.texts(scanner.findViewById(android.R.id.content)).contains("No code found. Point the camera at a QR code."));
		scanner.onBackPressed();
		// Back with no code found ends the scanner with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
	}

	private void unlock(double draw, String code) throws Exception {
		// Each call starts a fresh stub through open, so unlock has to be a test's first step.
		open("scratch");
		mBackend.getScratch().setDraw(draw);
		openCodeScreen();
		typeCode(code);
		AppDriver.waitFor("the card", () -> AppDriver.isShown(mActivity, R.id.scratch_view));
	}

	private void openCodeScreen() {
		// The card's title is awaited first so the main image is on screen before it is clicked.
		AppDriver.waitFor("the card", () -> texts().contains("Summer scratch card"));
		mActivity.findViewById(R.id.scratch_main_image).performClick();
		AppDriver.waitFor("the code screen", () -> AppDriver.isShown(mActivity, R.id.password));
	}

	private void typeCode(String code) {
		// Waits on every call, since after redeem or a list click the code screen may not be up
		// yet.
		AppDriver.waitFor("the code screen", () -> AppDriver.isShown(mActivity, R.id.password));
		password().setText(code);
	}

	/**
	 * The code field used by typeCode and by the wrong-code test's wait.
	 */
	private EditText password() {
		return mActivity.findViewById(R.id.password);
	}

	/**
	 * Scratches across the whole card and past its edges.
	 */
	private void scratch() {
		// One stroke runs diagonally from 10 px above and left of the card to 10 px past its
		// bottom-right corner, with events 10 ms apart.
		View card = mActivity.findViewById(R.id.scratch_view);
		long now = SystemClock.uptimeMillis();
		card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -10, -10, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, card.getWidth() + 10, card.getHeight() + 10, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, card.getWidth() + 10, card.getHeight() + 10, 0));
	}

	/**
	 * Runs the scanner the page started with this picture before the camera, and hands its result
	 * back.
	 */
	private void scan(File picture) {
		View qrButton = mActivity.findViewById(R.id.qr_button_container);
		// On the scratch code screen the scanner starts from this button; on the scanner page the
		// caller has already pressed the scan button, and findViewById may give null there.
		if (qrButton != null && qrButton.isShown()) {
			qrButton.performClick();
		}
		// The page must already have started an activity for a result.
		ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
		QRCamera.setPicture(picture);
		QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, request.intent).setup().get();
		// The scanner found a code and finished during setup, so its result code and intent are
		// ready to hand back under the original request intent.
		assertTrue(scanner.isFinishing());
		shadowOf(mActivity).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	private static File qrPicture(String text) throws Exception {
		// ZXing gives a 200 by 200 matrix; each set bit becomes a black pixel and each clear bit a
		// white one.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		return picture(image);
	}

	private static File picture(BufferedImage image) throws Exception {
		// A temp PNG, removed when the JVM exits, since QRCamera takes a File.
		File file = File.createTempFile("qrcode", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file;
	}

	private void waitForText(String text) {
		// The awaited text also serves as the wait's description.
		AppDriver.waitFor(text, () -> texts().contains(text));
	}

	private List<String> texts() {
		// Reads only app_content, not the whole window.
		return AppDriver.texts(mActivity.findViewById(R.id.app_content));
	}
}
