package com.zalmevik.baseutils.util

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Toast
import com.orhanobut.logger.Logger
import com.zalmevik.baseutils.Common
import org.greenrobot.eventbus.EventBus
import pers.victor.dramelor.SmartPath

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Shows a toast from any thread; text longer than 10 characters stays longer. */
fun showToast(msg: String) {
    val show = { Toast.makeText(Common.context, msg, if (msg.length > 10) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
    if (Looper.myLooper() == Looper.getMainLooper()) show() else mainHandler.post { show() }
}

fun goActivity(activity: Activity, path: String) {
    SmartPath.from(activity).toPath(path).go()
}

fun postEvent(event: Any) {
    EventBus.getDefault().post(event)
}

fun log(tag: String, msg: Any?) {
    Logger.t(tag).i("$msg")
}

private val legalName = Regex("^[\\p{L}\\p{N} _.'-]{1,30}$")

/** A name of 1 to 30 letters, digits, spaces and _ . ' - (no emoji or other symbols). */
fun String.isLegal(): Boolean = trim().isNotEmpty() && legalName.matches(this)

/** Reversible encoding for values kept in preferences (the remembered Wi-Fi passwords). */
fun String.encode(): String = Base64.encodeToString(toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

fun String.decode(): String = try {
    String(Base64.decode(this, Base64.NO_WRAP), Charsets.UTF_8)
} catch (e: IllegalArgumentException) {
    ""
}
