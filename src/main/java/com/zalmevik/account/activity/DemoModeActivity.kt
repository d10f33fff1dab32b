/*
 * Lists four local demo devices, one per device type, none connected to the cloud, and opens the
 * demo control page for the tapped one. Each device is built by demoDevice() and given starting
 * property values by withDemoValues(). The list is handed to DeviceListAdapter, and a tap sends
 * the entry at that position as the "Device" extra. When a DeviceBean arrives on EventBus,
 * onDemoDeviceChanged swaps in the entry with the same devId and redraws that row, so the list
 * shows the state the control page left.
 */
package com.zalmevik.account.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalmevik.account.R
import com.zalmevik.account.adapter.DeviceListAdapter
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.hismartsdk.aylacloud.util.getConfigControl
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum
import kotlinx.android.synthetic.main.activity_demo_mode.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * 演示模式：每种设备一台本地演示设备，不连云端，点击进入演示控制页面
 */
class DemoModeActivity : BaseActivity<BasePresenter>() {

    /**
     * Lazy because getString needs the activity's resources, which exist only after
     * attachBaseContext. The first read is in initWidgets, when the language context is already in
     * place.
     */
    private val devices: MutableList<DeviceBean> by lazy {
        mutableListOf(
            demoDevice("Smart-1", "AirConditioner", getString(R.string.air_conditioner)),
            demoDevice("Smart-56", "MobileAirConditioner", getString(R.string.mobile_air_conditioner)),
            demoDevice("Smart-21", "Dehumidifier", getString(R.string.dehumidifier)),
            demoDevice("Smart-2-V", "Refrigerator1", getString(R.string.fridge))
        )
    }

    /**
     * devId and wifiId are both "demo_" plus the code, e.g. "demo_Smart-1", which keeps them
     * distinct per entry for the devId match in onDemoDeviceChanged. The property map starts empty
     * and withDemoValues fills it.
     */
    private fun demoDevice(code: String, typeName: String, name: String) = DeviceBean(
        devId = "demo_$code",
        wifiId = "demo_$code",
        devNickName = name,
        devModel = code,
        devTypeCode = code,
        devTypeName = typeName,
        deviceNetStatus = DeviceNetStatusEnum.ONLINE,
        devicePropList = mutableMapOf()
    ).withDemoValues()

    /**
     * Starting values from the model's configuration: each control with options takes its "open"
     * option (else its first), each set point the middle of its range, each reading a room's value.
     */
    private fun DeviceBean.withDemoValues() = apply {
        // Without a config string the device keeps an empty property map.
        val control = getConfigControl()?.let { JSONObject(it) } ?: return@apply
        control.keys().forEach { key ->
            val item = control.optJSONObject(key) ?: return@forEach
            val options = item.optJSONArray("options")
            val info = item.optJSONObject("extraInfo")
            // The map key is the item's "property" field, or the JSON key when that field is
            // missing or empty. A key with no options, no extraInfo and no known reading is left
            // out of the map.
            devicePropList[item.optString("property").ifEmpty { key }] = when {
                // Options [{name: "close", value: 0}, {name: "open", value: 1}] give 1; without an
                // "open" entry the first option's value is taken.
                options != null && options.length() > 0 -> (0 until options.length()).map { options.getJSONObject(it) }
                    .let { list -> list.firstOrNull { it.optString("name") == "open" } ?: list[0] }.optInt("value")
                // Each bound reads the centigrade field first, then the humidity one, then 0. Min
                // 16 and max 31 give 47 / 2 = 23 by integer division.
                info != null -> (info.optInt("centigradeMin", info.optInt("humidityMin")) +
                        info.optInt("centigradeMax", info.optInt("humidityMax"))) / 2
                // the readings the control page shows: indoor temperature (°C) and humidity (%)
                key == "temp_in" -> 26
                key == "humidity" -> 60
                else -> return@forEach
            }
        }
    }

    override fun bindLayout(): Int = R.layout.activity_demo_mode

    override fun initWidgets() {
        setTitleBarText(getString(R.string.demo_mode))
        // DemoModeControlActivity posts each device its page changed
        registerEventBus()
        rv_demo_device.layoutManager = LinearLayoutManager(this)
        rv_demo_device.adapter = DeviceListAdapter(devices).apply {
            setOnItemClickListener { _, _, position ->
                startActivity(Intent(this@DemoModeActivity, DemoModeControlActivity::class.java)
                    .putExtra("Device", devices[position]))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDemoDeviceChanged(device: DeviceBean) {
        val index = devices.indexOfFirst { it.devId == device.devId }
        // Events for devices not in this list are ignored.
        if (index < 0) return
        // Replaces the entry in devices, the list the adapter was given, then redraws only that
        // row.
        devices[index] = device
        rv_demo_device.adapter?.notifyItemChanged(index)
    }

    override fun setListeners() {
    }

    override fun onWidgetsClick(v: View) {
    }
}
