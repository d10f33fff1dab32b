/*
 * Carries a single text string as a MsgBean payload, empty by default.
 */
package com.zalmevik.hismartsdk.service.message.bean

data class MsgTypeUserDeviceInteractionBean(var text: String = ""):MsgBean(){
}
