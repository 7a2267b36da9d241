package com.eldatro.xiang.ji.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File
import java.io.FileOutputStream

object ImageUtils {

    /**
     * Draws the sticker layer over the photo, scaled to the photo's size.
     */
    fun combineBitmap(photo: Bitmap, stickers: Bitmap): Bitmap {
        // Canvas needs a mutable bitmap; the copy leaves the photo unchanged.
        val result = photo.copy(Bitmap.Config.ARGB_8888, true)
        // The whole layer is stretched to the photo: 1080×1920 onto 1080×1440 squeezes it to three
        // quarters height.
        Canvas(result).drawBitmap(stickers, null, Rect(0, 0, result.width, result.height), null)
        return result
    }

    /**
     * Writes the bitmap as a JPEG into the phone's album (DCIM) and tells the media scanner.
     */
    fun saveBitmapJPG(activity: Activity, bitmap: Bitmap) {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        dir.mkdirs()
        // Two saves in one millisecond share a name and overwrite.
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        MediaScannerConnection.scanFile(activity, arrayOf(file.path), arrayOf("image/jpeg"), null)
    }
}
