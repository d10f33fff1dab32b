package com.zalmevik.hismartsdk.service.message.bean

/**
 * 主题名称类型包含：
status（状态主题）
warn（告警主题）
 */
data class MsgTypeStatusWarnBean(
    var warning: String = "",
    var wifiid: String = "",
    var deviceid: String = "",
    var devTypeCode: String = "",
    var deviceSubTypeCode: String = "",
):MsgBean()
