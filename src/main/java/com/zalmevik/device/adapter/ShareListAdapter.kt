/*
 * Shows shared devices as rows with a name, a share date and direction line, an icon and a brief
 * status, and supports a multi-select edit mode. The host switches edit mode through setStatus and
 * can select or clear every row with selectAll; both change the isSelect flags on the data items
 * and rebind all rows. Outside edit mode a row tap reports the share id through onClick; inside
 * it, taps toggle the item's flag and call onSelect. The status text is built in stages, and each
 * later stage can overwrite the earlier ones.
 */
package com.zalmevik.device.adapter

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.zalmevik.baseutils.util.colonsAsSpaces
import com.zalmevik.baseutils.util.getDeviceIcon
import com.zalmevik.baseutils.util.load
import com.zalmevik.device.R
import com.zalmevik.device.entity.ShareDeviceBean
import com.zalmevik.device.fragment.ShareDeviceListFragment
import com.zalmevik.hismartsdk.aylacloud.util.getBriefStatus
import com.zalmevik.hismartsdk.aylacloud.util.readProperty
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum

import java.text.SimpleDateFormat

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_share_device.view.*

import pers.victor.ext.click
import pers.victor.ext.date
import pers.victor.ext.inflate
import pers.victor.ext.no
import pers.victor.ext.yes

