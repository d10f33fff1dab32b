/*
 * Declares the push and message-store operations. Unlike the other services, the list, mark,
 * delete and count calls take a plain function that receives the Callback, so callers write
 * it.success and it.failure, as MessageCenterActivity does.
 */
package com.zalmevik.hismartsdk.service.message

import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.OnMessageReceivedListener
import com.zalmevik.hismartsdk.service.message.bean.MsgBean

/**
 * Push messages: start and register the push, subscribe to arriving messages, and the stored
 * messages of the signed-in account.
 */
interface IMessageService {
    fun startFcm()
    fun registerFcm()
    fun strogeRegistToken(token: String)
    /**
     * The listener returned here is the value to pass to unsubscribePushMsg.
     */
    fun subscribePushMsg(onMessageReceived: (OnMessageReceivedListener) -> Unit): OnMessageReceivedListener
    fun unsubscribePushMsg(listener: OnMessageReceivedListener)
    fun createMsgConnection(userId: String)
    fun getMsgListByPageNo(pageNo: Int, pageSize: Int, msgType: String, callback: (Callback<List<MsgBean>>) -> Unit)
    fun markMessageAlreadyRead(msgId: String, callback: (Callback<Unit>) -> Unit)
    fun deleteMessages(msgIdList: List<String>, callback: (Callback<Unit>) -> Unit)
    fun countUnReadNumberInMessage(callback: (Callback<Int>) -> Unit)
}
