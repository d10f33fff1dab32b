/*
 * Wraps the child views of the title bar layout and switches each side between icon and text. The
 * children are looked up by id on first use. The click, visibility, alpha and enabled setters act
 * on the whole left or right area rather than on the icon or text alone.
 */
package com.zalmevik.baseutils.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalmevik.base.R

/** The screens' title bar (layout base_title_bar): left icon/text, title, right text/icon. */
class TitleBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Lazy because the children are added only after the bar is inflated, so a lookup during
     * construction would find nothing.
     */
    private val leftBox by lazy { findViewById<View>(R.id.base_title_left) }
    private val leftIcon by lazy { findViewById<ImageView>(R.id.base_title_left_icon) }
    private val leftText by lazy { findViewById<TextView>(R.id.base_title_left_text) }
    private val titleText by lazy { findViewById<TextView>(R.id.base_title_text) }
    private val rightBox by lazy { findViewById<View>(R.id.base_title_right) }
    private val rightIcon by lazy { findViewById<ImageView>(R.id.base_title_right_icon) }
    private val rightText by lazy { findViewById<TextView>(R.id.base_title_right_text) }

    fun useElevation(elevation: Float) {
        // The argument is in dp: 2 at density 3 gives 6 px.
        this.elevation = elevation * resources.displayMetrics.density
    }

    fun setTitle(text: String) {
        titleText.text = text
    }

    /** Text mode: the text shows, the icon hides. */
    var leftLabel: String
        get() = leftText.text.toString()
        set(value) = show(leftText, leftIcon, value)
    /**
     * Setting this shows the right text and hides the right icon.
     */
    var rightLabel: String
        get() = rightText.text.toString()
        set(value) = show(rightText, rightIcon, value)

    private fun show(text: TextView, icon: ImageView, value: String) {
        text.text = value
        text.visibility = VISIBLE
        icon.visibility = GONE
    }

    /** Icon mode: the icon shows, the text hides (its value is kept). */
    fun setLeftIcon(res: Int) = showIcon(leftIcon, leftText, res)
    fun setRightIcon(res: Int) = showIcon(rightIcon, rightText, res)

    private fun showIcon(icon: ImageView, text: TextView, res: Int) {
        icon.setImageResource(res)
        icon.visibility = VISIBLE
        text.visibility = GONE
    }

    /**
     * Listeners go on the whole area, so both the icon and the text react to taps.
     */
    fun setLeftClick(func: () -> Unit) = leftBox.setOnClickListener { func() }
    fun setRightClick(func: () -> Unit) = rightBox.setOnClickListener { func() }
    fun setLeftVisibility(visibility: Int) { leftBox.visibility = visibility }
    fun setRightVisibility(visibility: Int) { rightBox.visibility = visibility }
    fun setRightAlpha(alpha: Float) { rightBox.alpha = alpha }
    /**
     * A disabled right area does not react to taps.
     */
    fun setRightEnable(enable: Boolean) { rightBox.isEnabled = enable }
}
