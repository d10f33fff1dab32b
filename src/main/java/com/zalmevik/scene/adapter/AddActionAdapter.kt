/*
 * Binds device and action text for each SecondStepEntity row and switches every row between a
 * normal mode and a delete mode through the status flag; clicks on the delete icon are reported
 * through the adapter's child-click listener.
 */
package com.zalmevik.scene.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.scene.R
import com.zalmevik.scene.entity.SecondStepEntity
import kotlinx.android.synthetic.main.action_item.view.*
import pers.victor.ext.no
import pers.victor.ext.yes

class AddActionAdapter(data: MutableList<SecondStepEntity>) : BaseQuickAdapter<SecondStepEntity, BaseViewHolder>(R.layout.action_item, data) {

    /**
     * Setting it rebinds all rows through notifyDataSetChanged, so the right arrow and the delete
     * icon flip together on every row.
     */
    var status = false

    set(status) {
        field = status
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder?, item: SecondStepEntity?) {
        helper!!.itemView.run {
            tv_device_item.text=item!!.device
            tv_action_item.text=item.action
            rtl_right_action_item.visibility=yes(status){ View.GONE } no { View.VISIBLE }
            iv_delete_action_item.visibility=yes(status){ View.VISIBLE } no { View.GONE }
            helper.addOnClickListener(R.id.iv_delete_action_item)
        }
    }
}
