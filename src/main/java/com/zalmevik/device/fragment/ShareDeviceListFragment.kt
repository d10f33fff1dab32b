/*
 * Lists the devices the user has shared with others, opens an online device's control screen on
 * tap, and deletes the selected shares. requestSharedDeviceList loads the shares, then the user's
 * own devices, and pairs each share with its device by id into data, which the adapter shows. Both
 * initData and pull-to-refresh go through that load. A status listener registered in setListeners
 * updates matching rows in place, and onDestroy removes it. The host switches edit mode through
 * refreshList, and onRefresh fires after each successful load and when deletion empties the list.
 */
package com.zalmevik.device.fragment

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalmevik.baseutils.base.BaseFragment
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.baseutils.view.RtlImageView
import com.zalmevik.device.R
import com.zalmevik.device.adapter.ShareListAdapter
import com.zalmevik.device.entity.ShareDeviceBean
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.OnDeviceStatusChangedListener
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum
import com.zalmevik.hismartsdk.service.device.bean.ShareDevice
import kotlinx.android.synthetic.main.fragment_share_device_list.*
import pers.victor.ext.findColor
import pers.victor.ext.gone
import pers.victor.ext.otherwise
import pers.victor.ext.visiable
import pers.victor.ext.yes
import pers.victor.dramelor.SmartPath

// The default gives the no-arg constructor the system uses to recreate the fragment.
class ShareDeviceListFragment(var onRefresh: (Unit) -> Unit = {}) : BaseFragment() {
    // Kept so onDestroy can unregister the same listener from deviceService.
    private var deviceStatusChangedListener: OnDeviceStatusChangedListener? = null
    // Devices from the last successful load; the tap handler searches this list by devId, not
    // data.
    private var deviceList = arrayListOf<DeviceBean>()
    // Rows handed to the adapter in initWidgets; they are changed in place (clear, addAll,
    // iterator remove) and the adapter is then notified.
    private var data = mutableListOf<ShareDeviceBean>()
    // Assigned in initWidgets; refreshList touches it, so calling refreshList before then throws.
    private lateinit var adapter: ShareListAdapter


    override fun initData() {
        requestSharedDeviceList()
    }

    fun smoothScrollToTop() {
        share_device_rv.smoothScrollToPosition(0)
    }

    override fun initWidgets() {
        share_device_rv.layoutManager = LinearLayoutManager(activity)
        share_device_rv.setEmptyView(empty_device_ll)
        // The first callback receives a serial and opens the control screen only for an online
        // device; the second runs when selection changes and re-evaluates the delete button.
        adapter = ShareListAdapter(data, this,  { sn ->
            val target = deviceList.find { it.devId == sn }
            // A serial with no matching device gives a null target, which fails this check and
            // shows the offline toast.
            if (target?.deviceNetStatus == DeviceNetStatusEnum.ONLINE) {
                SmartPath.from(mContext).toPath("DeviceControlVueActivity")
                    .putParcelable("Device", target)
                    .go()
            } else {
                showToast(getString(R.string.device_is_offline))
            }
        },{
            setSelectStatus()
        })
        share_device_rv.adapter = adapter
        share_device_srl.setColorSchemeColors(findColor(R.color.blue_default))
    }

