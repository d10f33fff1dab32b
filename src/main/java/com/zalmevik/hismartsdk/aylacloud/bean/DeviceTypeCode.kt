/*
 * typeName is kept apart from the constant's name; Refrigerator's is "Refrigerator1".
 */
package com.zalmevik.hismartsdk.aylacloud.bean

/**
 * The appliance types that can be added, with the type code the type list gives.
 */
enum class DeviceTypeCode(val code: String, val typeName: String) {
    AirConditioner("Smart-1", "AirConditioner"),
    MobileAirConditioner("Smart-56", "MobileAirConditioner"),
    Dehumidifier("Smart-21", "Dehumidifier"),
    Refrigerator("Smart-2", "Refrigerator1")
}
