/*
 * Walks a new device onto a Wi-Fi network and into the user's account. First it loads the
 * account's devices, then asks the device (reached through deviceSSID) to scan nearby networks and
 * lists them. When the user picks a network and enters a password, it sends the credentials to the
 * device and binds the returned id. Then it either renames the device directly or first adds it to
 * a room, and finally opens the main screen. The fields ssid, password, dialog and isFail carry
 * state across these asynchronous callbacks, and ssidMap keeps encoded passwords per SSID in
 * preferences under "wifiSSID".
 */
package com.zalmevik.device.activity

import android.app.Dialog
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.decode
import com.zalmevik.baseutils.util.encode
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.hiddenDeviceList
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.device.R
import com.zalmevik.device.adapter.WifiSsidAdapter
import com.zalmevik.device.bean.WifiBean
import com.zalmevik.device.utils.HiSmartPasswordDialog
import com.zalmevik.device.utils.showBottomLoadingDialog
import com.zalmevik.hismartsdk.aylacloud.bean.DeviceTypeCode
import com.zalmevik.hismartsdk.aylacloud.toJson
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_select_wifi.*
import pers.victor.ext.no
import pers.victor.ext.spGetString
import pers.victor.ext.spSetString
import pers.victor.ext.yes
import dramelor.module.appdevice.DrameLor

class SelectWifiActivity : BaseActivity<BasePresenter>() {

    /**
     * The device's own network name, passed to both scanWifiList and configDeviceToNet; being
     * lateinit, any read before assignment throws.
     */
    lateinit var deviceSSID: String

    /**
     * Forwarded to the guide screen and compared with the refrigerator type code in
     * toMainActivity.
     */
    lateinit var deviceTypeCode: String

    /**
     * Passed to the guide and failure screens, and also used by getDevName as the lookup key
     * against localized type names.
     */
    lateinit var deviceName: String

    /**
     * The value "1" makes bindDevice skip addDeviceToRoom.
     */
    lateinit var roomId: String

    /**
     * Bottom loading dialog from showBindingDialog; it stays null until a valid password is
     * submitted, and is dismissed by the timer and by the bind callbacks.
     */
    internal var dialog: Dialog? = null
    private var timer: Timer? = null
    /**
     * Set only after the connect failure has already called bindFailure, so that first call opens
     * the failure screen and any later call (such as the timer's) just finishes.
     */
    internal var isFail = false

    /**
     * Replaced by getDeviceList and read only by getDevName to number default names.
     */
    internal var deviceList = ArrayList<DeviceBean>()


    /**
     * The same list instance is handed to WifiSsidAdapter, so getWifiList refills it in place
     * instead of reassigning it.
     */
    internal var data: MutableList<WifiBean> = mutableListOf()

    override fun bindLayout(): Int = R.layout.activity_select_wifi

    /**
     * Starts the device-list fetch, which chains the Wi-Fi scan, and initializes ssidMap before
     * any password dialog can read it; an empty preference gives an empty map.
     */
    override fun initData() {
        DrameLor.inject(this)
        getDeviceList()
        val jsonString = spGetString("wifiSSID")
        ssidMap = if (TextUtils.isEmpty(jsonString)) {
            mutableMapOf()
        } else {
            Gson().fromJson(jsonString, MutableMap::class.java) as MutableMap<String, String>
        }
    }

    override fun initWidgets() {

        setTitleBarText(getString(R.string.scan_device_ssid))
        select_wifi_rv.layoutManager = LinearLayoutManager(this)
        // Stores the tapped SSID; the right title-bar button proceeds only when it is non-empty.
        select_wifi_rv.adapter = WifiSsidAdapter(data) {
            ssid = it
        }
        click(tv_refresh)
    }

