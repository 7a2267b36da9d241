// Stand-in for the XXPermissions library (not served here): runtime permissions on Android's own API.
package com.hjq.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

object XXPermissions {
    const val REQUEST_CODE = 1025

    fun isGranted(context: Context, vararg permissions: String): Boolean {
        return permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    fun request(activity: Activity, vararg permissions: String) {
        activity.requestPermissions(permissions, REQUEST_CODE)
    }

    /** After a refusal: true when the system will no longer ask for one of them. */
    fun isPermanentDenied(activity: Activity, vararg permissions: String): Boolean {
        return permissions.any { !isGranted(activity, it) && !activity.shouldShowRequestPermissionRationale(it) }
    }

    /** The activity's onActivityResult follows the screen's close. */
    fun startPermissionActivity(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        activity.startActivityForResult(intent, REQUEST_CODE)
    }
}
