/*
 * Takes a verification code typed by the user and sends it to the account service to activate the
 * account. Each edit to the code field runs afterTextChanged, which enables the submit button once
 * the trimmed text is non-empty. A button click turns down an empty code with a toast and
 * otherwise starts the activation request. A loading dialog shows while the request runs, and on
 * success the task is cleared and the login screen opens.
 */
package com.zalmevik.account.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.zalmevik.account.R
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.service.FailureBean
import kotlinx.android.synthetic.main.activity_reactivate.*
import pers.victor.dramelor.SmartPath

class ReactivateActivity : BaseActivity<BasePresenter>(), TextWatcher, View.OnFocusChangeListener {

    /**
     * Trimmed copy of the field text, reread by initValue or checkVerificationCode before each
     * check.
     */
    private var authCode = ""

    override fun bindLayout(): Int {
        return R.layout.activity_reactivate
    }

    override fun initWidgets() {
        setTitleBarText(getString(R.string.verification_code))
    }

    override fun setListeners() {
        click(btn_register_verification_code)
        et_verification_code.addTextChangedListener(this)
        et_verification_code.onFocusChangeListener = this
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            btn_register_verification_code -> {
                initValue()

                if (authCode.isEmpty()) {
                    getString(R.string.please_enter_verification_code).showToast()
                    return
                }

                // Its boolean result is not used; the code is already known to be non-empty, so
                // here it only re-enables the button.
                checkVerificationCode()
                registerWithCode(et_verification_code.text.trim().toString())
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        initValue()

        // The button is only enabled here and never disabled, so clearing the field leaves it
        // enabled.
        if (authCode.isNotEmpty()) {
            btn_register_verification_code.isEnabled = true
            btn_register_verification_code.alpha = 1.0f
        }

        // When the field becomes empty, for example after deleting its last character, this shows
        // the enter-code toast.
        checkVerificationCode()
    }

    private fun initValue() {
        authCode = et_verification_code.text.toString().trim()
    }

    private fun registerWithCode(authCode: String) {
        showLoadingDialog()
        accountService.activation(authCode) {
            success {
                getString(R.string.activated_successfully).showToast()
                dismissLoadingDialog()
                // CLEAR_TASK with NEW_TASK removes the activities in the current task, so Back
                // cannot return to this screen from login.
                SmartPath.from(this@ReactivateActivity)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .toPath("Account_LoginActivity")
                        .go()
            }

            failure {
                // Only these two failures show a message; any other failure just closes the
                // dialog.
                when (it) {
                    FailureBean.VERIFICATION_CODE_IS_INVALID_ERROR -> getString(R.string.verification_code_is_invalid).showToast()
                    FailureBean.NETWORK_TIMEOUT_ERROR -> getString(R.string.timeout).showToast()
                }
                dismissLoadingDialog()
            }
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
    }

    /**
     * Rereads the field. When it is empty, this shows a prompt and returns false; otherwise it
     * enables the submit button and returns true.
     */
    private fun checkVerificationCode(): Boolean {
        authCode = et_verification_code.text.toString().trim()
        when {
            authCode.isEmpty() -> {
                getString(R.string.please_enter_verification_code).showToast()
                return false
            }
            else -> {
                btn_register_verification_code.isEnabled = true
                btn_register_verification_code.alpha = 1.0f
            }
        }
        return true
    }

}
