package com.zalmevik.hismartsdk.service.message.bean

/**
 *该bean用于cmd命令的响应和执行结果
 */
data class MsgTypeCmdResponseBean(
    var status: String = "",// 0:成功 1:不在线  2:其他失败
    var wifiid:String = "",
    var deviceid:String = "",
) : MsgBean()
