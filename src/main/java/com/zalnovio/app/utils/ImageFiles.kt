package com.zalnovio.app.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Creates a new empty PNG file, with a unique name, in the app's pictures folder on external
 * storage (res/xml/file_paths.xml shares that folder). Throws IOException when the file cannot
 * be made.
 */
fun createImageFile(context: Context): File {
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    // createTempFile adds a random part after the prefix, so two calls in the same second still
    // get distinct names. It creates the empty file on disk. When the external folder is
    // unavailable, storageDir is null and the file goes to the default temp folder.
    return File.createTempFile("IMG_${timeStamp}_", ".png", storageDir)
}

/**
 * A content Uri through which other apps can read file; the file must lie in a folder listed in
 * res/xml/file_paths.xml.
 */
fun getUriFromFile(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
