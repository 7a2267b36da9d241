/*
 * Settings screen that only inflates activity_setting; its init sets nothing up.
 */
package com.eldatro.xiang.ji.activity

import com.eldatro.xiang.ji.R
import com.eldatro.xiang.ji.ad.AdActivity

class SettingActivity : AdActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun init() {
    }
}
