/*
 * Binds each device bean to one row of a draggable list, filling the name, icon, water warning,
 * status line and power toggle from the bean's properties. convert first normalises the bean's
 * type code and name from its model string, and every later branch keys off that type name, so
 * that step must stay first. Refrigerators get a multi-line status with bold spans and an icon
 * picked from their properties instead of a toggle. Other devices get a toggle whose click writes
 * the opposite power value and shows a loading dialog until the write reports back. Offline rows
 * are dimmed and their toggle only shows a toast.
 */
package com.zalmevik.device.adapter

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.util.colonsAsSpaces
import com.zalmevik.baseutils.util.getDeviceIcon
import com.zalmevik.baseutils.util.load
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.device.R
import com.zalmevik.hismartsdk.aylacloud.util.getBriefStatus
import com.zalmevik.hismartsdk.aylacloud.util.isWaterFull
import com.zalmevik.hismartsdk.aylacloud.util.readProperty
import com.zalmevik.hismartsdk.aylacloud.util.writeProperty
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum
import kotlinx.android.synthetic.main.item_device.view.*
import pers.victor.ext.click
import pers.victor.ext.dp
import pers.victor.ext.gone
import pers.victor.ext.visiable

/**
 * Rows are recycled, so each branch in convert sets visibility, alpha and the click listener both
 * ways; a branch that set only one side would leak the previous device's state into the row.
 */
class DeviceListAdapter(data: List<DeviceBean>) : BaseItemDraggableAdapter<DeviceBean, BaseViewHolder>(R.layout.item_device, data) {

