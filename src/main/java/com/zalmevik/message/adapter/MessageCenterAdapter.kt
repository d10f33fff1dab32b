/*
 * Binds message rows in a list and tracks their selection for edit mode: each MessageBean's
 * isSelected holds the state, the row checkbox mirrors it, and func runs after every user toggle.
 * setEditor shows or hides the checkboxes on all rows by redrawing them, selectedAll marks every
 * item, and isSelectedAll checks them.
 */
package com.zalmevik.message.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.baseutils.util.load
import com.zalmevik.baseutils.view.RtlCheckBox
import com.zalmevik.hismartsdk.aylacloud.HiSmartSdkImpl
import com.zalmevik.hismartsdk.aylacloud.util.toMultiLanguage
import com.zalmevik.message.R
import com.zalmevik.message.entity.MessageBean
import pers.victor.ext.date
import pers.victor.ext.yes

class MessageCenterAdapter(data: List<MessageBean>,val func:()->Unit) : BaseQuickAdapter<MessageBean, BaseViewHolder>(R.layout.item_message_center, data) {

    private var timeSplit:List<String>?=null

    // 是否可以编辑
    private var canEditor:Boolean = false

    fun getEditor() = canEditor

    fun setEditor(canEditor:Boolean){
        this.canEditor = canEditor
        // Redraws every row so the checkbox visibility follows the new mode.
        notifyDataSetChanged()
    }


    override fun convert(helper: BaseViewHolder, item: MessageBean) {
        val itemView = helper.itemView
        itemView.findViewById<ImageView>(R.id.iv_message_icon).load(item.devIcon)
        itemView.findViewById<TextView>(R.id.tv_message_title).text = item.devName
        // startTime must parse as a Long.
        itemView.findViewById<TextView>(R.id.tv_message_time).text = date(item.startTime.toLong(),"MM/dd/yyyy")
        // Uses the piece of msgId after the first ';', so msgId needs at least one ';'.
        itemView.findViewById<TextView>(R.id.tv_message_content).text = item.msgId.split(";")[1].toMultiLanguage(HiSmartSdkImpl.application)
        // The listener of the message this row showed before is dropped first.
        itemView.findViewById<RtlCheckBox>(R.id.cb_message).setOnCheckedChangeListener(null)
        // Setting the saved state while no listener is attached keeps a recycled row from writing
        // into the item or calling func.
        itemView.findViewById<RtlCheckBox>(R.id.cb_message).isChecked = item.isSelected
        // Only readStatus "1" shows the mark; any other value hides it.
        itemView.findViewById<View>(R.id.view_read_mark).visibility = (item.readStatus == "1").yes {
            View.VISIBLE
        }.otherwise {
            View.GONE
        }
        itemView.findViewById<RtlCheckBox>(R.id.cb_message).visibility = canEditor.yes {
            View.VISIBLE
        }.otherwise {
            View.GONE
        }
        // Attached last, so only changes made after binding update the item.
        itemView.findViewById<RtlCheckBox>(R.id.cb_message).setOnCheckedChangeListener { buttonView, isChecked ->
            // 同步选中状态到数据项
            item.isSelected = isChecked
            func()
        }
    }

    /**
     * 當前是否全选
     */
    fun isSelectedAll(): Boolean {
        // Returns true for an empty list.
        var isSelectedAll = true
        for (messageBean in data) {
            if (!messageBean.isSelected) {
                isSelectedAll = false
            }
        }
        return isSelectedAll
    }

    /**
     * 全选
     */
    fun selectedAll() {
        for (messageBean in data) {
            messageBean.isSelected = true
        }
        notifyDataSetChanged()
    }

}
