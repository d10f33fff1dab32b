/*
 * Lists rooms for single selection. A room whose isSelect is true gets a visible check mark and
 * blue text, while the others hide the mark and use white text. Tapping a row passes its adapter
 * position to onClick. The caller owns data and the selection flags, so it must update them and
 * refresh the adapter itself.
 */
package com.zalmevik.device.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalmevik.device.R
import com.zalmevik.device.entity.Room

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_room_list.view.*

import pers.victor.ext.click
import pers.victor.ext.findColor
import pers.victor.ext.inflate
import pers.victor.ext.no
import pers.victor.ext.yes

class SelectRoomAdapter(
    var data: List<Room>,
    var context: Context,
    var onClick: (Int) -> Unit,
) : RecyclerView.Adapter<SelectRoomAdapter.Holder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflate(R.layout.item_room_list))
    }

    override fun getItemCount(): Int {
        return data.size
    }


    /**
     * Both branches set visibility and colour on every bind, because a recycled holder keeps
     * whatever the previous row left.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val room = data[position]
        holder.containerView.room_name_tv.text = room.roomBean.roomName

        holder.containerView.room_checked_rtl.visibility =
            room.isSelect.yes { View.VISIBLE }.no { View.GONE }

        if (room.isSelect) {
            holder.containerView.room_name_tv.setTextColor(
                findColor(
                    R.color.blue_default
                )
            )
        } else {
            holder.containerView.room_name_tv.setTextColor(
                findColor(
                    R.color.white_setting
                )
            )
        }
        holder.itemView.click {
            onClick(position)
        }
    }


    class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer

}
