// Stand-in for the magicshow camera library's sticker helper (the library is not served here).
package com.zero.magicshow.stickers

import android.graphics.BitmapFactory

object StickerUtils {

    fun addSticker(stickerView: StickerView, resId: Int) {
        stickerView.addSticker(BitmapFactory.decodeResource(stickerView.resources, resId))
    }
}
