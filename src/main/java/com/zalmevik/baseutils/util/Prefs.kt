/*
 * Top-level properties backed by the default SharedPreferences. Each one is read and written
 * through the Pref delegate on every access, with nothing cached. Pref picks the getter and putter
 * from the type of the default or of the new value. The login flag is kept private behind
 * isLogin() and checkLogin().
 */
package com.zalmevik.baseutils.util

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.zalmevik.baseutils.Common
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings, all in the default SharedPreferences file (the one spSetString/spClearAll use).
 * Names that callers write under one name and read under another share one key.
 */
private val sp: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(Common.context)

/**
 * Only Boolean, Int and String are handled; any other type goes to the String branch.
 */
private class Pref<T>(private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {
    // The branch follows the default's runtime type, and a missing key returns the default.
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is Boolean -> sp.getBoolean(key, default)
        is Int -> sp.getInt(key, default)
        else -> sp.getString(key, default as String) ?: default
    } as T

    // apply() updates memory at once and disk in the background, so a following read already sees
    // the new value.
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        sp.edit().apply {
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                else -> putString(key, value as String)
            }
        }.apply()
    }
}

var account: String by Pref("account", "")
var passWord: String by Pref("password", "")
var pwd: String by Pref("password", "")
/** true until the guide has been shown once. */
var launchFirst: Boolean by Pref("launch_first", true)
/**
 * Same key as launchFirst, so writing either changes both.
 */
var launchs: Boolean by Pref("launch_first", true)
/** The versionCode the guide was last shown for. */
var appVersion: Int by Pref("app_version", 0)
/**
 * Same key as appVersion.
 */
var version: Int by Pref("app_version", 0)
var hasReadPolicy: Boolean by Pref("has_read_policy", false)
/**
 * Private, so the login flag changes only through checkLogin().
 */
private var loginState: Boolean by Pref("is_login", false)
var nickName: String by Pref("nick_name", "")
var avatar: String by Pref("avatar", "")
var pushSwitch: Boolean by Pref("push_switch", true)
/** 0 = °C, 1 = °F. */
var temperatureMode: Int by Pref("temperature_mode", 0)
/** The chosen language (see LanguageListManager); empty follows the system. */
var languageType: String by Pref("language_type", "")
/** JSON array of devIds in the order the user dragged them; empty when never sorted. */
var devSort: String by Pref("dev_sort", "")
/** JSON array of the devIds hidden from the device list. */
var hiddenDeviceList: String by Pref("hidden_device_list", "[]")

fun isLogin(): Boolean = loginState

fun checkLogin(login: Boolean) {
    loginState = login
}

/**
 * Computed anew on each read.
 */
val h5Language: String get() = getH5Language()
