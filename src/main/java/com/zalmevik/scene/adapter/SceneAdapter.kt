/*
 * Renders each scene as a row whose look depends on sceneType: type 1 is a manual scene with an
 * execute button, and any other type shows an on/off switch instead. For manual scenes the execute
 * icon follows the online state of the devList devices its commands target, falling back to the
 * scene status when none of them is offline. Clicks on the switch and on the execute button go to
 * the adapter's child-click listener.
 */
package com.zalmevik.scene.adapter

import android.content.Context
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum
import com.zalmevik.hismartsdk.service.scene.bean.SceneBean
import com.zalmevik.scene.R
import com.zalmevik.scene.util.iconArray
import kotlinx.android.synthetic.main.scene_item.view.*
import pers.victor.ext.findColor
import pers.victor.ext.findDrawable
import pers.victor.ext.no
import pers.victor.ext.yes

class SceneAdapter(val context: Context, data: MutableList<SceneBean>) : BaseQuickAdapter<SceneBean, BaseViewHolder>(R.layout.scene_item, data) {

    /**
     * Used to resolve each command's deviceId; assigning a new list rebinds every row, so the
     * icons follow the latest online states.
     */
    var devList: ArrayList<DeviceBean> = ArrayList()

    set(deviceList) {
        field=deviceList
        notifyDataSetChanged()
    }

    /**
     * Reset for each row; set to false when the row meets an offline device, which then skips the
     * status-based icon below.
     */
    private var isOnLine=true

    override fun convert(helper: BaseViewHolder?, item: SceneBean) {
        isOnLine=true
        helper!!.itemView.run {
            tv_scene_name_item.text = item.sceneName
            tv_scene_mode.isSelected = item.sceneType == "1"
            switch_display_scene.isSelected = item.status == "1"

            tv_scene_mode_content.text = yes(item.sceneType == "1"){ "· " + context.getString(R.string.manual_execution) } no { context.getString(R.string.auto) }
            tv_scene_mode_content.setTextColor(yes(item.sceneType == "1"){ findColor(R.color.maincolor)} no { findColor(R.color.blue2) })
            // sceneIconId is converted to Int and used directly as an index, so it must lie within
            // the bounds of iconArray.
            iv_scene_icon_item.setImageResource(iconArray[item.sceneIconId.toInt()])
            tv_scene_execution_item.visibility = yes(item.sceneType == "1"){ View.VISIBLE } no { View.GONE }
            switch_display_scene.visibility = yes(item.sceneType == "1") { View.GONE } no { View.VISIBLE }
            if (item.sceneType == "1"){
                 // Commands whose device is not in devList are skipped. The icon is overwritten
                 // for each device found, so when any device is offline the final icon is the one
                 // set for the last device found.
                 for (bean in item.cmdList){
                     val device: DeviceBean?=devList.find {
                         it.devId == bean.deviceId
                     }
                    device?.run {
                        if (deviceNetStatus == DeviceNetStatusEnum.ONLINE){
                            tv_scene_execution_item.setImageDrawable(findDrawable(R.drawable.ic_un_execute))
                        }else{
                            isOnLine=false
                            tv_scene_execution_item.setImageDrawable(findDrawable(R.drawable.ic_execute))
                        }
                    }
                 }
            }

            // Example: with every found device online, status 3 gives ic_execute and any other
            // status gives ic_un_execute.
            if (isOnLine) {
                tv_scene_execution_item.setImageDrawable(yes(item.status == "3") { findDrawable(R.drawable.ic_execute) } no { findDrawable(R.drawable.ic_un_execute) })
            }

            helper.addOnClickListener(R.id.switch_display_scene).addOnClickListener(R.id.tv_scene_execution_item)
        }
    }
}
