/*
 * Shows a list of WifiBean entries as Wi-Fi rows and lets the user pick one. Selection lives in
 * each bean's mutable isSelected flag, so the adapter and whoever built the list share that state.
 * A tap marks the tapped bean selected, clears the flag on every other bean, redraws all rows, and
 * then passes the tapped SSID to onClick.
 */
package com.zalmevik.device.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalmevik.device.R
import com.zalmevik.device.bean.WifiBean

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_wifi_list.*

import pers.victor.ext.click
import pers.victor.ext.findColor
import pers.victor.ext.findDrawable
import pers.victor.ext.inflate
import pers.victor.ext.no
import pers.victor.ext.yes

class WifiSsidAdapter(val data: List<WifiBean>, val onClick: (String) -> Unit): RecyclerView.Adapter<WifiSsidAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(inflate(R.layout.item_wifi_list, parent))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val ssidBean = data[position]
        if (ssidBean.isSelected) {
            holder.wifi_name_tv.setTextColor(findColor(R.color.blue_default))
            holder.wifi_iv.setImageDrawable(R.drawable.wifi_blue.findDrawable())
        } else {
            holder.wifi_name_tv.setTextColor(findColor(R.color.white_setting))
            holder.wifi_iv.setImageDrawable(R.drawable.wifi_black.findDrawable())
        }
        // The check marker appears only on the selected row, and GONE also frees its layout space.
        holder.wifi_checked_rtl.visibility = ssidBean.isSelected.yes { View.VISIBLE } no { View.GONE }
        holder.wifi_name_tv.text = ssidBean.ssid

        holder.itemView.click {
            ssidBean.isSelected = true
            // Other rows are cleared before the callback runs, so onClick sees exactly one
            // selected bean in the list.
            refreshList(position)
            onClick(ssidBean.ssid)
        }
    }

    class Holder(override val containerView: View?) :
        RecyclerView.ViewHolder(containerView!!),
        LayoutContainer

    // Keeps only the item at the given position selected
    @SuppressLint("NotifyDataSetChanged")
    private fun refreshList(position: Int) {
        data.forEachIndexed { index, item ->
            if (index != position) {
                item.isSelected = false
            }
        }
        notifyDataSetChanged()
    }
}
