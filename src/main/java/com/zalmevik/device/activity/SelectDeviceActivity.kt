/*
 * Shows the device-selection layout; its widget setup, listener and click hooks are left empty, so
 * the screen has no behaviour of its own.
 */
package com.zalmevik.device.activity

import android.view.View
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.device.R

class SelectDeviceActivity : BaseActivity<BasePresenter>() {

    override fun bindLayout(): Int {
        return R.layout.activity_select_device
    }

    override fun initWidgets() {

    }

    override fun setListeners() {

    }

    override fun onWidgetsClick(v: View) {

    }

}
