/*
 * Lets the user resend an activation email. The address arrives as an injected extra and prefills
 * the input, and the button is enabled only while the trimmed input is non-empty. A click checks
 * the trimmed text against an email pattern, then calls the account service under a loading
 * dialog. On success it moves on to the reactivate screen.
 */
package com.zalmevik.account.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.blankj.utilcode.util.RegexUtils
import com.zalmevik.account.R
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.service.FailureBean
import kotlinx.android.synthetic.main.activity_reactivate_mail.*
import pers.victor.ext.addTextChangedListener
import pers.victor.ext.value
import dramelor.module.appaccount.DrameLor

/**
 * 重新发送激活邮件
 */
class ReactivateMaiActivity : BaseActivity<BasePresenter>() {

    @DrameLor.Attribute(stringKey = "account")
    lateinit var account : String


    override fun initWidgets() {
        // Must run before account is read below, since it fills the annotated field from the
        // launch extras.
        DrameLor.inject(this)
        setTitleBarText(getString(R.string.reactivate_mail))
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        et_enter_email.value = account
        // Starts the button disabled and half transparent when no address was passed; the text
        // watcher set in setListeners takes over after that.
        if (et_enter_email.value.isEmpty()) {
            bt_reactivate.isEnabled = false
            bt_reactivate.alpha = 0.5f
        }

    }

    override fun setListeners() {
        et_enter_email.addTextChangedListener {
            after {
                if (et_enter_email.text.trim().isNotEmpty()) {
                    bt_reactivate.isEnabled = true
                    bt_reactivate.alpha = 1f
                } else {
                    bt_reactivate.isEnabled = false
                    bt_reactivate.alpha = 0.5f
                }
            }
        }
        click(bt_reactivate)
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            bt_reactivate -> {
                val mail = et_enter_email.text.toString()
                // Invalid addresses stop here with a toast, so the service is only called with
                // text that matches the email pattern.
                if (!RegexUtils.isEmail(mail.trim())) {
                    showToast(getString(R.string.email_format_error))
                    return
                }
                resendActivationEmail()
            }
        }
    }

    override fun bindLayout(): Int = R.layout.activity_reactivate_mail

    private fun resendActivationEmail() {
        showLoadingDialog()
        var account = et_enter_email.value
        account = account.trim()
        if (account.isEmpty()){
            showToast(getString(R.string.receive_email))
            return
        }

        accountService.resendActivationEmail(account) {
            success {
                dismissLoadingDialog()
                showToast(getString(R.string.to_confirm_mail))
                goActivity(this@ReactivateMaiActivity, "Account_ReactivateActivity")
            }
            failure {
                dismissLoadingDialog()
                when(it){
                    // Only an already-confirmed account gets its own message; any other failure
                    // value just dismisses the dialog.
                    FailureBean.ACCOUNT_HAS_BEEN_CONFIRM -> showToast(getString(R.string.email_registered))
                }
            }
        }
    }
}
