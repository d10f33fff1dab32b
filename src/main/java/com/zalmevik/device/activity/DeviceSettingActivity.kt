/*
 * Shows and edits one device's settings: name, room, MAC address, sharing, deletion and whether
 * the device is hidden from the device list. DrameLor.inject fills device and roomBean before
 * anything reads them, then initWidgets styles the rows by the device's isAdmin value and starts
 * two background loads. The hidden state is a JSON array of device ids kept in hiddenDeviceList,
 * which is parsed and rewritten on each toggle. Rename and delete go through deviceService and
 * post an EventDeviceBean so other screens can update, and deleting a shared device uses the share
 * list loaded at startup.
 */
package com.zalmevik.device.activity

import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.hiddenDeviceList
import com.zalmevik.baseutils.util.postEvent
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.device.R
import com.zalmevik.device.bean.EventDeviceBean
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.aylacloud.currentHomeId
import com.zalmevik.hismartsdk.aylacloud.toJson
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.ShareDevice
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import kotlinx.android.synthetic.main.activity_device_setting.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pers.victor.ext.findColor
import pers.victor.ext.gone
import pers.victor.ext.visiable
import pers.victor.dramelor.SmartPath
import dramelor.module.appdevice.DrameLor

/**
 * Uses BasePresenter as its presenter type; all work here calls deviceService directly.
 */
class DeviceSettingActivity : BaseActivity<BasePresenter>() {
    /**
     * Read in initWidgets only after DrameLor.inject(this); reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var device: DeviceBean
    lateinit var roomBean: RoomBean
    /**
     * Assigned only inside deleteDevice, just before it is used.
     */
    private lateinit var shareBean: ShareDevice
    /**
     * Empty until getShareList succeeds, so a delete pressed before then finds no matching share.
     */
    private var shareList = arrayListOf<ShareDevice>()
    /**
     * Reused as a one-element list for deleteShareDevices; it is cleared before each add so only
     * the current share is sent.
     */
    private var recordSharedList = arrayListOf<ShareDevice>()
    /**
     * Filled by getDeviceList.
     */
    private var deviceList = arrayListOf<DeviceBean>()

    override fun initWidgets() {
        // Must run first, because the lines below read device and roomBean.
        DrameLor.inject(this)
        setTitleBarText(getString(R.string.device_setting))

        // Registers for events so that refreshRoom receives posted DeviceBean objects.
        registerEventBus()
        // Both loads are asynchronous; the code below does not wait for them.
        getShareList()
        getDeviceList()
        // An isAdmin of "2" greys out and disables the name and share rows and shows lock icons.
        // Any other value, such as "1", enables them.
        if(device.isAdmin == "2"){
            riv1.gone()
            iv_lock1.visiable()
            tv_device_name.setTextColor(findColor(R.color.grey_default))
            ll_device_name.isEnabled = false
            riv2.gone()
            iv_lock2.visiable()
            share_device_tv.setTextColor(findColor(R.color.grey_default))
            ll_share_device.isEnabled = false
            riv1.gone()
            iv_lock1.visiable()
            tv_device_name.setTextColor(findColor(R.color.grey_default))
            device_tv.setTextColor(findColor(R.color.grey_default))
            ll_device_name.isEnabled = false
        }else {
            riv1.visiable()
            iv_lock1.gone()
            tv_device_name.setTextColor(findColor(R.color.white_setting))
            ll_device_name.isEnabled = true
            riv2.visiable()
            iv_lock2.gone()
            share_device_tv.setTextColor(findColor(R.color.white_setting))
            ll_share_device.isEnabled = true
            riv1.visiable()
            iv_lock1.gone()
            tv_device_name.setTextColor(findColor(R.color.blue_device))
            device_tv.setTextColor(findColor(R.color.white_setting))
            ll_device_name.isEnabled = true
        }
        tv_device_name.text = device.devNickName
        tv_room.text = roomBean.roomName
        tv_device_id.text = device.devMacAddress
        initSwitchDisplay()
    }

    override fun setListeners() {
        click(ll_delete_device, ll_device_name, ll_device_site, ll_share_device,switch_display)
    }

