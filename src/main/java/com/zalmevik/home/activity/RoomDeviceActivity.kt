/*
 * Shows a room's devices in a list backed by RoomDeviceAdapter, under a fixed title with no
 * title-bar elevation; it registers no listeners and handles no widget clicks.
 */
package com.zalmevik.home.activity

import android.view.View

import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.Nil
import com.zalmevik.home.R
import com.zalmevik.home.adapter.RoomDeviceAdapter

import kotlinx.android.synthetic.main.activity_room_device.*

class RoomDeviceActivity : BaseActivity<Nil>() {

    override fun initWidgets() {
        setTitleBarText("Bedroom")
        titleBar?.useElevation(0f)
        rv_room_device.adapter = RoomDeviceAdapter()
    }

    override fun bindLayout(): Int = R.layout.activity_room_device

    override fun onWidgetsClick(v: View) {

    }

    override fun setListeners() {
    }

}
