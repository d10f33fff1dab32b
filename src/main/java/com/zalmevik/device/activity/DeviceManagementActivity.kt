/*
 * Shows the current home's devices in a pull-to-refresh list. From it the user can open a device's
 * settings, delete one device with a long press, or select several in edit mode and delete them
 * together. Each refresh starts three loads (rooms, devices shared from others, and devices), and
 * closeRefresh counts them down so the spinner stops only after all three report. Devices are
 * wrapped as unselected DeviceBeanSelected rows in the shared deviceList that feeds the adapter.
 * Edit mode is tracked by comparing titleBarRight with string resources, and deletes choose
 * unbindDevice or deleteShareDevices by the bean's isAdmin.
 */
package com.zalmevik.device.activity

import android.view.View

import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.device.R
import com.zalmevik.device.adapter.DeviceManagementAdapter
import com.zalmevik.device.bean.DeviceBeanSelected
import com.zalmevik.device.bean.EventDeviceBean
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.aylacloud.currentHomeId
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.ShareDevice
import com.zalmevik.hismartsdk.service.home.bean.RoomBean

import java.util.concurrent.CountDownLatch

import kotlinx.android.synthetic.main.activity_device_management.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pers.victor.ext.click
import pers.victor.ext.clearWindowBackground
import pers.victor.ext.findColor
import pers.victor.ext.gone
import pers.victor.ext.no
import pers.victor.ext.visiable
import pers.victor.ext.yes
import pers.victor.dramelor.SmartPath

class DeviceManagementActivity : BaseActivity<BasePresenter>() {
    /**
     * Holds the listener instance returned by the device service so onDestroy can remove that same
     * instance; it stays null until initWidgets runs.
     */
    private var deviceChangeCallback: ((List<DeviceBean>) -> Unit)? = null

    /**
     * Created lazily and bound to the deviceList instance itself, so every path here updates rows
     * by clearing or editing that list and then notifying the adapter.
     */
    internal val adapter by lazy {
        DeviceManagementAdapter(deviceList).apply {
            // A tap opens settings only while titleBarRight reads edit, that is, outside edit
            // mode. The device's roomId is looked up in roomList; if no room matches, or rooms
            // have not loaded yet, a default room with id "1" and the default_room name is passed
            // instead.
            click = { position ->
                val activity = this@DeviceManagementActivity
                if (activity.titleBarRight == activity.getString(R.string.edit)) {
                    val roomId = activity.deviceList[position].deviceBean.roomId
                    val findRoom = activity.roomList.firstOrNull { it.roomId == roomId }
                        ?: RoomBean("1", activity.getString(R.string.default_room), "", "1")
                    // Navigates by route name and passes the device and its room as parcelables.
                    SmartPath.from(activity).toPath("Device_DeviceSettingActivity")
                        .putParcelable("Device", activity.deviceList[position].deviceBean)
                        .putParcelable("Room", findRoom)
                        .go()
                }
            }
            // A long press always offers a single-device delete behind a confirm dialog, whether
            // or not edit mode is on.
            longClick = { position ->
                val activity = this@DeviceManagementActivity
                activity.longClickDelete(activity.deviceList[position].deviceBean)
            }
            // After each selection change, delete is enabled when at least one row is selected and
            // dimmed otherwise.
            onSelect = { _ ->
                val activity = this@DeviceManagementActivity
                activity.setDeleteBtnEnable(activity.deviceList.any { it.isSelected })
            }
        }
    }
    /**
     * Filled by getRoomList and read only to resolve a tapped device's room.
     */
    var roomList = ArrayList<RoomBean>()
    /**
     * The adapter's backing list. It is changed in place and never replaced, because the adapter
     * holds this instance.
     */
    var deviceList = ArrayList<DeviceBeanSelected>()
    /**
     * Holds devices shared from others. Deleting a device with isAdmin "2" needs the matching
     * ShareDevice from this list, so a share that has not loaded yet cannot be deleted.
     */
    var shareList = ArrayList<ShareDevice>()