    override fun setListeners() {
        click(share_delete_bt)
        share_device_srl.setOnRefreshListener {
            requestSharedDeviceList()
        }
        deviceStatusChangedListener = deviceService.addDeviceStatusChangedListener {
            onNetStatusChanged { _, sn, status ->
                val targets = data.filter { it.deviceBean?.devId == sn }
                targets.forEach {
                    it.deviceBean?.deviceNetStatus = status
                    notifyItemChange(it)
                }
            }
            onPropertyStatusChanged { _, sn, list ->
                println("onPropertyStatusChanged = ${list}")
                val targets = data.filter { it.deviceBean?.devId == sn }
                targets.forEach {
                    it.deviceBean?.devicePropList = list
                    notifyItemChange(it)
                }
            }
        }
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            share_delete_bt -> {
                // Throws if the fragment is no longer attached to an activity.
                HiSmartDialog.Builder(activity!!)
                    .setTitle(getString(R.string.delete_device))
                    .setMessage(getString(R.string.message_delete_device_share))
                    .setPositiveButton { requestDelete() }
                    .create().show()
            }
        }
    }

    override fun bindLayout(): Int {
        return R.layout.fragment_share_device_list
    }

    fun refreshList(isEdit: Boolean, isAllSelect: Boolean) {
        // Safe calls let this run even when the views are not available.
        share_delete_bt?.visibility = isEdit yes { View.VISIBLE } otherwise { View.GONE }
        adapter.setStatus(isEdit)
        adapter.selectAll(isAllSelect)
        // Pull-to-refresh is off in edit mode, so a reload cannot replace rows while they are
        // being selected.
        share_device_srl?.isEnabled = !isEdit
        // Only select-all enables the button here; partial selections enable it later through
        // setSelectStatus.
        isAllSelect.yes { setDeleteButtonState(true) } otherwise { setDeleteButtonState(false) }
    }

    private fun requestDelete() {
        val toDeleteList = mutableListOf<ShareDevice>()
        data.filter { it.isSelect }.forEach { toDeleteList.add(it.shareDevice) }
        if (toDeleteList.isEmpty()) {
            showToast(getString(R.string.pick_at_least_one))
            return
        }
        // Dismissed on both the success and failure paths below.
        showLoadingDialog(false)
        deviceService.deleteShareDevices(toDeleteList) {
            success {
                // The success value is the list of share ids to drop from data.
                clearData(it)
                dismissLoadingDialog()
            }
            failure {
                when (it) {
                    FailureBean.NETWORK_TIMEOUT_ERROR -> showToast(getString(R.string.timeout))
                    else -> showToast(getString(R.string.delete_failure))
                }
                dismissLoadingDialog()
            }
        }
    }

    // For each id, walks the whole list and removes matching rows through the iterator, which
    // avoids a concurrent modification error. Example: ids [a, b] over rows a, c, b leaves only c.
    private fun clearData(shareIds: List<String>) {
        shareIds.forEach { shareId ->
            data.iterator().run {
                while (hasNext()) {
                    val shareSN = next().shareDevice.shareId
                    if (shareId == shareSN) {
                        remove()
                    }
                }
            }
        }
        adapter.notifyDataSetChanged()
        // An emptied list leaves edit mode in the host activity: cancel is hidden, back is shown,
        // and the host is notified.
        if (data.isEmpty()) {
            activity?.findViewById<TextView>(R.id.cancel_tv)?.gone()
            activity?.findViewById<RtlImageView>(R.id.share_back_rtl)?.visiable()
            share_delete_bt.gone()
            onRefresh(Unit)
        }
        // The selected rows were the ones deleted, so the button starts disabled again.
        setDeleteButtonState(false)
    }

    private fun requestSharedDeviceList() {
        // Each completion path below clears this spinner.
        share_device_srl.run { isRefreshing = true }
        deviceService.getShareToOthersDeviceList {
            success { shareDevices ->
                deviceService.getDeviceList {
                    success { devices ->
                        deviceList.clear()
                        deviceList.addAll(devices)
                        data.clear()
                        val newData: List<ShareDeviceBean> = shareDevices.map { deviceShare ->
                            val target = deviceList.find {
                                it.devId == deviceShare.shareDeviceId
                            }
                            ShareDeviceBean(shareDevice = deviceShare, deviceBean = target)
                        }
                        Log.v("ShareDeviceList", "" + newData.toString())
                        data.addAll(newData)


                        // Skips view work if the fragment is detached by the time the callback
                        // runs; data is still refilled.
                        activity?.let {
                            if (data.size == 0) {
                                // An empty result forces the view out of edit mode.
                                refreshList(false, false)
                            }
                            share_device_rv.adapter?.notifyDataSetChanged()
                            share_device_srl.run { isRefreshing = false }
                        }
                        // Outside the activity check, so the host is notified even when detached.
                        onRefresh(Unit)
                    }
                    failure {
                        activity?.let {
                            share_device_srl.run { isRefreshing = false }
                        }
                    }
                }
            }
            failure {
                // The safe call tolerates the view being gone when the first request fails.
                share_device_srl?.run { isRefreshing = false }
            }
        }
    }

    private fun setSelectStatus() {

        (data.filter { it.isSelect }.isEmpty()) yes {
            setDeleteButtonState(false)
        } otherwise {
            setDeleteButtonState(true)
        }
    }

    private fun setDeleteButtonState(isEnabled: Boolean) {
        share_delete_bt.isEnabled = isEnabled
        isEnabled yes {
            share_delete_bt.alpha = 1.0f
            share_delete_bt.setBackgroundResource(R.drawable.btn_default)
        } otherwise {
            share_delete_bt.alpha = 0.5f
            share_delete_bt.setBackgroundResource(R.drawable.btn_default)
        }
    }

    private fun notifyItemChange(item: ShareDeviceBean) {
        share_device_rv.adapter?.notifyItemChanged(data.indexOf(item))
    }

    override fun onDestroy() {
        super.onDestroy()
        deviceStatusChangedListener?.let { listener ->
            deviceService.removeDeviceStatusChangedListener(listener)
        }
    }

    // Behaves the same as smoothScrollToTop: it scrolls back to the first row.
    fun refreshAdapter() {
        share_device_rv.smoothScrollToPosition(0)
    }

    override fun useTitleBar() = false

}
