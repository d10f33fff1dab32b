/*
 * Shows the devices that other users have shared with this account in a pull-to-refresh list.
 * Tapping an online device opens its control page, and in edit mode the user can select shares and
 * delete them. requestReceivedDeviceList fetches the shared entries, then the full device list,
 * and pairs each share with its DeviceBean by id into data, which the adapter renders. Listeners
 * registered in setListeners keep data current and are removed in onDestroy. Selection changes
 * flow from the adapter through setSelectStatus to the delete button, and successful deletions
 * prune data through clearData.
 */
package com.zalmevik.device.fragment

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalmevik.baseutils.base.BaseFragment
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.baseutils.view.RtlImageView
import com.zalmevik.device.R
import com.zalmevik.device.activity.ShareDeviceListActivity
import com.zalmevik.device.adapter.ShareListAdapter
import com.zalmevik.device.entity.ShareDeviceBean
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.OnDeviceStatusChangedListener
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum
import kotlinx.android.synthetic.main.fragment_share_device_list.*
import pers.victor.ext.findColor
import pers.victor.ext.gone
import pers.victor.ext.otherWise
import pers.victor.ext.visiable
import pers.victor.ext.yes
import pers.victor.dramelor.SmartPath

// The default gives the no-arg constructor the system uses to recreate the fragment.
class ReceiveShareListFragment(var onRefresh: (Unit) -> Unit = {}) : BaseFragment() {

    // Rows shown by the adapter, which receives this instance at construction; it is changed only
    // in place by clear, addAll and remove, each followed by an adapter notification.
    private var data = mutableListOf<ShareDeviceBean>()
    // Every device from the last successful refresh, not only shared ones, searched by devId when
    // a row is tapped.
    private var deviceList = arrayListOf<DeviceBean>()

    private lateinit var adapter: ShareListAdapter

    // Handle returned by the service, kept so onDestroy can remove this exact callback.
    private var deviceChangeCallback: ((MutableList<DeviceBean>) -> Unit)? = null

    private var deviceStatusChangedListener: OnDeviceStatusChangedListener? = null

    override fun initData() {
        requestReceivedDeviceList(false)
    }

    fun smoothScrollToTop() {
        share_device_rv.smoothScrollToPosition(0)
    }

    override fun initWidgets() {
        share_device_rv.layoutManager = LinearLayoutManager(activity)
        share_device_rv.setEmptyView(empty_device_ll)
        // The first lambda receives the tapped row's device id. If that id is missing from
        // deviceList, target is null, its status is not ONLINE, and the offline toast is shown.
        // The trailing lambda runs on each selection change.
        adapter = ShareListAdapter(data, this, {
            //跳转设备控制
            val target = deviceList.find { item ->
                it == item.devId
            }
            if (target?.deviceNetStatus == DeviceNetStatusEnum.ONLINE) {
                SmartPath.from(mContext).toPath("DeviceControlVueActivity").putParcelable("Device", target).go()
            } else {
                showToast(getString(R.string.device_is_offline))
            }
        }) {
            setSelectStatus()
        }
        share_device_rv.adapter = adapter
        share_device_srl.setColorSchemeColors(findColor(R.color.blue_default))
    }

