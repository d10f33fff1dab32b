/*
 * Carries an integer online status, default 2, and a wifi id string.
 */
package com.zalmevik.hismartsdk.service.message.bean

data class MsgTypeWifiStatusBean(var onlinestats:Int=2, var wifiid:String="") : MsgBean() {

}
