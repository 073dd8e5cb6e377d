/*
 * Shows a swipeable pager of images and updates the date and time labels for whichever page is
 * showing. The host first attaches and must implement PhotoGalleryFragListener. Once the view
 * exists, the host calls refresh with a Bundle of parallel string arrays that are indexed by page
 * position. The page-change listener and the share action read those arrays for the current page.
 * Sharing runs on a worker thread: it writes the shown bitmap to a PNG file and then opens a send
 * chooser whose stream URI points at that file.
 */
package com.zalnovio.app.gallery

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.androidquery.AQuery
import com.androidquery.callback.AjaxStatus
import com.androidquery.callback.BitmapAjaxCallback
import com.zalnovio.app.ILocalization
import com.zalnovio.app.R
import com.zalnovio.app.core.Injector
import com.zalnovio.app.data.IAppData
import com.zalnovio.app.utils.createImageFile
import com.zalnovio.app.utils.getUriFromFile
import com.zalnovio.app.utils.ImageLoader.ImageLoader
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat

class PhotoGalleryFragment : Fragment() {
    /**
     * Set in onAttach by casting the host activity, so a host that does not implement the
     * interface fails there with a ClassCastException.
     */
    var mPhotoGalleryFragListener: PhotoGalleryFragListener? = null
    /**
     * This and the arrays below stay null until refresh fills them, and all are indexed by the
     * same pager position.
     */
    private var mTitles: Array<String>? = null
    private var mImageUrls: Array<String>? = null
    private var mImageTempUrls: Array<String>? = null
    private var mTimesArr: Array<String>? = null
    /**
     * Read only when mShareInfoSubjects is longer than the position, so this array and
     * mShareInfoTexts must then be at least as long as it.
     */
    private var mShareInfoTitles: Array<String>? = null
    private var mShareInfoSubjects: Array<String>? = null
    private var mShareInfoTexts: Array<String>? = null
    /**
     * Created before attachment, when activity may still be null; onAttach replaces it with one
     * bound to the attached activity.
     */
    private var aq = AQuery(activity)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.photo_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewPager : TouchViewPager = requireView().findViewById(R.id.touchViewPager)
        // The adapter reports zero pages until refresh sets mImageUrls.
        viewPager.adapter = ImagePagerAdapter()
        val viewPager2 : TouchViewPager = requireView().findViewById(R.id.touchViewPager)

        // Keeps the date and time labels in step with the page the user swipes to.
        viewPager2.addOnPageChangeListener(onPageChangeListener)
        val appData = Injector.getInstance().inject(IAppData::class.java) as IAppData

        // Right-to-left layouts flip the toolbar and swap in a mirrored back icon.
        if (appData.isRtl) {
            val toolbar : MaterialToolbar = requireView().findViewById(R.id.materialToolbar)
            toolbar.layoutDirection = View.LAYOUT_DIRECTION_RTL

            val toolbar1 : MaterialToolbar = requireView().findViewById(R.id.materialToolbar)
            toolbar1.setNavigationIcon(R.drawable.ic_reverse_back)
        }
        val toolbar : MaterialToolbar = requireView().findViewById(R.id.materialToolbar)
        toolbar.setNavigationOnClickListener { mPhotoGalleryFragListener?.onCloseClicked() }

