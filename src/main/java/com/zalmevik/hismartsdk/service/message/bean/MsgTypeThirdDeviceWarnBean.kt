package com.zalmevik.hismartsdk.service.message.bean

/**
 * 主题名称类型包含：
third_device_warn（第三方设备成员告警通知）
 */
data class MsgTypeThirdDeviceWarnBean(
    var warning: String = "",
    var wifiid: String = "",
    var deviceid: String = "",
    var thirdinfo: String = "",
    var devicenickname: String = "",
):MsgBean()
