/*
 * Lists repeat choices as plain text rows, with a divider view under every row but the last.
 */
package com.zalmevik.scene.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.scene.R
import com.zalmevik.scene.entity.RepeatEntity
import kotlinx.android.synthetic.main.repeat_item.view.*
import pers.victor.ext.no
import pers.victor.ext.yes

class RepeatAdapter(data: MutableList<RepeatEntity>) : BaseQuickAdapter<RepeatEntity, BaseViewHolder>(R.layout.repeat_item, data) {

    override fun convert(helper: BaseViewHolder, item: RepeatEntity) {
        helper.itemView.run {
            tv_repeat_definite_time.text = item.item
            // The divider is hidden only on the final row: with 7 items, position 6 equals
            // data.size - 1 and gets GONE, while positions 0 to 5 keep it.
            v_repeat_definite_time.visibility = yes(helper.adapterPosition == data.size - 1) { View.GONE } no { View.VISIBLE }
        }
    }
}
