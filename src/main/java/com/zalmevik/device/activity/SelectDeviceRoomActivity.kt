/*
 * Lets the user pick one room from the home service's room list and hands the chosen room id and
 * name back to the caller. initData reads the starting room from the intent, builds the adapter
 * and starts the first load. initWidgets needs initData to have run first, because it attaches the
 * lateinit adapter. Each load appends sorted rooms to the shared data list and marks the row whose
 * id matches roomId. The title-bar save button returns result code 200 with the current id and
 * name.
 */
package com.zalmevik.device.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.device.R
import com.zalmevik.device.adapter.SelectRoomAdapter
import com.zalmevik.device.entity.Room
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import pers.victor.ext.findColor

class SelectDeviceRoomActivity : BaseActivity<BasePresenter>() {

    private var roomId = ""
    private var roomName = ""
    internal var data = ArrayList<Room>()
    internal lateinit var adapter: SelectRoomAdapter

    override fun initData() {
        // A missing extra becomes the text "null", which matches no room id, so no row is
        // preselected.
        roomId = intent.getStringExtra("roomId").toString()
        roomName = intent.getStringExtra("roomName").toString()
        adapter = SelectRoomAdapter(data, this, onClick = { position ->
            val room = data[position]
            roomId = room.roomBean.roomId
            roomName = room.roomBean.roomName
            val size = data.size
            for (i in 0 until size) {
                // Single selection: only the clicked row stays marked, and every other row is
                // cleared.
                data[i].isSelect = i == position
            }
            adapter.notifyDataSetChanged()
        })
        getRoomList(false)
    }

    private fun getRoomList(isRefresh: Boolean) {
        // The first load shows a dialog, while a refresh clears the list first so appended results
        // do not duplicate rows.
        if (!isRefresh) {
            showLoadingDialog(false)
        } else {
            data.clear()
            adapter.notifyDataSetChanged()
        }
        getHomeService().getRoomList {
            success {
                dismissLoadingDialog()
                val temp = ArrayList<RoomBean>()
                temp.addAll(it)
                // roomId is sorted as text, so ids "10", "2" and "9" come out in that order.
                if (temp.size > 1) {
                    temp.sortBy {
                        it.roomId
                    }
                }
                data.addAll(temp.map { bean ->
                    val room = Room()
                    room.roomBean = bean
                    room
                })
                data.forEach {
                    // After a click roomId holds the clicked room, so that selection survives a
                    // refresh.
                    if (it.roomBean.roomId == roomId) {
                        it.isSelect = true
                    }
                }
                findViewById<SwipeRefreshLayout>(R.id.select_device_room_srl).isRefreshing = false
                adapter.notifyDataSetChanged()
            }
            failure {
                // On failure the list is left as it was, which is empty after a refresh.
                dismissLoadingDialog()
                findViewById<SwipeRefreshLayout>(R.id.select_device_room_srl).isRefreshing = false
            }
        }
    }

    override fun bindLayout(): Int {
        return R.layout.activity_select_room
    }

    override fun initWidgets() {
        setTitleBarText(getString(R.string.device_location))
        setTitleBarRight(R.drawable.ic_save)
        findViewById<SwipeRefreshLayout>(R.id.select_device_room_srl).setColorSchemeColors(findColor(R.color.blue_default))
        setTitleBarRightClick {
            setResult(200, Intent()
                    .putExtra("roomId", roomId)
                    .putExtra("roomName", roomName))
            finish()
        }
        findViewById<RecyclerView>(R.id.select_room_rv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.select_room_rv).adapter = adapter
    }

    override fun setListeners() {
        findViewById<SwipeRefreshLayout>(R.id.select_device_room_srl).setOnRefreshListener {
            getRoomList(true)
        }
    }

    override fun onWidgetsClick(v: View) {

    }

}