    private fun initSwitchDisplay(){
        var switchs = findViewById<TextView>(R.id.switch_display)
        val hiddenJson = hiddenDeviceList
        val list = ArrayList<String>()

        // asJsonArray throws if the stored value is not a JSON array. For example, ["a","b"]
        // becomes the list [a, b].
        val array = JsonParser().parse(hiddenJson).asJsonArray
        for (i in array) {
            list.add(Gson().fromJson(i, String::class.java))
        }
        // Selected while the device is not in the hidden list
        switchs.isSelected = !list.contains(device.devId)
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            ll_device_name -> changeDeviceName(device)
            ll_delete_device -> deleteDevice()
            ll_share_device -> DrameLor.from(this).toShareDeviceActivity().setDeviceId(device.devId).go()
            // Passes the room and device as parcelables under the keys "Room" and "Device", with
            // request code 200.
            ll_device_site -> SmartPath.from(this).toPath("Device_SelectBrandActivity").putParcelable("Room", roomBean).putParcelable("Device", device).go(200)
            switch_display ->{
                // Selected means the device is currently shown, so a click adds its id to the
                // hidden list. The add does not check for an existing copy.
                if(findViewById<TextView>(R.id.switch_display).isSelected) {
                    val hiddenJson = hiddenDeviceList
                    val list = ArrayList<String>()

                    val array = JsonParser().parse(hiddenJson).asJsonArray
                    for (i in array) {
                        list.add(Gson().fromJson(i, String::class.java))
                    }
                    list.add(device.devId)
                    hiddenDeviceList = list.toJson()
                }else{
                    val hiddenJson = hiddenDeviceList
                    val list = ArrayList<String>()
                    val array = JsonParser().parse(hiddenJson).asJsonArray
                    for (i in array) {
                        list.add(Gson().fromJson(i, String::class.java))
                    }
                    // Removes every copy of the id, including any duplicates left by earlier adds.
                    list.removeAll { it -> it == device.devId}
                    hiddenDeviceList = list.toJson()
                }
                // Flipped after storage is written, so the switch matches the device's membership
                // in the list just as initSwitchDisplay computes it.
                findViewById<TextView>(R.id.switch_display).isSelected = !findViewById<TextView>(R.id.switch_display).isSelected
            }
        }
    }

    private fun changeDeviceName(device: DeviceBean) {
        // setManualDismiss keeps the dialog open when the name is empty, so the toast appears
        // while the user can still edit. The dialog closes only for a non-empty name.
        val builder = HiSmartDialog.Builder(this).setTitle(getString(R.string.title_change_device_name)).setEditText(device.devNickName).setManualDismiss().setToast(getString(R.string.device_name_rule)).setPositiveButtonWithDialog { dialog, name ->
            if ("" == name) {
                showToast(getString(R.string.empty_device_name))
            } else {
                dialog.dismiss()
                showLoadingDialog(true)
                deviceService.updateDevice(device.wifiId,device.devId, name){
                    success {
                        dismissLoadingDialog()
                        // The bean and label change only after the server confirms. Event code 2
                        // tells subscribers that this device was renamed.
                        device.devNickName = name
                        tv_device_name.text = device.devNickName
                        postEvent(EventDeviceBean(device, 2))
                    }
                    failure {
                        dismissLoadingDialog()
                        showToast(getString(R.string.change_fail))
                    }
                }
            }
        }
        builder.create().show()
    }

    private fun deleteDevice() {
        HiSmartDialog.Builder(this).setTitle(getString(R.string.delete_device_mark)).setMessage(getString(R.string.message_delete_device)).setPositiveButton(color = R.color.red_default) {
            showLoadingDialog()
            // An isAdmin of "1" unbinds the device from the current home. Any other value treats
            // it as shared to this user and deletes the matching share record instead.
            if(device.isAdmin == "1") {
                deviceService.unbindDevice(currentHomeId, device.devId) {
                    success {
                        postEvent(EventDeviceBean(device, 1))
                        dismissLoadingDialog()
                        finish()
                    }
                    failure { e ->
                        when (e) {
                            // A timeout gets its own message; every other failure shows the
                            // generic delete failure.
                            FailureBean.NETWORK_TIMEOUT_ERROR -> showToast(getString(R.string.timeout))
                            else -> showToast(getString(R.string.delete_failure))
                        }
                        dismissLoadingDialog()
                    }
                }
            }else{
                // Needs getShareList to have loaded a share for this device; without one the
                // delete fails.
                shareBean = shareList.firstOrNull { it.shareDeviceId == device.devId } ?: run {
                    dismissLoadingDialog()
                    showToast(getString(R.string.delete_failure))
                    return@setPositiveButton
                }
                recordSharedList.clear()
                recordSharedList.add(shareBean)
                deviceService.deleteShareDevices(recordSharedList) {
                    success {
                        // Event code 1 tells subscribers that the device was removed before this
                        // screen closes.
                        postEvent(EventDeviceBean(device, 1))
                        dismissLoadingDialog()
                        finish()
                    }
                    failure { e ->
                        when (e) {
                            FailureBean.NETWORK_TIMEOUT_ERROR -> showToast(getString(R.string.timeout))
                            else -> showToast(getString(R.string.delete_failure))
                        }
                        dismissLoadingDialog()
                    }
                }
            }
        }.create().show()
    }

    /**
     * Runs on the main thread for any DeviceBean posted on the bus. It updates only the room
     * label, not the device field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshRoom(device: DeviceBean) {
        tv_room.text = device.roomName
    }

    override fun bindLayout(): Int = R.layout.activity_device_setting

    private fun getDeviceList(){
        // On failure the list keeps its previous contents.
        deviceService.getDeviceList(){
            success {
                deviceList.clear()
                deviceList.addAll(it)
            }
            failure {

            }
        }
    }

    private fun getShareList(){
        // Loads devices that others shared with this user. deleteDevice searches them by
        // shareDeviceId.
        deviceService.getShareFromOthersDeviceList(){
            success {
                shareList.clear()
                shareList.addAll(it)
            }
            // On failure shareList stays as it was, which can leave it empty for a later delete.
            failure {

            }
        }
    }

}
