/*
 * Binds each DeviceBean into a draggable list row showing its nickname, a type icon, a short
 * status line and, for devices that are not refrigerators, a power toggle. convert runs on every
 * bind: it first fills the name, the generic icon and the status text, then a refrigerator branch
 * or a toggle branch overwrites parts of that result. Refrigerator rows get bold status values and
 * a fridge icon chosen from the status line count or the outlook type. The toggle writes
 * power_on_off to the device and, on success, rebinds the whole list.
 */
package com.zalmevik.account.adapter

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.account.R
import com.zalmevik.baseutils.util.colonsAsSpaces
import com.zalmevik.baseutils.util.getDeviceIcon
import com.zalmevik.baseutils.util.load
import com.zalmevik.hismartsdk.aylacloud.util.getBriefStatus
import com.zalmevik.hismartsdk.aylacloud.util.isWaterFull
import com.zalmevik.hismartsdk.aylacloud.util.readProperty
import com.zalmevik.hismartsdk.aylacloud.util.writeProperty
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import pers.victor.ext.click
import pers.victor.ext.gone
import pers.victor.ext.visiable

class DeviceListAdapter(data: MutableList<DeviceBean>) :
    BaseItemDraggableAdapter<DeviceBean, BaseViewHolder>(R.layout.item_demo_device, data) {

    override fun convert(helper: BaseViewHolder, item: DeviceBean) {
        val itemView = helper.itemView
        itemView.findViewById<TextView>(R.id.tv_device_name)
            .apply {
                text = item.devNickName
            }
        itemView.findViewById<ImageView>(R.id.iv_device_icon)
            .apply {
                // This generic icon stays only when the refrigerator branch below does not replace
                // it.
                load(getDeviceIcon(item.devTypeName))
            }
        itemView.findViewById<TextView>(R.id.tv_device_status)
            .apply {
                // A device with an empty property map gets a blank status here. The branch below
                // may still replace it with a fixed string.
                text = if (item.devicePropList.keys.isNotEmpty()) {
                    if (item.devTypeName.contains("Refrigerator")) {
                        // Each "/ " separator becomes a line break, so "A:1/ B:2" turns into
                        // "A:1\nB:2". Wrapping the string in a one-element list and taking it[0]
                        // yields that same string.
                        listOf(item.getBriefStatus(itemView.context).replace("/ ", "\n")).let {
                            it[0].let { listStr ->
                                // Bold the value part (from ':' to line end) of each status line
                                val spannableSB = SpannableStringBuilder(listStr)
                                val listAlreadySplit = listStr.split("\n")
                                // For a single line, the bold span runs from the first ':' to the
                                // end of the text. The span is inclusive of the colon itself.
                                if (listAlreadySplit.size == 1) {
                                    spannableSB.apply {
                                        setSpan(
                                            StyleSpan(Typeface.BOLD),
                                            listStr.indexOf(':'),
                                            listStr.length,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    }
                                }
                                // Worked example for "A:1\nB:2": the first ':' is at 1 and '\n' is
                                // at 3, so [1,3) covers ":1". The next ':' after index 4 is at 5,
                                // so [5,7) covers ":2".
                                if (listAlreadySplit.size == 2) {
                                    spannableSB.apply {
                                        setSpan(
                                            StyleSpan(Typeface.BOLD),
                                            listStr.indexOf(':'),
                                            listStr.indexOf("\n"),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                        setSpan(
                                            StyleSpan(Typeface.BOLD),
                                            listStr.indexOf(':', listStr.indexOf("\n") + 1),
                                            listStr.length,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    }
                                }
                                // The middle line ends at the second '\n', found by searching from
                                // just past the first one. The third span starts at the first ':'
                                // after that second break. With four or more lines no span is set
                                // and the text stays plain.
                                if (listAlreadySplit.size == 3) {
                                    spannableSB.apply {
                                        setSpan(
                                            StyleSpan(Typeface.BOLD),
                                            listStr.indexOf(':'),
                                            listStr.indexOf("\n"),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                        setSpan(
                                            StyleSpan(Typeface.BOLD),
                                            listStr.indexOf(':', listStr.indexOf("\n") + 1),
                                            listStr.indexOf("\n", listStr.indexOf("\n") + 1),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                        setSpan(
                                            StyleSpan(Typeface.BOLD),
                                            listStr.indexOf(
                                                ':',
                                                listStr.indexOf("\n", listStr.indexOf("\n") + 1) + 1
                                            ),
                                            listStr.length,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    }
                                }
                                // The builder itself is returned as the TextView text, so the
                                // StyleSpans reach the screen.
                                spannableSB
                            }
                        }
                    } else {
                        // Other device types show the brief status unchanged apart from the colon
                        // replacement below.
                        item.getBriefStatus(itemView.context)
                    }
                } else {
                    ""
                }
            }
        itemView.findViewById<TextView>(R.id.tv_device_status)
            .apply {
                // This runs for every device type, after the status text is set, and swaps each
                // ':' for a space; the bold spans are kept.
                text = this.text.colonsAsSpaces()
            }
        // Refrigerator rows never show the power toggle.
        if (item.devTypeName.contains("Refrigerator")) {
            itemView.findViewById<TextView>(R.id.iv_device_toggle)
                .gone()
            (item.devicePropList["f_power_off"] as? Int)?.apply {
                if (this == 1) {
                    itemView.findViewById<TextView>(R.id.tv_device_status)
                        .apply {
                            text = itemView.context.getString(R.string.close_machine)
                        }
                }
            }
            // getBriefStatus is computed again here. A status that splits into exactly two lines
            // picks ic_refrigerator1, whatever the outlook type is.
            if (item.getBriefStatus(itemView.context).replace("/ ", "\n")
                    .let { it.split("\n").size == 2 }) {
                itemView.findViewById<ImageView>(R.id.iv_device_icon)
                    .apply {
                        load(R.drawable.ic_refrigerator1)
                    }
            } else {
                (item.devicePropList["t_outlook_type"])
                    ?.apply {
                        // The value is compared through toString, so an Int 3 and the string "3"
                        // both match. "1", "2" and an empty value load ic_refrigerator2, and "3"
                        // loads ic_refrigerator3. Any other value hits the empty else and keeps
                        // the icon set from getDeviceIcon.
                        if (this.toString().isNotEmpty()) {
                            when (this.toString()) {
                                "1" -> {
                                    itemView.findViewById<ImageView>(R.id.iv_device_icon)
                                        .apply {
                                            load(R.drawable.ic_refrigerator2)
                                        }
                                }
                                "2" -> {
                                    itemView.findViewById<ImageView>(R.id.iv_device_icon)
                                        .apply {
                                            load(R.drawable.ic_refrigerator2)
                                        }
                                }
                                "3" -> {
                                    itemView.findViewById<ImageView>(R.id.iv_device_icon)
                                        .apply {
                                            load(R.drawable.ic_refrigerator3)
                                        }
                                }
                                else -> {}
                            }
                        } else {
                            itemView.findViewById<ImageView>(R.id.iv_device_icon)
                                .apply {
                                    load(R.drawable.ic_refrigerator2)
                                }
                        }
                    } ?: run {
                    // apply returns its non-null receiver, so this fallback runs only when the key
                    // is absent or mapped to null.
                    itemView.findViewById<ImageView>(R.id.iv_device_icon)
                        .apply {
                            load(R.drawable.ic_refrigerator2)
                        }
                }
            }
        } else {
            // Holders are reused between rows, so the toggle, its background and full opacity are set
            // again on every non-refrigerator bind.
            itemView.findViewById<TextView>(R.id.iv_device_toggle)
                .setBackgroundResource(R.drawable.sl_power_on_off)
            itemView.findViewById<TextView>(R.id.iv_device_toggle).visiable()
            arrayListOf(
                itemView.findViewById<TextView>(R.id.tv_device_name),
                itemView.findViewById<TextView>(R.id.tv_device_status)
            ).forEach {
                it.alpha = 1.0f
            }
            itemView.findViewById<TextView>(R.id.iv_device_toggle)
                .apply {
                    // The toggle counts as on only when the property reads exactly "open". Any
                    // other value, or none, leaves it unselected.
                    isSelected =
                        (item.readProperty("power_on_off") == "open")
                }
            // When the toggle is off, the status shows the turn_off string instead of the brief
            // status.
            if (!itemView.findViewById<TextView>(R.id.iv_device_toggle).isSelected)
                itemView.findViewById<TextView>(R.id.tv_device_status)
                    .apply {
                        text = itemView.context.getString(R.string.turn_off)
                    }
            itemView.findViewById<TextView>(R.id.iv_device_toggle)
                .click {
                    // A full water tank makes the click a no-op, with no write and no change to
                    // the toggle.
                    if (item.isWaterFull())
                        return@click
                    // The requested value is the opposite of the current selection: a selected
                    // toggle asks for "close" and an unselected one asks for "open".
                    item.writeProperty(
                        "power_on_off", if (it.isSelected) {
                            "close"
                        } else {
                            "open"
                        }, true
                    ) {
                        success {
                            when (it) {
                                "open" -> {
                                    itemView.findViewById<TextView>(R.id.iv_device_toggle).isSelected =
                                        false
                                }
                                "close" -> {
                                    itemView.findViewById<TextView>(R.id.iv_device_toggle).isSelected =
                                        true
                                }
                            }
                            // This rebinds every row, so convert runs again and each toggle and
                            // status is re-derived from readProperty and the property map.
                            notifyDataSetChanged()
                        }
                        // On failure nothing is changed, so the toggle keeps the selection it had
                        // before the click.
                        failure { }
                    }
                }
        }
    }
}