    override fun convert(helper: BaseViewHolder, item: DeviceBean) {

        helper.itemView.apply {

            // The first match wins, so a model string containing "Smart-1" is never tested against
            // the later codes, and a model matching none keeps whatever type code and name the
            // bean already has. These writes change the bean itself, so they outlast this bind and
            // feed the icon lookup and every "Refrigerator" check below.
            if (item.devModel.contains("Smart-1")) {
                item.devTypeCode = "Smart-1"
                item.devTypeName = "AirConditioner"
            } else if (item.devModel.contains("Smart-56")) {
                item.devTypeCode = "Smart-56"
                item.devTypeName = "MobileAirConditioner"
            } else if (item.devModel.contains("Smart-21")) {
                item.devTypeCode = "Smart-21"
                item.devTypeName = "Dehumidifier"
            }

            println("devId = " + item.devicePropList)

            //name
            tv_device_name.text = item.devNickName

            //icon
            iv_device_icon.load(getDeviceIcon(item.devTypeName))

            //warning
            if (item.isWaterFull()) {
                tv_device_warning.visiable()
            } else {
                tv_device_warning.gone()
            }

            //Max width for all types other than refrigerators
            if (!item.devTypeName.contains("Refrigerator")) {
                tv_device_name.maxWidth = 160.dp
            }

            //Status
            var deviceStatus = if (item.devicePropList.keys.size != 0) {
                if (item.devTypeName.contains("Refrigerator")) {
                    // Each "/ " separator becomes a line break, so a refrigerator status is one
                    // line per part; an empty result hides the toggle and leaves the status blank.
                    val spI = item.getBriefStatus(context).replace("/ ", "\n")
                    if (spI == "")
                    {
                        iv_device_toggle.gone()
                        ""
                    }
                    else
                    {
                        val styleSpan = StyleSpan(Typeface.BOLD)
                        var builder = SpannableStringBuilder(spI)
                        val strings = spI.split("\n")

                        // With a single line, everything from the first colon to the end is bold.
                        if (strings.size == 1) {
                            val installationTitle = spI.indexOf(':')
                            builder.setSpan(StyleSpan(Typeface.BOLD), installationTitle, spI.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        // For example "A:1\nB:2" (length 7): the first colon is at 1 and the break
                        // at 3, so [1,3) ":1" is bold; the next colon after 4 is at 5, so [5,7)
                        // ":2" is bold as well. Only the values after each colon are bold, never
                        // the labels.
                        if (strings.size == 2) {
                            val installationTitle = spI.indexOf(':')
                            val rtctemTitle = spI.indexOf("\n")
                            builder.setSpan(StyleSpan(Typeface.BOLD), installationTitle, rtctemTitle, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                            val rtctemValue = spI.indexOf(':', rtctemTitle + 1)
                            builder.setSpan(StyleSpan(Typeface.BOLD), rtctemValue, spI.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        // Same scheme over three lines: bold from each colon up to the next break,
                        // with the last span running to the end of the text.
                        if (strings.size == 3) {
                            val installationTitle = spI.indexOf(':')
                            val rftemTitle = spI.indexOf("\n")
                            builder.setSpan(StyleSpan(Typeface.BOLD), installationTitle, rftemTitle, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                            val rftemValue = spI.indexOf(':', rftemTitle + 1)
                            val rtctemTitle = spI.indexOf("\n", rftemTitle + 1)
                            builder.setSpan(StyleSpan(Typeface.BOLD), rftemValue, rtctemTitle, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                            val rtctemValue = spI.indexOf(':', rtctemTitle + 1)
                            builder.setSpan(StyleSpan(Typeface.BOLD), rtctemValue, spI.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        builder
                    }

                } else {
                    item.getBriefStatus(context)
                }
            } else {
                ""
            }
            // The status is assigned before the colon conversion so the bold spans built above
            // survive it.
            tv_device_status.text = deviceStatus
            // Every ':' in the status is shown as a space; the bold spans are kept.
            tv_device_status.text = tv_device_status.text.colonsAsSpaces()
            //Control
            if (item.deviceNetStatus == DeviceNetStatusEnum.OFFLINE) {
                // An offline device is drawn as switched off and dimmed to 0.3 alpha, and its
                // status text is replaced by the offline string whatever was computed above.
                iv_device_toggle.isSelected = false
                tv_device_warning.gone()
                arrayListOf<View>(tv_device_name, tv_device_status, iv_device_toggle).forEach {
                    it.alpha = 0.3f
                }
                tv_device_status.text = context.getString(R.string.offline)
                iv_device_toggle.visiable()
                // The listener is replaced on every bind, so a row recycled from an online device
                // does not keep its power-writing click.
                iv_device_toggle.click { mContext.getString(R.string.device_is_offline).showToast() }
                //Set default icon for refrigerator
                if (item.devTypeName.contains("Refrigerator")) {
                    iv_device_toggle.gone()
                    // The brief status is recomputed here because a two-line status is what
                    // selects the first refrigerator icon; any other line count falls through to
                    // the outlook type.
                    val spI = item.getBriefStatus(context).replace("/ ", "\n")
                    val strings = spI.split("\n")
                    if (strings.size == 2) {
                        iv_device_icon.load(R.drawable.ic_refrigerator1)
                    } else {
                        // The property is compared through toString, so an Int 3 and a String "3"
                        // both pick the third icon; "1", "2", any other value, null or empty all
                        // give the second icon.
                        val value_t_outlook_type = item.devicePropList["t_outlook_type"]
                        if (value_t_outlook_type != null && value_t_outlook_type.toString().isNotEmpty()) {
                            when (value_t_outlook_type.toString()) {
                                "1" ->
                                    iv_device_icon.load(R.drawable.ic_refrigerator2)
                                "2" ->
                                    iv_device_icon.load(R.drawable.ic_refrigerator2)
                                "3" ->
                                    iv_device_icon.load(R.drawable.ic_refrigerator3)
                                else ->
                                    iv_device_icon.load(R.drawable.ic_refrigerator2)
                            }
                        } else {
                            iv_device_icon.load(R.drawable.ic_refrigerator2)
                        }
                    }
                }
            } else {
                // The full alpha is restored here because a recycled row may have been dimmed by
                // an offline device.
                arrayListOf<View>(tv_device_name, tv_device_status, iv_device_toggle).forEach {
                    it.alpha = 1f
                }
                //Set default icon for refrigerator
                if (item.devTypeName.contains("Refrigerator")) {
                    iv_device_toggle.gone()
                    val value_f_power_off = item.devicePropList["f_power_off"]
                    // Only an Int equal to 1 switches the status to the closed text; the same
                    // value stored as a String leaves the status unchanged.
                    if (value_f_power_off is Int) {
                        if (1 == value_f_power_off) {
                            tv_device_status.text = context.getString(R.string.close_machine)
                        }
                    }
                    val spI = item.getBriefStatus(context).replace("/ ", "\n")
                    val strings = spI.split("\n")
                    if (strings.size == 2) {
                        iv_device_icon.load(R.drawable.ic_refrigerator1)
                    } else {
                        val value_t_outlook_type = item.devicePropList["t_outlook_type"]
                        if (value_t_outlook_type != null && value_t_outlook_type.toString().isNotEmpty()) {
                            when (value_t_outlook_type.toString()) {
                                "1" ->
                                    iv_device_icon.load(R.drawable.ic_refrigerator2)
                                "2" ->
                                    iv_device_icon.load(R.drawable.ic_refrigerator2)
                                "3" ->
                                    iv_device_icon.load(R.drawable.ic_refrigerator3)
                                else ->
                                    iv_device_icon.load(R.drawable.ic_refrigerator2)
                            }
                        } else {
                            iv_device_icon.load(R.drawable.ic_refrigerator2)
                        }
                    }
                } else {
                    iv_device_toggle.visiable()
                    // The toggle is selected only when power_on_off reads exactly "open"; any
                    // other value, including a missing one, counts as off and replaces the status
                    // with the turned-off text.
                    iv_device_toggle.isSelected = item.readProperty("power_on_off") == "open"
                    if (!iv_device_toggle.isSelected) {
                        tv_device_status.text = context.getString(R.string.turn_off)
                    }
                    iv_device_toggle.click {

                        // When the water tank is full the click is ignored silently, with no
                        // toast.
                        if (item.isWaterFull()) {
                            return@click
                        }
                        // Offline is checked again at click time because the bean can change after
                        // the row was bound.
                        if (item.deviceNetStatus == DeviceNetStatusEnum.OFFLINE) {
                            mContext.getString(R.string.device_is_offline).showToast()
                            return@click
                        }
                        (context as BaseActivity<*>).showLoadingDialog()
                        // The value written is the opposite of the toggle's current selection, so
                        // a selected toggle sends "close" and an unselected one sends "open".
                        item.writeProperty("power_on_off", if (iv_device_toggle.isSelected) "close" else "open") {
                            success {
                                (context as BaseActivity<*>).dismissLoadingDialog()
                                when (it) {
                                    "open" -> iv_device_toggle.isSelected = false
                                    "close" -> iv_device_toggle.isSelected = true
                                }
                            }
                            // The loading dialog is dismissed on failure too, and the toggle keeps
                            // its previous selection.
                            failure {
                                (context as BaseActivity<*>).dismissLoadingDialog()
                            }
                        }
                    }
                }
            }
        }
    }
}
