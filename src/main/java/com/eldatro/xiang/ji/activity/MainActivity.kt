/*
 * Drives a camera screen: once camera permission is held it builds a MagicCameraView inside
 * fl_camera and a MagicEngine over it, and the buttons toggle flash, lens, grid, countdown and the
 * filter and sticker pickers. After the first layout the preview frame fl_main2 is sized to 9:16,
 * and it can be switched to 4:3 or 1:1; the chosen mode, kept in sizeType, later decides how the
 * captured bitmap is cropped. A shutter press asks for storage permission and disables the
 * shutter. It then either starts a five-second countdown whose finish calls takePhoto, or calls
 * takePhoto at once. takePhoto scales the frame, crops it, merges stickers, saves a JPEG and
 * restores the controls on the UI thread. Ads load at start and after nearly every click unless
 * AdConfig.adDisable is set.
 */
package com.eldatro.xiang.ji.activity

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.Camera
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.popup.QMUIPopups
import com.qmuiteam.qmui.widget.popup.QMUIQuickAction
import com.eldatro.xiang.ji.R
import com.eldatro.xiang.ji.ad.AdActivity
import com.eldatro.xiang.ji.ad.AdConfig
import com.eldatro.xiang.ji.ad.AdManager
import com.eldatro.xiang.ji.adapter.FilterAdapter
import com.eldatro.xiang.ji.adapter.StickersAdapter
import com.eldatro.xiang.ji.util.ImageUtils
import com.eldatro.xiang.ji.util.MyPermissionsUtils
import com.eldatro.xiang.ji.util.ThisUtils
import com.eldatro.xiang.ji.view.CountdownView
import com.zero.magicshow.common.utils.Constants
import com.zero.magicshow.core.MagicEngine
import com.zero.magicshow.core.camera.CameraEngine
import com.zero.magicshow.core.widget.MagicCameraView
import com.zero.magicshow.stickers.StickerUtils
import com.zero.magicshow.stickers.StickerView
import org.jetbrains.anko.startActivity

/**
 * Acts as its own click listener: every button registered in init routes to onClick, which tells
 * them apart by comparing the clicked view with each looked-up button.
 */
class MainActivity : AdActivity(), View.OnClickListener {

    /**
     * Guards initCamera so the camera view and engine are built only once, even though both the
     * permission callback and turnSystemPermissionBack call it.
     */
    private var isInitCamera = false
    /**
     * Null until initCamera runs with camera permission; every use goes through a safe call, so
     * filter, focus and shutter actions before then do nothing on the engine.
     */
    private var magicEngine: MagicEngine? = null
    private var sizeType: Int = 0//默认9:16 0是9:16,2是4:3,3是1:1
    /**
     * Preview bounds are measured in the post block of init and stay 0 until that first layout
     * pass; updateSize builds every frame size from them.
     */
    private var mCameraWidth: Int = 0
    private var mCameraHeight: Int = 0

    override fun getContentViewId(): Int {
        return R.layout.fragment_main2
    }

