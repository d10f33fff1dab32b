/*
 * Lists rooms by name and shows the iv_select mark only on the room whose roomId equals the stored
 * roomId.
 */
package com.zalmevik.device.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.device.R
import com.zalmevik.hismartsdk.service.home.bean.RoomBean

import kotlinx.android.synthetic.main.item_room.view.*

import pers.victor.ext.invisiable
import pers.victor.ext.visiable

class SelectBrandAdapter(rooms: List<RoomBean>) : BaseQuickAdapter<RoomBean, BaseViewHolder>(R.layout.item_room,rooms) {
    var roomId: String?=null
    /**
     * Does not refresh rows that are already bound. They show the new selection only after a
     * notify call.
     */
    fun setSelectRoomId(roomId: String){
        this.roomId=roomId
    }

    override fun convert(helper: BaseViewHolder, item: RoomBean) {
        helper.itemView.apply {
            tv_room_name.text = item.roomName
            if (item.roomId == roomId) {
                iv_select.visiable()
            }else{
                iv_select.invisiable()
            }
        }
    }
}
