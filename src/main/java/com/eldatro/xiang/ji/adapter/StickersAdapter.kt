/*
 * Adapter that sets each drawable resource id on iv_sticker; the caller picks the item layout,
 * which must contain iv_sticker.
 */
package com.eldatro.xiang.ji.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.eldatro.xiang.ji.R

class StickersAdapter(stickers: List<Int>, layoutResId: Int) :
    BaseQuickAdapter<Int, BaseViewHolder>(layoutResId, stickers.toMutableList()) {

    override fun convert(holder: BaseViewHolder, item: Int) {
        holder.setImageResource(R.id.iv_sticker, item)
    }
}
