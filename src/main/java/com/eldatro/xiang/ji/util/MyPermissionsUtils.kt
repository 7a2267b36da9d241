/*
 * Requests runtime permissions through XXPermissions and calls a listener once all of them are
 * held. A pending listener waits in one shared field until AdActivity forwards the result, so a
 * second request made before the first is answered replaces it.
 */
package com.eldatro.xiang.ji.util

import android.app.Activity
import android.content.pm.PackageManager
import com.hjq.permissions.XXPermissions

object MyPermissionsUtils {

    private var listener: HavePermissionListener? = null

    interface HavePermissionListener {
        fun havePermission()
    }

    /**
     * Held or granted: the listener is called. Refused for good: the system's permission screen
     * opens, and coming back reaches AdActivity.turnSystemPermissionBack.
     */
    fun requestPermissionsTurn(activity: Activity, listener: HavePermissionListener, vararg permissions: String) {
        if (XXPermissions.isGranted(activity, *permissions)) {
            listener.havePermission()
        } else {
            this.listener = listener
            XXPermissions.request(activity, *permissions)
        }
    }

    fun onRequestPermissionsResult(activity: Activity, permissions: Array<out String>, grantResults: IntArray) {
        val listener = listener ?: return
        // Cleared first, so one result calls the listener at most once.
        this.listener = null
        // An empty result, as from a cancelled request, counts as refused.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            listener.havePermission()
        } else if (XXPermissions.isPermanentDenied(activity, *permissions)) {
            XXPermissions.startPermissionActivity(activity)
        }
    }
}
