/*
 * Hosts a local HTML device page in a WebView for demo mode and serves as that page's JavaScript
 * bridge under the name "app". The page calls the annotated methods to ask for configuration,
 * property lists, network status and temperature mode, or to send commands. Each answer goes back
 * by loading a javascript: URL that calls a named page callback on the UI thread. Commands change
 * device.devicePropList in memory, report success or failure to the page and post the device as an
 * event. The device field must be set before initWidgets runs, because the page URL and every
 * answer read it.
 */
package com.zalmevik.account.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalmevik.account.R
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.h5Language
import com.zalmevik.baseutils.util.postEvent
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.util.temperatureMode
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.hismartsdk.aylacloud.toJson
import com.zalmevik.hismartsdk.aylacloud.util.getConfigControl
import com.zalmevik.hismartsdk.aylacloud.util.getConfigWarning
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_demo_mode_control.*
import pers.victor.ext.ActivityMgr
import pers.victor.ext.findColor
import dramelor.module.appaccount.DrameLor

class DemoModeControlActivity : BaseActivity<BasePresenter>() {

    lateinit var device: DeviceBean
    /**
     * True sends the back key to the page's closeDialogCallback; a load error of the page itself
     * clears it so back closes the screen.
     */
    private var tag = true

    override fun initWidgets() {
        DrameLor.inject(this)
        // Bridge methods are called off the UI thread, so every method below that touches the
        // WebView wraps the work in runOnUiThread.
        local_webview.addJavascriptInterface(this, "app")
        local_webview.settings.apply {
            savePassword = false
            allowFileAccess = false
            domStorageEnabled = true
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            builtInZoomControls = false
        }

        local_webview.webViewClient = object : WebViewClient() {

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only a main-frame failure clears tag; failed sub-resources leave the back key
                // routed to the page.
                if (request?.isForMainFrame == true) tag = false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The loading dialog covers each page load from start to finish.
                showLoadingDialog(false)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                dismissLoadingDialog()
            }
        }
        local_webview.setBackgroundColor(findColor(R.color.transparent))
        // The page is chosen from devTypeName, for example "Refrigerator2" gives
        // Refrigerator_view; any other type throws, so the screen cannot start.
        val page = when(device.devTypeName) {
            "AirConditioner", "MobileAirConditioner" -> "Air_conditioner_view"
            "Dehumidifier" -> "Dehumidifier_view"
            "Refrigerator1", "Refrigerator2", "Refrigerator3" -> "Refrigerator_view"
            else -> throw IllegalArgumentException()
        }
        // The route sits in the URL fragment with its own query; a model "AB-12" is sent as
        // "AB_12", and the nickname is URI-encoded so spaces or "&" do not split the query.
        local_webview.loadUrl("file:///android_asset/device/index.html#/Device_Manager/$page?from=android&language=$h5Language&equipmentType=${device.devModel.replaceLine()}&deviceName=${Uri.encode(device.devNickName)}&pageType=demoMode")
    }

    @JavascriptInterface
    fun getNetStatus() {
        // The reply is a constant, so the page is told it is connected whatever deviceNetStatus
        // holds.
        val map = mapOf("connect" to true)
        runOnUiThread {
            mLoadUrlMethod("netStatusCallback",map.toJson())
        }
    }

    override fun bindLayout(): Int = R.layout.activity_demo_mode_control

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tag) {
                loadUrlMethod("closeDialogCallback")
            }else{
                finish()
                // Resetting tag after finish keeps the flag at its default for any later back
                // press.
                tag = true
            }
            return true
        }
        return super.onKeyDown(keyCode, keyEvent)
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    fun goBack() {
        finish()
    }

    override fun useStatusBar() {
        StatusBarUtil.setTransparentForImageViewInFragment(this,null)
        StatusBarUtil.setLightMode(this)
    }

    override fun setListeners() {

    }

    override fun onWidgetsClick(v: View) {

    }

    override fun useTitleBar(): Boolean {
        return false
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    fun configurationRefresh() {
        runOnUiThread {
            mLoadUrlMethod("deviceListenerCallback", device.devicePropList.toJson())
        }
    }

    private fun String.replaceLine():String{
        return replace('-', '_')
    }


    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    fun getCmdInland(json: String) {
        if (device.deviceNetStatus == DeviceNetStatusEnum.ONLINE) {
            // Gson parses numbers into this Any map as Double. Only the first key is applied, so
            // {"t":22,"m":1} changes only "t", and an empty object makes first() throw.
            val map : Map<String,Any> = Gson().fromJson(json, object : TypeToken<Map<String, Any>>() {}.type)
            map.keys.first().let {
                device.devicePropList[it] = map[it]!!
            }
            runOnUiThread {
                // Unlike getCmd and getCmds, the page gets no deviceListenerCallback with the
                // updated list here.
                loadUrlMethod("sendSuccessCallback")
            }
            postEvent(device)
        }else{
            runOnUiThread {
                loadUrlMethod("sendFailureCallback")
                showToast(getString(R.string.device_is_offline))
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    fun getCmd(cmd: String, value: Long) {
        if (device.deviceNetStatus == DeviceNetStatusEnum.ONLINE) {
            // The Long from the page is stored as an Int, so values beyond the Int range wrap.
            device.devicePropList[cmd] = value.toInt()
            runOnUiThread {
                loadUrlMethod("sendSuccessCallback")
                // The full property list is pushed back so the page redraws from the stored state
                // after each command.
                mLoadUrlMethod("deviceListenerCallback", device.devicePropList.toJson())
            }
            postEvent(device)
        } else {
           runOnUiThread {
               loadUrlMethod("sendFailureCallback")
               showToast(getString(R.string.device_is_offline))
           }
        }
    }

    // 获取设备属性名称及指令相关配置文件
    @JavascriptInterface
    fun getDeviceConfig() {
        runOnUiThread {
            // A missing configuration is sent as an empty string, so the page's callback is
            // invoked with no argument.
            mLoadUrlMethod("deviceConfigCallback", device.getConfigControl() ?: "")
        }
    }

    // 获取预警配置
    @JavascriptInterface
    fun getPEConfig() {
        runOnUiThread {
            mLoadUrlMethod("PEConfigCallback", device.getConfigWarning() ?: "")
        }
    }

    // 获取设备属性列表
    @JavascriptInterface
    fun getInitialPropList() {
        runOnUiThread {
            mLoadUrlMethod("sendPropListCallback",device.devicePropList.toJson())
        }
    }

    @JavascriptInterface
    fun getCmds(json: String) {
        if (device.deviceNetStatus == DeviceNetStatusEnum.ONLINE) {
            val map : Map<String,Any> = Gson().fromJson(json, object : TypeToken<Map<String, Long>>() {}.type)
            map.keys.forEach {
                // Every key in the object is copied into the property list, overwriting earlier
                // values under the same names.
                device.devicePropList[it] = map[it]!!
            }

            runOnUiThread {
                loadUrlMethod("sendSuccessCallback")
                mLoadUrlMethod("deviceListenerCallback",  device.devicePropList.toJson())
            }
            postEvent(device)
        } else {
            // When offline, this path also closes MainActivity, opens the "App_MainActivity" route
            // and finishes this screen.
            runOnUiThread {
                loadUrlMethod("sendFailureCallback")
                showToast(getString(R.string.device_is_offline))
                ActivityMgr.finish(MainActivity::class)
                goActivity(activity = this@DemoModeControlActivity, path = "App_MainActivity")
                finish()
            }
        }
    }

    @JavascriptInterface
    fun getTemperatureMode(){
        runOnUiThread {
            // The value is placed in the script as it stands, without quotes being added.
            mLoadUrlMethod("temperatureModeCallback",temperatureMode)
        }
    }

    private fun mLoadUrlMethod(methodName: String, parameter: Any?) {
        // The parameter is pasted into the script text as-is, so it must already be a valid
        // JavaScript expression, such as a JSON text, which is then read as an object or array
        // literal.
        local_webview.loadUrl("javascript:$methodName($parameter)")
    }

    private fun loadUrlMethod(methodName: String) {
        local_webview.loadUrl("javascript:$methodName()")
    }

}
