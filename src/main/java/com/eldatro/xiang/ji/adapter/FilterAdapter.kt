/*
 * List adapter that shows each MagicFilterType's enum name in the tv_filter text of item_filter;
 * it copies the given list into a new mutable one.
 */
package com.eldatro.xiang.ji.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.eldatro.xiang.ji.R
import com.zero.magicshow.common.utils.MagicFilterType

class FilterAdapter(types: List<MagicFilterType>) :
    BaseQuickAdapter<MagicFilterType, BaseViewHolder>(R.layout.item_filter, types.toMutableList()) {

    override fun convert(holder: BaseViewHolder, item: MagicFilterType) {
        holder.setText(R.id.tv_filter, item.name)
    }
}
