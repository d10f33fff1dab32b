package com.zalmevik.hismartsdk.service.message.bean

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * 与反馈消息进行对应
 *
 */
@Entity
open class MsgBean(
    @field:Id var id: Long = 0,
    var msgId: String = "",
    var readStatus: String = "1", //"通知消息未读状态 1:未读 0:已读",
    var formatId: String = "",
    var msgType: String = "1",// "消息类型 1：普通消息类型 2:本地升级类型"
    var content: String = "", //通知消息内容",
    var expireTime: String = "", //通知消息过期时间",
    var startTime: String = "", //发布时间
    var customerMsgId: String = "", //"学网消息id"
    var msgLevel: String = "1", //"消息级别1紧急状态 2 普通状态 3系统消息"     eg:1代表第一级报警，比如空调，水，电，堵怎么报警
    var msgOwnerType: String = "2", //消息属性类型 1：家庭消息 2：用户消息 3：品牌消息 4：其它",
    var msgOwnerId: String = "",
    var msgTypeCode:String = "",
)
