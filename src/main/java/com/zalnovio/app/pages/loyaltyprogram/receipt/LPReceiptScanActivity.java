/*
 * Screen for sending a new receipt. On create it takes a picture through ReceiptCamera, shows it
 * and saves it as a JPEG in the cache directory, then builds a mandatory decimal amount field. The
 * send button stays disabled until the amount is valid. Sending builds an LPReceiptDetails from
 * the image path, the amount and the current time in seconds, and hands it to LPReceiptUtil for
 * the page from the pageId extra, with the access token of the loyalty page in focus. Success sets
 * RESULT_OK and closes; failure re-enables the button and shows a translated toast.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.controls.IControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.devicestub.ReceiptCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Takes the receipt's picture from the camera, asks for its amount and sends it; once the server
 * accepts it the screen closes with RESULT_OK.
 */
public class LPReceiptScanActivity extends FragmentActivity
{
	private static final String TAG = "LPReceiptScanActivity";
	/**
	 * Translation keys of the screen's texts, resolved through Utils.Strings.
	 */
	private static final String LMS_TITLE = "{$LoyaltyProgramReceiptTitle}";
	private static final String LMS_AMOUNT_HINT = "{$LoyaltyProgramReceiptAmount}";
	private static final String LMS_SEND = "{$LoyaltyProgramReceiptSend}";
	private static final String LMS_SEND_FAILED = "{$LoyaltyProgramReceiptSendFailed}";

	/**
	 * Comes from the pageId extra of the starting intent and picks the LPReceiptUtil instance, so
	 * the waiting receipt is kept per page.
	 */
	private String mPageId;
	private String mImagePath;
	private InputTextControl mAmountControl;
	private TextView mSendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loyalty_program_receipt_scan);
		mPageId = getIntent().getStringExtra("pageId");

		Utils.Strings.setTranslatedString((TextView) findViewById(R.id.title), LMS_TITLE, null);

		// The call returns the picture directly; it is shown and saved before the amount field is
		// built.
		Bitmap picture = ReceiptCamera.takePicture(this);
		((ImageView) findViewById(R.id.receipt_image)).setImageBitmap(picture);
		// A null path, after a failed save, still lets the receipt be sent, with no image in the
		// body.
		mImagePath = savePicture(picture);

		mAmountControl = (InputTextControl) findViewById(R.id.amount_control);
		// Subtype, mandatory flag and caption have to be set before createControl, which builds
		// the field from them.
		mAmountControl.setSubType(IControl.SubType.NUMBER_DECIMAL);
		mAmountControl.setMandatory(true);
		mAmountControl.setCaption(Utils.Strings.getTranslatedText(LMS_AMOUNT_HINT, null, null));
		mAmountControl.createControl(getLayoutInflater(), Injector.getInstance().inject(IAppData.class).isRtl());
		mAmountControl.setOnTextEditListener(new InputTextControl.OnTextEditListener()
		{
			@Override
			public void afterTextChanged(String text)
			{
				// isValid(false) checks without marking the field, so no error shows while the
				// user is still typing.
				mSendButton.setEnabled(mAmountControl.isValid(false));
			}
		});

		mSendButton = (TextView) findViewById(R.id.send_button);
		Utils.Strings.setTranslatedString(mSendButton, LMS_SEND, null);
		// Disabled at start because the mandatory amount is empty.
		mSendButton.setEnabled(false);
		mSendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendReceipt();
			}
		});
		LayoutApplier.getInstance().applyColors(findViewById(android.R.id.content));
	}

	private String savePicture(Bitmap picture)
	{
		// The time in milliseconds in the name keeps pictures taken at different moments apart.
		File file = new File(getCacheDir(), "receipt_" + System.currentTimeMillis() + ".jpg");
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				// JPEG at quality 80; the stream is closed in finally even if compress throws.
				picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
			finally
			{
				out.close();
			}
			return file.getAbsolutePath();
		}
		catch (IOException e)
		{
			Utils.Log.e(TAG, "Failed to keep the receipt's picture", e);
			return null;
		}
	}

	private void sendReceipt()
	{
		// isValid(true) shows the user what is wrong with the amount.
		if (!mAmountControl.isValid(true))
		{
			return;
		}
		// Disabled while the upload runs, so a second tap cannot send the same receipt twice.
		mSendButton.setEnabled(false);
		// The amount field is of subtype NUMBER_DECIMAL, and its text is parsed as a double.
		double amount = Double.parseDouble(mAmountControl.getSelectedText());
		// The capture time is in seconds: milliseconds divided by 1000 with integer division, so
		// 12,345,678 ms gives 12,345.
		LPReceiptDetails receipt = new LPReceiptDetails(mImagePath, amount, System.currentTimeMillis() / 1000);
		LPReceiptUtil.getInstance(this, mPageId).uploadReceipt(receipt, getAccessToken(), new CallBack<JSONObject>()
		{
			@Override
			public void success(JSONObject result)
			{
				// RESULT_OK tells the screen that opened this one that the receipt was accepted.
				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void fail(String error)
			{
				// The button comes back so the user can try again; LPReceiptUtil still keeps the
				// receipt as waiting.
				mSendButton.setEnabled(true);
				Toast toast = Toast.makeText(LPReceiptScanActivity.this, Utils.Strings.getTranslatedText(LMS_SEND_FAILED, null), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * The access token of the loyalty page in focus, which opened this screen.
	 */
	private String getAccessToken()
	{
		// Null when the page in focus is not a loyalty page or has no registration details;
		// uploadReceipt then leaves accessToken out of the criteria.
		IPageData pageData = Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs().getIPageData();
		if (pageData instanceof ILPPageData)
		{
			LPRegistrationDetails details = ((ILPPageData) pageData).getRegistrationDetails();
			return details != null ? details.getAccessToken() : null;
		}
		return null;
	}
}
