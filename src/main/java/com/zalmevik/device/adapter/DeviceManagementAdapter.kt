/*
 * Shows a device list in two modes and records which devices the user has picked. In normal mode
 * each row shows tv_right, and taps and long presses are passed to the click and longClick
 * callbacks with the row position. In editor mode the checkbox is shown instead, and a tap or a
 * check toggles the isSelected flag on the shared DeviceBeanSelected object and then fires
 * onSelect. Callers read the selection back from those same objects in data.
 */
package com.zalmevik.device.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

import com.zalmevik.baseutils.util.getDeviceIcon
import com.zalmevik.baseutils.util.load
import com.zalmevik.device.R
import com.zalmevik.device.bean.DeviceBeanSelected

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_device_management.*

import pers.victor.ext.click
import pers.victor.ext.inflate
import pers.victor.ext.longClick
import pers.victor.ext.no
import pers.victor.ext.yes

class DeviceManagementAdapter(var data: List<DeviceBeanSelected>) :
    RecyclerView.Adapter<DeviceManagementAdapter.Holder>() {
    var longClick: ((Int) -> Unit)? = null
    var click: ((Int) -> Unit)? = null
    /**
     * Fires after a row's checkbox or an editor-mode tap changes a selection flag. selectAll
     * changes the flags without firing it.
     */
    var onSelect: ((Unit) -> Unit)? = null
    private var canEditor = false
    /**
     * Every row is rebound so that the checkbox and tv_right swap visibility at once.
     */
    fun setEditor(canEditor: Boolean) {
        this.canEditor = canEditor
        notifyDataSetChanged()
    }

    private fun getEditor() = canEditor

    @SuppressLint("NotifyDataSetChanged")
    fun selectAll(isAllSelect: Boolean) {
        data.forEach {
            it.isSelected = isAllSelect
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(inflate(R.layout.item_device_management))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        data[position].let { device ->
            holder.iv_device.load(getDeviceIcon(device.deviceBean.devTypeName))
            holder.tv_device_name.text = device.deviceBean.devNickName
            // The checkbox and tv_right always have opposite visibility: editor mode true gives
            // VISIBLE and GONE, false gives GONE and VISIBLE.
            holder.cb_device.visibility = canEditor.yes { View.VISIBLE }.no { View.GONE }
            holder.tv_right.visibility = canEditor.yes { View.GONE }.no { View.VISIBLE }
            // Drop the listener of a recycled holder so restoring the state does not touch another item
            holder.cb_device.setOnCheckedChangeListener(null)
            holder.cb_device.isChecked = data[position].isSelected
            holder.cb_device.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(compoundButton: CompoundButton?, b: Boolean) {
                    device.isSelected = b
                    onSelect?.invoke(Unit)
                }

            })
            holder.itemView.click {
                // In editor mode a tap flips the flag, for example from true to false.
                // notifyItemChanged then rebinds the row so the checkbox shows the new state.
                if (getEditor()) {
                    data[position].isSelected = data[position].isSelected.not()
                    notifyItemChanged(position)
                    onSelect?.invoke(Unit)
                } else {
                    click?.invoke(position)
                }
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            holder.itemView.longClick { longClick?.invoke(position);true }
        }
    }

    /**
     * Through LayoutContainer the synthetic view properties, such as holder.cb_device, are looked
     * up from containerView.
     */
    class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

    }
}
