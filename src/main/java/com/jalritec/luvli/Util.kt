/*
 * Makes the file a camera photo is saved into. The name is img_, a yyyyMMdd_HHmmss timestamp and
 * an underscore, and createTempFile adds random digits and .jpg, so two calls in the same second
 * still get different files.
 */
package com.jalritec.luvli

import android.os.Environment
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Util {
    // A new, empty file in the pictures folder for the camera to write the photo into.
    @Throws(IOException::class)
    fun createImage(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("img_" + timeStamp + "_", ".jpg", storageDir)
    }
}
