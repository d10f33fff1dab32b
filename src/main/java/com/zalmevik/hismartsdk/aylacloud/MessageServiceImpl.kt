package com.zalmevik.hismartsdk.aylacloud

import android.util.Log
import com.aylanetworks.agilelink.framework.AMAPCore
import com.aylanetworks.agilelink.framework.PushNotification
import com.aylanetworks.aylasdk.AylaDeviceNotificationApp
import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.OnMessageReceivedListener
import com.zalmevik.hismartsdk.service.message.IMessageService
import com.zalmevik.hismartsdk.service.message.bean.MsgBean
import com.zalmevik.hismartsdk.service.message.bean.MsgBean_

object MessageServiceImpl : IMessageService {

    //是否正在获取推送
    private var isGetMsgListByPageNo = false
    var onMessageReceivedListener: ArrayList<OnMessageReceivedListener> = ArrayList<OnMessageReceivedListener>()

    //推送接收超时设定 365天 = 1年
    private val leadTime  = (1 * 365 * 24 * 60 * 60).toLong()

    override fun startFcm() {
        PushProvider.start()
    }

    override fun registerFcm() {
        AylaDeviceNotificationApp().configureAsPushFCM(PushNotification._registrationId, "", null, null)
    }

    override fun strogeRegistToken(token: String) {
        Log.e("AAA_strogeRt", "token-->")
        PushNotification.storeRegistrationToken(token)
        registerFcm()
    }

    //onMessageReceived 消息接收回调
    override fun subscribePushMsg(onMessageReceived: (OnMessageReceivedListener) -> Unit): OnMessageReceivedListener {
        val mOnMsgReceivedListener = OnMessageReceivedListener.create(onMessageReceived)
        onMessageReceivedListener.add(mOnMsgReceivedListener)

        //删除超过1年的消息
        val nowTime = System.currentTimeMillis() // 先取出当前时间的毫秒数,然后除以1000转换成精确到秒的数值
        // Pruning runs on every subscribe, across all users' messages, not just the current one.
        val msgBeans = messageBox.query().build().find()
        val willRemoveList = ArrayList<MsgBean>()
        for (msgBean in msgBeans) {
            //消息设置1年自动退出
            if (nowTime / 1000 - msgBean.startTime.toLong() / 1000 > leadTime) {
                willRemoveList.add(msgBean)
            }
        }

        // Removal goes by msgId, so every row sharing an expired message's id is deleted.
        for (item in willRemoveList) {
            messageBox.query().equal(MsgBean_.msgId, item.msgId).build().remove()
        }
        return mOnMsgReceivedListener
    }

    override fun unsubscribePushMsg(listener: OnMessageReceivedListener) {
        // Removes every copy, in case the same listener was added twice.
        onMessageReceivedListener.removeAll {
            it == listener
        }
    }

    override fun createMsgConnection(userId: String) {
        TODO("not implemented")
    }

    fun isGetMsgListByPageNo() = isGetMsgListByPageNo

    fun setGetMsgListByPageNo(isGetMsgListByPageNo: Boolean) {
        this.isGetMsgListByPageNo = isGetMsgListByPageNo
    }

    /**
     * 分页获取列表
     * @param pageNo 第几页
     * @param pageSize 一页的条数
     */
    override fun getMsgListByPageNo(pageNo: Int, pageSize: Int, msgType: String, callback: (Callback<List<MsgBean>>) -> Unit) {
        val mCallback = Callback.create(callback)

        // Stays true after this call; only setGetMsgListByPageNo clears it.
        isGetMsgListByPageNo = true
        // pageNo is zero-based: page 2 of size 20 skips 40 rows and returns rows 41 to 60. Long
        // math keeps the offset from overflowing Int.
        val msgUserEmail = AMAPCore.sharedInstance().currentUser.email
        //从数据库查询消息
        val msgBeans = messageBox.query()
            .equal(MsgBean_.customerMsgId, msgUserEmail)
            .equal(MsgBean_.msgLevel, "2")
            .orderDesc(MsgBean_.startTime)  //  查询按照startTime降序排序
            .build()
            .find(pageNo.toLong() * pageSize.toLong(), pageSize.toLong())

        mCallback.onSuccess?.invoke(msgBeans)
    }

    override fun markMessageAlreadyRead(msgId: String, callback: (Callback<Unit>) -> Unit) {
        val mCallback = Callback.create(callback)
        val msgBeans = messageBox.query().equal(MsgBean_.msgId, msgId).build().find()
        // Fails if no message has this msgId. "2" marks read, "1" unread.
        if (msgBeans.isEmpty()) {
            mCallback.onFailure?.invoke(FailureBean.UNKNOWN_ERROR)
            return
        }
        msgBeans[0].readStatus = "2"
        messageBox.put(msgBeans[0])
        mCallback.onSuccess?.invoke(Unit)
    }

    override fun deleteMessages(msgIdList: List<String>, callback: (Callback<Unit>) -> Unit) {
        val mCallback = Callback.create(callback)

        for (item in msgIdList) {
            messageBox.query().equal(MsgBean_.msgId, item).build().remove()
        }

        mCallback.onSuccess?.invoke(Unit)
    }

    override fun countUnReadNumberInMessage(callback: (Callback<Int>) -> Unit) {
        val mCallback = Callback.create(callback)
        val msgUserEmail = AMAPCore.sharedInstance().currentUser.email
        //未读
        val msgBeans = messageBox.query()
            .equal(MsgBean_.customerMsgId, msgUserEmail)
            .equal(MsgBean_.readStatus, "1")
            .equal(MsgBean_.msgLevel, "2")
            .build()

        val unreadNumber = msgBeans.count().toInt()
        mCallback.onSuccess?.invoke(unreadNumber)
    }

}
