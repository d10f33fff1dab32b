package com.zalmevik.hismartsdk.service.message.bean

/**
 * 图文消息
 */
data class MsgTypeImageBean(
    var title: String = "",
    var text: String = "",
    var content_img_url: String = "",//图文消息的图片链接
    var content_url: String = "",//点击后跳转的链接
    var content_url_name: String = "",//自定义URL名
    var logo_url: String = ""//来源logo
):MsgBean()
