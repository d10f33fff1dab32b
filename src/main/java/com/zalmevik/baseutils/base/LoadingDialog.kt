/*
 * Shows and hides one reusable progress dialog for an activity, always on that activity's UI
 * thread through runOnUiThread.
 */
package com.zalmevik.baseutils.base

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar
import com.zalmevik.base.R

/** The loading dialog of BaseActivity and BaseFragment; both calls may come from any thread. */
internal class LoadingDialog(private val activity: Activity) {
    private var dialog: Dialog? = null

    fun show(cancelable: Boolean) = activity.runOnUiThread {
        // A finishing or destroyed activity can no longer show a dialog, so the call is dropped.
        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
        // Built on the first show and kept for later calls.
        val d = dialog ?: Dialog(activity, R.style.CustomDialog).apply {
            setContentView(ProgressBar(activity))
            dialog = this
        }
        d.setCancelable(cancelable)
        d.setCanceledOnTouchOutside(false)
        // Repeated shows leave a visible dialog as it is.
        if (!d.isShowing) d.show()
    }

    fun dismiss() = activity.runOnUiThread {
        if (dialog?.isShowing == true && !activity.isDestroyed) dialog?.dismiss()
    }
}
