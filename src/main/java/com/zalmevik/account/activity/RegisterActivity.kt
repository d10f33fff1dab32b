/*
 * Drives a sign-up screen that collects an email, a user name, a password and its confirmation,
 * checks them and submits them through accountService.register. Every field edit and checkbox
 * change runs setBtnEnable, which copies the trimmed inputs into the four string fields through
 * initValue and enables the join button only when the basic conditions hold. Clicking join re-runs
 * the stricter per-field checks in a fixed order and stops at the first failure with its toast.
 * Otherwise it shows a loading dialog until the register callback reports success or failure. Back
 * and the title-bar left button ask for confirmation when any input is non-empty.
 */
package com.zalmevik.account.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager

import com.blankj.utilcode.util.RegexUtils
import com.zalmevik.account.R
import com.zalmevik.baseutils.AppConfig
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.h5Language
import com.zalmevik.baseutils.util.isLegal
import com.zalmevik.baseutils.util.setMaxLength
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.hismartsdk
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LocaleCountry

import kotlinx.android.synthetic.main.activity_register.*

import pers.victor.ext.addTextChangedListener
import pers.victor.ext.findColor
import pers.victor.ext.invisiable
import pers.victor.ext.otherwise
import pers.victor.ext.visiable
import pers.victor.ext.yes
import pers.victor.dramelor.SmartPath

