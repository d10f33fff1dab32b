/*
 * Small helpers gathered in one place: Glide image loading into ImageViews, EventBus posting,
 * Logger output, language and locale resolution, temperature conversion, app version lookup,
 * EditText length limits, device icon mapping and checks for network and foreground state. Most
 * top-level functions read the app context from Common.context rather than taking a Context. The
 * language helpers form a chain: getH5Language falls back to getSysLanguageStatus, which matches
 * MultiLanguageUtil's configured locale against LanguageListManager's list. None of the functions
 * keep state of their own.
 */
package com.zalmevik.baseutils.util

import android.app.Activity
import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.util.Log
import android.widget.EditText
import android.widget.ImageView

import androidx.core.text.TextUtilsCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zalmevik.base.R
import com.zalmevik.baseutils.Common
import com.orhanobut.logger.Logger

import java.io.File

import org.greenrobot.eventbus.EventBus

import pers.victor.ext.Ext
import pers.victor.ext.addTextChangedListener
import pers.victor.ext.toast
import pers.victor.dramelor.SmartPath

fun ImageView.load(
    url: Any,
    isCircleCrop: Boolean = false,
    holder: Int = R.color.transparent,
    error: Int = R.color.blue
) {
    // Every Glide load gets the placeholder, the error image, caching of all data and centerCrop.
    // With isCircleCrop set, circleCrop is added on top of these.
    var options = RequestOptions.placeholderOf(holder).error(error)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .centerCrop()
    if (isCircleCrop) {
        // circleCrop returns the options to use, so the result is assigned back; otherwise the
        // crop would not reach apply().
        options = options.circleCrop()
    }
    // An Int is treated as a drawable resource id and set directly, so Glide's placeholder, crop
    // and cross-fade do not apply to it.
    if (url is Int) {
        setImageResource(url)
    } else {
        Glide.with(context)
            .load(url)
            .apply(options)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(this)
    }
}

fun ImageView.loadBitmap(url: String,options:RequestOptions) {
    // The load runs on Ext.ctx, not on the view's context. The bitmap reaches the view only
    // through the target callback, and no placeholder or error image is set here.
    Glide.with(Ext.ctx)
        .asBitmap()
        .load(url)
        .apply(options)
        .into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                setImageBitmap(resource)
            }
        })
}

fun Any.postEvent() {
    EventBus.getDefault().post(this)
}


fun Any.postStickyEvent() {
    // EventBus keeps the last sticky event of each type, so subscribers that register later still
    // receive this object.
    EventBus.getDefault().postSticky(this)
}

fun Any.log() {
    Logger.i("$this")
}

fun Any.log(tag: String) {
    // Logger.t applies the tag to this one log call only.
    Logger.t(tag).i("$this")
}

fun Any.json() {
    Logger.json("$this")
}

fun Any.err() {
    Logger.e("$this")
}


/**
 * A string form longer than 10 characters passes false to toast and anything shorter passes true;
 * for example, "Saved" passes true.
 */
fun Any.showToast() = if ("$this".length > 10) toast(false) else toast(true)

fun Activity.goActivity(path: String) {
    SmartPath.from(this).toPath(path).go()
}


fun isRtl(): Boolean {
    // This uses the locale from MultiLanguageUtil, so it follows the app's chosen language and not
    // the device layout.
    return TextUtilsCompat.getLayoutDirectionFromLocale(MultiLanguageUtil.getConfigLocale()) == ViewCompat.LAYOUT_DIRECTION_RTL
}

fun isNetworkAvailable(): Boolean {
    try {
        val mgrConn = Common.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = mgrConn.activeNetworkInfo
        // This is true only when a network exists, reports isConnected and is in the CONNECTED
        // state. A missing service or any exception gives false.
        return !(info == null || !info.isConnected) && info.state == NetworkInfo.State.CONNECTED
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
}

fun getImageContentUri(context: Context, imageFile: File): Uri? {
    val filePath = imageFile.absolutePath
    val cursor: Cursor? = context.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID),
        MediaStore.Images.Media.DATA + "=? ",
        arrayOf<String>(filePath), null
    )
    // The query looks for a MediaStore row whose DATA column equals the file path. The cursor is
    // closed on both branches before returning.
    if (cursor != null && cursor.moveToFirst()) {
        val id: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
        val baseUri = Uri.parse("content://media/external/images/media")
        cursor.close()
        return Uri.withAppendedPath(baseUri, "" + id)
    } else {
        cursor?.close()
        // An unindexed file that exists is inserted as a new row, and the Uri from insert is
        // returned. That Uri can itself be null.
        return if (imageFile.exists()) {
            val values: ContentValues = ContentValues()
            values.put(MediaStore.Images.Media.DATA, filePath)
            context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
        } else {
            null
        }
    }
}

/** This text with every ':' shown as a space; its spans are kept. */
fun CharSequence.colonsAsSpaces(): CharSequence =
    SpannableStringBuilder(this).apply { indices.filter { this[it] == ':' }.forEach { replace(it, it + 1, " ") } }

/**
 * The percent sign is appended as-is, so "45" becomes "45%".
 */
val String.formatHum: String
    get() = "$this%"

