// Stand-in for the magicshow camera library's camera engine (the library is not served here):
// it drives android.hardware.Camera, the device, with no preview.
package com.zero.magicshow.core.camera

import android.hardware.Camera

object CameraEngine {
    var cameraID = Camera.CameraInfo.CAMERA_FACING_BACK
    var camera: Camera? = null
        private set

    fun openCamera(id: Int = cameraID) {
        releaseCamera()
        camera = Camera.open(id)
        cameraID = id
    }

    fun releaseCamera() {
        camera?.release()
        camera = null
    }

    fun switchCamera() {
        openCamera(if (cameraID == Camera.CameraInfo.CAMERA_FACING_BACK) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK)
    }

    fun autoFocus() {
        camera?.autoFocus(null)
    }

    fun turnLightOn() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
    }

    fun turnLightOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
    }

    private fun setFlashMode(mode: String) {
        val camera = camera ?: return
        val parameters = camera.parameters
        parameters.flashMode = mode
        camera.parameters = parameters
    }
}
