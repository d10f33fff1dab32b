package com.zalmevik.hismartsdk.service.device.bean

/**
 * <p>
 * 共享设备信息对应的对象
 *
 */
data class ShareDevice(
    var shareId: String = "",
    var createdAt: String = "",
    var shareDeviceId: String = "",
    var shareDeviceWifiId: String = "",
    var shareDeviceName: String = "",
    var shareDeviceNickName: String = "",
    var shareDeviceTypeCode: String = "",
    var shareDeviceSubTypeCode: String = "",
    var shareDevicePropList: MutableMap<String, Any> = mutableMapOf(),
    var ownerId: String = "",
    var ownerName: String = "",
    var ownerEmail: String = "",
    var receiverId: String = "",
    var receiverName: String = "",
    var receiverEmail: String = ""
)