    /**
     * Wires the listeners and adapters, asks for camera permission, sizes the preview once layout
     * is done, then starts the ads.
     */
    override fun init() {
        findViewById<QMUIAlphaImageButton>(R.id.ib_flashing).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ib_size).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ib_switch).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ib_grid).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ib_stickers).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ib_take_photo).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ib_filter).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ib_countdown).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ibSetting).setOnClickListener(this)

        // When a countdown started by the shutter ends, the photo is taken by the same path as an
        // immediate shot.
        findViewById<CountdownView>(R.id.tv_countdown).setListener(object : CountdownView.Listener {
            override fun onFinish() {
                takePhoto()
            }
        })

        //滤镜
        val filterAdapter = FilterAdapter(Constants.FILTER_TYPES.asList())
        // Picking a filter applies it to the engine if one exists; before the camera is set up the
        // choice is dropped.
        filterAdapter.setOnItemClickListener { _, _, position ->
            magicEngine?.setFilter(filterAdapter.getItem(position))
        }
        findViewById<RecyclerView>(R.id.recycler_filter).let {
            it.layoutManager = LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
            it.adapter = filterAdapter
        }

        // initCamera runs from this callback once permission is held; turnSystemPermissionBack
        // also calls initCamera, so a grant obtained after that screen still leads to setup.
        MyPermissionsUtils.requestPermissionsTurn(this, object : MyPermissionsUtils.HavePermissionListener {
            override fun havePermission() {
                initCamera()
            }
        }, Manifest.permission.CAMERA)

        //贴图
        val stickersAdapter = StickersAdapter(ThisUtils.getStickersS(), R.layout.item_stickers1)
        // Each tap adds one more sticker of that resource to the overlay; every saved photo clears
        // the overlay.
        stickersAdapter.setOnItemClickListener { _, _, position ->
            val resId = stickersAdapter.getItem(position)
            val stickerView = findViewById<StickerView>(R.id.sticker_view)
            StickerUtils.addSticker(stickerView, resId)
        }
        findViewById<RecyclerView>(R.id.recycler_stickers).let {
            it.layoutManager = LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
            it.adapter = stickersAdapter
        }

        // Posted so it runs after the frame has been laid out and its height is real. The frame
        // keeps its height and gets a 9:16 width, so a height of 1600 gives 1600/16*9 = 900 px,
        // which matches the default sizeType 0.
        findViewById<FrameLayout>(R.id.fl_main2).post {
            mCameraWidth = QMUIDisplayHelper.getScreenWidth(mActivity)
            findViewById<FrameLayout>(R.id.fl_main2).let {
                mCameraHeight = it.height
                val layoutParams = it.layoutParams
                layoutParams.width = (mCameraHeight.toFloat() / 16 * 9).toInt()
                layoutParams.height = mCameraHeight
                it.layoutParams = layoutParams
            }
        }
        showDialogAd()
    }

    /**
     * Returns at once when ads are disabled; otherwise it preloads a full-screen video ad, fills
     * the banner slot and loads the dialog ad.
     */
    private fun showDialogAd() {
        if (AdConfig.adDisable)
            return
        AdManager.getInstance().setActivity(this).loadFullVideoAd(false)
        showBannerAd(findViewById<FrameLayout>(R.id.bannerView))
        loadDialogAd()
    }

    /**
     * Checks the permission itself and sets isInitCamera only after that check passes, so an
     * attempt made without permission can run again later.
     */
    private fun initCamera() {
        if (isInitCamera)
            return
        //检查权限
        if (XXPermissions.isGranted(mActivity, Manifest.permission.CAMERA)) {
            isInitCamera = true
            //初始化获取相机
            findViewById<FrameLayout>(R.id.fl_camera).removeAllViews()
            val cameraView = MagicCameraView(mActivity)
            cameraView.setZOrderOnTop(false)
            findViewById<FrameLayout>(R.id.fl_camera).addView(cameraView)
            // The listener is set before magicEngine is assigned below, and onCreated may fire
            // later; the safe call skips the beauty level if the engine is not yet set.
            cameraView.setCreatedListener(object : MagicCameraView.CreatedListener{
                override fun onCreated() {
                    magicEngine?.setBeautyLevel(3)
                }
            })
            magicEngine = MagicEngine.Builder().build(cameraView)
            //延迟自动聚焦
            cameraView.postDelayed({ magicEngine?.autoFocus() }, 2000)
            //贴纸触屏聚焦
            findViewById<StickerView>(R.id.sticker_view).setMyOnTouchListener(object :
                StickerView.MyOnTouchListener {
                // Touches on the sticker overlay, which sits over the preview, trigger a refocus.
                override fun onTouch() {
                    magicEngine?.autoFocus()
                }
            })
        }
    }

    /**
     * Called when the user returns from the system permission screen; initCamera checks the
     * permission and its own flag again, so repeated returns do not rebuild the camera.
     */
    override fun turnSystemPermissionBack() {
        super.turnSystemPermissionBack()
        initCamera()
    }

    /**
     * Ends by loading the dialog ad after every branch except the front-camera flash case, which
     * returns early.
     */
    override fun onClick(v: View) {
        if (v == findViewById<QMUIAlphaImageButton>(R.id.ibSetting)) {
            startActivity<SettingActivity>()
        } else if (v == findViewById<QMUIAlphaImageButton>(R.id.ib_flashing)) {
            // Flash is refused on the front camera with a tip, and the button state is left
            // untouched.
            if (CameraEngine.cameraID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                showNormalTip(findViewById<QMUIAlphaImageButton>(R.id.ib_flashing), "\u524d\u7f6e\u6444\u50cf\u5934\uff0c\u4e0d\u80fd\u5f00\u542f\u95ea\u5149\u706f")
                return
            }
            val ibTorch = findViewById<QMUIAlphaImageButton>(R.id.ib_flashing)
            // The button's selected state mirrors the light: selected turns the light on.
            ibTorch.isSelected = !ibTorch.isSelected
            if (ibTorch.isSelected) {
                CameraEngine.turnLightOn()
                findViewById<QMUIAlphaImageButton>(R.id.ib_flashing).setImageResource(R.mipmap.ic_main2_flashing_off)
            } else {
                CameraEngine.turnLightOff()
                findViewById<QMUIAlphaImageButton>(R.id.ib_flashing).setImageResource(R.mipmap.ic_main2_flashing)
            }
        } else if (v == findViewById<QMUIAlphaImageButton>(R.id.ib_switch)) {
            // Focus is requested again right after the lens switch.
            magicEngine?.switchCamera()
            magicEngine?.autoFocus()
        } else if (v == findViewById<QMUIAlphaImageButton>(R.id.ib_size)) {
            updateSize()
        } else if (v == findViewById<QMUIAlphaImageButton>(R.id.ib_grid)) {
            // The state is read before it is flipped, so the old value decides visibility: a grid
            // that was showing is hidden.
            val isSelected = findViewById<QMUIAlphaImageButton>(R.id.ib_grid).isSelected
            findViewById<QMUIAlphaImageButton>(R.id.ib_grid).isSelected = !isSelected
            findViewById<View>(R.id.v_grid).visibility =
                if (isSelected) View.GONE else View.VISIBLE
        } else if (v == findViewById<QMUIAlphaImageButton>(R.id.ib_take_photo)) {
            MyPermissionsUtils.requestPermissionsTurn(this, object : MyPermissionsUtils.HavePermissionListener {
                override fun havePermission() {
                    // Stays disabled until takePhoto's UI-thread block or its no-engine fallback
                    // enables it again, so a second capture cannot start while one is pending.
                    findViewById<QMUIAlphaImageButton>(R.id.ib_take_photo).isClickable = false
                    if (findViewById<QMUIAlphaImageButton>(R.id.ib_countdown).isSelected) {
                        // With countdown mode on, the countdown listener set in init takes the
                        // photo after 5 seconds.
                        findViewById<CountdownView>(R.id.tv_countdown).downSecond(5)
                    } else {
                        takePhoto()
                    }
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else if (v == findViewById<QMUIAlphaImageButton>(R.id.ib_stickers)) {
            // The sticker and filter pickers are mutually exclusive: opening either one closes the
            // other first, and each button toggles its own picker.
            val isFilterSelected = findViewById<QMUIAlphaImageButton>(R.id.ib_filter).isSelected
            if (isFilterSelected) {
                findViewById<QMUIAlphaImageButton>(R.id.ib_filter).isSelected = false
                findViewById<RecyclerView>(R.id.recycler_filter).visibility = View.GONE
            }
            val isSelected = findViewById<QMUIAlphaImageButton>(R.id.ib_stickers).isSelected
            if (!isSelected) {
                findViewById<QMUIAlphaImageButton>(R.id.ib_stickers).isSelected = true
                findViewById<RecyclerView>(R.id.recycler_stickers).visibility = View.VISIBLE
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.ib_stickers).isSelected = false
                findViewById<RecyclerView>(R.id.recycler_stickers).visibility = View.GONE
            }
        } else if (v === findViewById<QMUIAlphaImageButton>(R.id.ib_filter)) {
            val isStickersSelected = findViewById<QMUIAlphaImageButton>(R.id.ib_stickers).isSelected
            if (isStickersSelected) {
                findViewById<QMUIAlphaImageButton>(R.id.ib_stickers).isSelected = false
                findViewById<RecyclerView>(R.id.recycler_stickers).visibility = View.GONE
            }
            val isSelected = findViewById<QMUIAlphaImageButton>(R.id.ib_filter).isSelected
            if (!isSelected) {
                findViewById<QMUIAlphaImageButton>(R.id.ib_filter).isSelected = true
                findViewById<RecyclerView>(R.id.recycler_filter).visibility = View.VISIBLE
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.ib_filter).isSelected = false
                findViewById<RecyclerView>(R.id.recycler_filter).visibility = View.GONE
            }
        } else if (v === findViewById<QMUIAlphaImageButton>(R.id.ib_countdown)) {
            val isSelected = findViewById<QMUIAlphaImageButton>(R.id.ib_countdown).isSelected
            findViewById<QMUIAlphaImageButton>(R.id.ib_countdown).isSelected = !isSelected
            // Turning countdown on shows the view reset to 5; turning it off only hides it, and
            // later shutter presses shoot at once.
            if (!isSelected) {
                findViewById<CountdownView>(R.id.tv_countdown).visibility = View.VISIBLE
                findViewById<CountdownView>(R.id.tv_countdown).setSecond("5")
            } else {
                findViewById<CountdownView>(R.id.tv_countdown).visibility = View.GONE
            }
        }
        loadDialogAd()
    }

    /**
     * Shows a popup of three aspect choices anchored on the size button. Each choice dismisses the
     * popup, changes the button icon, resizes fl_main2 from the measured bounds and stores
     * sizeType, which takePhoto uses to crop.
     */
    private fun updateSize() {
        val actionWidth = QMUIDisplayHelper.dp2px(mContext, 60)
        val actionHeight = QMUIDisplayHelper.dp2px(mContext, 70)
        QMUIPopups.quickAction(
            mContext,
            actionWidth,
            actionHeight
        )
            .borderColor(Color.parseColor("#B4B4B4"))
            .bgColor(Color.WHITE)
            .radius(QMUIDisplayHelper.dp2px(mContext, 5))
            .skinManager(QMUISkinManager.defaultInstance(mContext))
            .edgeProtection(QMUIDisplayHelper.dp2px(mContext, 20))
            .shadow(false)
            .addAction(
                QMUIQuickAction.Action().icon(R.mipmap.ic_main2_size0).text("9:16")
                    .onClick(object : QMUIQuickAction.OnClickListener {
                        override fun onClick(
                            quickAction: QMUIQuickAction?,
                            action: QMUIQuickAction.Action?,
                            position: Int
                        ) {
                            quickAction?.dismiss()
                            findViewById<QMUIAlphaImageButton>(R.id.ib_size).setImageResource(R.mipmap.ic_main2_size0)
                            val layoutParams = findViewById<FrameLayout>(R.id.fl_main2).layoutParams
                            // 9:16 keeps the full height, the same sizing init applies after the
                            // first layout.
                            layoutParams.width = (mCameraHeight.toFloat() / 16 * 9).toInt()
                            layoutParams.height = mCameraHeight
                            findViewById<FrameLayout>(R.id.fl_main2).layoutParams = layoutParams
                            sizeType = 0
                        }
                    })
            )
            .addAction(
                QMUIQuickAction.Action().icon(R.mipmap.ic_main2_size2).text("4:3")
                    .onClick(object : QMUIQuickAction.OnClickListener{
                        override fun onClick(
                            quickAction: QMUIQuickAction?,
                            action: QMUIQuickAction.Action?,
                            position: Int
                        ) {
                            quickAction?.dismiss()
                            findViewById<QMUIAlphaImageButton>(R.id.ib_size).setImageResource(R.mipmap.ic_main2_size2)
                            val layoutParams = findViewById<FrameLayout>(R.id.fl_main2).layoutParams
                            // Full width with a height of width/4*3; a width of 1080 gives
                            // 1080/4*3 = 810.
                            layoutParams.width = mCameraWidth
                            layoutParams.height = (mCameraWidth.toFloat() / 4 * 3).toInt()
                            findViewById<FrameLayout>(R.id.fl_main2).layoutParams = layoutParams
                            sizeType = 2
                        }
                    })
            )
            .addAction(
                QMUIQuickAction.Action().icon(R.mipmap.ic_main2_size3).text("1:1")
                    .onClick(object : QMUIQuickAction.OnClickListener{
                        override fun onClick(
                            quickAction: QMUIQuickAction?,
                            action: QMUIQuickAction.Action?,
                            position: Int
                        ) {
                            quickAction?.dismiss()
                            findViewById<QMUIAlphaImageButton>(R.id.ib_size).setImageResource(R.mipmap.ic_main2_size3)
                            val layoutParams = findViewById<FrameLayout>(R.id.fl_main2).layoutParams
                            // Square of the smaller side: a width of 1080 and a height of 1600
                            // give 1080 x 1080.
                            if (mCameraWidth > mCameraHeight) {
                                layoutParams.width = mCameraHeight
                                layoutParams.height = mCameraHeight
                            } else {
                                layoutParams.width = mCameraWidth
                                layoutParams.height = mCameraWidth
                            }
                            findViewById<FrameLayout>(R.id.fl_main2).layoutParams = layoutParams
                            sizeType = 3
                        }
                    })
            )
            .show(findViewById(R.id.ib_size))
    }

    /**
     * Shows the video ad, locks the stickers and asks the engine for a picture; scaling, cropping,
     * merging and saving all happen in the callback.
     */
    private fun takePhoto() {
        showVideoAd()
        val stickerView = findViewById<StickerView>(R.id.sticker_view)
        // Stickers are locked so they cannot be moved while the frame is captured. They are
        // unlocked in the UI-thread block after saving, or at once when there is no camera.
        stickerView.setLocked(true)
        magicEngine?.savePicture(object : MagicCameraView.TakePhotoListener {
            override fun onTakePhoto(bmp: Bitmap?, maxWidth: Int, maxHeight: Int) {
                bmp!!.let {
                    //处理大小
                    val matrix = Matrix()
                    // Stretches the frame to the full screen size, with each axis scaled on its
                    // own: a 720x1280 frame on a 1080x2340 screen scales by 1.5 and about 1.83.
                    val scaleWidth = QMUIDisplayHelper.getScreenWidth(mActivity).toFloat() / it.width
                    val scaleHeight = QMUIDisplayHelper.getScreenHeight(mActivity).toFloat() / it.height
                    matrix.postScale(scaleWidth, scaleHeight)
                    var newBM = Bitmap.createBitmap(bmp, 0, 0, it.width, it.height, matrix, true)
                    // For 4:3 and 1:1 only a band of the screen-sized bitmap is kept: the rows
                    // from the frame's top y, for the frame's height, at full bitmap width. 9:16
                    // keeps the whole scaled frame.
                    if (sizeType != 0) {
                        val frameLayout = findViewById<FrameLayout>(R.id.fl_main2)
                        val y = frameLayout.y.toInt()
                        val height = frameLayout.height
                        newBM = Bitmap.createBitmap(newBM, 0, y, newBM.width, height)
                    }
                    //处理贴纸
                    // The merge is skipped when there are no stickers, and the cropped frame is
                    // saved as is.
                    val mergeBitmap =
                        if (stickerView.isNoneSticker) newBM else ImageUtils.combineBitmap(
                            newBM,
                            stickerView.createBitmap()
                        )
                    //保存
                    ImageUtils.saveBitmapJPG(mActivity, mergeBitmap)
                    // UI work is posted to the main thread. The overlay is cleared and unlocked
                    // and the shutter is enabled again. If countdown mode is on, the countdown is
                    // reset to 5, and a toast is shown.
                    runOnUiThread {
                        stickerView.removeAllStickers()
                        stickerView.setLocked(false)
                        findViewById<QMUIAlphaImageButton>(R.id.ib_take_photo).isClickable = true
                        if (findViewById<QMUIAlphaImageButton>(R.id.ib_countdown).isSelected) {
                            findViewById<CountdownView>(R.id.tv_countdown).setSecond("5")
                        }
                        Toast.makeText(mActivity, "\u62cd\u7167\u6210\u529f\uff0c\u5df2\u4fdd\u5b58\u5230\u76f8\u518c", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }) ?: run {
            // Runs when the safe call on magicEngine yields null, as when the camera was never set
            // up. It unlocks the stickers and enables the shutter without saving anything.
            stickerView.setLocked(false)
            findViewById<QMUIAlphaImageButton>(R.id.ib_take_photo).isClickable = true
        }
    }
}
