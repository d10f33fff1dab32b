/*
 * Guides the user to put the device into hotspot mode and join its hotspot, with a shortcut to the
 * system Wi-Fi settings, then passes the device details on to the hotspot list screen.
 */
package com.zalmevik.device.activity

import android.content.Intent
import android.provider.Settings
import android.view.View
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.device.R
import dramelor.module.appdevice.DrameLor
import kotlinx.android.synthetic.main.activity_change_soft_ap_guide.*

/**
 * 热点配网指导页面：让设备进入热点模式并连接设备热点，下一步选择设备热点
 * 字段由 ChangeSoftApGuideActivity_DrameLor 注入
 */
class ChangeSoftApGuideActivity : BaseActivity<BasePresenter>() {
    // Reading any of these before DrameLor.inject in initData has filled it throws
    // UninitializedPropertyAccessException.
    lateinit var deviceName: String
    lateinit var deviceTypeCode: String
    lateinit var roomId: String
    lateinit var roomName: String

    override fun bindLayout(): Int = R.layout.activity_change_soft_ap_guide

    override fun initData() {
        DrameLor.inject(this)
    }

    override fun initWidgets() {
        setTitleBarText("${getString(R.string.add)} $deviceName")
        // The guide string takes the device name as its format argument.
        tv_soft_ap_guide.text = getString(R.string.soft_ap_guide_content, deviceName)
    }

    override fun setListeners() {
        click(btn_soft_ap_setting, btn_soft_ap_next)
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            btn_soft_ap_setting -> startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            btn_soft_ap_next -> {
                // Room id, device name and type code are handed to the hotspot list screen.
                DrameLor.from(this).toSelectDeviceSSIDActivity()
                    .setRoomId(roomId)
                    .setDeviceName(deviceName)
                    .setDeviceTypeCode(deviceTypeCode)
                    .go()
            }
        }
    }
}
