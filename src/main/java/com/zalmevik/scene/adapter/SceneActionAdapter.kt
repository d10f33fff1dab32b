/*
 * Labels each action row according to the property being edited and marks the selected action with
 * a check icon. The property field picks one of three name-to-string tables, and any other
 * property shows the raw name. The selection icon is set next, and a temperature property then
 * replaces it with a right arrow.
 */
package com.zalmevik.scene.adapter

import android.annotation.SuppressLint
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.scene.R
import com.zalmevik.scene.entity.ActionEntity
import kotlinx.android.synthetic.main.select_action_item.view.*
import pers.victor.ext.invisiable
import pers.victor.ext.visiable

class SceneActionAdapter(data: ArrayList<ActionEntity>) : BaseQuickAdapter<ActionEntity, BaseViewHolder>(R.layout.select_action_item, data) {

    /**
     * Chosen by the caller; it decides both which label table is used and whether the arrow
     * overrides the selection mark.
     */
    var property=""

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: ActionEntity) {
        helper.itemView.run {
           // Example: with property wind_speed and name middleLow, the row shows the middleLowWind
           // string; inside the three tables an unknown name shows a fixed fallback text, not the
           // raw name.
           tv_show_action_item.text = when (property) {
                "power_on_off" -> {
                    when(item.name){
                        "close"->mContext.getString(R.string.close_machine)
                        "open"->mContext.getString(R.string.open_machine)
                        else->"name错误"
                    }
                }
                "mode" -> {
                    when(item.name){
                        "heating"->mContext.getString(R.string.heating)
                        "refrigeration"->mContext.getString(R.string.refrigeration)
                        "dehumidify"->mContext.getString(R.string.dehumidification)
                        "wind"->mContext.getString(R.string.air_supply)
                        "auto"->mContext.getString(R.string.auto)
                        "standard"->mContext.getString(R.string.Standard)
                        "rapid"->mContext.getString(R.string.Rapid)
                        "automaticity"->mContext.getString(R.string.Automaticity)
                        else->"name错误"
                    }
                }
                "wind_speed" -> {
                    when(item.name){
                        "high"->mContext.getString(R.string.highWind)
                        "middleHigh"->mContext.getString(R.string.middleHighWind)
                        "middle"->mContext.getString(R.string.middleWind)
                        "middleLow"->mContext.getString(R.string.middleLowWind)
                        "low"->mContext.getString(R.string.lowWind)
                        "mute"->mContext.getString(R.string.muteWind)
                        "superHigh"->mContext.getString(R.string.super_high)
                        "superLow"->mContext.getString(R.string.super_low)
                        "auto"->mContext.getString(R.string.autoWind)
                        else->"name错误"
                    }
                }
               else -> {
                    item.name
                }
            }
            // Both branches set the icon, so a recycled row does not keep a previous row's
            // selection mark.
            if (item.isSelect) {
                rtl_action_item.visiable()
                rtl_action_item.setImageResource(R.drawable.ic_select)
            } else {
                rtl_action_item.invisiable()
            }
            // Runs after the selection check, so for temperature the arrow is shown on every row
            // whatever isSelect holds.
            when (property) {
                "temperature" -> {
                    rtl_action_item.visiable()
                    rtl_action_item.setImageResource(R.drawable.ic_right)
                }
            }
        }
    }


}
