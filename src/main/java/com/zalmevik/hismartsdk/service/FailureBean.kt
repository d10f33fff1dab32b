/*
 * Lists failure cases, each with a numeric code and an English or Chinese message. Codes are not
 * unique: -2 is shared by the network entries and several account entries, and -1 by UNKNOWN_ERROR
 * and others, so compare constants rather than codes. Both fields are var on enum singletons, so
 * assigning one changes it for every user of that constant.
 */
package com.zalmevik.hismartsdk.service

/**
 * 异常情况 code message
 */
enum class FailureBean(var code: Int, var message: String) {
    /**
     * 未知错误
     */
    UNKNOWN_ERROR(-1, "Unknown server or network error. An unknown error has occurred"),

    /**
     * 网络请求异常
     */
    NETWORK_ERROR(-2, "Please check your network connection"),
    /**
     * Has the same code -2 as NETWORK_ERROR and NETWORK_UNAVAILABLE_ERROR, so only the constant or
     * its message tells them apart.
     */
    NETWORK_TIMEOUT_ERROR(-2, "network connection timeout"),
    NETWORK_UNAVAILABLE_ERROR(-2, "No address associated with hostname"),
    SECURITY_CHECK_ERROR(50401, "云端返回数据安全校验失败"),
    JSON_PARSE_ERROR(50402, "云端返回数据解析失败"),



    /**
     * 设备不存在
     */
    NO_SCENE_ERROR(-3, "设备不存在"),

    /**
     * 服务端错误
     */
    SERVER_ERROR(-999, "服务端错误"),

    /**
     * 账号错误
     */
    ACCOUNT_HAS_BEEN_CONFIRM(-2, "account was already confirmed, please try signing in"),
    ACCOUNT_HAS_BEEN_REGISTER(-2, "account hlready been taken"),
    /**
     * The two token cases have their own codes, 50002 and 50001, so they can be told apart by code
     * alone.
     */
    TOKEN_UNAVAILABLE_ERROR(50002, "缺少token，需重新登录"),
    TOKEN_OUTDATE_ERROR(50001, "token过期，需重新登录"),
    VERIFICATION_CODE_IS_INVALID_ERROR(-1, "verification code is invalid"),
    PASSWORD_RULE_ERROR(-1, "verification code is invalid"),
    ACCOUNT_PASSWORD_IS_NOT_CORRECT_ERROR(-2, "Invalid email or password"),
    ACCOUNT_SHOULD_BE_CONFIRM_ERROR(-2, "You have to confirm your account before continuing"),
    ACCOUNT_HAS_BEEN_LOCK_ERROR(-2, "Your account is locked."),
    AUTHCODE_PHONE_HAS_BEEN_REGISTERED(600702, "手机号已经被注册"),
    AUTHCODE_SEND_TOO_FREQUENTLY_AND_BEEN_LOCKED(600720, "验证码发送过于频繁，已被锁定"),
    AUTHCODE_ERROR(600703, "验证码无效"),
    PASSWORD_BEEN_CHANGED(401, "密码已修改"),
    WRONG_PASSWORD(600705, "密码错误"),
    AVATAR_ERROR(600717, "头像上传失败"),
    QR_CODE_INVALIDATION(232715, "二维码已失效"),

    /**
     * 设备错误
     */
    DEVICE_HAS_BEEN_DELETED_ERROR(403, "Device has been deleted"),
    DEVICE_ALREADY_GRANTED_ERROR(-1, "User ID is already granted for that resource"),
    DEVICE_SHARE_ACCOUNT_NOT_EXIST(-1, "account doesn't exist for the current OEM"),
    DEVICE_SHARE_OWNER(-1, "can't be the same as owner"),
    ROOM_IS_EXIST_ERROR(232742, "room is exist"),

    /**
     * 模板相关
     */
    NO_TEMPLATE_ERROR(-1, "no template"),

    /**
     * 配网相关
     */
    CONFIG_NET_STOP_CONFIG_ERROR(51014, "配网失败,原因：停止配网操作"),
    CONFIG_NET_SSID_IS_NULL_ERROR(51015, "配网失败,原因： wifiSsid 为空"),
    CONFIG_NET_CONNECT_AP_FAILURE_ERROR(51016, "配网失败:连接设备热点失败"),
    CONFIG_NET_NO_DEVICE_ERROR(51017, "配网失败:未检测到设备"),
    /**
     * 51013 is declared after 51014 to 51017 and before 51018, so ordinal order does not follow
     * code order.
     */
    CONFIG_NET_SWITCH_NETWORK_ERROR(51013, "配网失败,原因：切换到目标网络失败"),
    CONFIG_NET_NO_WIFI(51018, "配网失败:WiFi网络不可用"),
    CONFIG_START_DEVICE_ERROR(1018, "启动设备失败"),
    CONFIG_SCAN_WIFI_ERROR(1019, "扫描wifi失败"),
    CONFIG_SEND_PASSWORD_ERROR(1020, "发送密码失败"),
    CONFIG_DEVICE_CONNECT_ERROR(1021, "设备连接云端失败"),
    CONFIG_BIND_DEVICE_ERROR(1022, "绑定设备失败"),


    /**
     * 消息相关
     */
    MESSAGE_READ_CACHE_ERROR(51010, "读取消息缓存数据失败"),
    MESSAGE_REFRESH_ERROR(50301, "消息更新失败"),
    MESSAGE_DELETE_ERROR(50302, "消息删除失败"),
    MESSAGE_SEARCH_ERROR(50303, "消息查询失败"),

    /**
     * 控制相关
     */
    CONTORL_ERROR_1(1002, "除湿模式下，无法设定风速"),
    CONTORL_ERROR_2(1006, "自动模式下，无法设置睡眠"),
    CONTORL_ERROR_3(1007, "送风模式下，无法设置睡眠"),
    CONTORL_ERROR_4(1049, "自动或者送风模式，无法设置快速冷热（强力）"),
    CONTORL_ERROR_5(1064, "自动模式下，无法设置静音功能"),


    /**
     * This is the last constant and the only one with code 428; adding entries after it leaves
     * every earlier ordinal unchanged.
     */
    ERR_RULE_MAXIMUM_LIMIT(428,"Cannot create Rule Maximum limit reached")
}
