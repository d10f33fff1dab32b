/*
 * Declares the device operations the app calls: listing, control, Wi-Fi setup, sharing, change
 * listeners and timers. The setup calls chain: getDeviceWifiSsidList finds an appliance hotspot,
 * scanWifiList lists the networks that appliance sees, configDeviceToNet sends one, and
 * stopConfigDeviceToNet abandons setup. The change listeners are fed by
 * HiSmartSdkImpl.onCloudChange for the signed-in account only.
 */
package com.zalmevik.hismartsdk.service.device

import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.OnDeviceStatusChangedListener
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceSchedule
import com.zalmevik.hismartsdk.service.device.bean.ShareDevice
import java.util.TimeZone

/**
 * Devices of the signed-in account (own and shared to it), their control, setup over Wi-Fi,
 * shares and timers. Callbacks and listeners run on the main thread.
 */
interface IDeviceService {
    fun getDeviceList(callback: Callback<List<DeviceBean>>.() -> Unit)
    fun getDeviceListInRoom(roomId: String, callback: Callback<List<DeviceBean>>.() -> Unit)
    fun getDeviceListNotInRoom(callback: Callback<List<DeviceBean>>.() -> Unit)
    fun refreshDevices(callback: Callback<List<DeviceBean>>.() -> Unit)
    /**
     * props maps cloud property names to values; DeviceUtil's writeProperty sends a single entry
     * this way.
     */
    fun sendControlProps(wifiId: String, devId: String, props: Map<String, Any>, callback: Callback<Unit>.() -> Unit)
    fun updateDevice(wifiId: String, devId: String, nickName: String, callback: Callback<Unit>.() -> Unit)
    fun bindDevice(devId: String, wifiId: String, extra: String, callback: Callback<DeviceBean>.() -> Unit)
    fun unbindDevice(homeId: String, devId: String, callback: Callback<Unit>.() -> Unit)
    fun addDeviceToRoom(homeId: String, devId: String, roomId: String, callback: Callback<Unit>.() -> Unit)

    /** Hotspots of the appliances in setup mode that the phone sees. */
    fun getDeviceWifiSsidList(callback: Callback<List<String>>.() -> Unit)
    /** Networks that the appliance showing deviceSSID sees. */
    fun scanWifiList(deviceSSID: String, callback: Callback<List<String>>.() -> Unit)
    /** Sends the network to the appliance; success when it has joined the cloud (wifiId = its id). */
    fun configDeviceToNet(devSSID: String, wifiSSID: String, password: String, callback: Callback<List<DeviceBean>>.() -> Unit)
    fun stopConfigDeviceToNet()

    fun shareDevice(deviceId: String, email: String, callback: Callback<Unit>.() -> Unit)
    fun getShareToOthersDeviceList(callback: Callback<List<ShareDevice>>.() -> Unit)
    fun getShareFromOthersDeviceList(callback: Callback<List<ShareDevice>>.() -> Unit)
    /** success gives the shareIds deleted. */
    fun deleteShareDevices(list: List<ShareDevice>, callback: Callback<MutableList<String>>.() -> Unit)

    /**
     * Returns the listener so it can later be handed to remove; device-list listeners are called
     * with a fresh mutable copy of the list.
     */
    fun addDeviceListChangedListener(listener: (List<DeviceBean>) -> Unit): (List<DeviceBean>) -> Unit
    /**
     * Takes the MutableList-typed function, while add takes a List-typed one.
     */
    fun removeDeviceListChangedListener(listener: (MutableList<DeviceBean>) -> Unit)
    /**
     * Builds the listener from the DSL and returns it for removal; its property and network
     * handlers get the device's dsn as both identifiers.
     */
    fun addDeviceStatusChangedListener(init: OnDeviceStatusChangedListener.() -> Unit): OnDeviceStatusChangedListener
    fun removeDeviceStatusChangedListener(listener: OnDeviceStatusChangedListener)

    fun getDeviceTimeZone(devId: String, callback: Callback<TimeZone>.() -> Unit)
    /**
     * The schedule carries the device it applies to.
     */
    fun createDeviceSchedule(schedule: DeviceSchedule, callback: Callback<Unit>.() -> Unit)
    fun getDeviceSchedule(devId: String, callback: Callback<DeviceSchedule>.() -> Unit)
    fun disableDeviceSchedule(schedule: DeviceSchedule, callback: Callback<Unit>.() -> Unit)
}
