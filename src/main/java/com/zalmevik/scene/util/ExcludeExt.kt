/*
 * Maps a device type code to a number (only "Smart-21" gives 1) and uses it to choose a property
 * key: type 1 gets "mode", every other type gets "temp_in".
 */
package com.zalmevik.scene.util

import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import pers.victor.ext.no
import pers.victor.ext.yes

fun getDeviceType(devTypeCode : String):Int{
    var deviceType = 2

    when(devTypeCode){
        "Smart-21" ->
            deviceType = 1
        "Smart-1" ->
            deviceType = 0
        "Smart-2-V" ->
            deviceType = 3
        else ->
        {
            deviceType = 2
        }
    }
    return deviceType
}

fun getProperty(position : Int,device:DeviceBean):String {

    return (getDeviceType(device.devTypeCode) == 1).yes {
        "mode"
    }.no {
        "temp_in"
    }
}
