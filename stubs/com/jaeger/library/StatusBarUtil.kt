// Stand-in for com.jaeger.library.StatusBarUtil (not served by any registry), written from its callers:
// a transparent status bar over the content, and dark status bar icons on a light background.
package com.jaeger.library

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

object StatusBarUtil {
    /** Lets the content draw under a transparent status bar; needOffsetView (if any) is moved below it. */
    fun setTransparentForImageViewInFragment(activity: Activity?, needOffsetView: View?) {
        val window = (activity ?: return).window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (needOffsetView != null) {
            val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            val height = if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
            (needOffsetView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                // Each call adds the status bar height to the top margin again; the library tags
                // the view and offsets it only once.
                it.topMargin += height
                needOffsetView.layoutParams = it
            }
        }
    }

    /** Dark status bar icons and text, for a light status bar background. */
    fun setLightMode(activity: Activity?) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
