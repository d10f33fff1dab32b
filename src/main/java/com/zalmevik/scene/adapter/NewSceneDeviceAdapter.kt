/*
 * Shows each condition's name and, once an action has been chosen, a localized label looked up
 * with a dotted property.action key.
 */
package com.zalmevik.scene.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.scene.R
import com.zalmevik.scene.entity.ConditionEntity
import com.zalmevik.scene.util.getTextContent
import kotlinx.android.synthetic.main.device_select_item.view.*

class NewSceneDeviceAdapter(data: MutableList<ConditionEntity>) : BaseQuickAdapter<ConditionEntity, BaseViewHolder>(R.layout.device_select_item, data) {

    override fun convert(helper: BaseViewHolder, item: ConditionEntity) {
        helper.itemView.run {
            tv_show_attribute_item.text = item.conditionName
            // An empty actionName means no action is chosen yet, and the text is cleared
            // explicitly so a recycled row keeps no other row's label; otherwise propertyName p
            // and actionName a give the key p.a.
            if (item.actionName != "") {
                tv_choose_content_item.text = getTextContent(mContext, item.propertyName + "." + item.actionName)
            } else {
                tv_choose_content_item.text = ""
            }
        }
    }
}
