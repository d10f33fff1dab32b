/*
 * Pairs a shared device with its optional device record and a selection flag; equality covers all
 * three.
 */
package com.zalmevik.device.entity

import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.ShareDevice

data class ShareDeviceBean(
    var isSelect: Boolean = false,
    var shareDevice: ShareDevice,
    var deviceBean: DeviceBean?
)
