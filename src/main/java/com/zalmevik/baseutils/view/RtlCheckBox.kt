/*
 * Sets the check box's layout direction from isRtl() once, when the view is created.
 */
package com.zalmevik.baseutils.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import com.zalmevik.baseutils.util.isRtl

/** A CheckBox laid out in the app's language direction (box on the right in right-to-left). */
class RtlCheckBox(context: Context, attrs: AttributeSet?) : AppCompatCheckBox(context, attrs) {
    init {
        // Fixed at construction, so a language change applies only to newly inflated boxes.
        layoutDirection = if (isRtl()) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
    }
}
