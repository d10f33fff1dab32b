/*
 * Lists the given rooms by name in a RecyclerView and reports taps and long presses on a row to
 * the optional click and longClick callbacks, passing the row's position.
 */
package com.zalmevik.home.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import com.zalmevik.home.R
import kotlinx.android.extensions.LayoutContainer
import pers.victor.ext.click
import pers.victor.ext.inflate
import pers.victor.ext.longClick

class RoomManageAdapter(private val rooms:List<RoomBean>) : RecyclerView.Adapter<RoomManageAdapter.Holder>() {

    /**
     * Read only when a row is tapped, so it can be set or replaced after the adapter is attached.
     */
    var click:((Int)->Unit)?=null

    var longClick:((Int)->Unit)?=null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflate(R.layout.item_room_manage, parent))
    }

    override fun getItemCount(): Int {
        return rooms.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Listeners are set again on every bind, so a recycled row reports the position it was
        // last bound to.
        holder.containerView!!.findViewById<LinearLayout>(R.id.ll_room_manage).click {
            click?.invoke(position)
        }
        holder.containerView!!.findViewById<LinearLayout>(R.id.ll_room_manage).longClick {
            longClick?.invoke(position)
            // The lambda returns true, marking the long press as handled.
            true
        }
        val tvRoomName = holder.containerView!!.findViewById<TextView>(R.id.tv_room_name)
        // The position is always below rooms.size, because getItemCount returns that size.
        tvRoomName.text = rooms[position].roomName
    }

    class Holder(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), LayoutContainer {

    }
}