    override fun setListeners() {
        setTitleBarRightClick {
            if (ssid.isEmpty()) {
                showToast(getString(R.string.please_select_net))
            } else {
                showInputPasswordDialog()
            }
        }

        // Stops device configuration before leaving so the device is not left mid-setup.
        setTitleBarLeftClick {
            deviceService.stopConfigDeviceToNet()
            finish()
        }
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            tv_refresh -> {
                // Refreshing redoes the whole chain: the device list first, then a new Wi-Fi scan.
                getDeviceList(true)
            }
        }
    }

    /**
     * Maps each scanned name to an unselected WifiBean and replaces data. The adapter is notified
     * only while the activity is alive. The loading dialog opened in getDeviceList is closed on
     * both paths. Failure codes other than the two handled here show no toast.
     */
    internal fun getWifiList(isRefresh: Boolean = false) {
        deviceService.scanWifiList(deviceSSID) {
            success { wifiList ->
                val list = wifiList.map {
                    WifiBean(false, it)
                }
                data.clear()
                data.addAll(list)
                if (!isFinishing) {
                    select_wifi_rv.adapter?.notifyDataSetChanged()
                    select_wifi_tv.text = getString(R.string.please_select_net)
                }
                dismissLoadingDialog()
            }
            failure { error ->
                when (error.code) {
                    FailureBean.CONFIG_START_DEVICE_ERROR.code -> {
                        showToast(getString(R.string.connect_device_fail))
                    }
                    FailureBean.CONFIG_SCAN_WIFI_ERROR.code -> {
                        showToast(getString(R.string.scan_wifi_fail))
                    }
                }
                Log.e("DeviceServiceImpl", "====================6====================")
                dismissLoadingDialog()

            }
        }
    }

    private fun showInputPasswordDialog() {
        // Pre-fills the field with the stored password for the chosen SSID, decoded, or an empty
        // string if none is saved.
        val pw = ssidMap[ssid]?.decode() ?: ""
        HiSmartPasswordDialog.Builder(this, true)
            .setManualDismiss()
            .setTitle(getString(R.string.wifi_marked_word))
            .setHint(getString(R.string.wifi_marked_word))
            .setEditText(pw)
            .setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            .setPositiveButtonWithDialog { dialog, text ->

                if (checkPassword(text)) {
                    // Configuration starts before the binding dialog appears; the password dialog
                    // closes only when checkPassword accepts the text, otherwise it stays open
                    // with a toast.
                    connectDevice(deviceSSID, ssid, text)
                    if (!isFinishing) {
                        showBindingDialog()
                    }
                    dialog.dismiss()
                } else {
                    showToast(getString(R.string.password_format_error))
                }
            }
            .create()
            .show()
    }


    private var ssid = ""
    private var password = ""


    /**
     * The dialog's cancel action stops configuration, opens the add-device guide and finishes. A
     * 60 * 1000 = 60000 ms timeout is then armed.
     */
    private fun showBindingDialog() {
        dialog =
            showBottomLoadingDialog(this, getString(R.string.binding_device)) {
                deviceService.stopConfigDeviceToNet()
                dialog?.dismiss()
                DrameLor.from(this).toAddDeviceGuideActivity().setDeviceName(deviceName).setDeviceTypeCode(deviceTypeCode).go()
                finish()
            }
        timeOut(60 * 1000L)
    }

    /**
     * The task runs on the Timer's own thread after the delay; if the binding dialog is still
     * showing by then, it stops configuration, closes the dialog and reports failure flag "2".
     */
    private fun timeOut(delay: Long) {
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                if (dialog!!.isShowing) {
                    deviceService.stopConfigDeviceToNet()
                    dialog!!.dismiss()
                    bindFailure("2")
                }
            }
        }, delay)
    }


    /**
     * Keeps the password so saveSsid can store it after a successful bind. On success, the wifiId
     * of the first result becomes the device id for bindDevice. On failure, it toasts for two
     * known codes, closes the dialog and reports failure.
     */
    private fun connectDevice(devSSID: String, wifiSSID: String, wifiPassword: String) {
        password = wifiPassword
        deviceService.configDeviceToNet(devSSID, wifiSSID, wifiPassword) {
            success { result ->
                bindDevice(result.firstOrNull()?.wifiId!!)
            }
            failure {
                when (it.code) {
                    FailureBean.CONFIG_SEND_PASSWORD_ERROR.code -> showToast(getString(R.string.connect_net_timeout))
                    FailureBean.CONFIG_DEVICE_CONNECT_ERROR.code -> showToast(getString(R.string.binding_failure_toast7))
                }
                dialog?.dismiss()
                bindFailure("2")
                isFail = true
            }
        }
    }


    /**
     * Opens the failure screen only while isFail is false, but always finishes the activity.
     */
    internal fun bindFailure(flag: String) {
        if (!isFail) {
            DrameLor.from(this).toBindDeviceFailureActivity()
                .setDeviceName(deviceName)
                .setFlag(flag)
                .go()
        }
        finish()
    }

    /**
     * Sends devId as both of the first two arguments with an empty third.
     */
    internal fun bindDevice(devId: String) {
        deviceService.bindDevice(devId, devId, "") {
            success {

                // Remove the newly bound device from the hidden device list
                val json = hiddenDeviceList
                val hiddenList = ArrayList<String>()
                // The hidden list is stored as a JSON array of strings; it is parsed, every entry
                // equal to devId is removed, and the list is written back.
                val array = JsonParser().parse(json).asJsonArray
                for (element in array) {
                    hiddenList.add(Gson().fromJson(element, String::class.java))
                }

                hiddenList.removeAll {
                    it == devId
                }
                hiddenDeviceList = hiddenList.toJson()
                // Runs only after a successful bind, so credentials are saved only for networks
                // that led to a bound device.
                saveSsid()
                (roomId == "1").yes {
                    dialog?.dismiss()
                    changeDeviceName(devId)
                }.no {
                    addDeviceToRoom(devId)
                }
            }
            failure {
                when {
                    it.code == FailureBean.CONFIG_BIND_DEVICE_ERROR.code -> showToast(getString(R.string.binding_failure_toast9))
                }
                dialog?.dismiss()
                bindFailure("2")
            }
        }
    }

    /**
     * Both outcomes continue to renaming, so failing to add the device to a room never blocks the
     * flow.
     */
    internal fun addDeviceToRoom(devId: String) {
        deviceService.apply {
            addDeviceToRoom("", devId, roomId) {
                success {
                    dialog?.dismiss()
                    changeDeviceName(devId)
                }
                failure {
                    dialog?.dismiss()
                    changeDeviceName(devId)
                }
            }

        }
    }

    // Saved Wi-Fi passwords (encoded), keyed by SSID
    private lateinit var ssidMap: MutableMap<String, String>

    /**
     * Overwrites any earlier entry for the same SSID and rewrites the whole map as JSON; for
     * example, saving "Home" twice keeps only the latest encoded password.
     */
    internal fun saveSsid() {
        ssidMap[ssid] = password.encode()
        spSetString("wifiSSID", ssidMap.toJson())
    }

    /**
     * Does nothing if the activity is finishing. Cancel skips renaming and goes to the main
     * screen, while confirm closes the dialog and sends the new name.
     */
    internal fun changeDeviceName(devId: String) {
        if (!isFinishing) {
            HiSmartDialog.Builder(this, true)
                .setManualDismiss()
                .setTitle(getString(R.string.title_change_device_name))
                .setEditText(getDevName(deviceName))
                .setToast(getString(R.string.device_name_rule))
                .setNegativeButton {
                    toMainActivity(devId)
                }
                .setPositiveButtonWithDialog { dialog, text ->
                    dialog.dismiss()
                    requestChangeName(devId, text, dialog)
                }
                .create()
                .show()
        }
    }


    private fun requestChangeName(devId: String, name: String, dialog: HiSmartDialog) {
        // On failure the rename dialog is rebuilt so the user can retry; only a network timeout
        // gets its own toast.
        showLoadingDialog(false)
        deviceService.updateDevice("", devId, name) {
            success {
                dismissLoadingDialog()
                toMainActivity(devId)
            }
            failure {
                dismissLoadingDialog()
                changeDeviceName(devId)
                when (it) {
                    FailureBean.NETWORK_TIMEOUT_ERROR -> {
                        showToast(getString(R.string.timeout))
                    }
                }

            }

        }
    }

    /**
     * For refrigerators, a t_outlook_type of 1 is sent with callbacks that ignore the result, and
     * navigation happens at once without waiting for it.
     */
    internal fun toMainActivity(devId: String) {
        if (deviceTypeCode == DeviceTypeCode.Refrigerator.code) {
            deviceService.sendControlProps(
                ssid,
                devId,
                mutableMapOf(
                    "t_outlook_type" to 1L
                )
            ) {
                success {

                }
                failure {

                }
            }
        }
        goActivity("App_MainActivity")
        finish()
    }

    /**
     * When deviceName matches one of four localized type names, it appends one plus the count of
     * account devices with the matching type code. For example, two "Smart-1" devices give the air
     * conditioner name followed by " 3". Fridges count any code containing "Smart-2-V", and other
     * names are returned unchanged.
     */
    private fun getDevName(devTypeName: String): String = when (devTypeName) {
        getString(R.string.air_conditioner) -> {
            var index = 0
            deviceList.forEach {
                if (it.devTypeCode == "Smart-1") {
                    index++
                }
            }
            getString(R.string.air_conditioner) + " " + ++index
        }
        getString(R.string.mobile_air_conditioner) -> {
            var index = 0
            deviceList.forEach {
                if (it.devTypeCode == "Smart-56") {
                    index++
                }
            }
            getString(R.string.mobile_air_conditioner) + " " + ++index
        }
        getString(R.string.dehumidifier) -> {
            var index = 0
            deviceList.forEach {
                if (it.devTypeCode == "Smart-21") {
                    index++
                }
            }
            getString(R.string.dehumidifier) + " " + ++index
        }
        getString(R.string.fridge) -> {
            var index = 0
            deviceList.forEach {
                if (it.devTypeCode.contains("Smart-2-V")) {
                    index++
                }
            }
            getString(R.string.fridge) + " " + ++index
        }
        else -> devTypeName
    }


    /**
     * Only a successful fetch goes on to the Wi-Fi scan; on failure the loading dialog closes and
     * no scan runs.
     */
    private fun getDeviceList(isRefresh: Boolean = false) {
        showLoadingDialog(false)
        deviceService.getDeviceList {
            success {
                deviceList.clear()
                deviceList.addAll(it)
                getWifiList(isRefresh)
            }
            failure {
                dismissLoadingDialog()
                showToast(getString(R.string.request_error))
            }
        }
    }

    /**
     * Accepts an empty password or one of at least 8 characters; for example, "abc" is rejected
     * while "" and "abcdefgh" pass.
     */
    private fun checkPassword(password: String) = password.length >= 8 || password.isEmpty()

    override fun onResume() {
        super.onResume()
        // Re-sets the right title-bar label on every resume.
        setTitleBarRight(getString(R.string.next))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Stops configuration after the default back handling has begun finishing the activity.
        deviceService.stopConfigDeviceToNet()
    }

    override fun onDestroy() {
        // Cancels the timeout so its task cannot run against a destroyed activity.
        timer?.cancel()
        super.onDestroy()
    }

}
