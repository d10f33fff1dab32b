package com.zalmevik.hismartsdk.service.account.bean

/**
 * The signed-in account's profile. In modifyUserInfo an empty field is left unchanged.
 */
data class UserBean(
    var nickName: String = "",
    var userPicUrl: String = "",
    var email: String = "",
    var userId: String = ""
)
