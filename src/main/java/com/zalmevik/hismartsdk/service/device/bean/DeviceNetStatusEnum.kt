package com.zalmevik.hismartsdk.service.device.bean

/**
 * Whether the cloud currently hears from the device.
 */
enum class DeviceNetStatusEnum { ONLINE, OFFLINE }
