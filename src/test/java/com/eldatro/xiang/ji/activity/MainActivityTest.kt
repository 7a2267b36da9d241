/*
 * Robolectric tests that launch the app's launcher activity and drive it as a user would. start
 * builds the activity from the manifest's launch intent and answers its first permission request.
 * Each test then clicks views by id, advances the main looper and checks the views, CameraEngine
 * and the JPEGs written to DCIM. CameraEngine is a process-wide object, so backCamera resets it
 * before every test. shoot deletes each photo it reads, so every shot finds only its own file.
 */
package com.eldatro.xiang.ji.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.hardware.Camera
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eldatro.xiang.ji.R
import com.zero.magicshow.common.utils.Constants
import com.zero.magicshow.core.camera.CameraEngine
import com.zero.magicshow.core.widget.MagicCameraView
import com.zero.magicshow.stickers.StickerView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    @Before
    fun backCamera() {
        // Without this, a test that switched to the front camera would leave that id and an open
        // camera for the next test.
        CameraEngine.releaseCamera()
        CameraEngine.cameraID = Camera.CameraInfo.CAMERA_FACING_BACK
    }

    /** Starts the app from the launcher intent that the manifest declares, and answers the camera dialog. */
    private fun start(grant: Boolean = true) {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start and resume and makes the activity visible, so its permission
        // request is already made when answer reads it.
        activity = Robolectric.buildActivity(main, intent).setup().get()
        answer(grant)
    }

    /** Answers the last permission dialog as the user would. */
    private fun answer(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Only a grant changes the app's granted set; a refusal leaves the permissions ungranted,
        // so later isGranted checks stay false.
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // The requestPermissions who-string routes this result to the activity's
        // onRequestPermissionsResult, as the platform does, with one identical result per
        // requested name.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
        idle()
    }

    /**
     * Moves the looper clock on by the given seconds and runs the tasks that fall due; 0 runs only
     * what is due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun clickItem(id: Int, position: Int) {
        view<RecyclerView>(id).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Clicks the item of the size popup that shows [text]. */
    private fun choose(text: String) {
        var item = find(shadowOf(app).latestPopupWindow.contentView, text)!!
        // The text view in a popup row may not take clicks itself, so the search climbs to its
        // first clickable ancestor.
        while (!item.isClickable) item = item.parent as View
        item.performClick()
        idle()
    }

    private fun find(view: View, text: String): View? = if (view is TextView && view.text == text) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), text) } }

    private fun camera() = shadowOf(CameraEngine.camera)

    private fun photos() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles().orEmpty()

    /** Clicks the shutter, grants the storage permissions when asked, and reads the saved JPEG. */
    private fun shoot(): Bitmap {
        click(R.id.ib_take_photo)
        // Storage is asked for only while WRITE_EXTERNAL_STORAGE is not granted, so only the first
        // shot of a test answers a dialog.
        if (app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) answer(true)
        // single fails unless exactly one file was saved, and deleting them all leaves the album
        // empty for the next shot.
        return BitmapFactory.decodeFile(photos().single().path).also { photos().forEach(File::delete) }
    }

    /**
     * Compares blue, green and red (shifts 0, 8, 16), ignores alpha, and allows a difference under
     * 12 per channel because JPEG shifts colours slightly. For example, 0xE53935 against 0xE03A30
     * differs by 5, 1 and 5 and passes. The failure message shows the actual colour in hex.
     */
    private fun assertColor(expected: Int, actual: Int) = assertTrue(Integer.toHexString(actual),
        intArrayOf(0, 8, 16).all { abs((expected shr it and 0xff) - (actual shr it and 0xff)) < 12 })

    @Test
    fun startShowsCameraInFrameWithStrips() {
        start()
        assertTrue(view<ViewGroup>(R.id.fl_camera).getChildAt(0) is MagicCameraView)
        val frame = view<View>(R.id.fl_main2)
        // The default frame is 9:16, so a frame 1600 pixels high must be 900 wide.
        assertEquals((frame.height / 16f * 9).toInt(), frame.width)
        assertEquals(Constants.FILTER_TYPES.size, view<RecyclerView>(R.id.recycler_filter).adapter!!.itemCount)
        assertEquals(3, view<RecyclerView>(R.id.recycler_stickers).adapter!!.itemCount)
        // No autofocus at first, but one is expected within two seconds of looper time.
        assertFalse(camera().hasRequestedAutoFocus())
        idle(2)
        assertTrue(camera().hasRequestedAutoFocus())

        // Draws the whole window into target/screen.png under the working folder, with no
        // assertion on it.
        val decor = activity.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun filterItemSetsTheEngineFilter() {
        start()
        click(R.id.ib_stickers)
        click(R.id.ib_filter)
        assertTrue(shown(R.id.recycler_filter))
        assertFalse(shown(R.id.recycler_stickers))
        clickItem(R.id.recycler_filter, 2)
        // The shot is expected to take the colour that Constants gives the third filter, read at
        // pixel (5, 5).
        assertColor(Constants.FILTER_TYPES[2].color, shoot().getPixel(5, 5))
        click(R.id.ib_filter)
        assertFalse(shown(R.id.recycler_filter))
    }

    @Test
    fun stickerIsAddedFocusesAndIsMergedThenCleared() {
        start()
        click(R.id.ib_filter)
        click(R.id.ib_stickers)
        assertTrue(shown(R.id.recycler_stickers))
        assertFalse(shown(R.id.recycler_filter))
        clickItem(R.id.recycler_stickers, 0)
        val stickers = view<StickerView>(R.id.sticker_view)
        assertFalse(stickers.isNoneSticker)
        // A down event at (1, 1) on the sticker layer is expected to ask the camera to autofocus.
        stickers.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(camera().hasRequestedAutoFocus())
        val photo = shoot()
        // The centre must match 0xE53935 rather than the filter colour, so the sticker layer has
        // to be drawn into the photo; the layer must be empty after the shot.
        assertColor(0xE53935, photo.getPixel(photo.width / 2, photo.height / 2))
        assertTrue(stickers.isNoneSticker)
    }

    @Test
    fun torchFollowsTheButtonAndIsRefusedOnTheFrontCamera() {
        start()
        val torch = view<ImageView>(R.id.ib_flashing)
        click(R.id.ib_flashing)
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraEngine.camera!!.parameters.flashMode)
        assertEquals(R.mipmap.ic_main2_flashing_off, shadowOf(torch.drawable).createdFromResId)
        click(R.id.ib_flashing)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraEngine.camera!!.parameters.flashMode)
        // On the front camera the torch click must leave the button unselected and the flash off
        // torch, and show a popup window.
        click(R.id.ib_switch)
        click(R.id.ib_flashing)
        assertFalse(torch.isSelected)
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraEngine.camera!!.parameters.flashMode)
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)
    }

    @Test
    fun switchOpensTheOtherCameraAndFocuses() {
        start()
        click(R.id.ib_switch)
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraEngine.cameraID)
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId())
        assertTrue(camera().hasRequestedAutoFocus())
    }

    @Test
    fun sizePopupResizesTheFrameAndCropsThePhoto() {
        start()
        val frame = view<View>(R.id.fl_main2)
        val screen = app.resources.displayMetrics
        val width = screen.widthPixels
        // The default 9:16 size as (width, height), taken from the frame's height before any
        // change; a frame 1600 pixels high gives (900, 1600).
        val tall = (frame.height / 16f * 9).toInt() to frame.height
        // Each entry is a ratio label, the expected frame size and the size icon; on a 1080-wide
        // screen, 4:3 expects (1080, 810). The frame keeps each size into the next pass, and the
        // loop ends back on 9:16.
        for ((ratio, size, icon) in listOf(Triple("4:3", width to width * 3 / 4, R.mipmap.ic_main2_size2),
            Triple("1:1", width to width, R.mipmap.ic_main2_size3), Triple("9:16", tall, R.mipmap.ic_main2_size0))) {
            click(R.id.ib_size)
            choose(ratio)
            assertEquals(size, frame.width to frame.height)
            assertEquals(icon, shadowOf(view<ImageView>(R.id.ib_size).drawable).createdFromResId)
            val photo = shoot()
            // The photo is always as wide as the screen; its height is the screen's for 9:16 and
            // the frame's otherwise, so 1:1 on a 1080-wide screen gives 1080 by 1080.
            assertEquals(width to if (ratio == "9:16") screen.heightPixels else frame.height, photo.width to photo.height)
        }
    }

    @Test
    fun gridButtonShowsAndHidesTheGrid() {
        start()
        click(R.id.ib_grid)
        assertTrue(view<View>(R.id.ib_grid).isSelected)
        assertTrue(shown(R.id.v_grid))
        click(R.id.ib_grid)
        assertFalse(view<View>(R.id.ib_grid).isSelected)
        assertFalse(shown(R.id.v_grid))
    }

    @Test
    fun countdownShowsFiveAndShootsAfterFiveSeconds() {
        start()
        val countdown = view<TextView>(R.id.tv_countdown)
        click(R.id.ib_countdown)
        assertTrue(shown(R.id.tv_countdown))
        assertEquals("5", countdown.text)
        click(R.id.ib_take_photo)
        answer(true)
        // Four one-second steps leave 1 on screen and nothing saved yet.
        repeat(4) { idle(1) }
        assertEquals("1", countdown.text)
        assertEquals(0, photos().size)
        // The fifth second saves the photo and puts 5 back on the view.
        idle(1)
        assertEquals(1, photos().size)
        assertEquals("5", countdown.text)
        click(R.id.ib_countdown)
        assertFalse(shown(R.id.tv_countdown))
    }

    @Test
    fun shutterSavesThePhotoToTheAlbum() {
        start()
        val photo = shoot()
        assertColor(Constants.FILTER_TYPES[0].color, photo.getPixel(photo.width / 2, photo.height / 2))
        // The saved file must reach the media scanner exactly once, a toast must show, and the
        // shutter must take clicks again afterwards.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size)
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertTrue(view<View>(R.id.ib_take_photo).isClickable)
    }

    @Test
    fun settingButtonOpensSettings() {
        start()
        click(R.id.ibSetting)
        val intent = shadowOf(activity).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
        assertEquals(SettingActivity::class.java.name, intent.component!!.className)
        // The settings layout's first view under the content frame must be a TextView showing the
        // setting string.
        assertEquals(app.getString(R.string.setting), settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).let { (it as TextView).text })
    }

    @Test
    fun cameraStartsAfterPermissionGrantedInTheSystemScreen() {
        // Robolectric reports no rationale for a refused permission unless told to, so the refusal
        // counts as permanent and the app-details screen is opened for a result.
        start(grant = false)
        assertEquals(0, view<ViewGroup>(R.id.fl_camera).childCount)
        val screen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.intent.action)
        // Granting in that screen and coming back, even with RESULT_CANCELED, must add the camera
        // view, because AdActivity checks only the request code.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(view<ViewGroup>(R.id.fl_camera).getChildAt(0) is MagicCameraView)
    }

    @Test
    fun permissionRefusedLeavesNoCameraAndButtonsHarmless() {
        // With a rationale to show, the refusal is not permanent, so no app-details screen should
        // open.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        start(grant = false)
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertEquals(0, view<ViewGroup>(R.id.fl_camera).childCount)
        click(R.id.ib_switch)
        click(R.id.ib_flashing)
        assertNull(CameraEngine.camera)
        click(R.id.ib_take_photo)
        answer(true)
        assertTrue(view<View>(R.id.ib_take_photo).isClickable)
    }
}
