/*
 * Lets the user pick a device's own Wi-Fi network (SSID) from a scanned list, then opens Wi-Fi
 * selection with that SSID and the room, name and type code. initData starts a scan and builds the
 * adapter. The adapter's click callback clears the other selections and records the chosen SSID.
 * getScanResultList merges the scan results into the shared data list and preselects the first
 * entry. On failure it retries until 30 seconds have passed since time_start, then opens the
 * failure screen. The title bar's right button sends the selection on.
 */
package com.zalmevik.device.activity

import android.os.Handler
import android.os.Message
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.device.R
import com.zalmevik.device.adapter.DeviceSSIDAdapter
import com.zalmevik.device.entity.ScanResultEntity
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.device.IDeviceService

import kotlinx.android.synthetic.main.activity_select_device_ssid.*

import dramelor.module.appdevice.DrameLor

class SelectDeviceSSIDActivity : BaseActivity<BasePresenter>() {
    lateinit var roomId: String
    lateinit var deviceName: String
    lateinit var password: String
    lateinit var deviceTypeCode: String
    private lateinit var adapter: DeviceSSIDAdapter
    /**
     * Tag put in a Message's arg1; the handler dismisses the loading dialog only for this value.
     */
    var DIALOG_LOADING: Int = 12
    private var data: MutableList<ScanResultEntity> = mutableListOf()

    /**
     * Start of the current 30-second retry window; initData and the refresh button reset it.
     */
    private var time_start: Long = 0
    private val deviceBindService: IDeviceService = deviceService
    /**
     * Set after the first final failure, so a later bindFailure call only finishes and does not
     * open the failure screen again.
     */
    private var isFail: Boolean = false
    private var deviceSSID: String = ""

    var handler: Handler = Handler {
        if (it.arg1 == DIALOG_LOADING) {
            dismissLoadingDialog()
        }
        true
    }

    override fun bindLayout(): Int = R.layout.activity_select_device_ssid

    override fun initData() {
        DrameLor.inject(this)
        time_start = System.currentTimeMillis()
        getScanResultList()
        // The callback gets the clicked position; that entry's SSID becomes the one sent on Next.
        adapter = DeviceSSIDAdapter(data,this){
            refreshList(it)
            deviceSSID = data[it].ssid
        }
    }

    private fun refreshList(position: Int) {
        // Only the other rows are cleared; the flag at position itself is left as the adapter set
        // it.
        for (index in data.indices){
            if (index != position)
                data[index].isSelect = false
        }
        adapter.notifyDataSetChanged()
    }

    override fun initWidgets() {
        setTitleBarText(getString(R.string.scan_device_ssid))
        setTitleBarRightClick {
            // Empty means nothing has been chosen yet, for example after a scan that found
            // nothing.
            if (deviceSSID.isEmpty()) {
                showToast(getString(R.string.please_select_a_device))
                return@setTitleBarRightClick
            }
            DrameLor.from(this)
                .toSelectWifiActivity()
                .setRoomId(roomId)
                .setDeviceName(deviceName)
                .setDeviceSSID(deviceSSID)
                .setDeviceTypeCode(deviceTypeCode)
                .go()
            finish()
        }
        select_device_rv.layoutManager = LinearLayoutManager(this)
        select_device_rv.adapter = adapter
    }

    override fun setListeners() {
        ///集中处理点击事件
        click(ll_refresh)
    }


    override fun onWidgetsClick(v: View) {
        when (v) {
            ll_refresh -> {
                // A manual refresh opens a fresh 30-second window, even after an earlier final
                // failure.
                time_start = System.currentTimeMillis()
                getScanResultList()
            }
        }
    }

    private fun getScanResultList() {

        showLoadingDialog(false)

        deviceBindService.getDeviceWifiSsidList{
            success {
                // Existing SSIDs are collected so that a rescan only appends new ones. Entries
                // missing from the new scan stay in the list and keep their selection.
                val ssidList = data.map { element ->
                    element.ssid
                }
                for (ssid in it) {
                    if (!ssidList.contains(ssid)) {
                        val entity = ScanResultEntity()
                        entity.ssid = ssid
                        data.add(entity)
                    }
                }
                time_start = 0

                if (data.isEmpty()) {
                    device_wifi_tv.text = getString(R.string.no_found_wifi_device)
                } else {
                    device_wifi_tv.text = getString(R.string.please_select_device)
                    setTitleBarRightVisibility(View.VISIBLE)
                }
                // The first entry is preselected, unless one is already chosen, so Next works
                // without a tap.
                if (data.size > 0 && data.none { it.isSelect }){
                    data.first().isSelect = true
                    deviceSSID = data.first().ssid
                }
                adapter.notifyDataSetChanged()

                // Dismissal is sent through the handler 800 ms later, not done at once.
                val message = Message()
                message.arg1 = DIALOG_LOADING
                handler.sendMessageDelayed(message, 800)
            }; failure {
                // A failure 12 s after time_start retries at once with no delay, and each retry
                // shows the loading dialog again. A failure at 31 s ends the loop.
                if (System.currentTimeMillis() - time_start > 30 * 1000) {
                    when(it){
                        FailureBean.CONFIG_NET_NO_WIFI -> {
                            showToast(getString(R.string.wifi_is_not_turned_on))
                        }
                    }
                    // Flag "1" is passed on to the failure screen.
                    bindFailure("1")
                    isFail = true
                    dismissLoadingDialog()
                }else{
                    getScanResultList()
                }
            }
        }
    }

    private fun bindFailure(flag: String) {
        if (!isFail){
            DrameLor.from(this)
                .toBindDeviceFailureActivity()
                .setDeviceName(deviceName)
                .setFlag(flag)
                .go()
        }
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Only the button text is set here; it becomes visible after a scan that finds at least
        // one SSID.
        setTitleBarRight(getString(R.string.next))
    }
}
