// Stand-in for the magicshow camera library's engine (the library is not served here): there is no
// GPU filter renderer, so a picture is a plain frame of the camera view's size in the filter's colour.
package com.zero.magicshow.core

import android.graphics.Bitmap
import com.zero.magicshow.common.utils.MagicFilterType
import com.zero.magicshow.core.camera.CameraEngine
import com.zero.magicshow.core.widget.MagicCameraView

class MagicEngine private constructor(private val cameraView: MagicCameraView) {

    private var filterType = MagicFilterType.NONE

    fun setFilter(type: MagicFilterType) {
        filterType = type
    }

    /** No renderer here, so there is no skin to smooth. */
    fun setBeautyLevel(level: Int) {
    }

    fun autoFocus() {
        CameraEngine.autoFocus()
    }

    fun switchCamera() {
        CameraEngine.switchCamera()
    }

    fun savePicture(listener: MagicCameraView.TakePhotoListener) {
        val bitmap = Bitmap.createBitmap(cameraView.width, cameraView.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(filterType.color)
        listener.onTakePhoto(bitmap, cameraView.width, cameraView.height)
    }

    class Builder {
        fun build(cameraView: MagicCameraView): MagicEngine {
            return MagicEngine(cameraView)
        }
    }
}
