/*
 * Default methods forward each call to the optional title bar, so BaseActivity and BaseFragment
 * get them all by only supplying titleBar.
 */
package com.zalmevik.baseutils.base

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalmevik.baseutils.view.TitleBar

/** The title bar calls shared by BaseActivity and BaseFragment; all do nothing without a title bar. */
interface TitleBarHost {
    /**
     * Null when the host was built with useTitleBar() false, or when its view is not made yet.
     */
    val titleBar: TitleBar?

    fun setTitleBarText(text: String) { titleBar?.setTitle(text) }
    /**
     * Resolved through the bar's own context, so the text follows that context's language.
     */
    fun setTitleBarText(@StringRes text: Int) { titleBar?.let { it.setTitle(it.context.getString(text)) } }

    /**
     * Reads "" when there is no bar; setting the label switches the left side to text.
     */
    var titleBarLeft: String
        get() = titleBar?.leftLabel ?: ""
        set(value) { titleBar?.leftLabel = value }

    fun setTitleBarLeft(@DrawableRes icon: Int) { titleBar?.setLeftIcon(icon) }
    fun setTitleBarRight(@DrawableRes icon: Int) { titleBar?.setRightIcon(icon) }
    fun setTitleBarRight(text: String) { titleBar?.rightLabel = text }
    fun setTitleBarLeftClick(func: () -> Unit) { titleBar?.setLeftClick(func) }
    fun setTitleBarRightClick(func: () -> Unit) { titleBar?.setRightClick(func) }
    fun setTitleBarLeftVisibility(visibility: Int) { titleBar?.setLeftVisibility(visibility) }
    fun setTitleBarRightVisibility(visibility: Int) { titleBar?.setRightVisibility(visibility) }
    fun setTitleBarRightAlpha(alpha: Float) { titleBar?.setRightAlpha(alpha) }
    fun setTitleBarRightEnable(enable: Boolean) { titleBar?.setRightEnable(enable) }
}
