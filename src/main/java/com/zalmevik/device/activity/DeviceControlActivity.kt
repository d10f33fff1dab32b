/*
 * Hosts a local web page in a WebView that controls one cloud device, and links that page to the
 * device service. initWidgets picks a page route from the device type, loads the bundled page and
 * registers this activity as the JavaScript object "app". The page calls the @JavascriptInterface
 * methods, and each replies by running a named JavaScript function through loadUrl, usually posted
 * to the UI thread. A status listener pushes property changes to the page and closes the screen
 * when the device goes offline. The lateinit device must be set before initWidgets reads it, and
 * onDestroy removes the listener registered there.
 */
package com.zalmevik.device.activity

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.h5Language
import com.zalmevik.baseutils.util.isNetworkAvailable
import com.zalmevik.baseutils.util.log
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.util.temperatureMode
import com.zalmevik.device.R
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.aylacloud.toJson
import com.zalmevik.hismartsdk.aylacloud.util.getConfigControl
import com.zalmevik.hismartsdk.aylacloud.util.getConfigWarning
import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.OnDeviceStatusChangedListener
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum
import com.zalmevik.hismartsdk.service.device.bean.DeviceSchedule
import com.jaeger.library.StatusBarUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.android.synthetic.main.activity_device_control_vue.*
import org.json.JSONException
import org.json.JSONObject
import pers.victor.ext.ActivityMgr
import pers.victor.ext.yes
import dramelor.module.appdevice.DrameLor

class DeviceControlActivity : BaseActivity<BasePresenter>() {
    /**
     * Starts true and becomes false only when the main frame fails to load; onKeyDown uses it to
     * choose between asking the page to close and finishing directly.
     */
    private var pageLoadOk = true

    /**
     * Turns the device model into the equipmentType query value, so a model "X-1" is sent as
     * "X_1".
     */
    private fun replaceLine(deviceModel: String): String {
        return deviceModel.replace('-', '_')
    }

    /**
     * Set by the page through setExamine(Boolean); while true, one Back press pops two history
     * entries instead of one, and the flag is then cleared.
     */
    var isExaminePage = false