// Mode 0 means the value is in Fahrenheit and is converted to Celsius
fun convertTempToInt(value: String): Int {
    // A non-zero mode parses with toInt, which throws on non-numeric text. In mode 0, unparsable
    // text counts as 32 and gives 0. The division is integer, so "212" gives 180*5/9 = 100 and
    // "98" gives 330/9 = 36.
    return if (temperatureMode != 0) {
        value.toInt()
    } else {
        ((value.toIntOrNull() ?: 32) - 32) * 5 / 9
    }
}

fun versionCode(): Int{
    val packageManager = Common.context.packageManager
    // getPackageName()是你当前类的包名，0代表是获取版本信息
    var packInfo: PackageInfo
    // The code is 0 when the package lookup fails.
    var versionCode = 0
    try {
        packInfo = packageManager.getPackageInfo(Common.context.packageName, 0)
        versionCode = packInfo.versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return versionCode
}

fun versionName(): String {
    val packageManager = Common.context.packageManager
    // getPackageName()是你当前类的包名，0代表是获取版本信息
    var packInfo: PackageInfo
    var version: String = "1.0" //默认给个版本号
    try {
        packInfo = packageManager.getPackageInfo(Common.context.packageName, 0)
        version = packInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return version
}


fun getSysLanguageStatus(): String{
    var language = "en"
    // Any language outside the supported list falls back to "en". Chinese is listed with its
    // region, as "zh_cn" and "zh_tw".
    val regional = MultiLanguageUtil.getConfigLocale().let { "${it.language}_${it.country}" }.toLowerCase()
    if (LanguageListManager.getLanguageTypeList().contains(regional)) {
        language = regional
    } else if (LanguageListManager.getLanguageTypeList().contains(MultiLanguageUtil.getConfigLocale().language))
    {
        language = MultiLanguageUtil.getConfigLocale().language
    }
    return language
}

fun getH5Language(): String{
    var h5Language = "zh_tw_hk"
    var language = "en"
    // An empty languageType means no explicit choice, so the system-derived language is used.
    if (languageType.isEmpty())
    {
        var sysLanguage = getSysLanguageStatus()
        sysLanguage = sysLanguage.toLowerCase()
        println("sysLanguage = $sysLanguage")
        // "zh_tw" maps to "zh_tw_hk" and "zh_cn" is kept. Any other value keeps only the part
        // before "_", so "pt_br" becomes "pt".
        when (sysLanguage){
            "zh_cn" ->{
                language = "zh_cn"
            }
            "zh_tw" ->{
                language = h5Language
            }else ->{
                language = sysLanguage.split("_")[0]
            }
        }
    }
    else{
        println("languageType = $languageType")
        // This when compares languageType before lowercasing. Other values are returned lowercased
        // whole, underscore part included.
        when (languageType){
            "zh_cn" ->{
                language = "zh_cn"
            }
            "zh_tw" ->{
                language = h5Language
            }else ->{
                language = languageType.toLowerCase()
            }
        }
    }
    return language
}

fun EditText.setMaxLength(length: Int, callback: () -> Unit){
    this.addTextChangedListener {
        after {
            Log.v("---text.len1", "" + this@setMaxLength.length())
            // Text past the limit is cut back to exactly length characters, and the callback then
            // runs whenever the text sits at the limit. For example, with a limit of 6, pasting 8
            // characters deletes the last 2.
            if (this@setMaxLength.length() > length){
                text.delete(length, this@setMaxLength.length())
                Log.v("---text.len2", "" + this@setMaxLength.length())
            }
            if (this@setMaxLength.length() == length){
                Log.v("---text.len3", "" + this@setMaxLength.length())
                callback()
            }
        }
    }
}

fun getDeviceIcon(devTypeName: String,subDevType: String=""):Int {

    // subDevType is not used in the mapping. Refrigerator1 and Refrigerator2 share one icon, and
    // unknown names get a color resource instead of a drawable.
    return when(devTypeName){
        "Refrigerator1" ->R.drawable.ic_refrigerator2
        "Refrigerator2" ->R.drawable.ic_refrigerator2
        "Refrigerator3" ->R.drawable.ic_refrigerator3
        "MobileAirConditioner" ->R.drawable.ic_mobile_air_conditioner
        "AirConditioner" ->R.drawable.ic_air_conditioner
        "Dehumidifier" ->R.drawable.ic_dehumidifier
        else -> R.color.background
    }
}

fun EditText.addMaxLength(callback: (() -> Unit)?){
    this.addTextChangedListener {
        after {
            // The character just before the cursor is the one just typed. Only that one character
            // is removed on each change once the text exceeds 40.
            var index = this@addMaxLength.selectionStart - 1
            if (index >= 0 && this@addMaxLength.length() > 40){
                text.delete(index, index + 1)
                callback?.invoke()
            }
        }
    }
}


fun isBackground(context: Context): Boolean {
    val activityManager = context
        .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val appProcesses = activityManager
        .runningAppProcesses
    // Only the process named after the package is checked. Any importance other than FOREGROUND
    // counts as background, for example VISIBLE (200). If no such process is listed, the result is
    // false.
    for (appProcess in appProcesses) {
        if (appProcess.processName == context.packageName) {
            /*
			 BACKGROUND=400 EMPTY=500 FOREGROUND=100
			 GONE=1000 PERCEPTIBLE=130 SERVICE=300 VISIBLE=200
			 */

            return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
    return false
}
