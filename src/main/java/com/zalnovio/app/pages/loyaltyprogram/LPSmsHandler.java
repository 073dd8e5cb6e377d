/*
 * Listens for incoming SMS and passes on a validation code. A message from one of the configured
 * service numbers is scanned for the first text in square brackets, which goes to mCallback.
 * hasPermission checks whether the app's manifest requests a given permission.
 * unRegisterSmsReceiver removes the receiver only when it is marked as registered.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.services.CallBack;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LPSmsHandler
{
	private CallBack<String> mCallback;
	private ArrayList<String> mSMSServicePhoneNumbers;
	private boolean mRegistered = false;


	/**
	 * Acts only when there is a context, a receiver and mRegistered set. Any exception from
	 * unregistering is ignored.
	 */
	public void unRegisterSmsReceiver(final Context context)
	{
		if (context != null && mSmsReceiver != null && mRegistered)
		{
			try
			{
				context.unregisterReceiver(mSmsReceiver);
			} catch (Exception ex)
			{
				//Do Nothing
			}
		}
	}

	/**
	 * Checks the permissions the package requests, not whether they were granted. An exact string
	 * match returns true, and any exception is logged and yields false.
	 */
	public boolean hasPermission(Context ctx, String permission)
	{
		boolean result = false;
		try
		{
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (pi != null && pi.requestedPermissions != null)
			{
				for (String aPermission : pi.requestedPermissions)
				{
					if (aPermission.equals(permission))
					{
						return true;
					}
				}
			}
		}
		catch (Exception ex)
		{
			Utils.Log.e(getClass().getSimpleName(), ex.getMessage());
		}
		return result;
	}

	private final BroadcastReceiver mSmsReceiver = new BroadcastReceiver()
	{
			private String TAG = getClass().getSimpleName();

			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				Bundle bundle = intent.getExtras();
				SmsMessage msgs[];
				if (bundle != null)
				{
					// The extras carry the raw PDUs as byte arrays. Each PDU is decoded and
					// checked on its own, so both brackets must lie in the same part.
					Object[] pdusObj = (Object[]) bundle.get("pdus");
					msgs = new SmsMessage[pdusObj.length];
					for (int i = 0; i < msgs.length; i++)
					{
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
						String originatingAddress = msgs[i].getOriginatingAddress();
						if (validateOriginatingAddress(msgs[i]))
						{
							String message = msgs[i].getMessageBody().toString();
							// the validation code is the text between square brackets
							Pattern regex = Pattern.compile("\\[(.*?)\\]");
							Matcher matcher = regex.matcher(message);
							String validationCode = "";
							// The lazy match takes the first bracket pair, so a body of "code
							// [4821] ref [77]" gives 4821. The loop stops once a code is
							// delivered, and a message without brackets moves on to the next PDU.
							if (matcher.find())
							{
								validationCode = matcher.group(1);
								mCallback.success(validationCode);
								break;
							}
						}
					}
				}
			}
	};

	private boolean validateOriginatingAddress (SmsMessage msg) {
		if (msg == null || mSMSServicePhoneNumbers == null)
		{
			return false;
		}
		String originatingAddress = msg.getOriginatingAddress();
		if (originatingAddress == null)
		{
			return false;
		}
		for (String servicePhoneNumber : mSMSServicePhoneNumbers)
		{
			// PhoneNumberUtils.compare matches numbers leniently rather than character for
			// character. Null entries in the list are skipped.
			if (servicePhoneNumber != null && PhoneNumberUtils.compare(originatingAddress, servicePhoneNumber))
			{
				return true;
			}
		}
		return false;
	}
}
