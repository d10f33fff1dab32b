/*
 * Collects optional message handlers: one taking the general MsgBean and one for each typed
 * message bean. Each is a nullable public var paired with a same-named function that stores a
 * lambda in it. create applies a builder block to a new instance and returns it, so any handler
 * the block skips stays null.
 */
package com.zalmevik.hismartsdk.service

import com.zalmevik.hismartsdk.service.message.bean.MsgBean
import com.zalmevik.hismartsdk.service.message.bean.MsgTypeAirConditioningStatusBean
import com.zalmevik.hismartsdk.service.message.bean.MsgTypeCmdResponseBean
import com.zalmevik.hismartsdk.service.message.bean.MsgTypeImageBean
import com.zalmevik.hismartsdk.service.message.bean.MsgTypeStatusWarnBean
import com.zalmevik.hismartsdk.service.message.bean.MsgTypeTextBean
import com.zalmevik.hismartsdk.service.message.bean.MsgTypeThirdDeviceWarnBean
import com.zalmevik.hismartsdk.service.message.bean.MsgTypeUndefineBean
import com.zalmevik.hismartsdk.service.message.bean.MsgTypeUserDeviceInteractionBean
import com.zalmevik.hismartsdk.service.message.bean.MsgTypeWifiStatusBean

class OnMessageReceivedListener {
    /**
     * Null until set, so code that fires it needs a safe call such as
     * onBaseMessageReceived?.invoke(msg), with null meaning no handler for that kind.
     */
    var onBaseMessageReceived: ((MsgBean) -> Unit)? = null
    var onTextMessageReceived: ((MsgTypeTextBean) -> Unit)? = null
    var onWifiStatusMessageReceived: ((MsgTypeWifiStatusBean) -> Unit)? = null
    var onAirConditioningStatusMessageReceived: ((MsgTypeAirConditioningStatusBean) -> Unit)? =
        null
    var onImageMessageReceived: ((MsgTypeImageBean) -> Unit)? = null
    var onUndefineMessageReceived: ((MsgTypeUndefineBean) -> Unit)? = null
    var onCmdResponseMessageReceived: ((MsgTypeCmdResponseBean) -> Unit)? = null
    var onStatusWarnMessageReceived: ((MsgTypeStatusWarnBean) -> Unit)? = null
    var onUserDeviceInteractionMessageReceived:
            ((MsgTypeUserDeviceInteractionBean) -> Unit)? = null
    /**
     * Being a public var, any handler can also be reassigned or cleared to null directly,
     * bypassing its setter.
     */
    var onThirdDeviceWarnMessageReceived: ((MsgTypeThirdDeviceWarnBean) -> Unit)? = null

    /**
     * Each setter overwrites the earlier handler of its kind; one handler per kind is kept, not a
     * list.
     */
    fun onBaseMessageReceived(callback: (MsgBean) -> Unit) {
        onBaseMessageReceived = callback
    }

    /**
     * Inside the create block a trailing lambda such as onTextMessageReceived { } resolves to this
     * function, because the nullable property cannot be invoked without a safe call.
     */
    fun onTextMessageReceived(callback: (MsgTypeTextBean) -> Unit) {
        onTextMessageReceived = callback
    }

    fun onWifiStatusMessageReceived(callback: (MsgTypeWifiStatusBean) -> Unit) {
        onWifiStatusMessageReceived = callback
    }

    fun onAirConditioningStatusMessageReceived(callback: (MsgTypeAirConditioningStatusBean) -> Unit) {
        onAirConditioningStatusMessageReceived = callback
    }

    fun onImageMessageReceived(callback: (MsgTypeImageBean) -> Unit) {
        onImageMessageReceived = callback
    }

    fun onUndefineMessageReceived(callback: (MsgTypeUndefineBean) -> Unit) {
        onUndefineMessageReceived = callback
    }

    fun onCmdResponseMessageReceived(callback: (MsgTypeCmdResponseBean) -> Unit) {
        onCmdResponseMessageReceived = callback
    }

    fun onStatusWarnMessageReceived(callback: (MsgTypeStatusWarnBean) -> Unit) {
        onStatusWarnMessageReceived = callback
    }

    fun onUserDeviceInteractionMessageReceived(callback: (MsgTypeUserDeviceInteractionBean) -> Unit) {
        onUserDeviceInteractionMessageReceived = callback
    }

    fun onThirdDeviceWarnMessageReceived(callback: (MsgTypeThirdDeviceWarnBean) -> Unit) {
        onThirdDeviceWarnMessageReceived = callback
    }

    companion object {
        /**
         * The block runs with the new instance as receiver before it is returned, so handlers set
         * inside it are in place when the caller gets the listener.
         */
        fun create(init: OnMessageReceivedListener.() -> Unit): OnMessageReceivedListener {
            val onMessageReceivedListener = OnMessageReceivedListener()
            onMessageReceivedListener.init()
            return onMessageReceivedListener
        }
    }
}