        val materialToolbar : MaterialToolbar = requireView().findViewById(R.id.materialToolbar)
        // Returning true consumes every menu click, including items other than share.
        materialToolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.item_share) {
                shareImage()
            }
            true
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mPhotoGalleryFragListener = activity as PhotoGalleryFragListener
        aq = AQuery(activity)
    }

    private fun shareImage() {
        // The dialog is shown before the worker starts and stays up until the intent is built.
        val progressDlg = ProgressDialog.show(activity, "",
            Injector.getInstance().inject(ILocalization::class.java).getTranslatedString("{\$PhotoGalleryPreparingToShare}", null, null))
        val t : Thread = object : Thread() {
            override fun run() {
                val viewPager : TouchViewPager = requireView().findViewById(R.id.touchViewPager)
                val position = viewPager.currentItem
                // Decides where the PNG goes: a new external file from createImageFile, or the
                // private file imageshare.png, with f left null in the private case.
                val inExternalStorage = checkWritable()
                val f = if (inExternalStorage) createImageFile(requireContext()) else null

                val viewPager1 : TouchViewPager = requireView().findViewById(R.id.touchViewPager)
                val imageView = viewPager1.currentImageView
                // Shares the bitmap currently drawn in the visible page, which can still be the
                // cached preset if the full image has not arrived.
                val image = ImageLoader.getBitmap(imageView.drawable)

                // Must finish before the intent is built, because the stream URI below points at
                // the file written here.
                saveSharedImage(f, image, inExternalStorage)

                val sendIntent = Intent()

                sendIntent.action = Intent.ACTION_SEND

                // The URI must point at the same place saveSharedImage wrote to, so this
                // branch mirrors the inExternalStorage choice made above.
                if (inExternalStorage && f!= null )
                {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, getUriFromFile(requireContext(), f))
                }
                else {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, getUriFromFile(requireContext(),
                        requireActivity().getFileStreamPath("imageshare.png")))
                }

                // For example, with three subjects and position 3 the check fails and the subject
                // falls back to mTitles[3].
                if (mShareInfoSubjects != null && mShareInfoSubjects!!.isNotEmpty() && mShareInfoSubjects!!.size > position)
                {
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, mShareInfoSubjects!![position])
                }
                else sendIntent.putExtra(Intent.EXTRA_SUBJECT, mTitles!![position])

                // This check tests mShareInfoSubjects, not mShareInfoTitles, before indexing the
                // titles array.
                if (mShareInfoSubjects != null && mShareInfoSubjects!!.isNotEmpty() && mShareInfoSubjects!!.size > position)
                {
                    sendIntent.putExtra(Intent.EXTRA_TITLE, mShareInfoTitles!![position])
                }
                else sendIntent.putExtra(Intent.EXTRA_TITLE, mTitles!![position])

                if (mShareInfoSubjects != null && mShareInfoSubjects!!.isNotEmpty() && mShareInfoSubjects!!.size > position)
                {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, mShareInfoTexts!![position])
                }
                else sendIntent.putExtra(Intent.EXTRA_TEXT, mTitles!![position])


                // Matches the PNG format that saveSharedImage writes.
                sendIntent.type = "image/png"

                progressDlg.dismiss()
                requireActivity().startActivity(Intent.createChooser(sendIntent,
                    Injector.getInstance().inject(ILocalization::class.java).getTranslatedString("{\$TitleShareVia}",null, null)
                ))
            }
        }
        t.start()
    }

    /**
     * Opens either the given file or a freshly recreated private imageshare.png and compresses the
     * bitmap into it as PNG. A null bitmap still leaves the opened file empty, and a
     * FileNotFoundException is swallowed.
     */
    private fun saveSharedImage(file: File?, image: Bitmap?, inExternalStorage: Boolean) {
        var fos: FileOutputStream? = null
        try {
            if (inExternalStorage) {
                fos = FileOutputStream(file)
            } else {
                // Removes any earlier copy before reopening a private file under the same fixed
                // name.
                requireActivity().deleteFile("imageshare.png")
                fos = requireActivity().openFileOutput("imageshare.png", Context.MODE_PRIVATE)
            }
            image?.compress(Bitmap.CompressFormat.PNG, 100, fos)
        } catch (e: FileNotFoundException) {
        } finally {
            // The finally block closes the stream whether or not opening or writing succeeded.
            try {
                if (fos != null) {
                    fos.close()
                }
            } catch (ignored: IOException) {
            }
        }
    }

    /**
     * Returns true only when external storage is mounted read-write.
     */
    private fun checkWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state && Environment.MEDIA_MOUNTED_READ_ONLY != state
    }

    /**
     * Replaces every array from args, and a missing key leaves that field null. It needs the view
     * to exist, and mTimesArr must hold the selected index, which defaults to 0. For example, five
     * URLs with index 2 set the labels from mTimesArr[2] and move the pager to page 2.
     */
    fun refresh(args: Bundle) {
        mTitles = args.getStringArray(KEY_TITLES_ARR)
        mImageUrls = args.getStringArray(KEY_IMAGE_URLS)
        mImageTempUrls = args.getStringArray(KEY_IMAGE_TEMP_URLS)
        mTimesArr = args.getStringArray(KEY_TIMES_ARR)
        mShareInfoTitles = args.getStringArray(KEY_SHARE_INFO_TITLES)
        mShareInfoSubjects = args.getStringArray(KEY_SHARE_INFO_SUBJECTS)
        mShareInfoTexts = args.getStringArray(KEY_SHARE_INFO_TEXTS)

        val currentPos = args.getInt(KEY_SELECTED_IMAGE_INDEX, 0)

        setPhotoDateTime(mTimesArr!![currentPos])

        val viewPager : TouchViewPager = requireView().findViewById(R.id.touchViewPager)
        // The pager is told about the new count before currentItem is set, so the target page is
        // within range.
        viewPager.adapter!!.notifyDataSetChanged()
        viewPager.currentItem = currentPos

    }

    /**
     * Expects day/month/year hours:minutes:seconds; a time of 14:07:33 shows as 14:07, dropping
     * seconds. A blank value leaves the previous labels untouched, and an unparsable value throws
     * ParseException.
     */
    private fun setPhotoDateTime(datetime: String) {
        if (datetime.isBlank()) return

        val ft = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")

        val d = ft.parse(datetime)
        val date = SimpleDateFormat("dd/MM/yyyy").format(d)
        val time = SimpleDateFormat("HH:mm").format(d)

        val photoDateTextView : TextView = requireView().findViewById(R.id.photoDateTextView)
        photoDateTextView.text = date
        val photoTimeTextView : TextView = requireView().findViewById(R.id.photoTimeTextView)
        photoTimeTextView.text = time
    }

    /**
     * Inflates a new layout for each page and uses that layout itself as the page key, matched by
     * identity in isViewFromObject.
     */
    inner class ImagePagerAdapter : PagerAdapter() {

        private val inflater: LayoutInflater = activity!!.layoutInflater

        override fun getCount(): Int {
            return mImageUrls?.size ?: 0
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * Removes the layout that instantiateItem returned for this page.
         */
        override fun destroyItem(container: View, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        /**
         * Each page starts with its spinner visible and tries a cached temp image as a preset
         * before requesting the full URL.
         */
        override fun instantiateItem(view: View, position: Int): Any {
            val imageLayout = inflater.inflate(R.layout.gallery_photo, null)
            val v = imageLayout.findViewById<View>(R.id.image) as TouchImageView
            val bar = imageLayout.findViewById<View>(R.id.loading) as ProgressBar
            bar.visibility = View.VISIBLE

            var bmp : Bitmap? = null


            // A cache hit for the temp URL hides the spinner at once. Any exception here,
            // including an index beyond mImageTempUrls, is ignored so the page still loads.
            try {
                if (mImageTempUrls != null)
                {
                    bmp = aq.getCachedImage(mImageTempUrls!![position])


                    if (bmp != null) {
                        bar.visibility = View.GONE
                    }
                }

            } catch (ignored:Exception){

            }

            // On a non-200 status it shows a toast and sets an error icon only if nothing is drawn
            // yet, so an existing preset stays visible. On success it sets the bitmap, and either
            // way it hides the spinner.
            val cb = object : BitmapAjaxCallback() {
                override fun callback(url: String, iv: ImageView, bm: Bitmap?, status: AjaxStatus) {
                    if (status.code != 200) {
                        Toast.makeText(activity, status.message, Toast.LENGTH_SHORT).show()
                        if (iv.drawable == null) {
                            iv.setImageResource(android.R.drawable.ic_delete)
                        }
                    } else {
                        iv.setImageBitmap(bm)

                    }
                    bar.visibility = View.GONE
                }
            }.imageView(v).fileCache(true).preset(bmp).url(mImageUrls!![position]).animation(-1)



            // Also hands the same view and URL to ImageLoader, separately from the AQuery request
            // below.
            ImageLoader.getInstance().loadImage(v, mImageUrls!![position])

            aq.id(v).image(cb)

            (view as ViewPager).addView(imageLayout, 0)
            // Tags the page layout with its position.
            imageLayout.tag = position

            return imageLayout
        }

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

        /**
         * Returns no state, so the pager restores no page state after recreation.
         */
        override fun saveState(): Parcelable? {
            return null
        }

        override fun finishUpdate(container: View) {}

        override fun startUpdate(container: View) {}
    }

    interface PhotoGalleryFragListener {
        fun onCloseClicked()
    }

    /**
     * Bundle keys that refresh reads. Every key holds a string array except
     * KEY_SELECTED_IMAGE_INDEX, which holds an int.
     */
    companion object {

        const val KEY_TITLES_ARR = "Titles"
        const val KEY_IMAGE_URLS = "ImageUrls"
        const val KEY_IMAGE_TEMP_URLS = "ImageTempUrls"
        const val KEY_TIMES_ARR = "TimesArr"
        const val KEY_SHARE_INFO_TITLES = "ShareInfoTitles"
        const val KEY_SHARE_INFO_SUBJECTS = "ShareInfoSubjects"
        const val KEY_SHARE_INFO_TEXTS = "ShareInfoTexts"
        const val KEY_SELECTED_IMAGE_INDEX = "SelectedImageIndex"
    }

    /**
     * Of its three callbacks, only onPageSelected has a body.
     */
    private val onPageChangeListener = object  : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {

            // Indexes mTimesArr directly, so it must be set and cover every page before the user
            // swipes.
            setPhotoDateTime(mTimesArr!![position])
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

    }
}
