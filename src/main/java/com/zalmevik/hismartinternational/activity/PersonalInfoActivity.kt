/*
 * Shows the signed-in user's name, email and avatar and lets them rename, change password, delete
 * the account or sign out, using app-wide values such as nickName, account and avatar as shared
 * state. An avatar change runs through several steps: the popup calls chooseAlbums or takPhoto,
 * onActivityResult sends the picked image to UCrop, and the crop result goes to compression.
 * compression shrinks the image with Luban, uploads it and then reloads the user info. Sign-out
 * and account deletion both end in clearWithGoLogin, which wipes stored preferences and restarts
 * at the login screen.
 */
package com.zalmevik.hismartinternational.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.devSort
import com.zalmevik.baseutils.util.account
import com.zalmevik.baseutils.util.appVersion
import com.zalmevik.baseutils.util.avatar
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.isNetworkAvailable
import com.zalmevik.baseutils.util.languageType
import com.zalmevik.baseutils.util.launchFirst
import com.zalmevik.baseutils.util.load
import com.zalmevik.baseutils.util.log
import com.zalmevik.baseutils.util.nickName
import com.zalmevik.baseutils.util.passWord
import com.zalmevik.baseutils.util.postEvent
import com.zalmevik.baseutils.util.pwd
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.util.versionCode
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.hismartinternational.R
import com.zalmevik.hismartinternational.entity.RefreshUserInfo
import com.zalmevik.hismartinternational.popupwindow.AvatarPopupWindow
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.account.bean.UserBean
import com.yalantis.ucrop.UCrop
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.utils.MediaStoreCompat

import java.io.File

import pers.victor.ext.findColor
import pers.victor.ext.spClearAll
import pers.victor.dramelor.SmartPath

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * The activity is its own AvatarListener, so the popup's album and camera choices call back into
 * chooseAlbums and takPhoto.
 */
class PersonalInfoActivity : BaseActivity<BasePresenter>(), AvatarPopupWindow.AvatarListener {

    /**
     * Created in initWidgets, so it exists before any click can reach onWidgetsClick.
     */
    private lateinit var avatarPopup: AvatarPopupWindow
    /**
     * Assigned only in takPhoto's permission-granted callback; the REQUEST_CODE_TAKE branch reads
     * its currentPhotoUri to find the captured photo.
     */
    private lateinit var mMediaStoreCompat: MediaStoreCompat

    override fun bindLayout() = R.layout.activity_personal_info

    override fun initWidgets() {
        setTitleBarText(getString(R.string.personal_center))
        avatarPopup = AvatarPopupWindow(this, this)
    }

    override fun initData() {
        // One variable is reused to fill both the name and email views.
        var tv = findViewById<TextView>(R.id.tv_username)
        tv.text = nickName
        tv = findViewById(R.id.tv_email)
        tv.text = account
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume so an avatar changed elsewhere shows up; an empty avatar skips
        // loading and leaves the view unchanged.
        if (avatar.isNotEmpty()) {
            val ivAvatar = findViewById<ImageView>(R.id.iv_avatar)
            ivAvatar.load(avatar, true, error = R.drawable.ic_head_portrait_s)
        }
    }

    override fun setListeners() {
        val rlAvatar = findViewById<RelativeLayout>(R.id.rl_avatar)
        val rlUserName = findViewById<RelativeLayout>(R.id.rl_username)
        val rlChangePwd = findViewById<RelativeLayout>(R.id.rl_change_old_pwd)
        val rlDelete = findViewById<RelativeLayout>(R.id.rl_delete_account)
        val btnSignOut = findViewById<Button>(R.id.btn_sign_out)
        // onWidgetsClick matches these same five views by identity.
        click(rlAvatar, rlUserName, rlChangePwd, rlDelete, btnSignOut)
    }

