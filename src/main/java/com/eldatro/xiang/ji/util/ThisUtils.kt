/*
 * Fixed list of three sticker drawable ids from the mipmap resources.
 */
package com.eldatro.xiang.ji.util

import com.eldatro.xiang.ji.R

object ThisUtils {

    fun getStickersS(): List<Int> {
        return listOf(R.mipmap.ic_sticker1, R.mipmap.ic_sticker2, R.mipmap.ic_sticker3)
    }
}
