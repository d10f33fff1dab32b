/*
 * Lets a user set a new password with a verification code, then clears local preferences and
 * restarts the app at the login screen. The three input fields share this activity as their text
 * and focus listener. Each edit reloads the trimmed texts into newPwd, confirmPwd and authCode,
 * toggles the submit button and checks the field that last had a focus event. A focus loss runs
 * that field's own check, and a button click checks again before calling
 * accountService.resetPassword, whose callbacks dismiss the loading dialog.
 */
package com.zalmevik.account.activity

import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.zalmevik.account.R
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.appVersion
import com.zalmevik.baseutils.util.launchFirst
import com.zalmevik.baseutils.util.setMaxLength
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.util.versionCode
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.service.FailureBean
import kotlinx.android.synthetic.main.activity_reactivate_forgot_pwd.*
import pers.victor.ext.spClearAll
import pers.victor.dramelor.SmartPath

class ReactivateForgotPwdActivity : BaseActivity<BasePresenter>(), TextWatcher,
    View.OnFocusChangeListener {
    /**
     * These hold trimmed field text and stay empty until initValue or a check method reads the
     * fields.
     */
    private var newPwd = ""
    private var confirmPwd = ""
    private var authCode = ""

    override fun bindLayout(): Int {
        return R.layout.activity_reactivate_forgot_pwd
    }

    /**
     * Holds the last view passed to onFocusChange, whether it gained or lost focus. It is null
     * until the first focus event, so edits before then skip the per-field checks.
     */
    private var editText: EditText? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Runs after every edit in any of the three fields. For example, code "1234", new "abcdefgh"
     * and confirm "" give a disabled button at half alpha.
     */
    override fun afterTextChanged(s: Editable?) {
        initValue()
        if (authCode.isNotEmpty() && newPwd.isNotEmpty() && confirmPwd.isNotEmpty()) {
            btn_forgot_pwd_verification_code.isEnabled = true
            btn_forgot_pwd_verification_code.alpha = 1f
        } else {
            btn_forgot_pwd_verification_code.isEnabled = false
            btn_forgot_pwd_verification_code.alpha = 0.5f
        }
        if (editText == et_new_pwd_verification_code) {
            checkNewPwd()
        }
        // Each keystroke in the confirm field is compared with the newly read newPwd, so a
        // mismatch toast shows until both texts are equal.
        if (editText == et_confirm_pwd_verification_code) {
            if (confirmPwd != newPwd) {
                showToast(getString(R.string.inconsistent_pwd))
            }
            checkConfirmPwd()
        }
    }

    override fun initWidgets() {
        setTitleBarText(getString(R.string.verification_code))
    }

    override fun setListeners() {
        click(btn_forgot_pwd_verification_code)
        // One listener instance serves all three fields, so the callbacks tell them apart by view
        // identity.
        arrayListOf<EditText>(
            et_forgot_pwd_verification_code,
            et_new_pwd_verification_code,
            et_confirm_pwd_verification_code
        ).forEach {
            it.addTextChangedListener(this)
            it.onFocusChangeListener = this
        }
        et_new_pwd_verification_code.setMaxLength(40) {
            showToast(getString(R.string.new_pwd_rule))
        }
        et_confirm_pwd_verification_code.setMaxLength(40) {
            showToast(getString(R.string.confirm_pwd_rule))
        }
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            btn_forgot_pwd_verification_code -> {
                initValue()
                // Checks run in this order, so only the first failing one shows a toast. Passing
                // them shows the dialog and starts the request.
                when {
                    newPwd.isEmpty() -> showToast(getString(R.string.please_enter_new_pwd))
                    authCode.isEmpty() -> showToast(getString(R.string.please_enter_verification_code))
                    confirmPwd != newPwd -> showToast(getString(R.string.inconsistent_pwd))
                    else -> {
                        showLoadingDialog()
                        changePwdWithAuthCode()
                    }
                }
            }
        }
    }

    /**
     * Trimming makes whitespace-only input count as empty.
     */
    private fun initValue() {
        newPwd = et_new_pwd_verification_code.text.toString().trim()
        confirmPwd = et_confirm_pwd_verification_code.text.toString().trim()
        authCode = et_forgot_pwd_verification_code.text.toString().trim()
    }

    private fun changePwdWithAuthCode() {
        showLoadingDialog()
        // On success, preferences are wiped, launchFirst is cleared and appVersion is set to the
        // current versionCode. Login then opens with CLEAR_TASK and NEW_TASK, so this screen is
        // not left in the back stack.
        accountService.resetPassword(
            "", authCode, newPwd, {
            success {
                dismissLoadingDialog()
                // Password changed: reset local state and restart at the login screen
                spClearAll()
                launchFirst = false
                appVersion = versionCode()
                SmartPath.from(this@ReactivateForgotPwdActivity).addFlags(FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(FLAG_ACTIVITY_NEW_TASK).toPath("Account_LoginActivity").go()
            }
            // Only these two failure codes show a toast. Any other failure just dismisses the
            // dialog.
            failure {
                when (it) {
                    FailureBean.VERIFICATION_CODE_IS_INVALID_ERROR -> {
                        showToast(getString(R.string.verification_code_is_invalid))
                    }
                    FailureBean.PASSWORD_RULE_ERROR -> {
                        showToast(getString(R.string.pwd_rule))
                    }
                    else -> {
                    }
                }
                dismissLoadingDialog()
            }
        })
    }

    private fun checkNewPwd(): Boolean {
        newPwd = et_new_pwd_verification_code.text.toString().trim()
        when {
            newPwd.isEmpty() -> {
                showToast(getString(R.string.please_enter_new_pwd))
                return false
            }
            // The range is inclusive: 7 characters fail, 8 and 40 pass, 41 fail.
            newPwd.length !in 8..40 -> {
                showToast(getString(R.string.new_pwd_rule))
                return false
            }
        }
        return true
    }

    private fun checkConfirmPwd(): Boolean {
        confirmPwd = et_confirm_pwd_verification_code.text.toString().trim()
        when {
            confirmPwd.isEmpty() -> {
                showToast(getString(R.string.please_enter_new_pwd_again))
                return false
            }
            // This compares with the cached newPwd, which comes from the last initValue or
            // checkNewPwd call.
            confirmPwd != newPwd -> {
                showToast(getString(R.string.inconsistent_pwd))
                return false
            }
            confirmPwd.length !in 8..40 -> {
                showToast(getString(R.string.please_enter_new_pwd_again))
                return false
            }
        }
        return true
    }

    private fun checkAuthCode(): Boolean {
        authCode = et_forgot_pwd_verification_code.text.toString().trim()
        if (authCode.isEmpty()) {
            showToast(getString(R.string.please_enter_verification_code))
            return false
        }
        return true
    }

    /**
     * The cast holds because setListeners registers this listener only on EditTexts. Gaining focus
     * only records the view, and losing focus runs that field's check.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        editText = v as EditText
        if (!hasFocus) {
            when (v) {
                et_new_pwd_verification_code -> {
                    checkNewPwd()
                }
                et_confirm_pwd_verification_code -> {
                    checkConfirmPwd()
                }
                et_forgot_pwd_verification_code -> {
                    checkAuthCode()
                }
            }
        }
    }
}
