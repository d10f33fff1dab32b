/*
 * Full-screen exit confirmation popup over a BaseActivity that fades the activity's window to 0.8
 * alpha while shown and back to 1.0 on dismiss, reusing one 250 ms animator. Cancel dismisses, but
 * the exit row only invokes func, so closing the popup after exit is left to that callback.
 */
package com.zalmevik.hismartinternational.popupwindow

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.PopupWindow
import android.widget.TextView
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.hismartinternational.R
import pers.victor.ext.inflate

class ExitPopupWindow(context: Context, private val func: () -> Unit) : PopupWindow() {
    private val mPopupView: View = inflate(R.layout.pop_exit)
    private var alphaAnimator: ValueAnimator
    private var window: Window? = null

    init {
        contentView = mPopupView
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT

        mPopupView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        mPopupView.findViewById<TextView>(R.id.tv_exit).setOnClickListener {
            // There is no dismiss here, so the popup and the faded window stay until func or other
            // code calls dismiss.
            func()
        }

        isFocusable = true
        isTouchable = true
        isOutsideTouchable = false
        animationStyle = R.style.FadeAnim
        // Throws ClassCastException unless the context is a BaseActivity; params is captured once
        // and reused by every animation frame.
        window = (context as BaseActivity<*>).window
        val params = window!!.attributes
        alphaAnimator = ValueAnimator()
        alphaAnimator.setDuration(250)
        alphaAnimator.addUpdateListener { animation ->
            params.alpha = animation.animatedValue as Float
            window!!.attributes = params
        }
        update()
    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        if (window != null) {
            val params = window!!.attributes
            params.dimAmount = 1f
            window!!.attributes = params
        }
        alphaAnimator.setFloatValues(1.0f, 0.8f)
        // Drops any end listener from an earlier dismiss so that it cannot set dimAmount to 0 when
        // this fade-in finishes.
        alphaAnimator.removeAllListeners()
        alphaAnimator.start()
        super.showAtLocation(parent, gravity, x, y)
    }

    override fun dismiss() {
        alphaAnimator.setFloatValues(0.8f, 1.0f)
        alphaAnimator.removeAllListeners()
        alphaAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (window != null) {
                    val params = window!!.attributes
                    params.dimAmount = 0f
                    window!!.attributes = params
                }
            }
        })
        alphaAnimator.start()
        super.dismiss()
    }
}
