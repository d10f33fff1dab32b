/*
 * Lists scanned Wi-Fi networks by SSID and marks the selected one. The entry's isSelect flag
 * decides the row's look: the selected row shows the check view, blue text and a blue icon, and
 * other rows hide the check view and use white text with a black icon. A tap sets the flag on the
 * tapped entity and reports its position to onClick.
 */
package com.zalmevik.device.adapter

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalmevik.device.R
import com.zalmevik.device.entity.ScanResultEntity

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_wifi_list.*

import pers.victor.ext.click
import pers.victor.ext.findColor
import pers.victor.ext.findDrawable
import pers.victor.ext.inflate
import pers.victor.ext.no
import pers.victor.ext.yes

import android.view.View

class DeviceSSIDAdapter(
    var data: List<ScanResultEntity>,
    var context: Context,
    var onClick: (Int) -> Unit
) :
    RecyclerView.Adapter<DeviceSSIDAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(inflate(R.layout.item_wifi_list, parent))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        data[position].let { entity ->
            holder.wifi_checked_rtl.visibility = entity.isSelect.yes { View.VISIBLE }.no { View.GONE }
            holder.wifi_name_tv.text = entity.ssid
            // Both branches set the color and the drawable, so a recycled row never keeps the look
            // of the entry it showed before.
            if (entity.isSelect){
                holder.wifi_name_tv.setTextColor(R.color.blue_default.findColor())
                holder.wifi_iv.setImageDrawable(R.drawable.wifi_blue.findDrawable())
            }else{
                holder.wifi_name_tv.setTextColor(R.color.white_setting.findColor())
                holder.wifi_iv.setImageDrawable(R.drawable.wifi_black.findDrawable())
            }

            // The adapter does not clear isSelect on other entries and does not call notify
            // itself. Rows keep their old look until the adapter is notified.
            holder.itemView.click {
                entity.isSelect = true
                onClick.invoke(position)
            }
        }
    }

    class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
    }
}
