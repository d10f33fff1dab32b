/*
 * Shows the user's rooms in a pull-to-refresh list, loaded from the home service and kept sorted
 * by roomId. The adapter and the event handler share the data list by reference: each change edits
 * that list and then calls notifyDataSetChanged. Tapping a row opens the room settings screen with
 * that room. Long-pressing a non-default room asks for confirmation before deleting it. A
 * successful delete posts the room as an event, and refreshRoomList consumes it on the main thread
 * to update the list.
 */
package com.zalmevik.home.activity

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.Nil
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.postEvent
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import com.zalmevik.home.R
import com.zalmevik.home.adapter.RoomManageAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pers.victor.ext.click
import pers.victor.ext.findColor
import pers.victor.dramelor.SmartPath

/**
 *  [房间列表]
 */

class RoomManagerActivity : BaseActivity<Nil>() {

    /**
     * The adapter holds this same list, so it is edited in place and never reassigned.
     */
    val data = ArrayList<RoomBean>()

    override fun initWidgets() {
        setTitleBarText(getString(R.string.room_management))
        setTitleBarRight(R.drawable.ic_add)
        titleBar?.useElevation(0f)
        titleBar?.click {
            findViewById<RecyclerView>(R.id.rv_room_manage).smoothScrollToPosition(0)
        }
        registerEventBus()
        findViewById<SwipeRefreshLayout>(R.id.srl).setColorSchemeColors(findColor(R.color.blue_default))
        findViewById<SwipeRefreshLayout>(R.id.srl).setOnRefreshListener { getRoom() }
        findViewById<RecyclerView>(R.id.rv_room_manage).adapter = RoomManageAdapter(data).apply {
            click = {
                SmartPath.from(this@RoomManagerActivity)
                    .toPath("Home_RoomSettingActivity")
                    .putParcelable("Room", data[it])
                    .go()
            }
            // Rooms whose defaultRoom is "1" get no dialog, so they cannot be deleted from here.
            longClick = { index ->
                if (data[index].defaultRoom != "1")
                    HiSmartDialog.Builder(this@RoomManagerActivity).setTitle(
                        getString(R.string.del_room)
                    )
                        .setMessage(getString(R.string.are_you_sure_to_delete_it))
                        .setPositiveButton(getString(R.string.delete)) { _ ->
                            val room = data[index]
                            // The room is read from data[index] when the delete button is pressed,
                            // not when the long-press happens.
                            getHomeService().deleteRoom(room.roomId) {
                                success {
                                    // The deleted room is posted unchanged, so refreshRoomList
                                    // finds an equal entry and removes it.
                                    postEvent(room)
                                }
                                failure {
                                    when (it) {
                                        FailureBean.NETWORK_TIMEOUT_ERROR ->
                                            showToast(getString(R.string.timeout))
                                        else -> showToast(getString(R.string.delete_failure))
                                    }
                                }
                            }
                        }.create().show()
            }
        }
        getRoom()
    }

    /**
     * @description: 刷新房间信息列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshRoomList(roomBean: RoomBean) {
        // There are three cases, keyed on roomId. If no entry has that id, a copy is added. If the
        // stored entry equals the event, it is removed. Otherwise only the name is updated. For
        // example, with id 3 stored as "Kitchen", an event of id 3 "Kitchen" removes it and id 3
        // "Bath" renames it.
        when {
            data.firstOrNull { it.roomId == roomBean.roomId } == null -> data.add(roomBean.copy())
            data.find { it.roomId == roomBean.roomId } == roomBean -> data.remove(roomBean)
            else -> data.find { it.roomId == roomBean.roomId }?.roomName = roomBean.roomName
        }
        // The list is re-sorted so that rows added by an event keep the same order as a full
        // reload.
        data.sortBy { it.roomId }
        findViewById<RecyclerView>(R.id.rv_room_manage).adapter?.notifyDataSetChanged()
    }

    /**
     * @description: 获取房间列表
     */
    private fun getRoom() {
        // The spinner is turned on here so both the first load and a pull show it; each callback
        // turns it off.
        findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = true
        getHomeService().getRoomList {
            success {
                findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false
                data.run {
                    // The list is replaced rather than merged, so rooms that are missing from the
                    // response disappear.
                    clear()
                    addAll(it)
                    sortBy { room -> room.roomId }
                }
                findViewById<RecyclerView>(R.id.rv_room_manage).adapter?.notifyDataSetChanged()
            }
            failure {
                findViewById<SwipeRefreshLayout>(R.id.srl).isRefreshing = false
            }
        }
    }

    override fun setListeners() {
        // The right title icon, the add drawable, opens the add-room screen.
        setTitleBarRightClick { goActivity("Home_AddRoomActivity") }
    }

    override fun bindLayout(): Int = R.layout.activity_room_manager

    override fun onWidgetsClick(v: View) {
    }
}
