/*
 * Shows a full-screen photo-source chooser over a BaseActivity and fades that activity's window
 * while it is open. Take-photo and album forward to the AvatarListener callbacks and then dismiss,
 * while cancel only dismisses. One 250 ms ValueAnimator serves both directions: showAtLocation
 * runs alpha from 1.0 to 0.8, dismiss runs it back, and each frame writes the activity window's
 * attributes.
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

class AvatarPopupWindow(context: Context, avatarListener: AvatarListener) : PopupWindow() {
    private val mPopupView: View = inflate(R.layout.pop_avatar)
    private var alphaAnimator: ValueAnimator
    private var window: Window? = null
    init {
        contentView = mPopupView
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        mPopupView.findViewById<TextView>(R.id.tv_cancel).text = context.getString(R.string.cancel)
        mPopupView.findViewById<TextView>(R.id.tv_album).text = context.getString(R.string.choose_from_album)
        mPopupView.findViewById<TextView>(R.id.tv_take_photo).text = context.getString(R.string.take_photo)
        mPopupView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        mPopupView.findViewById<TextView>(R.id.tv_take_photo).setOnClickListener {
            avatarListener.takPhoto()
            dismiss()
        }
        mPopupView.findViewById<TextView>(R.id.tv_album).setOnClickListener {
            avatarListener.chooseAlbums()
            dismiss()
        }

        isFocusable = true
        isTouchable = true
        isOutsideTouchable = false
        animationStyle = R.style.FadeAnim
        // The context must be a BaseActivity; any other Context throws ClassCastException here.
        window = (context as BaseActivity<*>).window
        val params = window!!.attributes
        alphaAnimator = ValueAnimator()
        alphaAnimator.setDuration(250)
        // This update listener is added once and survives removeAllListeners, which only clears
        // Animator listeners, so both the fade-in and the fade-out drive the same params alpha.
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
        // Clears the end listener left by a previous dismiss; otherwise finishing this fade-in
        // would reset dimAmount to 0.
        alphaAnimator.removeAllListeners()
        alphaAnimator.start()
        super.showAtLocation(parent, gravity, x, y)
    }

    override fun dismiss() {
        alphaAnimator.setFloatValues(0.8f, 1.0f)
        alphaAnimator.removeAllListeners()
        // The activity window keeps fading back after super.dismiss below has already removed the
        // popup, and dimAmount is reset to 0 only when the 250 ms run ends.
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

    interface AvatarListener {
        fun chooseAlbums()
        fun takPhoto()
    }
}