class ShareListAdapter(
    var data: List<ShareDeviceBean>,
    var fragment: Fragment,
    val onClick: (String) -> Unit,
    private val onSelect: (Unit) -> Unit
) : RecyclerView.Adapter<ShareListAdapter.Holder>() {

    private var isEdit = false //列表是否处于多选状态


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflate(R.layout.item_share_device, parent))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The flag is written into every item rather than kept as separate state, so onBindViewHolder
     * reads it back as device.isSelect.
     */
    fun selectAll(isAllSelect: Boolean) {
        data.forEach {
            it.isSelect = isAllSelect
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val device = data[position]

        holder.containerView.select_share_riv.visibility =
            isEdit.yes { View.VISIBLE }.no { View.GONE }
        holder.containerView.select_share_riv.isChecked = device.isSelect
        holder.containerView.share_name_tv.text = device.shareDevice.shareDeviceName
        //格式化分享日期
        var dateStr = ""
        // Takes the first ten characters of createdAt, reads them as yyyy-MM-dd and reformats them
        // as MM/dd/yyyy. A shorter or unparsable value throws and leaves the date empty, so the
        // line then starts with a space.
        try {
            val str =
                device.shareDevice.createdAt.subSequence(0, 10)
            val date = SimpleDateFormat("yyyy-MM-dd").parse(str.toString())
            dateStr = date.time.date("MM/dd/yyyy").toString()
        } catch (e: Exception) {
            dateStr = ""
        }
        // Rows in ShareDeviceListFragment use the share_to text with the receiver's email, every
        // other host uses share_from with the owner's email.
        holder.containerView.share_source_tv.text =
            (fragment is ShareDeviceListFragment)
                .yes {
                    dateStr + " " + String.format(
                        fragment.getString(R.string.share_to),
                        device.shareDevice.receiverEmail
                    )
                }.no {
                    (
                            dateStr +
                                    " " +
                                    String.format(
                                        fragment.getString(R.string.share_from),
                                        device.shareDevice.ownerEmail
                                    )
                            )
                }


        val type = device.deviceBean?.devTypeName ?: ""


        // An existing but empty prop map gives an empty status. A null deviceBean or null map
        // compares null with 0, which is false, so those cases fall through to the type checks
        // below.
        holder.containerView.share_status_tv.text =
            if (device.deviceBean?.devicePropList?.keys?.size == 0) "" else {
                // For refrigerators each status segment goes on its own line, and each segment is
                // bolded from its first colon to its end. For example, a two-segment status
                // becomes two lines: one span runs from the first ':' to the first line break, and
                // another from the next ':' after that break to the end. Only one, two or three
                // lines get bold spans; four or more are shown plain.
                if (type.contains("Refrigerator")) run status@{
                    val spannableStr = device.deviceBean?.let {
                        it.getBriefStatus(holder.containerView.share_status_tv.context)
                            .replace("/ ", "\n")
                    } ?: ""
                    // An empty refrigerator status shows as empty; the rest of the bind still runs.
                    if (spannableStr.isEmpty()) return@status ""
                    val spannableBuilder = SpannableStringBuilder(spannableStr)
                    val list = spannableStr.split("\n")

                    if (list.size == 1) {
                        val firstColon = spannableStr.indexOf(':')
                        spannableBuilder.setSpan(
                            StyleSpan(Typeface.BOLD),
                            firstColon,
                            spannableStr.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    if (list.size == 2) {
                        val firstColon = spannableStr.indexOf(':')

                        val firstBreak = spannableStr.indexOf("\n")
                        spannableBuilder.setSpan(
                            StyleSpan(Typeface.BOLD),
                            firstColon,
                            firstBreak,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        // Searching from firstBreak + 1 finds the colon in the second line instead
                        // of the first one again.
                        val secondColon = spannableStr.indexOf(':', firstBreak + 1)

                        spannableBuilder.setSpan(
                            StyleSpan(Typeface.BOLD),
                            secondColon,
                            spannableStr.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                    }

                    if (list.size == 3) {
                        val firstColon = spannableStr.indexOf(':')

                        val firstBreak = spannableStr.indexOf("\n")
                        spannableBuilder.setSpan(
                            StyleSpan(Typeface.BOLD),
                            firstColon,
                            firstBreak,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )


                        val secondColon = spannableStr.indexOf(':', firstBreak + 1)

                        val secondBreak = spannableStr.indexOf("\n", firstBreak + 1)

                        spannableBuilder.setSpan(
                            StyleSpan(Typeface.BOLD),
                            secondColon,
                            secondBreak,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        val thirdColon = spannableStr.indexOf(':', secondBreak + 1)
                        spannableBuilder.setSpan(
                            StyleSpan(Typeface.BOLD),
                            thirdColon,
                            spannableStr.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                    }
                    spannableBuilder
                } else {
                    // Other types keep everything on one line, with each "/ " separator turned
                    // into "-". A null deviceBean gives a null text.
                    device.deviceBean?.let {
                        it.getBriefStatus(
                            holder.containerView.share_status_tv.context
                        ).replace("/ ", "-")
                    }

                }
            }

        // Every ':' in the status is shown as a space; the bold spans are kept.
        holder.containerView.share_status_tv.text =
            holder.containerView.share_status_tv.text.colonsAsSpaces()


        // Smart-2-V devices keep their status; others show "turned off" unless powered on
        if (!(device.deviceBean?.devTypeCode?.contains("Smart-2-V")
                ?: false) && device.deviceBean?.let {
                it.readProperty("power_on_off")
            } != "open"
        ) {
            // Any power value other than "open" replaces the status with turn_off. This includes a
            // missing deviceBean, where the type check becomes !false and the property read gives
            // null.
            holder.containerView.share_status_tv.text = fragment.getString(R.string.turn_off)
        }
        //拿不到设备状态显示offline
        if (device.deviceBean?.deviceNetStatus == DeviceNetStatusEnum.OFFLINE) {
            // This check runs last, so an offline device shows offline even over turn_off.
            holder.containerView.share_status_tv.text = fragment.getString(R.string.offline)
        }
        // Without a deviceBean no icon is loaded, so a recycled holder keeps the previous row's
        // image.
        if (device.deviceBean != null) {
            holder.containerView.share_device_riv.load(
                getDeviceIcon(device.deviceBean!!.devTypeName)
            )
        }
        // In edit mode the checkbox and the whole row toggle the same flag. The checkbox is
        // updated directly instead of rebinding, and onSelect lets the host react to the new
        // selection. Outside edit mode a tap on the checkbox does nothing here.
        holder.containerView.select_share_riv.click {
            if (isEdit) {
                holder.containerView.select_share_riv.isChecked = !device.isSelect
                device.isSelect = !device.isSelect
                onSelect(Unit)
            }
        }
        holder.itemView.click {
            if (isEdit) {
                holder.containerView.select_share_riv.isChecked = !device.isSelect
                device.isSelect = !device.isSelect
                onSelect(Unit)
            } else {
                // Outside edit mode the row reports its share id to the host.
                onClick(device.shareDevice.shareDeviceId)
            }
        }
    }


    /**
     * Leaving edit mode clears every item's selection, while entering it keeps the existing flags.
     * Rebinding all rows then shows or hides the checkboxes.
     */
    fun setStatus(status: Boolean) {
        isEdit = status
        if (!status) {
            data.forEach {
                it.isSelect = false
            }
        }
        notifyDataSetChanged()
    }

    class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer
}
