/*
 * Builds and shows a loading dialog pinned to the bottom of the screen, with a spinning image and
 * an optional message taken from the caller. Tapping the close icon runs the caller's callback and
 * then dismisses the dialog. The dialog is returned so the caller can also dismiss it when loading
 * ends.
 */
package com.zalmevik.device.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.zalmevik.device.R
import pers.victor.ext.click

/**
 * 底部加载弹窗
 */
fun showBottomLoadingDialog(context: Context, content: String, onClick: (Unit) -> Unit): Dialog {
    val view = LayoutInflater.from(context).inflate(R.layout.binding_device_dialog_layout, null)
    // With an empty string the layout's own text for content_tv stays in place.
    if (content.isNotEmpty()) {
        view.findViewById<TextView>(R.id.content_tv).text = content
    }
    // 加载动画
    val circleAnimation: Animation = AnimationUtils.loadAnimation(context, R.drawable.loading_anim)
    // 开始动画
    view.findViewById<ImageView>(R.id.loading_iv)
        .startAnimation(circleAnimation)

    val dialog = Dialog(context)
    dialog.setContentView(view)
    // Full width; the height is a fixed 700 pixels, as setLayout takes raw pixel sizes.
    dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, 700)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // Touching outside does not close it, so the close icon or the returned dialog is the way out.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
    // Gravity is applied after show(), once the window is up.
    dialog.window?.setGravity(Gravity.BOTTOM)
    // The callback runs before dismiss, so it still sees the dialog showing.
    view.findViewById<ImageView>(R.id.close_loading_iv).click {
        onClick(Unit)
        dialog.dismiss()
    }
    return dialog
}
