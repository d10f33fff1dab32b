package com.zalmevik.message.entity

/**
 * Every field has a default, so the class can be built with no arguments. Equality and hashCode
 * cover all fields, so changing isSelected changes both.
 */
data class MessageBean(
    var msgId: String = "",   //消息id
    var formatId: String = "",  //消息模板id
    var msgType: Int = 1,  // 推送消息类型，1.通知消息，2系统消息
    var content: String = "", //  消息内容
    var expireTime: String = "", //过期时间
    var startTime: String = "",  //生效时间
    var customerMsgId: String = "",  //消息唯一标志，由第三方生成，多推时携带
    var msgLevel: Int = 1, //告警等级，非 0 的取值为 1-5，1 信息、2 低、3 中、4 高、5 紧急
    var msgOwnerType: Int =
        2, //是否是 APP 内的消息，1H5，2app
    var msgOwnerId: String = "", //应用 appid 或设备 snCode
    var msgTypeCode: String = "", //应用类型如1:slink_app2:H5IOT 应用
    var readStatus: String = "", //	1未读 2已读
    //扩展字段
    var isSelected: Boolean = false,//是否选择
    var devName: String = "",
    var devIcon: Int = 0,
    var deviceId: String = "",
)