    /**
     * Back is always consumed. Web history is popped first, then a healthy page is asked to close
     * itself through closeDialogCallback, and only after a load error does the activity finish on
     * its own.
     */
    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The second goBack skips the extra entry that the page flagged with isExaminePage.
            if (local_webview.canGoBack()) {
                local_webview.goBack()
                if (isExaminePage) {
                    local_webview.goBack()
                    isExaminePage = false
                }
            } else if (pageLoadOk) {
                // The page decides how to close, for example by calling goBack on the bridge, so
                // the activity stays open here.
                loadUrlMethod("closeDialogCallback")
            } else {
                finish()
                // Resets the flag so a later Back press goes to the page again.
                pageLoadOk = true
            }
            return true
        }
        return super.onKeyDown(keyCode, keyEvent)
    }

    /**
     * native调用web端的JavaScript回调方法
     */
    private fun mLoadUrlMethod(method: String, result: Any?) {
        // The result is pasted into the script as written, so a JSON string from toJson arrives in
        // JavaScript as an object literal, e.g. {"connect":true}.
        local_webview.loadUrl("javascript:$method($result)")
    }

    /**
     * Runs a JavaScript function with no arguments.
     */
    private fun loadUrlMethod(method: String) {
        println("javascript = javascript:$method()")
        local_webview.loadUrl("javascript:$method()")
    }

    override fun useTitleBar(): Boolean {
        return false
    }

    /**
     * Makes the status bar transparent with light-mode styling, since useTitleBar turns off the
     * native title bar and the page draws its own header.
     */
    override fun useStatusBar() {
        StatusBarUtil.setTransparentForImageViewInFragment(this, null)
        StatusBarUtil.setLightMode(this)
    }

    override fun initWidgets() {
        DrameLor.inject(this)
        // Exposes every @JavascriptInterface method of this activity to the page as window.app,
        // e.g. app.getCmd(name, value).
        local_webview.addJavascriptInterface(this, "app")
        local_webview.run {
            settings.run {
                domStorageEnabled = true
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                builtInZoomControls = false
                // With no cache the bundled page and its data are read fresh on each load.
                cacheMode = WebSettings.LOAD_NO_CACHE
                useWideViewPort = false
                savePassword = false
            }
        }
        // The loading dialog is shown when any page load starts and hidden when it finishes or
        // fails.
        local_webview.webViewClient = object : WebViewClient() {

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // After a load error of the page itself it may not define closeDialogCallback, so
                // Back falls through to finish() instead.
                if (request?.isForMainFrame == true) pageLoadOk = false
                Log.e("jsmith", "webViewClient onReceivedError ${error?.description}")
                dismissLoadingDialog()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.e("jsmith", "webViewClient onPageStarted")
                showLoadingDialog(false)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.e("jsmith", "webViewClient onPageFinished")
                dismissLoadingDialog()
            }
        }

        // Chooses the page route from devTypeName. The four refrigerator names share one view, the
        // two air-conditioner names share another, and any other type throws
        // IllegalArgumentException, so initWidgets fails for unsupported devices.
        val type = when (device.devTypeName) {
            "Refrigerator",
            "Refrigerator1",
            "Refrigerator2",
            "Refrigerator3" -> "Refrigerator_view"
            "AirConditioner", "MobileAirConditioner" -> "Air_conditioner_view"
            "Dehumidifier" -> "Dehumidifier_view"
            else -> throw IllegalArgumentException()
        }
        Log.d("jsmith", "local_webview.loadUrl 1")
        // The nickname is URI-encoded so spaces, '&' or '#' in it cannot break the query that
        // follows the hash route.
        local_webview.loadUrl("file:///android_asset/device/index.html#/Device_Manager/$type?from=android&language=$h5Language&equipmentType=${replaceLine(device.devModel)}&deviceName=${Uri.encode(device.devNickName)}")
        Log.d("jsmith", "local_webview.loadUrl 2")

        // Registered after the load starts; onDestroy removes it.
        addListener()

        Log.d("jsmith", "local_webview.loadUrl 3")
    }

    /**
     * The boolean overload only records the flag. The no-argument setExamine below acts as the Back
     * key, on the UI thread.
     */
    @JavascriptInterface
    fun setExamine(isExaminePage: Boolean) {
        this.isExaminePage = isExaminePage
    }

    @JavascriptInterface
    fun setExamine() {
        // Builds a Back key-down event and passes it to onKeyDown, so the page gets the same
        // history and close handling as the hardware key.
        runOnUiThread { onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
    }

    lateinit var device: DeviceBean

    /**
     * Kept only so onDestroy can remove the same listener from deviceService.
     */
    private var deviceStatusChangedListener: OnDeviceStatusChangedListener? = null

    /**
     * Filled by getInitialPropList from a fresh device list; configurationRefresh replays its
     * properties. It stays null until that call succeeds and finds this device.
     */
    private var initialDeviceBean: DeviceBean? = null

    /**
     * Events for other devices are ignored by comparing devId with the current device.
     */
    private fun addListener() {
        deviceStatusChangedListener = deviceService.addDeviceStatusChangedListener {
            onNetStatusChanged { _, devId, deviceNetStatus ->
                if (devId == device.devId) {
                    // Updating the cached status lets later getCmd and getCmds calls see the new
                    // state before they send anything.
                    device.deviceNetStatus = deviceNetStatus
                    // Going offline ends the session: the main activity is finished, the main
                    // screen is opened again through the "App_MainActivity" route, and this
                    // activity closes.
                    if (deviceNetStatus == DeviceNetStatusEnum.OFFLINE) {
                        showToast(getString(R.string.device_is_offline))
                        ActivityMgr.finish(MainActivity::class)
                        goActivity("App_MainActivity")
                        finish()
                    }
                }
            }
           onPropertyStatusChanged { _, devId, devicePropList ->
               if (devId == device.devId){
                   log( "TAG-->",devicePropList.toJson())
                   // Pushes the changed properties to the page as a JSON argument to
                   // deviceListenerCallback.
                   mLoadUrlMethod("deviceListenerCallback",devicePropList.toJson())
               }
           }
        }
    }
    /**
     * Sends one property change, e.g. getCmd("mode", 2) sends the map {"mode": 2}. Phone
     * connectivity is checked before the cached device status, and the page hears back through
     * sendSuccessCallback or sendFailureCallback.
     */
    @JavascriptInterface
    fun getCmd(cmd: String, value: Long) {
        val isNetConnect = isNetworkAvailable()
        // With no phone network only a toast is shown, and no callback reaches the page.
        if (!isNetConnect) {
            showToast(getString(R.string.check_network))
            return
        }
        if (device.deviceNetStatus == DeviceNetStatusEnum.ONLINE) {
            val wifiId = device.wifiId
            val propList = mutableMapOf(cmd to value)
            deviceService.sendControlProps(wifiId, device.devId, propList) {
                success {
                    runOnUiThread {
                        loadUrlMethod("sendSuccessCallback")
                    }
                }
                // A deleted device closes the screen without a page callback, a timeout gets its
                // own toast, and every other failure shows the generic send-fail toast.
                failure { failureBean ->
                    when (failureBean) {
                        FailureBean.DEVICE_HAS_BEEN_DELETED_ERROR -> {
                            showToast(getString(R.string.device_has_been_delete))
                            finish()
                        }
                        FailureBean.NETWORK_TIMEOUT_ERROR -> {
                            runOnUiThread {
                                showToast(getString(R.string.timeout))
                                loadUrlMethod("sendFailureCallback")
                            }
                        }
                        else -> {
                            runOnUiThread {
                                showToast(getString(R.string.send_fail))
                                loadUrlMethod("sendFailureCallback")
                            }
                        }
                    }
                }
            }
        } else {
            // An offline device is handled the same way as an offline event in addListener, after
            // the page is told the send failed.
            runOnUiThread {
                loadUrlMethod("sendFailureCallback")
                showToast(getString(R.string.device_is_offline))
                ActivityMgr.finish(MainActivity::class)
                goActivity("App_MainActivity")
                finish()
            }
        }
    }

    /**
     * Sends several property changes in one request. The page passes a JSON object of names to
     * whole numbers, e.g. {"mode":2,"fan":1}, which Gson reads into a Map<String, Long>.
     */
    @JavascriptInterface
    fun getCmds(json: String) {
        val isNetConnect = isNetworkAvailable()
        if (!isNetConnect) {
            showToast(getString(R.string.check_network))
            return
        }
        if (device.deviceNetStatus == DeviceNetStatusEnum.ONLINE) {
            val gson = Gson()
            // The TypeToken keeps the generic Map<String, Long> type so Gson can build the map at
            // runtime.
            val type = object : TypeToken<Map<String, Long>>() {}.type
            val propList = gson.fromJson<Map<String, Long>>(json, type)
            val wifiId = device.wifiId
            deviceService.sendControlProps(wifiId, device.devId, propList) {
                success {
                    runOnUiThread {
                        loadUrlMethod("sendSuccessCallback")
                    }
                }
                // Unlike getCmd, a timeout is not told apart here; it gets the generic send-fail
                // toast.
                failure {failureBean ->
                    when(failureBean){
                        FailureBean.DEVICE_HAS_BEEN_DELETED_ERROR -> {
                            showToast(getString(R.string.device_has_been_delete))
                            finish()
                        }
                        else -> {
                            runOnUiThread {
                                showToast(getString(R.string.send_fail))
                                loadUrlMethod("sendFailureCallback")
                            }
                        }

                    }
                }
            }
        } else {
            runOnUiThread {
                loadUrlMethod("sendFailureCallback")
                showToast(getString(R.string.device_is_offline))
                ActivityMgr.finish(MainActivity::class)
                goActivity("App_MainActivity")
                finish()
            }
        }
    }

    /**
     * Lets the page close the activity directly, skipping onKeyDown and the web history.
     */
    @JavascriptInterface
    fun goBack() {
        finish()
    }

    /**
     * Reports the phone's network state to netStatusCallback as {"connect":true} or
     * {"connect":false}.
     */
    @JavascriptInterface
    fun getNetStatus() {
        Log.e("jsmith", "getNetStatus")
        val map = mapOf("connect" to isNetworkAvailable())
        // Methods called from JavaScript run off the UI thread, and WebView calls must run on the
        // UI thread, so the reply is posted there.
        runOnUiThread {
            Log.e("jsmith", "getNetStatus 2")
            mLoadUrlMethod("netStatusCallback", map.toJson())
        }
    }

    /**
     * Replays the properties cached by the last successful getInitialPropList through
     * deviceListenerCallback without a network request. Before that, or when the device was not
     * found, it shows the device-deleted toast.
     */
    @JavascriptInterface
    fun configurationRefresh() {
        runOnUiThread {
            initialDeviceBean?.run {
                mLoadUrlMethod("deviceListenerCallback", devicePropList.toJson())
            } ?: showToast(getString(R.string.device_has_been_delete))
        }
    }

    /**
     * Starts a chain through the three nested classes below: a Runnable on the UI thread calls
     * refreshDevices, and its callback caches the matching device and replies with
     * sendPropListCallback, or with sendFailureListCallback on failure.
     */
    @JavascriptInterface
    fun getInitialPropList() {
        runOnUiThread(InitialPropListRunnable(this))
    }

    /**
     * Holds the activity so that, on the UI thread, it can pass refreshDevices a callback bound to
     * the same owner.
     */
    private class InitialPropListRunnable(val owner: DeviceControlActivity) : Runnable {
        override fun run() {
            owner.run {
                deviceService.refreshDevices(InitialPropListCallback(this))
            }
        }
    }

    /**
     * Reaches the activity through the callback's owner to report a failed refresh on the UI
     * thread.
     */
    private class InitialPropListFailureRunnable(val owner: InitialPropListCallback) : Runnable {
        override fun run() {
            owner.owner.loadUrlMethod("sendFailureListCallback")
            showToast(owner.owner.getString(R.string.send_fail))
        }
    }

    /**
     * Implemented as a function over Callback so refreshDevices can invoke it to register the
     * success and failure handlers.
     */
    private class InitialPropListCallback(val owner: DeviceControlActivity) : ((Callback<List<DeviceBean>>) -> Unit) {
        override fun invoke(p1: Callback<List<DeviceBean>>) {
            p1.run {
                success {
                    owner.run {
                        // The refreshed list is searched by devId; a device missing from it leaves
                        // initialDeviceBean null, and the device-deleted toast is shown.
                        initialDeviceBean = it.find { it.devId == device.devId }
                        log("Tag-->", initialDeviceBean)
                        initialDeviceBean?.let {
                            owner.mLoadUrlMethod("sendPropListCallback", it.devicePropList.toJson())
                        } ?: showToast(getString(R.string.device_has_been_delete))

                    }
                }
                failure {
                    owner.runOnUiThread(InitialPropListFailureRunnable(this@InitialPropListCallback))
                }
            }
        }
    }

    /**
     * Sends the device's control configuration to deviceConfigCallback, with an empty string when
     * getConfigControl returns null.
     */
    @JavascriptInterface
    fun getDeviceConfig() {
        Log.e("jsmith", "getDeviceConfig")
        runOnUiThread {
            mLoadUrlMethod("deviceConfigCallback", device.getConfigControl() ?: "")
            Log.e("jsmith", "getDeviceConfig 2")
        }
    }

    /**
     * Sends the device's warning configuration to PEConfigCallback, with an empty string when
     * getConfigWarning returns null.
     */
    @JavascriptInterface
    fun getPEConfig() {
        runOnUiThread {
            mLoadUrlMethod("PEConfigCallback", device.getConfigWarning() ?: "")
        }
    }

    /**
     * Passes the app's temperatureMode setting to temperatureModeCallback.
     */
    @JavascriptInterface
    fun getTemperatureMode() {
        runOnUiThread {
            mLoadUrlMethod("temperatureModeCallback", temperatureMode)
        }
    }

    /**
     * Tells the page whether the device and phone share a time zone. As a side effect it also
     * refreshes the shortened deviceTimeZone and phoneTimeZone fields.
     */
    @JavascriptInterface
    fun getTimeZone() {
        Log.e("jsmith", "getTimeZone")
        deviceService.getDeviceTimeZone(device.devId) {
            success {
                // Display name style 0 is TimeZone.SHORT.
                val timeZone = TimeZone.getDefault()
                // short names such as "GMT+08:00" are cut down to the sign and hours
                val deviceTimeZoneRaw = it.getDisplayName(it.inDaylightTime(Date()), 0)
                // Only the hour part survives, so "GMT+05:30" becomes "+05" and the minutes are
                // lost. Names of five characters or fewer, such as "UTC", pass through whole. The
                // daylight-time name is used while daylight time is in effect.
                deviceTimeZone = if (deviceTimeZoneRaw.length > 5) deviceTimeZoneRaw.substring(3, 6) else deviceTimeZoneRaw
                val phoneTimeZoneRaw = timeZone.getDisplayName(timeZone.inDaylightTime(Date()), 0)
                phoneTimeZone = if (phoneTimeZoneRaw.length > 5) phoneTimeZoneRaw.substring(3, 6) else phoneTimeZoneRaw
                // Only the zone IDs are compared: the same ID sends {"timeZone":"1"} and a
                // different one {"timeZone":"0"}, even when both zones have the same offset.
                val map = mapOf("timeZone" to (it.id == timeZone.id).yes { "1" }.no { "0" })
                runOnUiThread {
                    Log.e("jsmith", "getTimeZone 2")
                    mLoadUrlMethod("timeZoneCallback", map.toJson())
                }
            }
            // On failure nothing is sent, so the page gets no timeZoneCallback.
            failure {
            }
        }
    }

    /**
     * Sends both shortened zone names to timeZoneOffsetCallback, e.g. a phone zone shown as
     * "GMT+08:00" becomes {"phone":"+08", ...}.
     */
    @JavascriptInterface
    fun getTimeZoneOffset() {
        Log.e("jsmith", "getTimeZoneOffset ")
        deviceService.getDeviceTimeZone(device.devId) {
            success {
                val timeZone = TimeZone.getDefault()
                // short names such as "GMT+08:00" are cut down to the sign and hours
                val deviceTimeZoneRaw = it.getDisplayName(it.inDaylightTime(Date()), 0)
                deviceTimeZone = if (deviceTimeZoneRaw.length > 5) deviceTimeZoneRaw.substring(3, 6) else deviceTimeZoneRaw
                val phoneTimeZoneRaw = timeZone.getDisplayName(timeZone.inDaylightTime(Date()), 0)
                phoneTimeZone = if (phoneTimeZoneRaw.length > 5) phoneTimeZoneRaw.substring(3, 6) else phoneTimeZoneRaw
                log("TimeZone :", it.toString())
                log("TimeZone :", timeZone.toString())
                log("TimeZone :", deviceTimeZone)
                log("TimeZone :", phoneTimeZone)
                log("TimeZone :", it.getDisplayName(true,0))
                log("TimeZone :", timeZone.getDisplayName(true,0))
                // Both values use the same shortening, so the page compares the hour parts only.
                val map = mapOf("phone" to phoneTimeZone, "device" to deviceTimeZone)
                runOnUiThread {
                    Log.e("jsmith", "getTimeZoneOffset 2")
                    mLoadUrlMethod("timeZoneOffsetCallback", map.toJson())
                }
            }
            // As in getTimeZone, a failure sends nothing back to the page.
            failure {
            }
        }
    }

    /**
     * Creates a device schedule from the page's JSON. A missing key throws JSONException, and a
     * workTime that is not an integer throws NumberFormatException; in either case neither
     * callback runs.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun startUpDrinks(param: String) {
        val jsonObject = JSONObject(param)
        val workTime = jsonObject.getString("workTime")
        val year = jsonObject.getInt("year")
        val month = jsonObject.getInt("month")
        val day = jsonObject.getInt("day")
        val hour = jsonObject.getInt("hour")
        val minute = jsonObject.getInt("minute")
        // Date and time fields are joined without zero padding, so month 3, day 7 gives "-3-7" and
        // hour 9, minute 5 gives "9:5". workTime.toInt() makes "030" into "30".
        val deviceSchedule = DeviceSchedule(device.devId, "1", "$year-$month-$day", "$hour:$minute", workTime.toInt().toString(), "t_work_mode","32")
        deviceService.createDeviceSchedule(deviceSchedule) {
            success {
                runOnUiThread {
                    loadUrlMethod("startUpDrinksSuccessCallback")
                }
            }
             failure {
                 runOnUiThread {
                     loadUrlMethod("startUpDrinksFailureCallback")
                 }
            }
        }
    }

    /**
     * Reads the device schedule and sends it to drinksTimerCallback as {timer: ...}. An active
     * schedule, with status "1", is first checked against the current time in the device's time
     * zone.
     */
    @JavascriptInterface
    fun getDrinksTimer() {
        deviceService.getDeviceSchedule(device.devId) {
            success { schedule ->
                if (schedule.status == "1"){
                    deviceService.getDeviceTimeZone(device.devId) {
                        success { result ->
                            var date = Date()
                            val scheduleFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            // The start time is read in the device's zone only when that zone
                            // differs from the phone's; a null zone ID falls back to UTC.
                            if (result.id != TimeZone.getDefault().id) {
                                scheduleFormat.timeZone = TimeZone.getTimeZone(result.id?:"UTC")
                            }
                            // If parsing fails, date keeps the current time set above, so the
                            // check below marks the schedule as status "2".
                            try {
                                date = scheduleFormat.parse(
                                            schedule.startDate + " " + schedule.startTime
                                    )
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }
                            // A start time that is now or in the past changes the status to "2"
                            // before the schedule is sent.
                            if (System.currentTimeMillis() >= date.time) {
                                schedule.status = "2"
                            }
                            runOnUiThread {
                                local_webview.loadUrl("javascript:drinksTimerCallback({timer:${schedule.toJson()}})")
                            }
                        }
                        // When the device time zone cannot be read, the failure object is sent
                        // under the same timer key.
                        failure {
                            runOnUiThread {
                                local_webview.loadUrl("javascript:drinksTimerCallback({timer:${it.toJson()}})")
                            }
                        }
                    }
                } else runOnUiThread {
                    local_webview.loadUrl("javascript:drinksTimerCallback({timer:${schedule.toJson()}})")
                }
            }
            failure {
                runOnUiThread {
                    local_webview.loadUrl("javascript:drinksTimerCallback({timer:${it.toJson()}})")
                }
            }
        }
    }

    /**
     * Turns off the device's schedule with a DeviceSchedule that carries only the device ID. The
     * result goes to cancelTimingSuccessCallback or cancelTimingFailureCallback.
     */
    @JavascriptInterface
    fun cancelTiming() {
        val deviceSchedule = DeviceSchedule(device.devId)
        deviceService.disableDeviceSchedule(deviceSchedule) {
            success {
                loadUrlMethod("cancelTimingSuccessCallback")
            }
            failure {
                loadUrlMethod("cancelTimingFailureCallback")
            }
        }
    }

    /**
     * Shows a fixed toast and does not open any screen.
     */
    @JavascriptInterface
    fun toWaringList() {
        showToast("跳转故障")
    }


    override fun bindLayout(): Int = R.layout.activity_device_control_vue

    override fun onWidgetsClick(v: View) {
    }

    override fun setListeners() {
    }

    /**
     * Removing the listener stops status events from reaching a destroyed activity and its
     * WebView.
     */
    override fun onDestroy() {
        super.onDestroy()
        deviceStatusChangedListener?.run {
            deviceService.removeDeviceStatusChangedListener(this)
        }
    }

    /**
     * Shortened zone names written by both time-zone methods; only getTimeZoneOffset sends them to
     * the page.
     */
    private var deviceTimeZone = ""
    private var phoneTimeZone = ""

}
