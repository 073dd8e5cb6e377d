/*
 * Shows an in-app push notification as a dark-themed AlertDialog built from a Notification.InApp,
 * which one of the two newInstance factories supplies and also stores in the fragment arguments.
 * onCreateDialog picks the content: a WebView for HTML, an image with optional text, or a plain
 * message. It then adds a localized close button and up to two action buttons, and a click on an
 * action button broadcasts that button's actions. A sound plays when the dialog shows. Dismissing
 * or cancelling the dialog deletes the "notification_inapp" preference that
 * NotificationHandler.handleNotification writes.
 */
package com.zalnovio.app.gcm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.loyaltyprogram.helper.MediaPlayerHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDialogFragment extends DialogFragment
{
    /* Private members. */
    private static final String				TAG	= "NotificationDialogFragment";
    /**
     * Bundle key for the parcelled notification, so the data outlives a fragment recreation that
     * clears instance fields.
     */
    private static final String				ARG_NOTIFICATION_DATA	= "notification_data";
    /**
     * Set by a factory method; after the system rebuilds the fragment through its no-argument
     * constructor this is null again, and onCreateDialog restores it from the arguments.
     */
    private Notification.InApp				mNotificationData 	= null;
    private boolean							mHasImage			= false;

    /**
     * Returns null when data is not a Notification.InApp, so callers must check the result before
     * showing it.
     */
    public static NotificationDialogFragment newInstance(Parcelable data)
    {
        NotificationDialogFragment dialog = null;
        if (data != null && data instanceof Notification.InApp)
        {
            dialog = new NotificationDialogFragment();
            dialog.mNotificationData = (Notification.InApp)data;
            Bundle args = new Bundle();
            // Copying the data into the arguments lets it be recovered after the fragment is
            // recreated.
            args.putParcelable(ARG_NOTIFICATION_DATA, dialog.mNotificationData);
            dialog.setArguments(args);
        }
        return dialog;
    }

    /**
     * Parses data as a JSON object and wraps it in a Notification.InApp; a blank string returns
     * null, and a string that fails to parse also returns null because the parse throws before the
     * fragment is created.
     */
    public static NotificationDialogFragment newInstance(String data)
    {
        NotificationDialogFragment dialog = null;
        if (Utils.Strings.isBlankString(data) == false)
        {
            JSONObject jsonObject = null;
            try
            {
                jsonObject = new JSONObject(data);
                dialog = new NotificationDialogFragment();
                dialog.mNotificationData = new Notification.InApp(jsonObject);
                Bundle args = new Bundle();
                args.putParcelable(ARG_NOTIFICATION_DATA, dialog.mNotificationData);
                dialog.setArguments(args);

            } catch (JSONException e)
            {
                // invalid data: return whatever was created so far
            }
        }
        return dialog;
    }

    /* Overrided Methods. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Restores the data after recreation, when the field was reset but the arguments were
        // kept.
        if (mNotificationData == null && getArguments() != null)
            mNotificationData = (Notification.InApp) getArguments().getParcelable(ARG_NOTIFICATION_DATA);
        // From here on the data must be present, so the fragment has to come from a factory method
        // or carry the arguments.
        final String sTitle = mNotificationData.getTitle();
        final String sHtml  = mNotificationData.getHtml();
        final String sImageUrl = mNotificationData.getImageUrl();
        final String sText = mNotificationData.getText();

        boolean hasTitle = false, hasHtml= false, hasImage= false, hasText = false;
        hasHtml = !Utils.Strings.isBlankString(sHtml);
        hasImage = !Utils.Strings.isBlankString(sImageUrl);
        hasText = !Utils.Strings.isBlankString(sText);
        hasTitle = !Utils.Strings.isBlankString(sTitle);

        // if no html/image but has text or title
        // move the text to title and remove text value
        String title = sTitle, text = sText;
        // Example: a push with only the title "Sale today" ends up with text "Sale today" and no
        // title, and the block below supplies the default title, so the words appear as the body
        // under a generic heading.
        if (!hasHtml && !hasImage && !hasText && hasTitle)
        {
            text = title;
            title = null;
            hasText = !Utils.Strings.isBlankString(text);
        }

        // A blank localized string falls back to the literal "New Notification".
        if (Utils.Strings.isBlankString(title))
        {
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            String tmpTitle = localization.getTranslatedString("{$PushNotificationTitle}",null,null);
            title = Utils.Strings.isBlankString(tmpTitle) ? "New Notification" : tmpTitle;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(title);
        try
        {
            // A custom view is used whenever there is HTML or an image; otherwise the text becomes
            // a plain dialog message.
            if (hasHtml || hasImage)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.notification_webview, null);
                builder.setView(view);
                WebView wv = (WebView) view.findViewById(R.id.notificationWebView);
                ImageView imageView = (ImageView)view.findViewById(R.id.image);
                TextView description = (TextView)view.findViewById(R.id.description);
                View container = view.findViewById(R.id.container);

                if (hasHtml)
                {
                    // After the page loads, the layout params are reset to wrap content so the
                    // view sizes itself to the rendered HTML.
                    wv.setWebViewClient( new WebViewClient()
                    {
                        @Override
                        public void onPageFinished(WebView view, String url)
                        {
                            super.onPageFinished(view, url);
                            view.setLayoutParams(new FrameLayout.LayoutParams(
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    });

                    // Wrapping the HTML in a white font keeps it readable on the transparent
                    // background over the dark theme.
                    String data = "<font color='white'>" + sHtml + "</font>";

                    wv.setBackgroundColor(Color.TRANSPARENT);
                    WebSettings settings = wv.getSettings();
                    settings.setJavaScriptEnabled(true);
                    // A null base URL loads the wrapped HTML as inline data.
                    wv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                    // The plain-text description is never set in the HTML case, so its container
                    // is hidden.
                    container.setVisibility(View.GONE);
                    wv.setVisibility(View.VISIBLE);
                }
                else
                {
                    wv.setVisibility(View.GONE);
                    // Image without HTML: the text goes into the description, or its container is
                    // hidden when there is no text.
                    if (hasText)
                    {
                        description.setText(text);
                    }
                    else
                    {
                        container.setVisibility(View.GONE);
                    }
                }

                if (hasImage)
                {
                    // AQuery fetches the image from the URL into the view, and the view is hidden
                    // when there is no URL.
                    AQuery aq = new AQuery(imageView);
                    aq.image(sImageUrl);
                }
                else
                    imageView.setVisibility(View.GONE);
            }
            else
            {
                // Neither HTML nor image: the text becomes the dialog message, and with no text
                // only the title and buttons show.
                if (hasText)
                    builder.setMessage(text);
            }

            //add here buttons
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            // An empty translation falls back to the literal "Close".
            String localizedActionTitle = localization.getTranslatedString("{$ButtonClose}",null,null);
            localizedActionTitle = localizedActionTitle.equals("") ? "Close" : localizedActionTitle;
            // Closing dismisses the dialog, which reaches onDismiss below and clears the stored
            // payload.
            builder.setNegativeButton(localizedActionTitle, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            // Only the first two buttons are used: button 0 becomes the positive button and button
            // 1 the neutral one. For a push with 3 buttons, the third is dropped.
            int actionButtonsCount = mNotificationData.getButtonsCount();
            if(actionButtonsCount > 0)
            {
                final Notification.Button button = mNotificationData.getButton(0);
                String localizedBtnTitle = localization.getTranslatedString(button.getTitle(),null,null);
                // The click broadcasts this button's actions; AlertDialog buttons also dismiss the
                // dialog after the listener runs.
                builder.setPositiveButton(localizedBtnTitle, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,	int which)
                    {
                        ArrayList<Notification.Action> buttonActions = button.getActions();
                        broadcastNotificationsActions(buttonActions);
                    }
                });
            }
            if (actionButtonsCount > 1)
            {
                final Notification.Button button = mNotificationData.getButton(1);
                String localizedBtnTitle = localization.getTranslatedString(button.getTitle(),null,null);
                builder.setNeutralButton(localizedBtnTitle, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,	int which)
                    {
                        ArrayList<Notification.Action> buttonActions = button.getActions();
                        broadcastNotificationsActions(buttonActions);
                    }
                });
            }
        }
        catch (Exception e)
        {
            // Any failure while building the content is only logged, and the dialog is still
            // created with whatever title, view and buttons were set before the failure.
            Utils.Log.e(TAG, "InApp dialogFragment from rich push create error", e);
        }
        AlertDialog dialog = builder.create();
        // Taps outside do not close the dialog, but the back key can still cancel it, which
        // reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        // Both listeners point at this fragment so cancel and dismiss run the overrides below.
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // Runs on every show, including a show after recreation.
                playSound();
            }
        });
        return dialog;
    }

    private void playSound()
    {
        if ((Utils.Strings.isBlankString(mNotificationData.getSound())) == false)
        {
            // NotificationHandler.handleNotification sets this flag when a tray notification was
            // also queued for the same push, and in that case no sound plays here.
            if (mNotificationData.getNotificationDisplayedInCenter() == false)
            {
                try
                {
                    // The sound name is looked up as a raw resource of this app; getIdentifier
                    // returns 0 for an unknown name, which skips playback.
                    int resourceId = getResources().getIdentifier(mNotificationData.getSound(),
                            "raw", getActivity().getPackageName());
                    if (resourceId != 0)
                    {
                        MediaPlayerHandler.getInstance().playSound(getActivity(), resourceId);
                    }
                }
                catch (Exception e)
                {
                    Utils.Log.e(TAG, "Error playing audio file: " + mNotificationData.getSound(), e);
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Both cancel and dismiss clear the stored payload, so the cleanup happens whichever way
        // the dialog closes.
        removeAllPushObjectsFromSharedPref();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        removeAllPushObjectsFromSharedPref();
    }

    /* Private methods. */
    private void removeAllPushObjectsFromSharedPref() {
        // Removes the payload that handleNotification saved under the same key; commit persists
        // the removal.
        PreferencesWrapper.removeValue("notification_inapp", false);
        PreferencesWrapper.commit();
    }

    /**
     * KEY_NOTIFICATION_ACTIONS serves as both the broadcast action and the extra key, and
     * setPackage limits delivery to receivers in this app.
     */
    private void broadcastNotificationsActions(ArrayList<Notification.Action> buttonActions)
    {
        Intent intent = new Intent();
        intent.setAction(NotificationHandler.KEY_NOTIFICATION_ACTIONS);
        intent.setPackage(getActivity().getPackageName());
        intent.putParcelableArrayListExtra(NotificationHandler.KEY_NOTIFICATION_ACTIONS, buttonActions);
        getActivity().sendBroadcast(intent);
    }
}