    /**
     * Starts the same three loads as a pull-to-refresh and turns the spinner on before any of them
     * finishes.
     */
    override fun initData() {
        getRoomList()
        getShareList()
        initDeviceList()

        srl.isRefreshing = true
        ll_device_list.adapter = adapter
    }

    /**
     * Counts the loads still outstanding in the current refresh. It starts at 3 for rooms, shares
     * and devices; closeRefresh lowers it and sets it back to 3 when it reaches 0.
     */
    private var countDown = 3

    override fun initWidgets() {
        // Registers this screen with EventBus so refresh receives EventDeviceBean posts.
        registerEventBus()
        // Tapping the title bar scrolls the list back to the top.
        titleBar?.click {
            ll_device_list.smoothScrollToPosition(0)
        }
        srl.setColorSchemeColors(findColor(R.color.blue_default))
        // Repeats the three loads on pull. The starting countDown of 3 must match the number of
        // calls here, or the spinner would stop early or keep spinning.
        srl.setOnRefreshListener {
            getRoomList()// 获取房间列表
            getShareList()// 获取分享过来的设备列表
            initDeviceList()// 获取设备列表
        }

        setTitleBarText(getString(R.string.device_management))
        // In edit mode, where the right label reads select_all, this acts as cancel: it restores
        // the edit and back icons, hides delete and clears every selection. Otherwise it closes
        // the screen. setEditor(false) runs first in both cases.
        setTitleBarLeftClick {
            adapter.setEditor(false)
            if (titleBarRight == getString(R.string.select_all)) {
                titleBarRight = getString(R.string.edit)
                setTitleBarRight(R.drawable.ic_edit)
                setTitleBarLeft(R.drawable.ic_back)
                btn_delete.gone()
                deviceList.forEach {
                    it.isSelected = false
                }
                ll_device_list.adapter?.notifyDataSetChanged()
            } else {
                finish()
            }
        }
        // The first press enters edit mode and shows delete dimmed to 0.7 alpha, leaving its
        // enabled state as it was. The next press, with the label now select_all, selects every
        // row and enables delete.
        setTitleBarRightClick {
            adapter.setEditor(true)
            if (titleBarRight == getString(R.string.edit)) {
                titleBarRight = getString(R.string.select_all)
                setTitleBarRight(R.drawable.ic_select_all)
                titleBarLeft = getString(R.string.cancel)
                btn_delete.visiable()
                btn_delete.alpha = 0.7f
            } else {
                deviceList.forEach {
                    it.isSelected = true
                }
                ll_device_list.adapter?.notifyDataSetChanged()
                setDeleteBtnEnable(true)
            }
        }

        // The returned listener is kept so onDestroy can unregister it. Each change rebuilds the
        // list, which also clears all selections. Its share-list load adds its own count, so its
        // closeRefresh leaves a refresh cycle's count as it was.
        deviceChangeCallback = deviceService.addDeviceListChangedListener {
            notifyDataChanged(it)
            ll_device_list.adapter?.notifyDataSetChanged()
            countDown++
            getShareList()
        }
        clearWindowBackground()
    }

