/*
 * Runs one photo field of a report form: a caption, a preview image and a tap that opens a chooser
 * for picking or taking a photo. The tap launches the chooser from the reports fragment with
 * REQUEST_PHOTO. onActivityResult then reads the picked content or the camera file and keeps the
 * raw bytes. isValid marks the field with an error border when a mandatory photo is missing, and
 * clear resets the bytes, preview and border.
 */
package com.zalnovio.app.pages.reports.controls

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalnovio.app.R
import com.zalnovio.app.pages.reports.ReportsFragment
import com.zalnovio.app.pages.reports.data.IReportsPageData
import com.zalnovio.app.utils.createImageFile
import com.zalnovio.app.utils.getUriFromFile

import java.io.File
import java.io.IOException

/**
 * Picks a photo from the device or takes one with the camera (a chooser of both); its answer is
 * the photo's bytes in Base64, or null while there is none.
 */
class PhotoControl(controlData: IReportsPageData.IReportControl,
                   reportsFragment: ReportsFragment) :
        ReportsControl<LinearLayout>(controlData, reportsFragment) {

    companion object {
        /**
         * onActivityResult ignores any result whose request code is not this one.
         */
        private const val REQUEST_PHOTO = 4201
    }

    private var captionTextView: TextView? = null
    private var photoImageView: ImageView? = null
    /** The file the camera is asked to write to. */
    private var cameraFile: File? = null
    /**
     * Raw bytes are kept here and encoded to Base64 only when getControlResult is called.
     */
    private var photo: ByteArray? = null

    override fun createControl(inflater: LayoutInflater, parent: ViewGroup, isRtl: Boolean): LinearLayout {
        // Stored in the base class's view field, which the click listener, isValid and clear use
        // later.
        view = inflater.inflate(R.layout.report_page_control_photo, parent, false) as LinearLayout
        captionTextView = view?.findViewById(R.id.report_page_photo_text)
        photoImageView = view?.findViewById(R.id.report_page_photo_image)
        setControlCaption()
        view?.setOnClickListener(onClickListener)
        return view!!
    }

    private val onClickListener = View.OnClickListener {
        // Restores the normal border in case an earlier isValid marked the field as an error.
        view?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_2dp)
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val chooser = Intent.createChooser(pick, getTranslatedString("ReportsPhotoChooserTitle", null))
        try {
            // createImageFile may throw IOException; the chooser then offers only the pickers,
            // without the camera.
            val file = createImageFile(context)
            val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, getUriFromFile(context, file))
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // EXTRA_INITIAL_INTENTS lists the camera intent beside the apps that can pick an
            // image.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(capture))
            // Set only after the capture intent is fully built, so it names a file the camera was
            // actually offered.
            cameraFile = file
        } catch (e: IOException) {
            // No file for the camera: the photo can still be picked.
            cameraFile = null
        }
        // Launched from the fragment, so the result comes back through the fragment with this
        // request code.
        mReportsFragment.startActivityForResult(chooser, REQUEST_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_PHOTO || resultCode != Activity.RESULT_OK) {
            return
        }
        // A picked photo comes as the result's data; the camera writes to cameraFile instead.
        val picked: Uri? = data?.data
        // A picked URI is read through the content resolver. Otherwise, the camera file is read
        // only when it is non-empty, because an empty file means the camera wrote nothing. A read
        // failure gives null.
        val bytes = try {
            if (picked != null)
                context.contentResolver.openInputStream(picked)?.use { it.readBytes() }
            else
                cameraFile?.takeIf { it.length() > 0 }?.readBytes()
        } catch (e: IOException) {
            null
        }
        // When nothing could be read, the previous photo and preview stay as they were.
        if (bytes != null) {
            photo = bytes
            photoImageView?.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            photoImageView?.visibility = View.VISIBLE
        }
    }

    override fun isValid(): Boolean {
        // A non-mandatory field is always valid. A mandatory one fails only while no bytes are
        // held.
        if (mControlData.isMandatory && photo == null) {
            view?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_with_error_border_2dp)
            return false
        }
        return true
    }

    /**
     * NO_WRAP produces a single line of Base64 without line breaks; the result is null while no
     * photo is held.
     */
    override fun getControlResult(): Any? = photo?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

    override fun setControlCaption() {
        // Mandatory fields show their caption through the mandatory_field_caption_holder format
        // string.
        captionTextView?.text = if (mControlData.isMandatory)
            context.resources.getString(R.string.mandatory_field_caption_holder, mControlData.caption)
        else
            mControlData.caption
    }

    override fun clear() {
        // Drops the bytes and the camera file reference, then hides the preview and restores the
        // normal border.
        photo = null
        cameraFile = null
        photoImageView?.setImageDrawable(null)
        // GONE hides the preview until onActivityResult makes it visible again.
        photoImageView?.visibility = View.GONE
        view?.setBackgroundResource(R.drawable.bg_white_transparent_rounded_2dp)
    }
}
