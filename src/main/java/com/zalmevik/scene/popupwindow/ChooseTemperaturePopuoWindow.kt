/*
 * Shows a full-width picker popup one third of the screen tall, holding a WheelView with cancel
 * and confirm buttons. setData must run before confirm is tapped, since it fills both the wheel
 * and the list the chosen string is read from and passed to func. showAtLocation and dismiss share
 * one 250 ms ValueAnimator that fades the host activity's window alpha between 1.0 and 0.8. They
 * also set dimAmount to 1.0 on show and reset it to 0.0 only when the closing fade ends.
 */
package com.zalmevik.scene.popupwindow

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.PopupWindow
import android.widget.TextView

import cn.qqtheme.framework.util.ScreenUtils

import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.view.WheelView
import com.zalmevik.scene.R

import pers.victor.ext.findColor
import pers.victor.ext.inflate

class ChooseTemperaturePopuoWindow(
    context: Context,
    private val func: (String) -> Unit
) :
    PopupWindow() {
    private val view = inflate(R.layout.popup_temperature)
    private var window: Window? = null
    private lateinit var alphaAnimator: ValueAnimator
    private lateinit var data : ArrayList<String>
    init {
    // 设置显示的视图
    contentView = view

    contentView.let {
        // The cast throws ClassCastException unless the popup is built from a BaseActivity, whose
        // window is the one faded.
        val activity = context as BaseActivity<*>
        val heightPixels = ScreenUtils.displayMetrics(activity).heightPixels
        // 宽度全屏，高度为屏幕的三分之一
        width = ViewGroup.LayoutParams.MATCH_PARENT
        // For example, a screen 1920 pixels tall gives a popup 640 pixels tall.
        height = heightPixels / 3

        it.findViewById<TextView>(R.id.tv_cancel_temperature_pop).setOnClickListener {
            dismiss()
        }

        it.findViewById<TextView>(R.id.tv_confirm_temperature_pop).setOnClickListener {
                dismiss()
                // The wheel's selected index picks the matching entry of data, so data must be the
                // list given to the wheel in setData; if setData was never called, the lateinit
                // read throws.
                func.invoke(data[view.findViewById<WheelView>(R.id.wheelView).selectedIndex])
        }
        // 动画效果
        isFocusable = true
        isTouchable = true
        isOutsideTouchable = false
        animationStyle = R.style.FadeAnim
        window = activity.window
        // One attributes object is captured here; each animation frame mutates it and reassigns it
        // so the window applies the new alpha.
        val attributes = window!!.attributes
        alphaAnimator = ValueAnimator().apply {
            duration = 250
            // 添加更新监听
            addUpdateListener { animator ->
                attributes.alpha = animator.animatedValue as Float
                // 重置视图透明度
                window!!.attributes = attributes
            }
        }
        update()
    }
}

    fun setData(data : ArrayList<String>,label: String,labelPadding : Int = 5){
        this.data = data
        view.findViewById<WheelView>(R.id.wheelView).let {
            it.setItems(data)
            it.setLabel(label, true)
            it.setTextSize(18f)
            it.setTextColor(findColor(R.color.text_grey), findColor(R.color.black2))
            it.setTextPadding(10)
            it.setLabelTextSize(14f)
            it.setLabelTextColor(findColor(R.color.blue_default))
            it.setLabelPadding(labelPadding)
            it.setDividerColor(findColor(R.color.grey_line))
        }
    }

override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
    window?.let {
        val attributes = it.attributes
        attributes.dimAmount = 1.0f
        it.attributes = attributes
    }
    // 透明动画
    alphaAnimator.setFloatValues(1.0f, 0.8f)
    // Drops the end listener left by an earlier dismiss so this opening fade cannot reset
    // dimAmount to 0; the update listener stays, because removeAllListeners does not remove update
    // listeners.
    alphaAnimator.removeAllListeners()
    alphaAnimator.start()
    super.showAtLocation(parent, gravity, x, y)
}

override fun dismiss() {
    alphaAnimator.setFloatValues(0.8f, 1f)
    alphaAnimator.removeAllListeners()
    alphaAnimator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            window?.let {
                val attributes = it.attributes
                attributes.dimAmount = 0.0f
                it.attributes = attributes
            }
        }
    })
    alphaAnimator.start()
    super.dismiss()
}
}
