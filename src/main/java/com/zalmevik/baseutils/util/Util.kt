/*
 * Short helpers: plain-argument forms of extension functions, a name check and a Base64 round trip
 * for stored values.
 */
package com.zalmevik.baseutils.util

import android.app.Activity
import android.util.Base64

/** The plain-argument forms of the extensions in ExtKt.kt, as some callers write them. */
fun showToast(msg: String) = msg.showToast()

fun goActivity(activity: Activity, path: String) = activity.goActivity(path)

fun postEvent(event: Any) = event.postEvent()

fun log(tag: String, msg: Any?) = "$msg".log(tag)

/**
 * \p{L} and \p{N} match letters and digits of any script, so "José_2" passes and a 31-character
 * name fails. A name of only spaces matches the regex but is rejected by the trim check.
 */
private val legalName = Regex("^[\\p{L}\\p{N} _.'-]{1,30}$")

/** A name of 1 to 30 letters, digits, spaces and _ . ' - (no emoji or other symbols). */
fun String.isLegal(): Boolean = trim().isNotEmpty() && legalName.matches(this)

/** Reversible encoding for values kept in preferences (the remembered Wi-Fi passwords). */
fun String.encode(): String = Base64.encodeToString(toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

/**
 * Input that is not valid Base64 gives "" instead of throwing; "YWJj".decode() is "abc".
 */
fun String.decode(): String = try {
    String(Base64.decode(this, Base64.NO_WRAP), Charsets.UTF_8)
} catch (e: IllegalArgumentException) {
    ""
}
