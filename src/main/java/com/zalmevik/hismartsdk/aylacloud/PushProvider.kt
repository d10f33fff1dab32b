/*
 * Turns incoming push payloads into stored MsgBean records and listener callbacks. Both Firebase
 * deliveries and PushNotification.receiver feed receive. receive drops a message unless someone is
 * signed in and pushSwitch is on; otherwise it stores the message in messageBox tagged with the
 * user's e-mail. It then, on the main thread, gives each listener the base message and a typed
 * bean chosen by msgTypeCode. Push tokens are passed to MessageServiceImpl.strogeRegistToken.
 */
package com.zalmevik.hismartsdk.aylacloud

import com.aylanetworks.agilelink.framework.AMAPCore
import com.aylanetworks.agilelink.framework.PushNotification
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.zalmevik.baseutils.util.pushSwitch
import com.zalmevik.hismartsdk.service.OnMessageReceivedListener
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LogLevel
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
import java.util.UUID

/**
 * Receives the app's push messages (Firebase Messaging service) while the push switch in Settings
 * is on: each is stored under the signed-in account's e-mail and handed to the subscribed
 * listeners by its msgTypeCode.
 */
class PushProvider : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        receive(remoteMessage.data)
    }

    override fun onNewToken(token: String) {
        // A renewed Firebase token is registered the same way as the first one.
        MessageServiceImpl.strogeRegistToken(token)
    }

    companion object {
        private val gson = Gson()

        /**
         * Asks Firebase for this phone's token, which registers the signed-in account for pushes;
         * without a Firebase set-up PushNotification's own registration id is used.
         */
        fun start() {
            // Pushes that arrive outside Firebase go through the same receive.
            PushNotification.receiver = { receive(it) }
            try {
                // FirebaseMessaging.getInstance throws when Firebase is not initialised; the catch
                // then uses the registration id, or a random "local-" UUID when that is empty.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { MessageServiceImpl.strogeRegistToken(it) }
            } catch (e: Exception) {
                HiSmartSdkImpl.log(LogLevel.Warning, "Firebase not set up: ${e.message}")
                MessageServiceImpl.strogeRegistToken(PushNotification._registrationId.ifEmpty { "local-" + UUID.randomUUID() })
            }
        }

        fun receive(data: Map<String, String>) {
            // This is the e-mail HiSmartSdkImpl.signedIn puts on AMAPCore's current user.
            val email = AMAPCore.sharedInstance().currentUser.email
            if (email.isEmpty() || !pushSwitch) return
            // The string map is round-tripped through JSON so Gson fills MsgBean fields by name;
            // the same json is reused for the typed beans.
            val json = gson.toJson(data)
            val msg = gson.fromJson(json, MsgBean::class.java).apply {
                // Id 0 makes ObjectBox assign a new id on put and write it back into msg, which
                // typed then copies.
                id = 0
                customerMsgId = email
                if (startTime.isEmpty()) startTime = System.currentTimeMillis().toString()
            }
            messageBox.put(msg)
            // The listeners are snapshotted now, so one added before the post runs is not called
            // for this message.
            val listeners = MessageServiceImpl.onMessageReceivedListener.toList()
            HiSmartSdkImpl.post { listeners.forEach { dispatch(it, msg, json) } }
        }

        /** The message read as its type's bean; fields the data does not give keep their defaults. */
        private fun <T : MsgBean> typed(json: String, type: Class<T>, msg: MsgBean): T {
            // When Gson cannot read the payload as the type, a default instance from the no-arg
            // constructor is used instead. id, customerMsgId and startTime are then copied from
            // the stored message so every typed bean matches the stored record.
            val bean = try { gson.fromJson(json, type) } catch (e: RuntimeException) { type.newInstance() }
            return bean.also { it.id = msg.id; it.customerMsgId = msg.customerMsgId; it.startTime = msg.startTime }
        }

        private fun dispatch(l: OnMessageReceivedListener, msg: MsgBean, json: String) {
            // The base callback always fires first, then one typed callback; "status" and "warn"
            // share a bean, and unknown codes go to the undefined-message handler.
            l.onBaseMessageReceived?.invoke(msg)
            when (msg.msgTypeCode) {
                "text" -> l.onTextMessageReceived?.invoke(typed(json, MsgTypeTextBean::class.java, msg))
                "image" -> l.onImageMessageReceived?.invoke(typed(json, MsgTypeImageBean::class.java, msg))
                "wifi_status" -> l.onWifiStatusMessageReceived?.invoke(typed(json, MsgTypeWifiStatusBean::class.java, msg))
                "ac_status" -> l.onAirConditioningStatusMessageReceived?.invoke(typed(json, MsgTypeAirConditioningStatusBean::class.java, msg))
                "cmd_response" -> l.onCmdResponseMessageReceived?.invoke(typed(json, MsgTypeCmdResponseBean::class.java, msg))
                "status", "warn" -> l.onStatusWarnMessageReceived?.invoke(typed(json, MsgTypeStatusWarnBean::class.java, msg))
                "user_device_interaction" -> l.onUserDeviceInteractionMessageReceived?.invoke(typed(json, MsgTypeUserDeviceInteractionBean::class.java, msg))
                "third_device_warn" -> l.onThirdDeviceWarnMessageReceived?.invoke(typed(json, MsgTypeThirdDeviceWarnBean::class.java, msg))
                else -> l.onUndefineMessageReceived?.invoke(typed(json, MsgTypeUndefineBean::class.java, msg))
            }
        }
    }
}
