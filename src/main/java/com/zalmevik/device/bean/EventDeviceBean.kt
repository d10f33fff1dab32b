package com.zalmevik.device.bean

import com.zalmevik.hismartsdk.service.device.bean.DeviceBean

/**
 * 设备事件bean
 */
class EventDeviceBean(
    val deviceBean: DeviceBean
    , var tag:Int
)
