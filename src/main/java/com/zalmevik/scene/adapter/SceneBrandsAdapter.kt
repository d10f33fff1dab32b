/*
 * Lists devices by nickname, with an icon derived from the device type name and a divider between
 * rows.
 */
package com.zalmevik.scene.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.baseutils.util.getDeviceIcon
import com.zalmevik.baseutils.util.load
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.scene.R
import kotlinx.android.synthetic.main.select_brands_item.view.*
import pers.victor.ext.no
import pers.victor.ext.yes

class SceneBrandsAdapter(data: MutableList<DeviceBean>) : BaseQuickAdapter<DeviceBean, BaseViewHolder>(R.layout.select_brands_item, data) {

    override fun convert(helper: BaseViewHolder, item: DeviceBean) {
        helper.itemView.run {
            tv_choice_brands_item.text = item.devNickName
            rtl_device_icon_choice_brands_item.load(getDeviceIcon(item.devTypeName))
            // The divider is hidden only on the last row, where adapterPosition equals data.size -
            // 1.
            v_brands_item.visibility = yes(helper.adapterPosition == data.size - 1) { View.GONE } no { View.VISIBLE }
        }
    }
}