    override fun setListeners() {
        // Sends delete button taps to onWidgetsClick.
        click(btn_delete)
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            btn_delete -> {
                // Opens the confirm dialog only when at least one row is selected.
                if (deviceList.count { it.isSelected } > 0) {
                    btnDelete()
                }
            }
        }
    }

    override fun bindLayout(): Int = R.layout.activity_device_management


    /**
     * Asks for confirmation first. With two or more rows selected, a second dialog about
     * automations must also be confirmed before deleteDeviceList runs; a single selection is
     * deleted after the first dialog.
     */
    private fun btnDelete() {
        HiSmartDialog.Builder(this)
            .setTitle(getString(R.string.title_delete_device))
            .setMessage(getString(R.string.message_delete_device))
            .setPositiveButton(color = R.color.red_default) {
                if (deviceList.count { it.isSelected } >= 2) {
                    HiSmartDialog.Builder(this@DeviceManagementActivity)
                        .setTitle(getString(R.string.delete_device_mark))
                        .setMessage(getString(R.string.delete_automation_content))
                        .setPositiveButton(color = R.color.red_default) { deleteDeviceList() }
                        .create().show()
                } else {
                    deleteDeviceList()
                }
            }
            .create().show()
    }

    /**
     * Deletes one device after a confirm. A bean with isAdmin "2" is removed through the
     * ShareDevice whose shareDeviceId equals its devId; if none matches, the loading dialog closes
     * and a failure toast shows, with no service call. Any other value is unbound by wifiId and
     * devId. On success, every row whose bean equals this one is removed, and an empty list
     * switches to the empty view and hides the right title button. A network timeout gets its own
     * toast; other failures get the generic one.
     */
    internal fun longClickDelete(deviceBean: DeviceBean) {
        HiSmartDialog.Builder(this@DeviceManagementActivity)
            .setMessage(getString(R.string.title_delete_device))
            .setPositiveButton(color = R.color.red_default) {
                showLoadingDialog()
                //分享设备 isAdmin==2
                if (deviceBean.isAdmin == "2") {
                    val shareDevice =
                        shareList.firstOrNull { it.shareDeviceId == deviceBean.devId }
                    if (shareDevice != null) {
                        deviceService
                            .deleteShareDevices(arrayListOf(shareDevice)) {
                                success {
                                    dismissLoadingDialog()
                                    val result = deviceList.filter { it.deviceBean == deviceBean }
                                    deviceList.removeAll(result)
                                    ll_device_list.adapter?.notifyDataSetChanged()
                                    showToast(getString(R.string.delete_success))
                                    if (deviceList.isEmpty()) {
                                        ll_device_list.gone()
                                        empty_device.visiable()
                                        setTitleBarRightVisibility(View.INVISIBLE)
                                    }
                                }
                                failure {
                                    dismissLoadingDialog()
                                    if (it == FailureBean.NETWORK_TIMEOUT_ERROR) {
                                        showToast(getString(R.string.timeout))
                                    } else {
                                        showToast(getString(R.string.delete_failure))
                                    }
                                }
                            }
                    } else {
                        dismissLoadingDialog()
                        showToast(getString(R.string.delete_failure))
                    }
                } else {
                    //不是分享设备，就直接删除
                    deviceService
                        .unbindDevice(deviceBean.wifiId, deviceBean.devId) {
                            success {
                                dismissLoadingDialog()
                                val result = deviceList.filter { it.deviceBean == deviceBean }
                                deviceList.removeAll(result)
                                ll_device_list.adapter?.notifyDataSetChanged()
                                showToast(getString(R.string.delete_success))
                                if (deviceList.isEmpty()) {
                                    ll_device_list.gone()
                                    empty_device.visiable()
                                    setTitleBarRightVisibility(View.INVISIBLE)
                                }
                            }
                            failure {
                                dismissLoadingDialog()
                                if (it == FailureBean.NETWORK_TIMEOUT_ERROR) {
                                    showToast(getString(R.string.timeout))
                                } else {
                                    showToast(getString(R.string.delete_failure))
                                }
                            }
                        }
                }
            }
            .create().show()
    }

    /**
     * True enables delete at full alpha; false disables it and dims it to 0.7.
     */
    internal fun setDeleteBtnEnable(isSelect: Boolean) {
        btn_delete.isEnabled = isSelect
        btn_delete.alpha = isSelect.yes { 1f }.no { 0.7f }
    }

    /**
     * Success rebuilds the list from the result. Success and failure each count as one finished
     * refresh load.
     */
    private fun initDeviceList() {
        deviceService.getDeviceList {
            success {
                notifyDataChanged(it)
                closeRefresh()
            }
            failure {
                closeRefresh()
            }
        }
    }

    /**
     * Replaces the list contents, wrapping every device unselected and sorting by isAdmin as a
     * string, so "1" devices come before "2" devices. The sort is stable, so devices with equal
     * isAdmin keep the service's order. The empty check uses the incoming list. This method does
     * not notify the adapter; its callers do, or closeRefresh does when it reaches 0.
     */
    internal fun notifyDataChanged(devices: List<DeviceBean>) {
        deviceList.clear()
        deviceList.addAll(
            devices.asSequence()
                .sortedBy { it.isAdmin }
                .map { DeviceBeanSelected(false, it) }
                .toList())
        if (devices.isEmpty()) {
            ll_device_list.gone()
            empty_device.visiable()
            setTitleBarRightVisibility(View.INVISIBLE)
        } else {
            empty_device.gone()
            ll_device_list.visiable()
            // Selections are gone, so edit mode ends as cancel ends it.
            adapter.setEditor(false)
            setTitleBarLeft(R.drawable.ic_back)
            btn_delete.gone()
            titleBarRight = getString(R.string.edit)
            setTitleBarRight(R.drawable.ic_edit)
            setTitleBarRightVisibility(View.VISIBLE)
        }

    }

    /**
     * Loads the home's rooms into roomList. Success and failure each count as one finished load.
     */
    private fun getRoomList() {
        getHomeService().getRoomList {
            success {
                roomList.clear()
                roomList.addAll(it)
                closeRefresh()
            }
            failure {
                closeRefresh()
            }
        }
    }

    /**
     * Runs once per finished load. Starting at 3, the room, share and device loads take countDown
     * to 2, 1 and then 0. Only that last call redraws the list, stops the spinner and resets the
     * count to 3.
     */
    internal fun closeRefresh() {
        countDown--
        if (countDown == 0) {
            ll_device_list.adapter?.notifyDataSetChanged()
            srl.isRefreshing = false
            countDown = 3
        }
    }

    /**
     * Loads devices shared from others into shareList. Success and failure each count as one
     * finished load.
     */
    private fun getShareList() {
        deviceService.getShareFromOthersDeviceList {
            success {
                shareList.clear()
                shareList.addAll(it)
                closeRefresh()
            }
            failure {
                closeRefresh()
            }
        }
    }

    /**
     * Main-thread EventBus handler. Tag 1 removes the first row whose bean equals the event's
     * bean. Tag 2 copies the event's nickname into that row's bean and redraws only that position.
     * Other tags are ignored, and a bean with no matching row changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refresh(eventDeviceBean: EventDeviceBean) {
        when (eventDeviceBean.tag) {
            1 -> {
                val result =
                    deviceList.firstOrNull { it.deviceBean == eventDeviceBean.deviceBean }
                if (result != null) {
                    deviceList.removeAt(deviceList.indexOf(result))
                    ll_device_list.adapter?.notifyDataSetChanged()
                }
            }
            2 -> {
                val result =
                    deviceList.firstOrNull { it.deviceBean == eventDeviceBean.deviceBean }
                if (result != null) {
                    result.deviceBean.devNickName = eventDeviceBean.deviceBean.devNickName
                    // The position comes from indexOf over the rows' beans, which uses the same
                    // equality as the lookup above, so it is the matched row's index.
                    ll_device_list.adapter?.notifyItemChanged(deviceList
                        .asSequence()
                        .map { it.deviceBean }.indexOf(eventDeviceBean.deviceBean))
                }
            }
        }
    }

    /**
     * Makes one service call per selected device without waiting between them, then collects the
     * outcomes. isAdmin "1" unbinds with currentHomeId and the devId, and "2" deletes the matching
     * ShareDevice. Other values, and a "2" device with no share entry, only count the latch down.
     */
    internal fun deleteDeviceList() {
        showLoadingDialog()
        var doneCount = 0
        var timeOut = false
        // Sized from the selection before any callback removes rows. Each selected device counts
        // it down exactly once, on whichever branch it takes.
        val latch = CountDownLatch(deviceList.count { it.isSelected })
        // Counts the selected devices the loop visits; the summary compares it with doneCount.
        var allSelected = 0
        // Loops over the new list that filter returns, so rows removed from deviceList by success
        // callbacks do not change what is iterated.
        deviceList.filter { it.isSelected }.forEach { selected ->
            allSelected++
            println(" allSelected - > $allSelected")
            when (selected.deviceBean.isAdmin) {
                "1" -> {
                    println(" unbindDevice - >1")
                    deviceService
                        .unbindDevice(currentHomeId, selected.deviceBean.devId) {
                            success {
                                // Removes every row with this devId, not only the selected one.
                                val result =
                                    deviceList.filter { deviceBeanSelected: DeviceBeanSelected -> deviceBeanSelected.deviceBean.devId == selected.deviceBean.devId }
                                deviceList.removeAll(result)
                                ll_device_list.adapter?.notifyDataSetChanged()
                                // doneCount counts devices that either succeeded or timed out.
                                doneCount++
                                println(" unbindDevice - > $doneCount")
                                latch.countDown()
                            }
                            failure {
                                when (it) {
                                    FailureBean.NETWORK_TIMEOUT_ERROR -> {
                                        // A timeout still counts toward doneCount but suppresses
                                        // the success toast. Any other failure leaves doneCount
                                        // short, so the overall result becomes a failure.
                                        timeOut = true
                                        doneCount++
                                        showToast(getString(R.string.timeout))
                                    }
                                    else -> showToast(getString(R.string.delete_failure))
                                }
                                println(" unbindDevice failure")
                                latch.countDown()
                            }
                        }
                }
                "2" -> {
                    println(" unbindDevice - > 2")
                    val shareDevice =
                        shareList.firstOrNull { shareDevice: ShareDevice -> shareDevice.shareDeviceId == selected.deviceBean.devId }
                    // A shared device missing from shareList is neither deleted nor counted in
                    // doneCount, so the summary reports failure.
                    if (shareDevice != null) {
                        deviceService
                            .deleteShareDevices(arrayListOf(shareDevice)) {
                                success {
                                    val result =
                                        deviceList.filter { deviceBeanSelected: DeviceBeanSelected -> deviceBeanSelected.deviceBean.devId == shareDevice.shareDeviceId }
                                    deviceList.removeAll(result)
                                    ll_device_list.adapter?.notifyDataSetChanged()
                                    doneCount++
                                    println(" deleteShareDevices - > $doneCount")
                                    latch.countDown()
                                }
                                failure {
                                    when (it) {
                                        FailureBean.NETWORK_TIMEOUT_ERROR -> {
                                            timeOut = true
                                            doneCount++
                                            showToast(getString(R.string.timeout))
                                        }
                                        else -> showToast(getString(R.string.delete_failure))
                                    }
                                    println(" deleteShareDevices failure")
                                    latch.countDown()
                                }
                            }
                    } else {
                        latch.countDown()
                    }

                }
                else -> latch.countDown()
            }
        }
        // Wait off the main thread for all delete callbacks, then update the UI
        Thread {
            // This returns once every selected device has counted the latch down, on success or
            // failure, or at once when it has nothing to delete through.
            latch.await()
            runOnUiThread {
                // With 3 selected, 2 deleted and 1 timed out, doneCount is 3 and equals
                // allSelected. Edit mode then closes, with no success toast.
                if (doneCount == allSelected) {
                    if (!timeOut) {
                        showToast(getString(R.string.delete_success))
                    }
                    adapter.setEditor(false)
                    titleBarRight = getString(R.string.edit)
                    setTitleBarRight(R.drawable.ic_edit)
                    setTitleBarLeft(R.drawable.ic_back)
                    btn_delete.gone()
                } else {
                    showToast(getString(R.string.delete_failure))
                }

                // Checked after both outcomes, because some rows may have been removed even when
                // others failed.
                if (deviceList.isEmpty()) {
                    ll_device_list.gone()
                    empty_device.visiable()
                    setTitleBarRightVisibility(View.INVISIBLE)
                }
                dismissLoadingDialog()
            }
        }.start()
    }


    /**
     * Removes the listener registered in initWidgets so it stops calling into this screen after it
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        deviceChangeCallback?.let {
            deviceService.removeDeviceListChangedListener(it)
        }
    }
}
