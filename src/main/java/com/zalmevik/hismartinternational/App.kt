/*
 * Sets up the application process. onCreate copies the app names from BuildConfig into AppConfig,
 * initialises the base utilities and Firebase, reapplies a saved language when one is stored, and
 * only then starts hismartsdk with Error logging and the region from getLocaleCountry. The class
 * also keeps the first system locale and compares it on every configuration change, so that only a
 * language switch finishes the tracked activities.
 */
package com.zalmevik.hismartinternational

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import android.text.TextUtils
import android.util.Log
import com.google.firebase.FirebaseApp
import com.zalmevik.baseutils.AppConfig
import com.zalmevik.baseutils.Common
import com.zalmevik.baseutils.util.MultiLanguageUtil
import com.zalmevik.baseutils.util.languageType
import com.zalmevik.hismartsdk.hismartsdk
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LocaleCountry
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LogLevel
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.Locale
import pers.victor.ext.ActivityMgr

class App: Application() {

    private val activities: ArrayList<Activity> = ArrayList()

    override fun onCreate() {
        super.onCreate()

        AppConfig.appName = BuildConfig.jhl_app_name
        AppConfig.appNameSub = BuildConfig.jhl_app_name_sub

        Common.with(this)
        FirebaseApp.initializeApp(this)

        // An empty languageType skips the call, so MultiLanguageUtil is applied only when a
        // language has been stored.
        if (languageType.length>0){
            MultiLanguageUtil.setConfiguration()
        }

        hismartsdk.init(this, "YOUR_APP_ID", BuildConfig.appSecret, LogLevel.Error, getLocaleCountry(), BuildConfig.ENV)
    }

    private fun getLocaleCountry(): LocaleCountry {
        // The configured value goes only to standard output; the region returned is Europe in
        // every case.
        println("BuildConfig.LocaleCountry = ${BuildConfig.LocaleCountry}")
        return LocaleCountry.Europe
    }

    fun getProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            // The kernel stores the command line NUL-separated, and readLine returns it as one
            // line because there is no newline.
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            var processName = reader.readLine()
            if (!TextUtils.isEmpty(processName)) {
                // NUL and other control characters compare at or below a space, so trimming strips
                // the trailing padding along with whitespace.
                processName = processName.trim { it <= ' ' }
            }
            return processName
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            try {
                if (reader != null) {
                    reader.close()
                }
            } catch (exception: IOException) {
                exception.printStackTrace()
            }

        }
        return null
    }

    /**
     * Taken once when the App is created, then replaced by each new locale seen in
     * onConfigurationChanged.
     */
    private var systemLocale = Resources.getSystem().configuration.locales[0]

    /**
     * A change of the system language finishes every activity ActivityMgr tracks; other
     * configuration changes, such as a rotation, leave them.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.v("---log_langer", "onConfigurationChanged=lang="+ Locale.getDefault().language)
        if (newConfig.locales[0] == systemLocale) return
        // The new locale is stored before finishing activities, so a later rotation compares
        // against it and returns early.
        systemLocale = newConfig.locales[0]
        ActivityMgr.finishAll()
    }


    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

}
