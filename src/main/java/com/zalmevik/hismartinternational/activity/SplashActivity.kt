/*
 * Runs the launch screen: it shows the app name and a logo chosen by name, then sends a first run
 * or a changed version code to the guide screen. Otherwise it waits 500 ms and either signs in
 * with the stored account and password or opens the login screen. A stored login goes through
 * accountService.login, whose success and failure blocks choose between the main screen and the
 * login screen. Every path finishes this activity.
 */
package com.zalmevik.hismartinternational.activity

import android.view.View
import android.widget.ImageView
import com.zalmevik.baseutils.AppConfig
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.account
import com.zalmevik.baseutils.util.checkLogin
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.isLogin
import com.zalmevik.baseutils.util.launchs
import com.zalmevik.baseutils.util.pwd
import com.zalmevik.baseutils.util.appVersion
import com.zalmevik.baseutils.util.launchFirst
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.util.version
import com.zalmevik.baseutils.util.versionCode
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.hismartinternational.BuildConfig
import com.zalmevik.hismartinternational.R
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.service.FailureBean
import kotlinx.android.synthetic.main.activity_splash.*
import pers.victor.dramelor.SmartPath

class SplashActivity : BaseActivity<BasePresenter>(){

    private val isUpdatePolicy =true

    override fun initWidgets() {
        app_name_text.text = AppConfig.appName
        // getIdentifier looks up the drawable by the name in BuildConfig.res_logo and returns 0
        // when this package has no drawable of that name.
        val resourceStartID=resources.getIdentifier(BuildConfig.res_logo,"drawable",packageName)
        findViewById<ImageView>(R.id.iv_splash).setImageResource(resourceStartID)
        /**
         *launchs==true 本地记录 第一次启动
         * version != versionCode()  版本升级 需要显示引导页
         */
        if ( launchs||version != versionCode()) {//版本升级显示引导页
            goActivity(this@SplashActivity, "App_GuideActivity")
            // finish only marks the activity to close, so the two writes below still run before
            // control leaves this method.
            finish()
            launchFirst = false
            appVersion = versionCode()

        } else {
            delay()
        }
    }

    override fun allowFullScreen(): Boolean = true

    override fun invasionStatusBar(): Boolean = true

    override fun useTitleBar(): Boolean = false

    override fun bindLayout():Int= R.layout.activity_splash

    override fun setListeners() {
    }

    private fun checkNetWork() {
        HiSmartDialog.Builder(this)
            .setMessage(getString(R.string.check_network))
            .setNegativeButtonStatus()
            .setPositiveButton {
                toLoginActivity()
            }.create().show()
    }

    override fun onWidgetsClick(v: View){

    }

    private fun delay() {
        // The callback is posted on the logo view, so it runs on the main thread 500 ms later,
        // after initWidgets has returned.
        findViewById<ImageView>(R.id.iv_splash).postDelayed({toLoginActivity() }, 500)
    }

    private fun toLoginActivity() {
        // isLogin chooses between a silent sign-in with the saved account and pwd and sending the
        // user to the login screen.
        if (isLogin()) {
            login(account, pwd)
        } else {
            goActivity(this@SplashActivity, "Account_LoginActivity")
            finish()
        }
    }

    private fun login(account: String, pwd: String) {
        accountService.login(account, pwd) {
            success {
                // Full names are needed because the parameters shadow the imported account
                // property, and the credentials are stored only after the server accepts them.
                com.zalmevik.baseutils.util.account = account
                com.zalmevik.baseutils.util.passWord = pwd
                checkLogin(true)
                goActivity(this@SplashActivity, "App_MainActivity")
                finish()
            }
            failure {
                // Each known error gets a toast, and an unconfirmed account also opens the
                // reactivation screen with its address. Any other code falls to the empty else and
                // shows no message.
                when (it) {
                    FailureBean.ACCOUNT_PASSWORD_IS_NOT_CORRECT_ERROR -> showToast(getString(R.string.account_or_pw_error))
                    FailureBean.ACCOUNT_SHOULD_BE_CONFIRM_ERROR -> {
                        showToast(getString(R.string.account_not_be_actived))
                        SmartPath.from(this@SplashActivity)
                            .toPath("Account_ReactivateMailActivity")
                            .putString("account", account)
                            .go()
                    }
                    FailureBean.ACCOUNT_HAS_BEEN_LOCK_ERROR -> showToast(getString(R.string.account_locked_mark))
                    FailureBean.UNKNOWN_ERROR -> showToast(getString(R.string.login_failure))
                    else ->{}
                }
                // Reached on every failure, including after the reactivation screen has been
                // started.
                goActivity(this@SplashActivity, "Account_LoginActivity")
                finish()
            }
        }
    }
}
