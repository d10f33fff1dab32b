/*
 * Declares the account operations the app calls; each takes a Callback DSL whose success or
 * failure handler receives the outcome. refreshToken is the exception: it does no single request
 * but registers handlers the SDK calls on every later session renewal. Failures arrive as
 * FailureBean values chosen by HiSmartSdkImpl.failureOf.
 */
package com.zalmevik.hismartsdk.service.account

import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.account.bean.UserBean
import java.io.File

/**
 * Accounts and the sign-in session. Callbacks run on the main thread.
 */
interface IAccountService {
    fun login(account: String, password: String, callback: Callback<UserBean>.() -> Unit)
    /**
     * Signing out leaves later device and push calls without an account.
     */
    fun logout(callback: Callback<Unit>.() -> Unit)
    /** Registers an unconfirmed account; the cloud mails its activation code. */
    fun register(email: String, password: String, userName: String, phone: String, callback: Callback<Unit>.() -> Unit)
    /**
     * authCode is the activation code the cloud mails after register.
     */
    fun activation(authCode: String, callback: Callback<Unit>.() -> Unit)
    fun resendActivationEmail(email: String, callback: Callback<Unit>.() -> Unit)
    fun forgetPassword(email: String, callback: Callback<Unit>.() -> Unit)
    /** The reset code names the account, so email may be "". */
    fun resetPassword(email: String, authCode: String, newPassword: String, callback: Callback<Unit>.() -> Unit)
    /**
     * oldPassword must match the current one.
     */
    fun changePassword(oldPassword: String, newPassword: String, callback: Callback<Unit>.() -> Unit)
    fun getUserInfo(callback: Callback<UserBean>.() -> Unit)
    fun modifyUserInfo(userBean: UserBean, callback: Callback<Unit>.() -> Unit)
    fun uploadAvatar(file: File, callback: Callback<String>.() -> Unit)
    fun deleteAccount(callback: Callback<Unit>.() -> Unit)
    /**
     * Hands the SDK the handlers of its session renewal: whenever the cloud session has expired
     * the SDK renews it with its refresh token and calls success, or failure when that is refused.
     */
    fun refreshToken(callback: Callback<Unit>.() -> Unit)
}
