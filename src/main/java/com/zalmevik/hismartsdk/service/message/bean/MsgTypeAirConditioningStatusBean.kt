package com.zalmevik.hismartsdk.service.message.bean

/**
 * 空调状态
 */
data class MsgTypeAirConditioningStatusBean(
    var status: String = "",
    var wifiid: String = "",
    var deviceid: String = "",
    var properties:Map<String,Any> = mutableMapOf()
) : MsgBean()
