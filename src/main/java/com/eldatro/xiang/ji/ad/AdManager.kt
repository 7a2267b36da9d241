package com.eldatro.xiang.ji.ad

import android.app.Activity
import android.widget.FrameLayout

/**
 * Stand-in for the ad network's manager: no ad network can be had, so it loads and shows no ad.
 */
object AdManager {

    /**
     * Returns the object itself; AdManager and getInstance() are the same.
     */
    fun getInstance(): AdManager {
        return this
    }

    /**
     * Keeps no reference to the activity.
     */
    fun setActivity(activity: Activity): AdManager {
        return this
    }

    fun loadFullVideoAd(show: Boolean) {
    }

    fun showBannerAd(frameLayout: FrameLayout) {
    }

    fun loadDialogAd() {
    }

    fun showVideoAd() {
    }
}
