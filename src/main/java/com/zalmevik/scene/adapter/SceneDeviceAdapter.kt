/*
 * Shows a list of plain strings, binding each one to the device_select_item layout and writing it
 * straight into that layout's single text view.
 */
package com.zalmevik.scene.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.scene.R

class SceneDeviceAdapter(data: MutableList<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.device_select_item, data) {

    override fun convert(helper: BaseViewHolder, item: String) {
        helper.itemView.findViewById<TextView>(R.id.tv_show_attribute_item).text = item
    }

}
