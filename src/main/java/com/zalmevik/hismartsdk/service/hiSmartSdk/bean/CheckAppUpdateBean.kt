package com.zalmevik.hismartsdk.service.hiSmartSdk.bean

/**
 * 检查app是否更新
 */
data class CheckAppUpdateBean(
    var needUpdate: String = "", //1更新 0不更新
    var apkUrl: String = "",//最新版本apk下载链接
    var updateDescription: String = ""//版本描述
)
