/*
 * Shows one room's name and its devices, and renames the room. room is lateinit and set in
 * initData, so the widget setup that reads it relies on initData having run first; a missing
 * "Room" extra gives an empty RoomBean. loadDevices fills the devices list the adapter was built
 * on. A rename passes the dialog's checks, then goes to saveRoom as a copy, and only on success
 * replaces room and posts the renamed bean as an event.
 */
package com.zalmevik.home.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.postEvent
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import com.zalmevik.home.R
import com.zalmevik.scene.adapter.SceneBrandsAdapter
import kotlinx.android.synthetic.main.activity_room_setting.*

/**
 * 房间设置：房间名称（可重命名）和房间内的设备，路由 "Home_RoomSettingActivity"，参数 "Room"
 */
class RoomSettingActivity : BaseActivity<BasePresenter>() {

    private lateinit var room: RoomBean
    // The adapter keeps this same list, so loadDevices refills it in place instead of replacing
    // it.
    private val devices: MutableList<DeviceBean> = ArrayList()
    private lateinit var adapter: SceneBrandsAdapter

    override fun bindLayout(): Int = R.layout.activity_room_setting

    override fun initData() {
        room = intent.getParcelableExtra<RoomBean>("Room") ?: RoomBean()
    }

    override fun initWidgets() {
        setTitleBarText(getString(R.string.room_setting))
        tv_room_setting_name.text = room.roomName
        adapter = SceneBrandsAdapter(devices)
        rv_room_setting_device.layoutManager = LinearLayoutManager(this)
        adapter.setEmptyView(layoutInflater.inflate(R.layout.layout_room_no_device, rv_room_setting_device, false))
        rv_room_setting_device.adapter = adapter
        loadDevices()
    }

    private fun loadDevices() {
        showLoadingDialog()
        // On failure the earlier rows stay as shown; the empty view appears while devices has no
        // rows.
        deviceService.getDeviceListInRoom(room.roomId) {
            success {
                devices.clear()
                devices.addAll(it)
                adapter.notifyDataSetChanged()
                dismissLoadingDialog()
            }
            failure {
                dismissLoadingDialog()
            }
        }
    }

    override fun setListeners() {
        click(rl_room_setting_name)
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            rl_room_setting_name -> HiSmartDialog.Builder(this)
                .setTitle(getString(R.string.rename_room))
                .setEditText(room.roomName)
                .setManualDismiss()
                .setPositiveButtonWithDialog { dialog, name ->
                    val newName = name.trim()
                    // The checks run in order. An empty or one-character name gets a toast and
                    // leaves the dialog open, since only the later branches dismiss it. An
                    // unchanged name closes the dialog without a call. For example, " a " trims to
                    // "a" and is refused as too short.
                    when {
                        newName.isEmpty() -> showToast(getString(R.string.room_is_empty))
                        newName.length < 2 -> showToast(getString(R.string.room_name_rule))
                        newName == room.roomName -> dialog.dismiss()
                        else -> rename(newName, dialog)
                    }
                }
                .create()
                .show()
        }
    }

    private fun rename(name: String, dialog: HiSmartDialog) {
        showLoadingDialog(false)
        // A copy, so room keeps the old name if the save fails.
        val renamed = room.copy(roomName = name)
        getHomeService().saveRoom(renamed) {
            success {
                dismissLoadingDialog()
                dialog.dismiss()
                room = renamed
                tv_room_setting_name.text = name
                // Same roomId with another name: the room list and the device tab rename the tab.
                postEvent(renamed)
            }
            failure {
                dismissLoadingDialog()
                // Only the room-exists failure has its own message; every other failure shows the
                // timeout text.
                showToast(getString(if (it == FailureBean.ROOM_IS_EXIST_ERROR) R.string.room_is_exist else R.string.timeout))
            }
        }
    }
}
