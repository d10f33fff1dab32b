/*
 * Holds one network's SSID, which defaults to empty, and a changeable flag marking whether it is
 * selected.
 */
package com.lorverex.device.bean

class WifiBean(isSelected:Boolean,ssid:String=""){
    var isSelected=isSelected
    val ssid=ssid
}
