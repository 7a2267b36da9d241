/*
 * Base activity for the app's screens: onCreate inflates the subclass's layout and only then calls
 * init, so init can already find its views. Permission results that carry
 * XXPermissions.REQUEST_CODE go to MyPermissionsUtils. An activity result with that code arrives
 * on leaving the system permission screen and calls turnSystemPermissionBack, whatever its result
 * code. The ad helpers keep no state of their own.
 */
package com.eldatro.xiang.ji.ad

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.eldatro.xiang.ji.util.MyPermissionsUtils
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopups

/**
 * The base of every screen: sets the content view from getContentViewId, then calls init, and
 * hands the ad calls on to AdManager.
 */
abstract class AdActivity : AppCompatActivity() {

    /**
     * Both getters return this on each read, typed for places that want an Activity or a Context.
     */
    protected val mActivity: AdActivity get() = this
    protected val mContext: Context get() = this

    abstract fun getContentViewId(): Int

    abstract fun init()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentViewId())
        init()
    }

    /**
     * Runs on returning from the system permission screen that MyPermissionsUtils opened.
     */
    open fun turnSystemPermissionBack() {
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == XXPermissions.REQUEST_CODE)
            turnSystemPermissionBack()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == XXPermissions.REQUEST_CODE)
            MyPermissionsUtils.onRequestPermissionsResult(this, permissions, grantResults)
    }

    /** Shows the text in a popup next to the view. */
    fun showNormalTip(view: View, text: String) {
        val textView = TextView(mContext)
        textView.text = text
        // The popup is 250 dp wide, converted to pixels for the screen's density, and the text
        // view is its only content.
        QMUIPopups.popup(mContext, QMUIDisplayHelper.dp2px(mContext, 250))
            .view(textView)
            .skinManager(QMUISkinManager.defaultInstance(mContext))
            .show(view)
    }

    fun showBannerAd(frameLayout: FrameLayout) {
        AdManager.getInstance().showBannerAd(frameLayout)
    }

    fun loadDialogAd() {
        AdManager.getInstance().loadDialogAd()
    }

    fun showVideoAd() {
        AdManager.getInstance().showVideoAd()
    }
}
