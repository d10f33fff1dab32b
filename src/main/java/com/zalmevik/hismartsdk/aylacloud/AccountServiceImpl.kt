/*
 * Implements the account interface on AylaCloud. Calls needing no session run through
 * HiSmartSdkImpl.run; calls for a signed-in user go through HiSmartSdkImpl.call, which supplies
 * the access token t. Sign-in, sign-out and account deletion update the stored session through
 * signedIn.
 */
package com.zalmevik.hismartsdk.aylacloud

import com.aylanetworks.aylasdk.AylaCloud
import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.account.IAccountService
import com.zalmevik.hismartsdk.service.account.bean.UserBean
import java.io.File

object AccountServiceImpl : IAccountService {
    /**
     * Reads the profile for token t and maps name, avatar, email and user id into a UserBean.
     */
    private fun userOf(t: String) = AylaCloud.profile(t).let { UserBean(it.name, it.avatar, it.email, it.userId) }

    override fun login(account: String, password: String, callback: Callback<UserBean>.() -> Unit) =
        HiSmartSdkImpl.run(callback) {
            // The account is trimmed of surrounding spaces; the password is sent as typed. The
            // session is stored before the profile is read with its token.
            val s = AylaCloud.login(account.trim(), password)
            HiSmartSdkImpl.signedIn(s)
            userOf(s.accessToken)
        }

    override fun logout(callback: Callback<Unit>.() -> Unit) = HiSmartSdkImpl.run(callback) {
        // With no session the cloud logout is skipped; if the cloud call throws, signedIn(null) is
        // not reached.
        HiSmartSdkImpl.session?.let { AylaCloud.logout(it.accessToken) }
        HiSmartSdkImpl.signedIn(null)
    }

    override fun register(email: String, password: String, userName: String, phone: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.run(callback) { AylaCloud.signUp(email.trim(), password, userName, phone) }

    override fun activation(authCode: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.run(callback) { AylaCloud.confirm(authCode.trim()) }

    override fun resendActivationEmail(email: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.run(callback) { AylaCloud.resendConfirmation(email.trim()) }

    override fun forgetPassword(email: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.run(callback) { AylaCloud.sendResetPassword(email.trim()) }

    override fun resetPassword(email: String, authCode: String, newPassword: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.run(callback) { AylaCloud.resetPassword(authCode.trim(), newPassword) }

    override fun changePassword(oldPassword: String, newPassword: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> AylaCloud.changePassword(t, oldPassword, newPassword) }

    /**
     * Reads the profile again on each call; nothing is cached here.
     */
    override fun getUserInfo(callback: Callback<UserBean>.() -> Unit) = HiSmartSdkImpl.call(callback) { t -> userOf(t) }

    override fun modifyUserInfo(userBean: UserBean, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> AylaCloud.updateProfile(t, userBean.nickName, null) }

    /** success gives the new picture's address (userPicUrl). */
    override fun uploadAvatar(file: File, callback: Callback<String>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t ->
            AylaCloud.updateProfile(t, null, file.readBytes())
            // The profile is read again after the upload to get the address of the new picture.
            AylaCloud.profile(t).avatar
        }

    override fun deleteAccount(callback: Callback<Unit>.() -> Unit) = HiSmartSdkImpl.call(callback) { t ->
        AylaCloud.deleteAccount(t)
        // The local session is dropped only after the cloud deletion returns without throwing.
        HiSmartSdkImpl.signedIn(null)
    }

    override fun refreshToken(callback: Callback<Unit>.() -> Unit) {
        // Nothing is called now; the callback is built and stored in HiSmartSdkImpl, replacing any
        // earlier one.
        HiSmartSdkImpl.refreshCallback = Callback.create(callback)
    }
}
