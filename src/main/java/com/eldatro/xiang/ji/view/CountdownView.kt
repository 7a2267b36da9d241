/*
 * Text view that counts down by posting itself once a second; downSecond(3) shows 3, 2, 1 and
 * calls onFinish three seconds after the call.
 */
package com.eldatro.xiang.ji.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class CountdownView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private var listener: Listener? = null

    interface Listener {
        fun onFinish()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setSecond(second: String) {
        text = second
    }

    /**
     * Shows second, second - 1, ... 1, one a second, then calls onFinish.
     */
    fun downSecond(second: Int) {
        // Zero or less ends at once, and the text keeps the last number shown.
        if (second <= 0) {
            listener?.onFinish()
            return
        }
        setSecond(second.toString())
        postDelayed({ downSecond(second - 1) }, 1000)
    }
}
