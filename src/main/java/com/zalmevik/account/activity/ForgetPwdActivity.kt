/*
 * Lets a user request a password reset by email. A text watcher enables the next button only while
 * the trimmed email is non-empty. A click checks the address format, shows a loading dialog and
 * calls accountService.forgetPassword. Success moves on to the reactivate-forgot-password screen.
 * Failure closes the dialog and reports a timeout, or reports an unconfirmed account and opens the
 * reactivate-mail screen.
 */
package com.zalmevik.account.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.blankj.utilcode.util.RegexUtils
import com.zalmevik.account.R
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.service.FailureBean
import kotlinx.android.synthetic.main.activity_forget_pwd.*
import pers.victor.ext.getValue
import pers.victor.dramelor.SmartPath

class ForgetPwdActivity : BaseActivity<BasePresenter>() {

    override fun initWidgets() {
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        setTitleBarText(getString(R.string.reset_pwd))

        et_email.addTextChangedListener(object : TextWatcher {//邮箱监听
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Text made only of spaces counts as empty, so it keeps the button disabled at
                // half opacity.
                if (et_email.text.toString().trim().isNotEmpty()) {//邮箱非空时才可点击下一步
                    btn_next.isEnabled = true
                    btn_next.alpha = 1F
                } else {
                    btn_next.isEnabled = false
                    btn_next.alpha = 0.5F
                }

            }
        })

    }

    override fun setListeners() {
        click(btn_next)
    }

    override fun onWidgetsClick(v: View) {
        if (v == btn_next) {
            val email = et_email.text.toString().trim()
            // Text that passes the watcher, such as "abc", can still fail this format check, in
            // which case only a toast is shown and no request is sent.
            if (!RegexUtils.isEmail(email)) {
                showToast(getString(R.string.email_format_error))
                return
            }
            // The dialog opened here is closed in both the success and failure branches below.
            showLoadingDialog()
            accountService.forgetPassword(email) {
                success {
                    showToast(getString(R.string.send_success))
                    dismissLoadingDialog()
                    goActivity("Account_ReactivateForgotPwdActivity")
                }
                failure {
                    // Dismissing before the when clears the dialog for every failure, including
                    // values that fall to the empty else branch and show nothing.
                    dismissLoadingDialog()
                    when(it){
                        FailureBean.NETWORK_TIMEOUT_ERROR->{
                            showToast(getString(R.string.timeout))
                        }
                        FailureBean.ACCOUNT_SHOULD_BE_CONFIRM_ERROR->{
                            showToast(getString(R.string.account_not_be_actived))
                            // The field's value is passed under the "account" key so the
                            // reactivation screen receives the address that was entered.
                            SmartPath.from(this@ForgetPwdActivity)
                                    .toPath("Account_ReactivateMailActivity")
                                    .putString("account",et_email.getValue())
                                    .go()
                        }
                        else -> {}
                    }
                }
            }

        }
    }


    override fun bindLayout(): Int {
        return R.layout.activity_forget_pwd
    }
}
