// Stand-in for cn.qqtheme.framework.util.ScreenUtils (not served by any registry), written from its
// callers: the screen's display metrics and width in pixels.
package cn.qqtheme.framework.util

import android.content.Context
import android.util.DisplayMetrics

object ScreenUtils {
    fun displayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

    fun widthPixels(context: Context): Int = displayMetrics(context).widthPixels
}