class RegisterActivity : BaseActivity<BasePresenter>(), View.OnFocusChangeListener,
    TextWatcher {

    /**
     * Trimmed snapshots of the four inputs, written only by initValue, so code reading them must
     * call initValue first or rely on the values from the last setBtnEnable run.
     */
    private var account = ""
    private var name = ""
    private var pwd = ""
    private var confirmPwd = ""

    override fun initWidgets() {
        window.run{
            // FLAG_SECURE keeps the window content, including typed passwords, out of screenshots
            // and non-secure displays.
            setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE)
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
        }
        setTitleBarText(getString(R.string.sign_up))
        setTitleBarLeftClick { closeActivity() }

        // Passes a limit of 30 and a callback that shows the user-name rule toast; both password
        // fields below pass 40, the same upper bound that checkPwd and checkConfirmPwd enforce.
        et_username.apply {
            setMaxLength(30){
                showToast(getString(R.string.user_name_rule))
            }
        }
        et_pwd.apply {
            setMaxLength(40){
                showToast(getString(R.string.register_pwd_rule))
            }
        }

        et_confirm_pwd.apply {
            setMaxLength(40){
                showToast(getString(R.string.confirm_pwd_rule))
            }
        }

        setResendText()

    }



    override fun bindLayout() = R.layout.activity_register

    /**
     * Builds one string from two resources and styles only the second part: with a 10-character
     * prefix and a 6-character highlight, both spans cover indices 10 to 16, so only the highlight
     * is clickable and blue.
     */
    private fun setResendText() {
        val prefix = getString(R.string.did_not_receive_the_email)
        val highlight = getString(R.string.click_resend)
        val description = SpannableStringBuilder(prefix + highlight)
        description.setSpan(object : ClickableSpan() {
            // Opens the reactivation-mail screen with the current account value, which matches the
            // email field as of its last edit, because every edit runs setBtnEnable and so
            // initValue.
            override fun onClick(widget: View) {
                SmartPath.from(this@RegisterActivity)
                    .toPath("Account_ReactivateMailActivity")
                    .putString("account", account)
                    .go()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Removes the underline that ClickableSpan draws by default; the blue color comes
                // from the separate ForegroundColorSpan.
                ds.isUnderlineText = false
            }
        }, prefix.length, prefix.length + highlight.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        description.setSpan(
            ForegroundColorSpan(findColor(R.color.blue_default)),
            prefix.length,
            prefix.length + highlight.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tv_resend.text = description
    }

    override fun setListeners() {
        click(btn_join_in,tv_end_user_terms_and_conditions,tv_privacy_policy,
        tv_resend,btn_delete,btn_nameDelete)

        // Only the email and user name fields use this activity as their TextWatcher, which
        // toggles their clear buttons in afterTextChanged.
        et_email.addTextChangedListener(this@RegisterActivity)
        et_username.addTextChangedListener(this@RegisterActivity)

        // All four inputs share one focus handler, and each edit re-evaluates the join button.
        arrayListOf(et_email, et_username, et_pwd, et_confirm_pwd).forEach {
            it.onFocusChangeListener = this
            it.addTextChangedListener {
                after {
                    setBtnEnable()
                }
            }
        }

        // Toggling either checkbox re-evaluates the join button.
        arrayListOf(iv_end_user_terms_and_conditions,iv_privacy_policy).forEach {
            it.setOnCheckedChangeListener { _, _ ->
                setBtnEnable()
            }
        }
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            btn_delete -> {//清除输入框
                et_email.setText("")
            }

            btn_nameDelete -> {//清除用户名输入框
                et_username.setText("")
            }

            btn_join_in -> {//加入按钮
                // The checks run in this order, and each one shows its own toast on failure, so
                // the user sees only the first problem. For example, a valid email with an empty
                // name produces only the user-name prompt. The equality test comes last, after
                // both passwords have passed the 8 to 40 length rule.
                if (!checkEmail()) return
                if (!checkUserName()) return
                if (!checkPwd()) return
                if (!checkConfirmPwd()) return
                if (!checkTerms()) return
                if (pwd != confirmPwd) {
                    showToast(getString(R.string.inconsistent_pwd))
                    return
                }
                // The loading dialog is dismissed in both the success branch and the failure
                // branch before any further UI is shown.
                showLoadingDialog()
                accountService.register(account, pwd, name, "") {
                    success {
                        dismissLoadingDialog()
                        HiSmartDialog.Builder(this@RegisterActivity)
                            .setMessage(getString(R.string.register_success_mark))
                            .setNegativeButtonStatus()
                            .setPositiveButton {
                                goActivity("Account_ReactivateActivity")
                            }
                            .create()
                            .show()
                    }
                    failure { info ->
                        dismissLoadingDialog()
                        // Known failure codes get specific messages, and any other value falls
                        // back to the generic request-error toast.
                        when (info) {
                            FailureBean.ACCOUNT_HAS_BEEN_REGISTER -> {
                                showToast(getString(R.string.account_be_taken))
                            }

                            FailureBean.PASSWORD_RULE_ERROR -> {
                                showToast(getString(R.string.pwd_rule))
                            }

                            FailureBean.NETWORK_TIMEOUT_ERROR -> {
                                showToast(getString(R.string.timeout))
                            }

                            else -> {
                                showToast(getString(R.string.request_error))
                            }
                        }
                    }
                }
            }

            // Leads to the same destination, with the same account extra, as the clickable span
            // built in setResendText.
            tv_resend -> {//重新发送
                SmartPath.from(this).toPath("Account_ReactivateMailActivity")
                    .putString("account", account).go()
            }

            tv_end_user_terms_and_conditions -> {//条款与条件
                // The USA locale opens the in-app policy list with contentType "condition". Every
                // other locale loads a bundled HTML file chosen by h5Language, for example
                // CONDITIONS/en.html when h5Language is "en".
                when(hismartsdk.getLocaleCountry{}){
                    LocaleCountry.USA->{
                        SmartPath.from(this).toPath("Account_PolicyListActivity")
                            .putString("contentType", "condition")
                            .go()
                    }
                    else->{
                        SmartPath.from(this).toPath("Account_UserAgreementActivity")
                            .putString("title_text", String.format(getString(R.string.register_agreement_introduction), AppConfig.appName))
                            .putString("url", "file:///android_asset/CONDITIONS/$h5Language.html")
                            .go()
                    }
                }

            }

            tv_privacy_policy -> {//隐私政策
                // Uses the same locale split as the terms link, but with contentType "policy" and
                // the POLICY asset folder.
                when(hismartsdk.getLocaleCountry{}){
                    LocaleCountry.USA->{
                        SmartPath.from(this).toPath("Account_PolicyListActivity")
                            .putString("contentType", "policy")
                            .go()
                    }

                    else->{
                        SmartPath.from(this).toPath("Account_UserAgreementActivity")
                            .putString("title_text", getString(R.string.privacy_policy))
                            .putString("url", "file:///android_asset/POLICY/$h5Language.html")
                            .go()
                    }
                }
            }

        }
    }

    /**
     * Trimming means surrounding spaces never count: a password typed as "  secret12  " is stored
     * as the 8-character "secret12", and the length and equality checks see only that.
     */
    private fun initValue() {
        account = et_email.text.toString().trim()
        name = et_username.text.toString().trim()
        pwd = et_pwd.text.toString().trim()
        confirmPwd = et_confirm_pwd.text.toString().trim()
    }

    override fun afterTextChanged(s: Editable?) {
        // Each clear button is shown only while its field holds non-whitespace text, so a field
        // containing "   " hides its button.
        et_email.text.trim().isNullOrEmpty().yes {
            btn_delete.invisiable()
        } otherwise {
            btn_delete.visiable()
        }

        et_username.text.trim().isNullOrEmpty().yes {
            btn_nameDelete.invisiable()
        } otherwise {
            btn_nameDelete.visiable()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Enables the join button at full opacity when the email is non-empty and passes
     * RegexUtils.isEmail, the name and both passwords are non-empty, and the terms checkbox is
     * checked. Otherwise the button is disabled at half opacity. Length and name-format rules are
     * applied only by the checks that run on click.
     */
    fun setBtnEnable() {
        initValue()
        if (account.isNotEmpty() && RegexUtils.isEmail(account)
            && name.isNotEmpty()
            && pwd.isNotEmpty()
            && confirmPwd.isNotEmpty() && iv_end_user_terms_and_conditions.isChecked
        ) {
            btn_join_in.isEnabled = true
            btn_join_in.alpha = 1f
            return
        }
        btn_join_in.isEnabled = false
        btn_join_in.alpha = 0.5f
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Validation runs only when a field loses focus, so its toast appears after the user moves
        // on rather than while typing.
        if (!hasFocus) {
            when (v) {
                et_email -> checkEmail()
                et_username -> checkUserName()
                et_pwd -> checkPwd()
                et_confirm_pwd -> checkConfirmPwd()
            }
        }
    }

    private fun checkEmail(): Boolean {
        initValue()
        if (account.isEmpty()) {
            showToast(getString(R.string.please_enter_email))
            return false
        }

        if (account.isNotEmpty() && !RegexUtils.isEmail(account)) {
            showToast(getString(R.string.email_format_error))
            return false
        }
        return true
    }

    private fun checkUserName(): Boolean {
        initValue()
        if (name.isEmpty()) {
            showToast(getString(R.string.please_input_username))
            return false
        }

        if (!name.isLegal()){
            showToast(getString(R.string.user_name_rule))
            return false
        }
        return true
    }

    private fun checkPwd(): Boolean {
        initValue()
        // With an empty email this returns false without a toast, so leaving the password field
        // while the email is blank shows nothing. On join, checkEmail has already stopped earlier
        // in that case.
        if (account.isEmpty()) return false
        if (pwd.isEmpty()) {
            showToast(getString(R.string.please_enter_pwd))
            return false
        }

        // Length is counted after trimming: 7 characters fail, 8 through 40 pass, and 41 fail.
        if (pwd.length < 8 || pwd.length > 40) {
            showToast(getString(R.string.register_pwd_rule))
            return false
        }
        return true

    }

    private fun checkConfirmPwd(): Boolean {
        initValue()
        // Stays silent when the email or the password is empty, for the same reason as in
        // checkPwd.
        if (account.isEmpty() || pwd.isEmpty()) return false
        if (confirmPwd.isEmpty()) {
            showToast(getString(R.string.please_enter_your_password))
            return false
        }

        if (confirmPwd.length < 8 || confirmPwd.length > 40) {
            showToast(getString(R.string.please_enter_new_pwd_again))
            return false
        }
        return true
    }

    private fun closeActivity() {
        initValue()
        // Fields holding only whitespace count as empty after trimming, so such a screen closes
        // without the confirmation dialog.
        if (account.isNotEmpty() || name.isNotEmpty() || pwd.isNotEmpty() || confirmPwd.isNotEmpty()) {
            HiSmartDialog.Builder(this)
                .setMessage(getString(R.string.are_you_sure))
                .setPositiveButton {
                    finish()
                }
                .create()
                .show()
        } else {
            finish()
        }
    }

    private fun checkTerms():Boolean{
        return if (iv_end_user_terms_and_conditions.isChecked){
            true
        }else{
            showToast("terms not checked")
            false
        }
    }

    /**
     * Routes the system back action through the same confirmation as the title-bar back button.
     */
    override fun onBackPressed() = closeActivity()

}
