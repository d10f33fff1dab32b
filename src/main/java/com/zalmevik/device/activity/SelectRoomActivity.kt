/*
 * Lets the user move a device to another room. It lists the home's rooms, highlights the room
 * tapped, and sends the choice to the home service when the title-bar save button is pressed. Both
 * device and room must be assigned before initWidgets runs, because it reads room.roomId straight
 * away. On success the updated device is posted as an event and the screen closes; on failure a
 * toast is shown and the screen stays open.
 */
package com.zalmevik.device.activity

import android.view.View
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.util.postEvent
import com.zalmevik.device.R
import com.zalmevik.device.adapter.SelectBrandAdapter
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import kotlinx.android.synthetic.main.activity_select_brand.*
import dramelor.module.appdevice.DrameLor

class SelectRoomActivity : BaseActivity<BasePresenter>() {

    lateinit var device: DeviceBean

    lateinit var room: RoomBean

    private var selectBrandAdapter: SelectBrandAdapter? = null
    /**
     * The adapter keeps this same list, so loadRooms fills it in place and then only needs to
     * notify the adapter.
     */
    val data = ArrayList<RoomBean>()

    override fun bindLayout(): Int {
        return R.layout.activity_select_brand
    }

    override fun initWidgets() {
        DrameLor.inject(this)
        setTitleBarText(getString(R.string.select_room))
        setTitleBarRight(R.drawable.ic_save)
        selectBrandAdapter = SelectBrandAdapter(data).apply {
            setOnItemClickListener { _, _, position ->
                selectBrandAdapter?.setSelectRoomId(data[position].roomId)
                rv_room.adapter?.notifyDataSetChanged()
                // Keeps the last tapped room, which the save click sends.
                room = data[position]
            }
        }
        rv_room.adapter = selectBrandAdapter
        // Highlights the device's current room before the room list loads.
        selectBrandAdapter?.setSelectRoomId(room.roomId)
        rv_room.adapter?.notifyDataSetChanged()
        loadRooms()
    }

    override fun setListeners() {
        setTitleBarRightClick {
            getHomeService().setDeviceRoom(device.gatewayId, device.category, device.deviceId, room.roomId) {
                success {
                    // The device object gets the new name so listeners of the posted event see it.
                    device.roomName = room.roomName
                    postEvent(device)
                    finish()
                }
                failure {
                    showToast(getString(R.string.save_failure))
                }
            }
        }
    }

    override fun onWidgetsClick(v: View) {
    }

    private fun loadRooms() {
        showLoadingDialog(false)
        getHomeService().getRoomList {
            success {
                dismissLoadingDialog()
                data.addAll(it)
                // Sorts by roomId in ascending order, so ids 3, 1, 2 are shown as 1, 2, 3.
                if (data.size > 1) data.sortBy { roomBean ->
                    roomBean.roomId
                }
                rv_room.adapter?.notifyDataSetChanged()
            }
            failure {
                // The list stays empty and nothing is shown to the user.
                dismissLoadingDialog()
            }
        }
    }
}
