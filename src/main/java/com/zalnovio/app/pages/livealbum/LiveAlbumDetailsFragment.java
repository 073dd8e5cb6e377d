/*
 * Shows a live photo album as a list, with a header (cover, name, description, photo count and an
 * add-photo button) and one row per photo (thumbnail, uploader and relative time), and handles
 * adding and viewing photos. The add-photo button starts the camera or a gallery pick. The result
 * comes back through onActivityResult, which packs the image Uri and dialog labels into JSON for
 * uploadImageDialog. That dialog decodes a downsampled bitmap into a LiveAlbumPicker; on confirm
 * it writes a JPEG, checks the Facebook login and posts with AQuery, and jsonCallback reports the
 * outcome and refreshes the list. Tapping a row builds parallel share arrays and opens a gallery
 * at that position. mOutputFileUri, mCapturedImageIndex and mDialog carry state between these
 * steps.
 */
package com.zalnovio.app.pages.livealbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.facebook.FacebookManager;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.livealbum.data.ILiveAlbumPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List fragment typed with the album feed and its photo items; the controller is passed to the
 * base class and also kept in mController for feed and page-data lookups.
 */
public class LiveAlbumDetailsFragment extends
        BaseListFragment<ILiveAlbumPageData.ILiveAlbumFeedData, ILiveAlbumPageData.ILiveAlbumFeedItemData> {

    private static final String TAG = "LiveAlbumDetailsFragment";
    private static final String DATE_FORMAT_FOR_SHARE= "dd/M/yyyy HH:mm:ss";
    /**
     * Keys in braces are not shown directly; each is passed to the Utils.Strings translation
     * helpers together with getFeedOverrideTranslation(), sometimes with a map of placeholder
     * values.
     */
    private static final String TEXT_PHOTOS_LMS_KEY =  "{$HtmlTextLiveAlbumPhotos}";
    private static final String ADD_IMAGE_LMS_KEY= "{$LiveAlbumAddNewPhotoDIalogTite}";

    private static final String UPLOADED_BY_LMS_KEY = "{$HtmlTextLiveAlbumByUploader}";
    private static final String UPLOADING_IMAGE_FROM_LMS = "{$HtmlTextLiveAlbumUploadingImage}";
    private static final String UPLOADED_IMAGE_SUCCESS_LMS_KEY= "{$ToastMessageLiveAlbumPublishingPhoto}";
    private static final String UPLOADED_IMAGE_FAILED_LMS_KEY="{$HtmlTextLiveAlbumUploadingFailed}";
    private static final String CHOOSE_PHOTO_LMS_KEY="{$DialogButtonLiveAlbumChoosePhotoChoose}";
    private static final String CANCEL_BUTTON_LMS_KEY ="{$ButtonCancel}";
    private static final String POST_BUTTON_LMS_KEY="{$DialogButtonLiveAlbumPostPhotoOk}";
    private static final String ADD_COMMENT_LMS_KEYS="{$HtmlTextLiveAlbumAddComment}";
    private static final String TAKE_PHOTO_LMS_KEY="{$DialogButtonLiveAlbumChoosePhotoTake}";
    private static final String UNABLE_TO_LOAD_IMAGE_LMK_KEY="{$HtmlTextLiveAlbumErrorLoadingImage}";
    private static final String FACEBOOK_FAILED_TO_CONNECT_LMS_KEY= "{$DialogMessageShareFailConectFacebook}";

    private static final String PIC_INFO_SHARE="{$SSharePhotoSubjectWithTitle}";
    /**
     * Service-map key whose entry gives the upload endpoint in uploadAquery.
     */
    private static final String LIVE_ALBUM_POST_IMAGE_URL = "LIVE_ALBUM_PHOTO_V2_POST";
    /**
     * The two action strings are compared case-insensitively in executeImageIntent to pick camera
     * capture or gallery pick.
     */
    private static final String ACTION_TAKE_PICTURE = "takePicture";
    private  static  final  String UPLOAD_IMAGE_DIALOG="uploadImageDialog";

    /**
     * Layout number 0 is the only key in both the header and row maps; each Pair holds the
     * left-to-right layout first and the right-to-left layout second.
     */
    private static final int ROW_LAYOUT_DEFAULT = 0;
    /**
     * Numbers the files made by createCaptureFile; it starts at 0, so the first file is Pic1.png.
     */
    private int mCapturedImageIndex = 0;
    /**
     * Both request codes lead to the same upload path in onActivityResult; other codes only reach
     * the base class.
     */
    private static final int REQUEST_TAKE_PICTURE = 2;
    private static final int REQUEST_UPLOAD_PICTURE = 3;

    ILiveAlbumController mController;
    /**
     * Set in executeImageIntent before the camera starts and read in onActivityResult when the
     * result intent carries no Uri, so it must survive until the result arrives.
     */
    private Uri mOutputFileUri;
    /**
     * Holds the last user object returned by the Facebook login check before an upload.
     */
    private JSONObject mFbUser= null;
    /**
     * Created and shown in uploadAquery and dismissed in jsonCallback, so the callback relies on
     * uploadAquery having run first.
     */
    private ProgressDialog mDialog;

    public LiveAlbumDetailsFragment(ILiveAlbumController controller) {
        super(controller);
        mController = controller;

    }

    /**
     * Supplies the single header layout pair; the base class picks LTR or RTL from it.
     */
    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> headerViewTypesMap = new SparseArray<Pair<Integer, Integer>>();
        headerViewTypesMap.put(ROW_LAYOUT_DEFAULT, new Pair<Integer, Integer>(
                R.layout.live_album_header_ltr, R.layout.live_album_header_rtl));
        return headerViewTypesMap;
    }

    /**
     * Supplies the single photo-row layout pair, keyed by the same layout number as the header.
     */
    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> rowViewTypesMap = new SparseArray<Pair<Integer, Integer>>();
        rowViewTypesMap.put(ROW_LAYOUT_DEFAULT, new Pair<Integer, Integer>(
                R.layout.live_album_list_item_photos_ltr,
                R.layout.live_album_list_item_photos_rtl));
        return rowViewTypesMap;
    }

    /**
     * Builds a fresh holder on every bind instead of caching one on the view. If the feed has no
     * header, only the colour pass runs. The method returns true in every case.
     */
    @Override
    public boolean bindHeaderView(View headerView, ILiveAlbumPageData.ILiveAlbumFeedData feedData, int position) {
        ILiveAlbumPageData.ILiveAlbumHeader header = feedData.getHeader();
        AlbumHeaderViewHolder albumHeaderViewHolder = new AlbumHeaderViewHolder();
        albumHeaderViewHolder.albumCover = (ImageView) headerView.findViewById(R.id.album_cover);

        if(header != null) {
            // A blank cover Url hides the cover view instead of loading an image into it.
            if (Utils.Strings.isBlankString(header.getCoverPhotoUrl()))
            {
                albumHeaderViewHolder.albumCover.setVisibility(View.GONE);
            }
            else
            {
                ImageLoader.getInstance().loadImage(albumHeaderViewHolder.albumCover, header.getCoverPhotoUrl());
            }

            albumHeaderViewHolder.albumName = (EllipsizingTextView) headerView.findViewById(R.id.album_name);
            albumHeaderViewHolder.albumName.setText(header.getAlbumName());

            albumHeaderViewHolder.albumDesc = (EllipsizingTextView) headerView.findViewById(R.id.album_description);
            albumHeaderViewHolder.albumDesc.setText(header.getAlbumDescription());

            albumHeaderViewHolder.photosInAlbum= (TextView) headerView.findViewById(R.id.photos_in_album);
            // The total photo count comes from the header data, not from the number of rows
            // loaded.
            albumHeaderViewHolder.photosInAlbum.setText(String.valueOf(header.getTotalPhotosNum()));

            albumHeaderViewHolder.textPhotos= (TextView) headerView.findViewById(R.id.text_photos);
            Utils.Strings.setTranslatedString(albumHeaderViewHolder.textPhotos,
                    TEXT_PHOTOS_LMS_KEY, getFeedOverrideTranslation());

            albumHeaderViewHolder.addPhotoBtn= (RelativeLayout) headerView.findViewById(R.id.add_photo_btn_background);
            // The click shows a dialog whose positive button takes a picture and whose negative
            // button picks one from the gallery; both go through executeImageIntent.
            albumHeaderViewHolder.addPhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = Utils.Strings.getTranslatedText(ADD_IMAGE_LMS_KEY,
                            getFeedOverrideTranslation(), null);
                    AlertDialog.Builder albumBuilder = new AlertDialog.Builder(getActivity());
                    albumBuilder.setMessage(msg);
                    albumBuilder.setPositiveButton(Utils.Strings.getTranslatedText(TAKE_PHOTO_LMS_KEY,
                            getFeedOverrideTranslation(), null), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executeImageIntent(ACTION_TAKE_PICTURE);
                        }
                    });
                    // Cancelable, so back or an outside tap closes it without starting either
                    // intent.
                    albumBuilder.setCancelable(true);
                    albumBuilder.setNegativeButton(Utils.Strings.getTranslatedText(CHOOSE_PHOTO_LMS_KEY,
                            getFeedOverrideTranslation(), null), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executeImageIntent(UPLOAD_IMAGE_DIALOG);
                        }
                    });
                    albumBuilder.show();

                }
            });
        }
        // Colours are applied whether or not a header was present.
        LayoutApplier.getInstance().applyColors(headerView);
        return true;
    }

    /**
     * Runs once for each newly inflated row view and stores the holder under VIEW_HOLDER_TAG,
     * which bindRow reads back instead of repeating the findViewById lookups.
     */
    @Override
    public void processNewRowType(View convertView, int layoutNumber) {
        PhotoViewHolder holder = new PhotoViewHolder();
        holder.imageUrl = (ImageView) convertView.findViewById(R.id.image_in_album);
        holder.fbProfileImage = (ImageView) convertView.findViewById(R.id.fb_profile_image);
        holder.uploadedByFbProfileName = (TextView) convertView.findViewById(R.id.uploaded_by_fb_profile_name);
        holder.imageDescription = (EllipsizingTextView) convertView.findViewById(R.id.image_description);
        holder.uploadDate = (TextView) convertView.findViewById(R.id.image_upload_time);
        convertView.setTag(VIEW_HOLDER_TAG, holder);
    }

    @Override
    public void bindRow(View rowView, int position, ILiveAlbumPageData.ILiveAlbumFeedItemData feedItemData,
                           int layoutNumber, ViewGroup parent) {
        // Assumes processNewRowType has already tagged this view; an untagged view would give a
        // null holder.
        PhotoViewHolder holder = (PhotoViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
        if (feedItemData != null) {
            ImageLoader.getInstance().loadImage(holder.imageUrl, feedItemData.getThumbnailImage());
            String fbProfileName = feedItemData.getFromData().getFromName();
            String fbProfileUrl = feedItemData.getFromData().getFromImageUrl();

            // The uploader avatar and name are shown only when the name is not blank; the map
            // supplies the "name" placeholder for the translated "uploaded by" text.
            if(! Utils.Strings.isBlankString(fbProfileName)) {
                holder.fbProfileImage.setVisibility(View.VISIBLE);
                holder.uploadedByFbProfileName.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().loadImage(holder.fbProfileImage, fbProfileUrl);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", fbProfileName);
                Utils.Strings.setTranslatedString(holder.uploadedByFbProfileName,
                        UPLOADED_BY_LMS_KEY, getFeedOverrideTranslation(), map);
            } else {
                holder.fbProfileImage.setVisibility(View.GONE);
                holder.uploadedByFbProfileName.setVisibility(View.GONE);
            }

            holder.imageDescription.setText(feedItemData.getTitle());
            String timeAgo = "";
            // A photo time of 0 means no time is known, so the row shows an empty string.
            if(feedItemData.getPhotoTime() != 0l)
            {
                timeAgo = Utils.DateTime.toTimeAgo(feedItemData.getPhotoTime(), getFeedOverrideTranslation());
            }

            holder.uploadDate.setText(timeAgo);
        }
        // Colours are applied even when the item is null.
        LayoutApplier.getInstance().applyColors(rowView);
    }

    /**
     * Ignores feedIndex and always returns the navigation of feed 0.
     */
    @Override
    public BaseAdapterFragment.FeedNavigationController getFeedNavigation(int feedIndex) {
        return super.getFeedNavigation(0);
    }

    private static class PhotoViewHolder {
        ImageView imageUrl;
        ImageView fbProfileImage;
        TextView uploadedByFbProfileName;
        EllipsizingTextView imageDescription;
        TextView uploadDate;
    }

    private static class AlbumHeaderViewHolder {
        ImageView albumCover;
        TextView  textPhotos ;
        EllipsizingTextView albumName;
        EllipsizingTextView albumDesc;
        TextView photosInAlbum;
        RelativeLayout addPhotoBtn;
    }

    /**
     * Starts either camera capture or a gallery pick, matched by action name; any other action
     * does nothing. Returns true in every case.
     */
    public boolean executeImageIntent(String action)
    {
        if(action.equalsIgnoreCase(ACTION_TAKE_PICTURE))
        {
            Intent chooseIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera is started only if some activity can handle the capture intent.
            if (chooseIntent.resolveActivity(getActivity().getPackageManager()) != null)
            {
                File image = null;
                // Above API 23 the camera gets a content Uri from FileProvider (authority is the
                // package name plus ".provider") for a new file in the app's pictures directory;
                // older versions get a file Uri to a numbered capture file.
                if(Build.VERSION.SDK_INT > 23) {

                    try {
                        image = createImageFile();
                        mOutputFileUri = FileProvider.getUriForFile(getActivity(),
                                    getActivity().getApplicationContext().getPackageName() + ".provider",
                                    image);

                    } catch (Exception ex) {

                        // If createImageFile throws, image stays null and the camera is not
                        // started.
                        ex.printStackTrace();
                    }
                } else {
                    image = createCaptureFile();
                    mOutputFileUri = Uri.fromFile(image);
                }

                // The output Uri goes in EXTRA_OUTPUT so the camera writes the full image there
                // instead of returning it in the result intent.
                if(image != null) {
                    chooseIntent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
                    startActivityForResult(chooseIntent, REQUEST_TAKE_PICTURE);
                }
            }
        }
        else if(action.equalsIgnoreCase(UPLOAD_IMAGE_DIALOG))
        {
            // The picked image's Uri comes back in the result intent's data.
            startActivityForResult(
                    new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    REQUEST_UPLOAD_PICTURE);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if((requestCode == REQUEST_TAKE_PICTURE) || (requestCode == REQUEST_UPLOAD_PICTURE))
        {
            if (resultCode == Activity.RESULT_OK) {
                final JSONObject options = new JSONObject();
                final JSONObject extraOptions = new JSONObject();
                // Uses the Uri returned in the intent when there is one; otherwise it falls back
                // to mOutputFileUri, which covers the capture case where the image was written to
                // the prepared file.
                Uri imageUri = (data == null || data.getData() == null) ? mOutputFileUri : (data.getData() != null ? data.getData() : null);
                try {
                    // The Uri object is stored as is; uploadImageDialog reads it back with
                    // getString, which gives its string form for Uri.parse.
                    options.put("imageURI", imageUri);
                    // Stored as the string "80" and later read with getInt, which converts it to
                    // 80 for the JPEG quality.
                    options.put("quality", "80");
                    options.put("destinationType", 1);
                    options.put("sourceType", 1);
                    // Both targets of 1024 drive the downsampling in decodeSampledBitmap and the
                    // later scaleImage call.
                    options.put("targetWidth", 1024);
                    options.put("targetHeight", 1024);

                    extraOptions.put("cancelTitle", Utils.Strings.getTranslatedText(CANCEL_BUTTON_LMS_KEY,
                            getFeedOverrideTranslation(), null));
                    extraOptions.put("okTitle", Utils.Strings.getTranslatedText(POST_BUTTON_LMS_KEY,
                            getFeedOverrideTranslation(), null));
                    extraOptions.put("inputPlaceholder", Utils.Strings.getTranslatedText(ADD_COMMENT_LMS_KEYS,
                            getFeedOverrideTranslation(), null));
                    // No "filters" or "watermark" entries are set here, so uploadImageDialog's
                    // optional reads of them get null.
                    options.put("extraOptions", extraOptions);

                    uploadImageDialog(options);

                } catch (JSONException e) {
                    // A JSON failure means no dialog is shown; the error is only printed and
                    // logged.
                    e.printStackTrace();
                    Utils.Log.e(TAG, e.getMessage());
                }
            }
        }
        // The base class is called for every request code, including the two handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads everything it needs from the options before posting to the UI thread; getJSONObject
     * and getString throw JSONException if the extraOptions or imageURI entries are missing.
     */
    private void uploadImageDialog(final JSONObject options) throws JSONException
    {
        final JSONObject extras = options.getJSONObject("extraOptions");
        final String placeholder = extras.optString("inputPlaceholder");
        final String imageURI = options.getString("imageURI");
        final LiveAlbumPicker.ImageWaterMark watermark = LiveAlbumPicker.parseWaterMark(extras.optJSONObject("watermark"));
        // Dialog building and bitmap decoding run inside this Runnable on the UI thread.
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                JSONArray filtrs = extras.optJSONArray("filters");
                ArrayList<LiveAlbumPicker.ImageFilter> filters = null;
                if (filtrs != null) {
                    filters = new ArrayList();
                    for (int i = 0; i < filtrs.length(); i++) {
                        JSONObject filtr = filtrs.optJSONObject(i);
                        LiveAlbumPicker.ImageFilter f = LiveAlbumPicker.parseFilter(filtr);
                        filters.add(f);
                    }
                }
                final String okTitle = extras.optString("okTitle");
                String cancelTitle = extras.optString("cancelTitle");
                // A full-screen, untitled dialog hosts the picker layout; the picker and its
                // buttons are found inside it.
                final Dialog dlg = new Dialog(LiveAlbumDetailsFragment.this.getActivity(), android.R.style.Theme_Black_NoTitleBar);
                dlg.setContentView(R.layout.live_album_post_picture);
                final LiveAlbumPicker laPicker = (LiveAlbumPicker)dlg.findViewById(R.id.live_album_picker);
                Bitmap f = null;
                Uri uri = null;
                try
                {
                    uri = Uri.parse(imageURI);
                    // A failed open or decode is swallowed, so f stays null and the else branch
                    // shows the "unable to load" toast.
                    f = decodeSampledBitmap(uri, options.optInt("targetWidth", 1024), options.optInt("targetHeight", 1024));
                } catch (IOException e) {
                }
                if (f != null)
                {
                       try
                       {

                           // Scales to the same 1024 target, then rotates using the source Uri, so
                           // the picker gets an upright image.
                           Bitmap scaledPic = Utils.Images.scaleImage(f, options.optInt("targetWidth", 1024), options.optInt("targetHeight", 1024), true);
                           laPicker.setLiveAlbumImage(Utils.Images.rotateImageIfNeeded(LiveAlbumDetailsFragment.this.getActivity() , uri, scaledPic), null, watermark);

                       } catch (IOException e) {

                           e.printStackTrace();
                       }
                    final EditText message = (EditText) laPicker.findViewById(R.id.live_album_message);
                    message.setHint(placeholder);

                    Button okbutton = (Button) laPicker.findViewById(R.id.live_album_send_image);
                    okbutton.setText(okTitle);
                    okbutton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            try
                            {
                                // On confirm, the picker's current bitmap is written as JPEG into
                                // a new capture file, which is then the file that gets uploaded.
                                Bitmap output = laPicker.getselectedBitmap();
                                final File file = createCaptureFile();
                                OutputStream fOut = new FileOutputStream(file);
                                // Uses the quality from options, here 80.
                                output.compress(Bitmap.CompressFormat.JPEG, options.getInt("quality"), fOut);
                                fOut.close();
                                // The bitmap is recycled right after writing, so it must not be
                                // used again after this line.
                                output.recycle();

                                // The login check answers through a callback; the upload happens
                                // only inside success, using the file and the message text
                                // captured here.
                                FacebookManager.getInstance().checkUserLoginStatus(new FacebookManager.userInfoCallback() {
                                    @Override
                                    public void success(JSONObject user) {
                                        if (user != null) {
                                            // Everything is good,
                                            // Proceed with the post
                                            mFbUser = user;
                                            // An empty JSON object is treated as no logged-in
                                            // user, and nothing is uploaded.
                                            if(! user.toString().equalsIgnoreCase("{}"))
                                            {
                                                uploadAquery(file, message.getText().toString(), mFbUser);
                                            }
                                        } else {
                                            // Could not get user data
                                            // Show an error message
                                            Toast toast = Toast.makeText(getActivity(),
                                                    Utils.Strings.getTranslatedText(FACEBOOK_FAILED_TO_CONNECT_LMS_KEY,
                                                            getFeedOverrideTranslation(), null),
                                                    Toast.LENGTH_SHORT);
                                            toast.show();
                                            Utils.Log.v(TAG, "Unable to get facebook user data");
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                // Any failure while writing the file or starting the login check
                                // is only logged.
                                Utils.Log.e(TAG, e.getMessage());
                            }

                            // The dialog closes right after the login check starts, whatever its
                            // outcome, so the callback must not depend on the dialog.
                            dlg.dismiss();
                        }
                    });

                    Button cancelButton = (Button) laPicker.findViewById(R.id.live_album_send_cancel);
                    cancelButton.setText(cancelTitle);
                    cancelButton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Stops the picker's running filter work before closing.
                            laPicker.cancelCurrnetFilterApplier();
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                }
                else
                {
                    // Reached when decoding returned null or threw; the user gets a translated
                    // toast and no dialog appears.
                    Utils.Log.d(TAG, "Image file is null");
                    Toast toast = Toast.makeText(getActivity(),
                            Utils.Strings.getTranslatedText(UNABLE_TO_LOAD_IMAGE_LMK_KEY,
                                    getFeedOverrideTranslation(), null),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
            }
        });
    }

    /**
     * Builds the upload Url from the service-map endpoint and the app, album and group ids, then
     * posts the file, message and user fields, and shows a blocking progress dialog until
     * jsonCallback runs.
     */
    private void uploadAquery(File file, String message, JSONObject user)
    {
        JSONObject args = new JSONObject();
        try {
            args.put("appId", Injector.getInstance().inject(IAppData.class).getAppId());
            // The album id sent is the active feed's user name.
            args.put("albumId", mController.getActiveFeed().getUserName());
            args.put("groupId", mController.getActiveFeed().getGroupID());
        } catch (JSONException e) {}
        String endPoint = Injector.getInstance().inject(IServiceMap.class).getServiceEntry(LIVE_ALBUM_POST_IMAGE_URL).getUrl();
        String url = UrlGenerator.getInstance().generateUrl(endPoint, args);

        Map<String, Object> params = new HashMap<>();
        params.put("message", message);
        // AQuery sends a File value in params as a multipart upload.
        params.put("file", file);
        // Seconds since the epoch; for example 1700000000123 ms becomes 1700000000.
        params.put("dateTaken", System.currentTimeMillis() / 1000);
        params.put("userId", user.opt("userId"));
        params.put("username", user.opt("userName"));
        params.put("userType", 1);
        params.put("userProfileUrl", user.opt("userProfileUrl"));
        // The profile image address is built from the user id only when one is present.
        if (user.opt("userId") != null) {
            params.put("userImageUrl", "https://graph.facebook.com/" + user.opt("userId").toString() + "/picture?type=large");
        }

        AQuery aq = new AQuery(getActivity());
        // AQuery calls back the method named "jsonCallback" on this object by name, so renaming
        // that method or changing its parameters stops the callback.
        aq.ajax(url, params, JSONObject.class, this, "jsonCallback");

        String uploadingMessage = Utils.Strings.getTranslatedText(UPLOADING_IMAGE_FROM_LMS,
                getFeedOverrideTranslation(), null);
        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage(uploadingMessage);
        // Not cancelable, so the progress dialog stays until jsonCallback dismisses it.
        mDialog.setCancelable(false);
        mDialog.show();
    }


    /**
     * Closes the progress dialog and shows a success or failure toast; only a success reloads the
     * list.
     */
    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {

        mDialog.dismiss();
        if(json != null) {
            // optString gives "" when the key is missing, and Boolean.valueOf is true only for
            // "true" in any case, so "TRUE" succeeds while "1" or a missing key fails.
            Boolean success = Boolean.valueOf(json.optString("success"));
            if(success.booleanValue()){
                Toast toast = Toast.makeText(getActivity(),
                        Utils.Strings.getTranslatedText(UPLOADED_IMAGE_SUCCESS_LMS_KEY,
                                getFeedOverrideTranslation(), null),
                        Toast.LENGTH_SHORT);
                toast.show();
                // Reloads the feed so the new photo appears.
                refreshData(false);

            } else {
                Toast toast = Toast.makeText(getActivity(),
                        Utils.Strings.getTranslatedText(UPLOADED_IMAGE_FAILED_LMS_KEY,
                                getFeedOverrideTranslation(), null),
                        Toast.LENGTH_SHORT);
                toast.show();
            }

        } else {
            // A null body (for example a network or parse failure) is reported with the same
            // failure toast.
            Toast toast = Toast.makeText(getActivity(),
                    Utils.Strings.getTranslatedText(UPLOADED_IMAGE_FAILED_LMS_KEY,
                            getFeedOverrideTranslation(), null),
                    Toast.LENGTH_SHORT);
            toast.show();
            Utils.Log.e(TAG, "Json is null");
        }
    }

    /**
     * Builds seven parallel string lists with one entry per feed item, using "" for any null, so
     * index i in each list describes item i; then opens the gallery at the tapped position.
     */
    @Override
    public void onItemClicked(int feedIndex, AdapterView<?> parent, View view, int position, long id) {
        super.onItemClicked(feedIndex, parent, view, position, id);
        ArrayList<String> images = new ArrayList<String>();
        ArrayList<String> shareThumbnails = new ArrayList<String>();
        ArrayList<String> shareTitles = new ArrayList<String>();
        ArrayList<String> sharedDates = new ArrayList<String>();


        ArrayList<String> sharedTexts= new ArrayList<String>();
        ArrayList<String> emailSubjects= new ArrayList<String>();
        ArrayList<String> shortDescriptions= new ArrayList<String>();

        // Uses the feed at the clicked index from the page data, not the active feed.
        ILiveAlbumPageData.ILiveAlbumFeedData feedData = mController.getIPageData().getContent(feedIndex);
        for (int index = 0; index < feedData.getFeedItemsCount(); index++){
            try {
                ILiveAlbumPageData.ILiveAlbumFeedItemData feedItemData = feedData.getFeedItem(index);
                String shareImage = feedItemData.getLargestImage();
                String shareThumbnail = feedItemData.getThumbnailImage();
                String shareTitle = feedItemData.getTitle();

                String sharedDate="";
                // A date is formatted only for a positive photo time, in the dd/M/yyyy HH:mm:ss
                // pattern.
                if(feedItemData.getPhotoTime() > 0){
                    sharedDate = Utils.DateTime.dateStringFromUNIXWithFormat(DATE_FORMAT_FOR_SHARE, feedItemData.getPhotoTime());
                }

                String sharedText="";
                // Share text is built only for a non-empty title, filling the "title" placeholder.
                if(feedItemData.getTitle() != null && feedItemData.getTitle().length() > 0) {
                    HashMap<String, String> extras = new HashMap<>();
                    extras.put("title", feedItemData.getTitle());
                    sharedText = getFeedTranslatedString(PIC_INFO_SHARE, extras);
                }

                String emailSubject = null;
                String  shortDescription= null;
                SocialInfo socialInfo = feedItemData.getSocialInfoData();
                if(socialInfo != null) {
                    emailSubject = feedItemData.getSocialInfoData().getEmailSubject();
                    if (Utils.Strings.isBlankString(shortDescription)) {
                        shortDescription = feedItemData.getSocialInfoData().getShortDesc();
                    }
                }

                // All seven lists are filled together, after every field is read, so an exception
                // earlier in the item adds to none of them and logs instead.
                images.add(shareImage != null ? shareImage : "");
                shareThumbnails.add(shareThumbnail != null ? shareThumbnail : "");
                shareTitles.add(shareTitle != null ? shareTitle : "");
                sharedDates.add(sharedDate != null ? sharedDate : "");
                sharedTexts.add(sharedText != null ? sharedText : "");

                emailSubjects.add(emailSubject!= null ? emailSubject : "");
                shortDescriptions.add(shortDescription!= null ? shortDescription : "");
            } catch (Exception e) {
                Utils.Log.e(TAG, "onItemClicked", e);
            }
        }

        // The category id comes from the active feed's current item and is passed with the arrays.
        String socialCategoryID = mController.getActiveFeed().getCurrentFeedItem().getId();
        Utils.Navigation.showGallery(getActivity(), position,
                images.toArray(new String[images.size()]),
                shareThumbnails.toArray(new String[shareThumbnails.size()]),
                shareTitles.toArray(new String[shareTitles.size()]),
                sharedDates.toArray(new String[sharedDates.size()]),
                sharedTexts.toArray(new String[sharedTexts.size()]),
                emailSubjects.toArray(new String[emailSubjects.size()]),
                shortDescriptions.toArray(new String[shortDescriptions.size()]),
                socialCategoryID
                );
    }

    /**
     * The list never shows the base class's empty views.
     */
    @Override
    public boolean shouldHaveEmptyViews() {
        return false;
    }

    /**
     * Deletes the previous capture file before advancing the counter, so only one Pic file is kept
     * at a time; for example, with the counter at 2 it deletes Pic2.png and returns Pic3.png. Only
     * a File object is returned; nothing is created on disk here.
     */
    private File createCaptureFile(){
        if (mCapturedImageIndex > 0) {
            File f = new File(getTempDirectoryPath(), "Pic" + mCapturedImageIndex + ".png");
            if (f.exists()) {
                f.delete();
            }
        }
        mCapturedImageIndex++;

        return new File(getTempDirectoryPath(), "Pic" + mCapturedImageIndex + ".png");
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with a
     * power-of-two sample size. The stream is reopened because the first pass consumes it. The
     * result is null if the data cannot be decoded.
     */
    private Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, opts);
        } finally {
            if (in != null) in.close();
        }
        int sample = 1;
        // Doubles the sample while both halved sizes still reach the target; for 4000x3000 with
        // 1024x1024 it stops at 2 (4000/4 = 1000 < 1024), giving a 2000x1500 bitmap.
        while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        in = getActivity().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            if (in != null) in.close();
        }
    }

    /**
     * createTempFile adds its own unique part after the timestamp prefix and creates the empty
     * file, so two captures in the same second still get different names.
     */
    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }


    /**
     * Picks the app's folder on shared external storage when it is mounted, otherwise the internal
     * cache; the folder is created if absent and its absolute path is returned.
     */
    protected String getTempDirectoryPath() {
        File cache = null;

        // SD Card Mounted
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/" + getActivity().getPackageName() + "/cache/");
        }
        // Use internal storage
        else {
            cache = getActivity().getCacheDir();
        }

        // Create the cache directory if it doesn't exist
        if (!cache.exists()) {
            cache.mkdirs();
        }

        return cache.getAbsolutePath();
    }

}
