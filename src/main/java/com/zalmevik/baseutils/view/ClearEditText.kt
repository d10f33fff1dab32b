/*
 * An EditText subclass that shows a 12dp delete icon on the trailing side while it is focused and
 * holds text, and empties the text when a tap lands on that icon's side. Text changes and focus
 * changes both call updateIconStatus, which rebuilds the compound drawables, while onTouchEvent
 * checks the same drawableClear field to decide whether a tap clears.
 */
package com.zalmevik.baseutils.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zalmevik.base.R
import com.zalmevik.baseutils.util.isRtl
import pers.victor.ext.addTextChangedListener
import pers.victor.ext.dp
import pers.victor.ext.findDrawable

/**
 * @brief 带清除功能的输入框
 */
class ClearEditText : NoEmojiEditText {
    /**
     * Null while unfocused and set to deleteIcon on focus gain; it gates both icon display and tap
     * handling.
     */
    private var drawableClear: Drawable? = null
    private val deleteIcon: Drawable = findDrawable(R.drawable.delete)!!

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addTextChangedListener {
            after {
                updateIconStatus()
            }
        }

        onFocusChangeListener = OnFocusChangeListener { _: View, isFocused: Boolean ->
            drawableClear = if (isFocused) deleteIcon else null
            updateIconStatus()
        }
    }

    @Suppress("NAME_SHADOWING")
    fun updateIconStatus() {
        val compoundDrawables = compoundDrawables
        val drawableClear: Drawable? = drawableClear

        if (drawableClear == null) {
            if (isRtl()) {
                // In RTL the icon sits on the left, so all four slots are cleared, removing any
                // other compound drawables too.
                setCompoundDrawables(null, null, null, null)
            } else {
                setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], null, compoundDrawables[3])
            }
        } else {
            if (length() > 0) {
                // setCompoundDrawables draws nothing without bounds, so the size is set before
                // placing the icon.
                this.drawableClear?.setBounds(0, 0, 12.dp, 12.dp)
                if (isRtl()) {
                    setCompoundDrawables(this.drawableClear, null, null, null)
                } else {
                    setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], this.drawableClear, compoundDrawables[3])
                }
            } else {
                if (isRtl()) {
                    setCompoundDrawables(null, null, null, null)
                } else {
                    setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], null, compoundDrawables[3])
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawableClear != null && event.action == MotionEvent.ACTION_DOWN) {
            val x: Int = event.x.toInt()
            if (isRtl()) {
                val compoundPaddingLeft: Int = compoundPaddingLeft
                if (x in 0..compoundPaddingLeft) {
                    // Clearing fires the text watcher, which hides the icon because length becomes
                    // 0.
                    text = null
                    return true
                }
            } else {
                val compoundPaddingRight: Int = compoundPaddingRight
                // With width 300 and compoundPaddingRight 40, taps at x 260 to 299 clear the text.
                if (x in (width - compoundPaddingRight) until width) {
                    text = null
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
