package com.zalmevik.hismartsdk.service.message.bean

/**
 * 未定义类型的消息
 */
data class MsgTypeUndefineBean(
    var title: String = "",
    var text: String = ""
):MsgBean()
