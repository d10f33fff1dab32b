/*
 * Sets up a screen with the activity_add_device layout, a title from the add_device string and no
 * title bar shadow; it registers and handles no clicks.
 */
package com.zalmevik.device.activity

import android.view.View
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.Nil
import com.zalmevik.device.R

class AddDeviceActivity : BaseActivity<Nil>() {

    override fun initWidgets() {
        // 更改标题
        setTitleBarText(R.string.add_device)
        // 删除标题栏下阴影
        titleBar?.useElevation(0f)
    }

    override fun bindLayout(): Int {
        return R.layout.activity_add_device
    }

    override fun setListeners() {
    }

    override fun onWidgetsClick(v: View) {
    }
}
