/*
 * Presents the email and password sign-in screen, where login is enabled only while both fields
 * hold text and the clear button shows only while the account field does. initWidgets prefills the
 * fields from the stored account values. setListeners sends both fields' edits to afterTextChanged
 * and the button taps to onWidgetsClick. A login tap checks the email format, then login calls
 * accountService; on success it stores the credentials, marks the user logged in, opens the main
 * screen and finishes. Each known failure code maps to a toast, and an unconfirmed account also
 * opens the reactivation screen.
 */
package com.zalmevik.account.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager

import com.blankj.utilcode.util.RegexUtils
import com.zalmevik.account.R
import com.zalmevik.baseutils.AppConfig
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.account
import com.zalmevik.baseutils.util.checkLogin
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.h5Language
import com.zalmevik.baseutils.util.isNetworkAvailable
import com.zalmevik.baseutils.util.pwd
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.hismartsdk
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LocaleCountry
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.activity_login.*

import pers.victor.ext.invisiable
import pers.victor.ext.value
import pers.victor.ext.visiable
import pers.victor.ext.yes
import pers.victor.dramelor.SmartPath

class LoginActivity : BaseActivity<BasePresenter>(), TextWatcher {

    override fun bindLayout() = R.layout.activity_login

    override fun useStatusBar() {
        StatusBarUtil.setTransparentForImageViewInFragment(this,null)
        StatusBarUtil.setLightMode(this)
    }

    override fun useTitleBar() = false

    override fun initWidgets() {
        // Keep the login screen out of screenshots and the recent-apps preview
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))

        // Prefills only when a stored account exists; the password field is filled from pwd
        // alongside it.
        if(account!=""){
            et_account.setText(account)
            et_confirm_pwd.setText(pwd)

            // The clear button follows the prefilled text, so a stored account makes it visible
            // from the start.
            yes(et_account.text.toString().isEmpty()) {
                btn_delete.invisiable()
            }.otherWise {
                btn_delete.visiable()
            }
        }else{
            btn_delete.invisiable()
        }

        // This sets the starting enabled state from the prefilled text. The check is untrimmed,
        // unlike afterTextChanged, so a password of only spaces enables login here until the next
        // edit. If either field is empty, the button keeps its layout state.
        if(et_account.value.isNotEmpty() && et_confirm_pwd.value.isNotEmpty()){
            btn_login.isEnabled = true
            btn_login.alpha = (1f)
        }

        // This only warns; the screen stays usable while offline.
        if(!isNetworkAvailable()) showToast(getString(R.string.check_network))
    }

    override fun setListeners() {
        click(btn_login, tv_demo, tv_forget_pwd, btn_delete, register)
        et_account.addTextChangedListener(this)
        et_confirm_pwd.addTextChangedListener(this)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        // This local value shadows the imported account property.
        val account = et_account.text.toString().trim()

        yes(account.isEmpty()){
            btn_delete.invisiable()
        }.otherWise {
            btn_delete.visiable()
        }

        if(account.isNotEmpty() && et_confirm_pwd.text.toString().trim().isNotEmpty()) {
            btn_login.isEnabled = true
            btn_login.alpha = (1f)
        }else {
            btn_login.isEnabled = false
            btn_login.alpha = (0.5f)
        }
    }

    override fun onWidgetsClick(v: View){
        when(v){
            // Clearing the field fires afterTextChanged, which hides this button and disables
            // login.
            btn_delete ->{
                et_account.setText("")
            }
            tv_forget_pwd ->{
                goActivity(this, "Account_ForgetActivity")
            }
            tv_demo->{
                goActivity(this, "Account_DemoModeActivity")
            }
            btn_login->{
                val account = et_account.text.toString().trim()
                val pwd = et_confirm_pwd.text.toString().trim()

                // Only the account is checked. A blank password cannot reach this point because
                // the button is disabled then.
                if(!RegexUtils.isEmail(account)){
                    showToast(getString(R.string.email_format_error))
                    return
                }
                login(account, pwd)
            }
            register->{
                // getLocaleCountry is called with an empty callback. For USA, contentType and
                // showButton are passed to the policy list route, where PolicyListActivity injects
                // them. Other countries open the agreement page from a local asset chosen by
                // h5Language.
                if(hismartsdk.getLocaleCountry {} == LocaleCountry.USA ) {
                    SmartPath.from(this).toPath("Account_PolicyListActivity")
                            .putString("contentType", "policy").putBoolean("showButton", true)
                            .go()
                }else{
                    SmartPath.from(this).toPath("Account_UserAgreementActivity")
                            .putString("title_text", String.format(getString(R.string.register_agreement_policy),AppConfig.appName))
                            .putString("url","file:///android_asset/POLICY/$h5Language.html")
                            .putBoolean("tag", true)
                            .go()
                }
            }
        }
    }

    private fun login(account: String, pwd:String){
        showLoadingDialog()

        accountService.login(account, pwd, {
            success {
                // The full path writes the top-level property rather than the parameter of the
                // same name.
                com.zalmevik.baseutils.util.account = account
                com.zalmevik.baseutils.util.passWord = pwd
                checkLogin(true)
                goActivity(this@LoginActivity, "App_MainActivity")
                dismissLoadingDialog()
                finish()
            }
            failure {
                dismissLoadingDialog()
                // A failure code not listed here only dismisses the dialog, with no toast.
                when(it){
                    FailureBean.ACCOUNT_PASSWORD_IS_NOT_CORRECT_ERROR -> {
                        showToast(getString(R.string.account_or_pw_error))
                    }
                    FailureBean.ACCOUNT_SHOULD_BE_CONFIRM_ERROR -> {
                        showToast(getString(R.string.account_not_be_actived))
                        SmartPath.from(this@LoginActivity).toPath("Account_ReactivateMailActivity").putString("account", account).go()
                    }
                    FailureBean.ACCOUNT_HAS_BEEN_LOCK_ERROR -> {
                        showToast(getString(R.string.account_locked_mark))
                    }
                    FailureBean.UNKNOWN_ERROR -> {
                        showToast(getString(R.string.login_failure))
                    }
                    FailureBean.NETWORK_TIMEOUT_ERROR->{
                        showToast(getString(R.string.timeout))
                    }
                }
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed again in case the screen is destroyed while a login is still
        // pending.
        dismissLoadingDialog()
    }

}
