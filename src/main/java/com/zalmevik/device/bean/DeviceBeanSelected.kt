package com.zalmevik.device.bean

import com.zalmevik.hismartsdk.service.device.bean.DeviceBean

// 已选中的设备bean
class DeviceBeanSelected(
    var isSelected: Boolean,
    val deviceBean: DeviceBean
)