    override fun setListeners() {
        click(share_delete_bt)
        // A change to the device list triggers a silent refresh (isAuto true), which does not show
        // the spinner.
        deviceChangeCallback = deviceService.addDeviceListChangedListener {
            requestReceivedDeviceList(true)
        }
        share_device_srl.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                requestReceivedDeviceList(false)
            }
        })
        deviceStatusChangedListener =
            deviceService.addDeviceStatusChangedListener {
                // Status pushes patch the matching rows in place and redraw only those rows,
                // without refetching. Every row whose deviceBean has this devId is updated, and
                // rows with a null deviceBean never match.
                onNetStatusChanged { _, deviceId, netStatus ->
                    data.filter { deviceId == it.deviceBean?.devId }.forEach { item ->
                        item.deviceBean?.deviceNetStatus = netStatus
                        notifyItemChange(item)
                    }
                }
                onPropertyStatusChanged { _, deviceId, propList ->
                    println("onPropertyStatusChanged = $propList")
                    data.filter { deviceId == it.deviceBean?.devId }.forEach { item ->
                        item.deviceBean?.devicePropList = propList
                        notifyItemChange(item)
                    }
                }
            }

    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            share_delete_bt -> {
                //弹框确定删除
                HiSmartDialog.Builder(activity!!)
                    .setTitle(getString(R.string.delete_device))
                    .setMessage(getString(R.string.message_delete_device_accept))
                    .setPositiveButton {
                        requestDelete()
                    }.create().show()
            }
        }
    }

    override fun bindLayout(): Int {
        return R.layout.fragment_share_device_list
    }

    override fun useTitleBar(): Boolean {
        return false
    }

    // For example, refreshList(true, false) shows the delete button disabled at alpha 0.5 and
    // blocks pull-to-refresh, while refreshList(false, false) hides the button and allows swiping
    // again.
    fun refreshList(isEdit: Boolean, isAllSelect: Boolean) {
        share_delete_bt.visibility = isEdit.yes { View.VISIBLE }.otherWise { View.GONE }
        adapter.setStatus(isEdit)
        adapter.selectAll(isAllSelect)
        //编辑状态下不可下拉刷新
        share_device_srl.isEnabled = !isEdit
        isAllSelect.yes {
            setDeleteButtonState(true)
        }.otherWise {
            setDeleteButtonState(false)
        }
    }

    private fun requestDelete() {
        // Collects the shareDevice of each selected row; with no selection it stops at a toast and
        // sends no request.
        var toDeleteList = data.filter { it.isSelect }.map { it.shareDevice }
        if (toDeleteList.isEmpty()) {
            showToast(getString(R.string.pick_at_least_one))
            return
        }
        // The dialog cannot be cancelled, so it stays until the success or failure branch
        // dismisses it.
        showLoadingDialog(isCanceled = false)
        deviceService.deleteShareDevices(toDeleteList) {
            success {
                // The success value is the list of deleted share ids, and clearData removes
                // exactly those rows.
                clearData(it)
                dismissLoadingDialog()
            }
            failure {
                when (it) {
                    FailureBean.NETWORK_TIMEOUT_ERROR -> {
                        showToast(getString(R.string.timeout))
                    }
                    else -> {
                        showToast(getString(R.string.delete_failure))
                    }
                }
                dismissLoadingDialog()
            }
        }
    }

    // isAuto false shows the spinner. The two requests are nested because pairing needs both
    // lists. A share whose shareDeviceId matches no devId gets a null deviceBean.
    private fun requestReceivedDeviceList(isAuto: Boolean) {
        if (!isAuto) {
            share_device_srl.isRefreshing = true
        }
        deviceService.getShareFromOthersDeviceList {
            success { shareDevices ->
                deviceService.getDeviceList {
                    Log.e("AAA", "000_" + shareDevices)
                    success { devices ->
                        deviceList.clear()
                        deviceList.addAll(devices)
                        Log.e("AAA", "111_" + devices)
                        data.clear()
                        val datas: List<ShareDeviceBean> = shareDevices.map { device ->
                            ShareDeviceBean(
                                shareDevice = device,
                                deviceBean = devices.find { device.shareDeviceId == it.devId }
                            )

                        }

                        Log.e("AAA", "222_" + datas)
                        data.addAll(datas)
                        // The callback can arrive after the fragment has left its activity. In
                        // that case data is already replaced, but the list, spinner and title are
                        // not touched.
                        if (activity != null) {
                            //刷新
                            share_device_rv.adapter?.notifyDataSetChanged()
                            // An empty result leaves edit mode, hiding the delete button and
                            // re-enabling swipe.
                            if (data.size == 0) {
                                refreshList(false, false)
                            }
                            share_device_srl.isRefreshing = false
                            (activity as ShareDeviceListActivity).refreshTitleStatus(1)
                        }
                        dismissLoadingDialog()
                    }

                    failure {
                        if (activity != null) {
                            share_device_srl.isRefreshing = false
                        }
                        dismissLoadingDialog()
                    }
                }

            }
            // This branch does not check activity; the swipe layout is reached through ?. instead.
            failure {
                dismissLoadingDialog()
                share_device_srl?.isRefreshing = false
            }
        }
    }

    // Removes each row whose shareId is in shareIds. Ids with no row remove nothing. The inner
    // loop walks a copy from toList() so that removing from data does not disturb the iteration.
    fun clearData(shareIds: MutableList<String>) {
        for (shareId in shareIds) {
            for (shareDeviceBean in data.toList()) {
                if (shareId == shareDeviceBean.shareDevice.shareId) {
                    data.remove(shareDeviceBean)
                }
            }
        }
        adapter.notifyDataSetChanged()
        // Once no rows remain, the host activity drops its cancel text and shows its back icon,
        // and the delete button is hidden. onRefresh then notifies the owner.
        if (data.isEmpty()) {
            activity?.run {
                findViewById<TextView>(R.id.cancel_tv)?.gone()
            }
            activity?.run {
                findViewById<RtlImageView>(R.id.share_back_rtl)?.visiable()
            }
            share_delete_bt.gone()
            onRefresh(Unit)
        }
        // Nothing removed can still be selected, so the button is disabled regardless of what
        // remains.
        setDeleteButtonState(false)
    }

    /**
     * 设置删除按钮状态
     */
    private fun setSelectStatus() {
        // Recomputed from data on every change, so the button is enabled exactly when at least one
        // row is selected.
        val shareSelectedBeans = data.filter {
            it.isSelect
        }
        if (shareSelectedBeans.isEmpty()) {
            setDeleteButtonState(false)
        } else {
            setDeleteButtonState(true)
        }
    }

    /**
     * 设置删除按钮状态
     */
    private fun setDeleteButtonState(isEnabled: Boolean) {
        // State is shown through enabled and alpha only; both branches set the same background.
        share_delete_bt.isEnabled = isEnabled
        isEnabled.yes {
            share_delete_bt.alpha = 1.0f
            share_delete_bt.setBackgroundResource(R.drawable.btn_default)
        }.otherWise {
            share_delete_bt.alpha = 0.5f
            share_delete_bt.setBackgroundResource(R.drawable.btn_default)
        }
    }

    /**
     * 刷新item
     */
    fun notifyItemChange(deviceBean: ShareDeviceBean) {
        // The position comes from data.indexOf, which compares by equality.
        share_device_rv.adapter?.notifyItemChanged(data.indexOf(deviceBean))
    }

    /**
     * 滚动到列表顶部
     */
    fun refreshAdapter() {
        share_device_rv.smoothScrollToPosition(0)
    }

    // Unregisters both service listeners added in setListeners, so the service stops calling into
    // this fragment's views and data.
    override fun onDestroy() {
        super.onDestroy()
        deviceChangeCallback?.let {
            deviceService.removeDeviceListChangedListener(it)
        }
        deviceStatusChangedListener?.let {
            deviceService.removeDeviceStatusChangedListener(it)
        }

    }
}
