package com.zalmevik.hismartsdk.service.message.bean

/**
 * 文本消息
 */
data class MsgTypeTextBean(
    var title: String = "",
    var text: String = ""
):MsgBean()
