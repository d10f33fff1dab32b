/*
 * Shows why adding a device failed, choosing the title and reason text from the injected flag, and
 * offers to try again or return to the main screen.
 */
package com.zalmevik.device.activity

import android.view.View
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.device.R
import dramelor.module.appdevice.DrameLor
import kotlinx.android.synthetic.main.activity_bind_device_failure.*

/**
 * 配网失败页面，flag "1"：没有找到设备热点，"2"：配网或绑定失败（超时）
 */
class BindDeviceFailureActivity : BaseActivity<BasePresenter>() {
    @JvmField
    var deviceName = ""

    @JvmField
    var flag = ""

    override fun bindLayout(): Int = R.layout.activity_bind_device_failure

    override fun initData() {
        // Fills deviceName and flag, so it has to run before initWidgets reads them.
        DrameLor.inject(this)
    }

    override fun initWidgets() {
        setTitleBarText("${getString(R.string.add)} $deviceName")
        // Only "1" picks the hotspot texts; every other value, the empty default included, shows
        // the bind-failure texts.
        if (flag == "1") {
            tv_failure_title.setText(R.string.device_hotspot_not_found)
            tv_failure_reason.setText(R.string.device_hotspot_not_found_reason)
        } else {
            tv_failure_title.setText(R.string.bind_device_failure)
            tv_failure_reason.setText(R.string.bind_device_failure_reason)
        }
    }

    override fun setListeners() {
        click(btn_try_again, tv_back_home)
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            // The screens before the hotspot list are still below this one, so going back
            // restarts the flow at the hotspot guide with the same type and room.
            btn_try_again -> finish()
            tv_back_home -> {
                // The main screen is opened by its route name, then this screen closes.
                goActivity(this, "App_MainActivity")
                finish()
            }
        }
    }
}
