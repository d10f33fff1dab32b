/*
 * Shows a grid or list of device types, each with an icon and a localized name, and passes the
 * tapped DeviceTypeBean to onClick. Icon choice and label lookup both work from deviceTypeName.
 * Any name containing "Refrigerator" gets a fixed drawable, and other names go to getDeviceIcon.
 */
package com.zalmevik.device.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalmevik.baseutils.util.getDeviceIcon
import com.zalmevik.baseutils.util.load
import com.zalmevik.device.R
import com.zalmevik.device.bean.DeviceTypeBean

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_device_type.*

import pers.victor.ext.click
import pers.victor.ext.inflate
import pers.victor.ext.no
import pers.victor.ext.yes

class DeviceTypeAdapter(
    val context: Context,
    var data: List<DeviceTypeBean>,
    var onClick: (DeviceTypeBean) -> Unit
) :
    RecyclerView.Adapter<DeviceTypeAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(inflate(R.layout.item_device_type, parent))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        data[position].let { type ->
            holder.item_device_type_iv.load(type.deviceTypeName.contains("Refrigerator").yes { R.drawable.mode_firge_deep }.no { getDeviceIcon(type.deviceTypeName) })
            // Throws while binding unless the name is one of the four mapped names.
            holder.device_type_name_tv.text = getDeviceTypeName(type.deviceTypeName)
            holder.itemView.click {
                onClick.invoke(data[position])
            }
        }
    }

    /**
     * Matches the exact string, so "Refrigerator1" gets the fridge label and any other name,
     * including another refrigerator variant, throws IllegalArgumentException.
     */
    private fun getDeviceTypeName(deviceType: String): String {
        return when(deviceType){
            "Refrigerator1" ->context.getString(R.string.fridge)
            "MobileAirConditioner" -> context.getString(R.string.mobile_air_conditioner)
            "AirConditioner" -> context.getString(R.string.air_conditioner)
            "Dehumidifier" -> context.getString(R.string.dehumidifier)
            else -> throw IllegalArgumentException()
        }
    }

    class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
    }
}
