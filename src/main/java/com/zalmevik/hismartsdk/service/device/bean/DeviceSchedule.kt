package com.zalmevik.hismartsdk.service.device.bean

/**
 * One timer of a device: from startDate/startTime (device-local) the property prop holds value for
 * workTime minutes. status: "1" active, "0" disabled, "2" expired.
 */
data class DeviceSchedule(
    var devId: String,
    var status: String = "1",
    var startDate: String = "",
    var startTime: String = "",
    var workTime: String = "",
    var prop: String = "",
    var value: String = ""
)
