package com.zalmevik.device.bean

// 这里存放了设备类型ui
data class DeviceTypeBean(
    var deviceTypeCode: String = "",
    var deviceSubTypeCode: String = "",
    var deviceTypeName: String = "",
    var deviceTypeIcon: String = "",
    var deviceTypePic: String = "",
    var attentionUrl: String = "",
    var faqUrl: String = ""
)
