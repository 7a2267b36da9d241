// Stand-in for the magicshow camera library's preview view (the library is not served here): it
// opens the camera once it is up, and shows no preview.
package com.zero.magicshow.core.widget

import android.content.Context
import android.graphics.Bitmap
import android.view.SurfaceView
import com.zero.magicshow.core.camera.CameraEngine

class MagicCameraView(context: Context) : SurfaceView(context) {

    private var createdListener: CreatedListener? = null

    interface CreatedListener {
        fun onCreated()
    }

    interface TakePhotoListener {
        fun onTakePhoto(bmp: Bitmap?, maxWidth: Int, maxHeight: Int)
    }

    fun setCreatedListener(listener: CreatedListener) {
        createdListener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted, so a listener set after addView is called too.
        post {
            CameraEngine.openCamera()
            createdListener?.onCreated()
        }
    }

    override fun onDetachedFromWindow() {
        CameraEngine.releaseCamera()
        super.onDetachedFromWindow()
    }
}