    override fun onWidgetsClick(v: View) {
        // Each branch looks the view up again by id and compares it with v, so the clicked view
        // picks the branch.
        when (v) {
            findViewById<RelativeLayout>(R.id.rl_avatar) -> {
                avatarPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0)
            }
            findViewById<RelativeLayout>(R.id.rl_username) -> {
                // The dialog is passed to modifyUserInfo, which dismisses it only on success, so
                // an empty name or a failed request leaves it open.
                HiSmartDialog.Builder(this)
                        .setTitle(getString(R.string.change_username))
                        .setEditText(nickName)
                        .setToast(getString(R.string.user_name_rule))
                        .setManualDismiss()
                        .setPositiveButtonWithDialog { dialog, it ->
                            if (it.isNotEmpty()) {
                                // Only nickName is set, so just the name is sent for change.
                                modifyUserInfo(UserBean(nickName = it), dialog)
                            } else {
                                showToast(getString(R.string.empty_name))
                            }
                        }
                        .create()
                        .show()
            }
            findViewById<RelativeLayout>(R.id.rl_change_old_pwd) -> {
                goActivity(this, "Account_ChangePwdActivity")
            }
            findViewById<RelativeLayout>(R.id.rl_delete_account) -> {
                // Deletion needs two confirmations: deleteAccount runs only from the second
                // dialog's positive button.
                HiSmartDialog.Builder(this)
                    .setMessage(getString(R.string.delete_account_mark))
                    .setPositiveButton(getString(R.string.delete), R.color.red_default) {
                        HiSmartDialog.Builder(this)
                            .setMessage(getString(R.string.delete_account_confirm_again))
                            .setPositiveButton(getString(R.string.delete), R.color.red_default) {
                                deleteAccount()
                            }.create().show()
                    }.create().show()
            }
            findViewById<Button>(R.id.btn_sign_out) -> {
                HiSmartDialog.Builder(this)
                        .setMessage(getString(R.string.sign_out_mark))
                        .setPositiveButton(getString(R.string.sign_out), R.color.red_default) {
                            // Logout is attempted only with a network; deletion has no such check
                            // and relies on its failure handling instead.
                            if (isNetworkAvailable()) {
                                exit()
                            } else {
                                showToast(getString(R.string.check_network))
                            }
                        }.create().show()
            }
        }
    }

    private fun exit() {
        showLoadingDialog()
        // On failure the code is only logged and the user stays on this screen.
        accountService.logout {
            success {
                dismissLoadingDialog()
                // true keeps the login credentials for the next sign-in.
                clearWithGoLogin(true)
            }
            failure {
                log("LOGOUT TAG", it.code)
                dismissLoadingDialog()
            }
        }
    }

    private fun deleteAccount() {
        showLoadingDialog()
        accountService.deleteAccount {
            success {
                showToast(getString(R.string.delete_account_success))
                clearWithGoLogin(false)
            }
            failure {
                // Two known failures get specific messages and everything else gets a generic one.
                when (it) {
                    FailureBean.PASSWORD_BEEN_CHANGED -> showToast(getString(R.string.error_old_pwd))
                    FailureBean.NETWORK_TIMEOUT_ERROR -> showToast(getString(R.string.timeout))
                    else -> showToast(getString(R.string.delete_failure))
                }
                dismissLoadingDialog()
            }
        }
    }

    /**
     * account, pwd, languageType and devSort are read before spClearAll, because the wipe would
     * lose them. Sign-out (true) writes back account, password and devSort; deletion (false) keeps
     * only languageType. launchFirst and appVersion are set again after the wipe.
     */
    private fun clearWithGoLogin(isSignOut: Boolean) {
        // This dismisses the loading dialog on the delete path, whose success callback does not
        // dismiss it itself.
        dismissLoadingDialog()
        val oldAccount = account
        val oldPwd = pwd
        val oldLanguageType = languageType
        val oldDevSort = devSort
        spClearAll()
        launchFirst = false
        appVersion = versionCode()
        if (isSignOut) {
            account = oldAccount
            passWord = oldPwd
            devSort = oldDevSort
        }
        languageType = oldLanguageType
        // CLEAR_TASK with NEW_TASK starts login as the root of a fresh task, so Back cannot return
        // to this screen.
        SmartPath.from(this)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .toPath("Account_LoginActivity")
                .go()
    }

    private fun modifyUserInfo(userBean: UserBean, dialog: HiSmartDialog? = null) {
        showLoadingDialog(false)
        accountService.modifyUserInfo(userBean) {
            success {
                dismissLoadingDialog()
                // The label and stored nickName are updated only when the bean carries a name.
                if (userBean.nickName.isNotEmpty()) {
                    findViewById<TextView>(R.id.tv_username).apply {
                        this.text = userBean.nickName
                        nickName = userBean.nickName
                    }
                }
                // RefreshUserInfo is posted after every successful change so other listeners can
                // reload.
                RefreshUserInfo(true).postEvent()
                dialog?.dismiss()
            }
            failure {
                dismissLoadingDialog()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // 选择图片回调
                REQUEST_CODE_CHOOSE -> {
                    // Both the album and camera branches crop into the same cache file, which is
                    // overwritten each time.
                    val path = Uri.fromFile(File(cacheDir, "avatar.png"))
                    // Only the first Matisse result is used, matching maxSelectable(1) in
                    // chooseAlbums.
                    UCrop.of(Matisse.obtainResult(data)[0], path)
                            .withOptions(UCrop.Options()
                            .apply {
                                setStatusBarColor(R.color.white.findColor())
                                setToolbarColor(R.color.white.findColor())
                                setToolbarWidgetColor(R.color.black_default.findColor())
                                setHideBottomControls(true)
                            })
                            .withAspectRatio(16f, 16f)
                            .withMaxResultSize(300, 300)
                            .start(this)
                }
                // 拍照回调
                REQUEST_CODE_TAKE -> {
                    val path = Uri.fromFile(File(cacheDir, "avatar.png"))
                    UCrop.of(mMediaStoreCompat.currentPhotoUri, path)
                            .withOptions(UCrop.Options()
                                    .apply {
                                        setStatusBarColor(R.color.white.findColor())
                                        setToolbarColor(R.color.white.findColor())
                                        setToolbarWidgetColor(R.color.black_default.findColor())
                                        setHideBottomControls(true)
                                    })
                            .withAspectRatio(16f, 16f)
                            .withMaxResultSize(300, 300)
                            .start(this)
                }
                UCrop.REQUEST_CROP -> {
                    // The crop output is the avatar.png uri set as the destination above.
                    val uri = UCrop.getOutput(data!!)
                    compression(uri!!)
                }
            }
        }
    }

    /**
     * Luban calls onStart before compressing, then onSuccess with the compressed file, or onError
     * if compression fails.
     */
    private fun compression(uri: Uri) {
        Luban.with(this)
                .load(uri)
                .ignoreBy(30)
                .setCompressListener(object : OnCompressListener {
                    override fun onSuccess(file: File) {
                        showLoadingDialog(false)
                        // After a successful upload, the user info is fetched again to get the new
                        // picture url.
                        accountService.uploadAvatar(file) {
                            success {
                                accountService.getUserInfo {
                                    success {
                                        // The view is touched only while the activity is still
                                        // open, but nickName and avatar are stored either way,
                                        // even when the url is empty.
                                        if (!it.userPicUrl.isNullOrEmpty() && !isFinishing) {
                                            val ivAvatar = findViewById<ImageView>(R.id.iv_avatar)
                                            ivAvatar.load(it.userPicUrl, true)
                                        }
                                        nickName = it.nickName
                                        avatar = it.userPicUrl
                                    }
                                    failure {
                                        // Only a timeout shows a message; other failures are
                                        // silent.
                                        when (it) {
                                            FailureBean.NETWORK_TIMEOUT_ERROR ->
                                                showToast(getString(R.string.timeout))
                                        }
                                    }
                                }
                                // This runs right after getUserInfo is started, without waiting
                                // for its result.
                                RefreshUserInfo(true).postEvent()
                                dismissLoadingDialog()
                            }
                            failure {
                                dismissLoadingDialog()
                            }
                        }
                    }

                    override fun onStart() {
                        showLoadingDialog()
                    }

                    override fun onError(e: Throwable) {
                        // A compression error only clears the loading dialog; nothing is uploaded.
                        dismissLoadingDialog()
                    }
                }).launch()
    }

    override fun chooseAlbums() {
        Matisse.from(this).choose(MimeType.ofImage()).maxSelectable(1).forResult(REQUEST_CODE_CHOOSE)
    }

    override fun takPhoto() {
        // If the camera permission is denied, the empty callback does nothing.
        requestPermission(arrayOf(Manifest.permission.CAMERA), {
            mMediaStoreCompat = MediaStoreCompat(this)
            mMediaStoreCompat.dispatchCaptureIntent(this, REQUEST_CODE_TAKE)
        }, {})
    }

    companion object {

        /**
         * These codes must stay distinct from each other and from UCrop.REQUEST_CROP, because
         * onActivityResult chooses its branch from them in one when.
         */
        private const val REQUEST_CODE_CHOOSE = 23
        private const val REQUEST_CODE_TAKE = 24

    }
}
