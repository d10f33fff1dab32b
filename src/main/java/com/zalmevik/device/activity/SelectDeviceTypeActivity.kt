/*
 * Lists four fixed device types; picking one opens the add-device guide with the type's code and
 * its localized name. The injected from value picks the title.
 */
package com.zalmevik.device.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.device.R
import com.zalmevik.device.adapter.DeviceTypeAdapter
import com.zalmevik.device.bean.DeviceTypeBean
import dramelor.module.appdevice.DrameLor
import kotlinx.android.synthetic.main.activity_select_device_type.*

/**
 * 选择设备类型页面，路由 "SelectDeviceTypeActivity"，from 为打开它的页面（SettingActivity 为"关于 Wi-Fi 模块"）
 */
class SelectDeviceTypeActivity : BaseActivity<BasePresenter>() {

    // Filled by DrameLor.inject in initData; only "SettingActivity" switches the title to the
    // Wi-Fi module text.
    @JvmField
    var from = ""

    // deviceTypeName here is a key for typeName, not display text.
    private val types = listOf(
        DeviceTypeBean(deviceTypeCode = "Smart-1", deviceTypeName = "AirConditioner"),
        DeviceTypeBean(deviceTypeCode = "Smart-56", deviceTypeName = "MobileAirConditioner"),
        DeviceTypeBean(deviceTypeCode = "Smart-21", deviceTypeName = "Dehumidifier"),
        DeviceTypeBean(deviceTypeCode = "Smart-2", deviceTypeName = "Refrigerator1")
    )

    override fun bindLayout(): Int = R.layout.activity_select_device_type

    override fun initData() {
        DrameLor.inject(this)
    }

    override fun initWidgets() {
        setTitleBarText(if (from == "SettingActivity") R.string.about_wifi_module else R.string.select_device_type)
        rv_device_type.layoutManager = LinearLayoutManager(this)
        rv_device_type.adapter = DeviceTypeAdapter(this, types) { type ->
            // deviceName is the localized type name; the guide's title and the default device
            // name are built from it.
            DrameLor.from(this).toAddDeviceGuideActivity()
                .setDeviceName(getString(typeName(type.deviceTypeName)))
                .setDeviceTypeCode(type.deviceTypeCode)
                .go()
        }
    }

    // Maps a type key to a string resource; "Refrigerator1" and any unknown key fall to the fridge
    // string.
    private fun typeName(name: String): Int = when (name) {
        "AirConditioner" -> R.string.air_conditioner
        "MobileAirConditioner" -> R.string.mobile_air_conditioner
        "Dehumidifier" -> R.string.dehumidifier
        else -> R.string.fridge
    }

    // Taps on list rows reach the adapter callback, so this screen has no widget clicks to handle.
    override fun setListeners() {
    }

    override fun onWidgetsClick(v: View) {
    }
}
