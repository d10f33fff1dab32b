/*
 * Turns raw condition strings into localized labels by substring match and, when the property is
 * temperature, shows a right arrow on each row.
 */
package com.zalmevik.scene.adapter

import android.annotation.SuppressLint
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.scene.R
import kotlinx.android.synthetic.main.select_action_item.view.*
import pers.victor.ext.visiable

class RuleConditionAdapter(data: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.select_action_item, data) {

    /**
     * Set by the caller before binding; only the value temperature changes the row's icon.
     */
    var property = ""

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: String) {
        helper.itemView.run {
            var label = item
            // The first matching branch wins, so order matters: automaticity is tested before auto
            // because it contains auto, and a string that matches none of the keywords is shown
            // unchanged.
            when {
                item.contains("wind") -> label = mContext.getString(R.string.air_supply)
                item.contains("heating") -> label = mContext.getString(R.string.heating)
                item.contains("refrigeration") -> label = mContext.getString(R.string.refrigeration)
                item.contains("dehumidify") -> label = mContext.getString(R.string.dehumidification)
                item.contains("automaticity") -> label = mContext.getString(R.string.Automaticity)
                item.contains("auto") -> label = mContext.getString(R.string.auto)
                item.contains("rapid") -> label = mContext.getString(R.string.Rapid)
                item.contains("standard") -> label = mContext.getString(R.string.Standard)
                item.contains("close") -> label = mContext.getString(R.string.close_machine)
                item.contains("open") -> label = mContext.getString(R.string.open_machine)
            }
            tv_show_action_item.text = label
            // For any property other than temperature, the icon view is left as it is.
            when (property) {
                "temperature" -> {
                    rtl_action_item.visiable()
                    rtl_action_item.setImageResource(R.drawable.ic_right)
                }
            }
        }
    }
}
