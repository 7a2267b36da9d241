// Stand-in for the magicshow camera library's sticker layer (the library is not served here):
// stickers drawn over the preview, each movable by touch unless the layer is locked.
package com.zero.magicshow.stickers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class StickerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private class Sticker(val bitmap: Bitmap, var x: Float, var y: Float)

    private val stickers = ArrayList<Sticker>()
    private var moving: Sticker? = null
    private var lastX = 0f
    private var lastY = 0f
    private var locked = false
    private var listener: MyOnTouchListener? = null

    interface MyOnTouchListener {
        fun onTouch()
    }

    val isNoneSticker: Boolean
        get() = stickers.isEmpty()

    fun setMyOnTouchListener(listener: MyOnTouchListener) {
        this.listener = listener
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    fun addSticker(bitmap: Bitmap) {
        stickers.add(Sticker(bitmap, (width - bitmap.width) / 2f, (height - bitmap.height) / 2f))
        invalidate()
    }

    fun removeAllStickers() {
        stickers.clear()
        invalidate()
    }

    /** The layer at the view's size. */
    fun createBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    override fun onDraw(canvas: Canvas) {
        for (sticker in stickers)
            canvas.drawBitmap(sticker.bitmap, sticker.x, sticker.y, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            listener?.onTouch()
            moving = stickers.lastOrNull {
                event.x >= it.x && event.x < it.x + it.bitmap.width && event.y >= it.y && event.y < it.y + it.bitmap.height
            }
        } else if (event.actionMasked == MotionEvent.ACTION_MOVE && !locked) {
            moving?.let {
                it.x += event.x - lastX
                it.y += event.y - lastY
                invalidate()
            }
        }
        lastX = event.x
        lastY = event.y
        return true
    }
}
