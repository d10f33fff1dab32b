/*
 * Mirrors the image horizontally at creation when isRtl() is true.
 */
package com.zalmevik.baseutils.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.zalmevik.baseutils.util.isRtl

/** An ImageView whose picture (an arrow, a tick) is mirrored in right-to-left languages. */
class RtlImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    init {
        // A negative scaleX flips the drawing around the view's pivot, which is its center unless
        // changed.
        if (isRtl()) scaleX = -1f
    }
}
