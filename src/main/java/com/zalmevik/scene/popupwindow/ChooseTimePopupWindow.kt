/*
 * Presents a bottom picker popup built from the popup_temperature layout: a full-width WheelView
 * panel one third of the screen high, with cancel and confirm buttons. A caller fills the wheel
 * through setData, then shows the popup; confirm closes it and hands the selected string to func.
 * One 250 ms ValueAnimator fades the activity window's alpha from 1.0 to 0.8 when shown and back
 * to 1.0 on dismiss. dimAmount is raised to 1.0 before showing and set to 0.0 once the closing
 * fade finishes.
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

class ChooseTimePopupWindow(context: Context,private val func: (String) -> Unit) : PopupWindow() {
    private val view = inflate(R.layout.popup_temperature)
    private var window: Window? = null
    private lateinit var alphaAnimator: ValueAnimator
    private lateinit var data : ArrayList<String>

    init {
        // 设置显示的视图
        contentView = view

        contentView.let {
            // Any Context that is not a BaseActivity makes this cast throw, so the popup cannot be
            // built from an application context.
            val activity = context as BaseActivity<*>
            val heightPixels = ScreenUtils.displayMetrics(activity).heightPixels
            // 宽度全屏，高度为屏幕的三分之一
            width = ViewGroup.LayoutParams.MATCH_PARENT
            // Integer division: an 800-pixel screen height gives 266 pixels.
            height = heightPixels / 3

            it.findViewById<TextView>(R.id.tv_cancel_temperature_pop).setOnClickListener {
                dismiss()
            }

            it.findViewById<TextView>(R.id.tv_confirm_temperature_pop).setOnClickListener {
                dismiss()
                // dismiss runs first, then data is indexed by the wheel's selection, which stays
                // valid only while data is the list that setData put into the wheel.
                func.invoke(data[view.findViewById<WheelView>(R.id.wheelView).selectedIndex])
            }
            // 动画效果
            isFocusable = true
            isTouchable = true
            isOutsideTouchable = false
            animationStyle = R.style.FadeAnim
            window = activity.window
            // These attributes are captured once and shared by every frame of the update listener
            // below.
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

    /**
     * Must run before confirm is tapped: it stores the list the confirm handler indexes and loads
     * the same list into the wheel, with a fixed label padding of 15.
     */
    fun setData(data : ArrayList<String>,label: String){
        this.data = data
        view.findViewById<WheelView>(R.id.wheelView).let {
            it.setItems(data)
            it.setLabel(label, true)
            it.setTextSize(18f)
            it.setTextColor(findColor(R.color.text_grey), findColor(R.color.black2))
            it.setTextPadding(10)
            it.setLabelTextSize(18f)
            it.setLabelTextColor(findColor(R.color.blue_default))
            it.setLabelPadding(15)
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
        alphaAnimator.removeAllListeners()
        alphaAnimator.start()
        super.showAtLocation(parent, gravity, x, y)
    }

    override fun dismiss() {
        alphaAnimator.setFloatValues(0.8f, 1f)
        // Replaces any earlier listener so only one end callback resets dimAmount, after the 250
        // ms fade back to full opacity.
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
        // The popup closes at once while the window fade carries on by itself.
        super.dismiss()
    }
}
