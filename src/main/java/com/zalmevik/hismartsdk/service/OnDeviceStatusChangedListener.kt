/*
 * Holds two optional handlers that receive an iotId, one for network status changes and one for
 * property changes. Each is set directly or through its same-named function, and create runs a
 * builder block on a new instance to set them.
 */
package com.zalmevik.hismartsdk.service

import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum

class OnDeviceStatusChangedListener {
    var onNetStatusChanged: ((iotId: String, lastUpdateTime: String, netStatus: DeviceNetStatusEnum) -> Unit)? =
        null
    /**
     * Firing it needs a safe call such as onPropertyStatusChanged?.invoke(...), since it stays
     * null until set.
     */
    var onPropertyStatusChanged: ((iotId: String, iotIdEvent: String, propertyStatus: MutableMap<String, Any>) -> Unit)? =
        null

    fun onNetStatusChanged(callback:  (iotId: String, lastUpdateTime: String, netStatus: DeviceNetStatusEnum) -> Unit){
        onNetStatusChanged = callback
    }

    fun onPropertyStatusChanged(callback: (iotId: String, iotIdEvent: String, propertyStatus: MutableMap<String, Any>) -> Unit){
        onPropertyStatusChanged = callback
    }

    companion object {
        fun create(init: OnDeviceStatusChangedListener.() -> Unit): OnDeviceStatusChangedListener {
            val onDeviceStatusChangedListener = OnDeviceStatusChangedListener()
            onDeviceStatusChangedListener.init()
            return onDeviceStatusChangedListener
        }
    }
}
