/*
 * Lets a signed-in user change their password through three fields: old, new and confirm. The
 * activity listens for text changes and focus changes on all three fields. Typing turns the save
 * button on or off, and leaving a field warns if it is empty. Saving checks the input locally, in
 * a fixed order, before calling accountService.changePassword. The three password fields cache
 * trimmed field text and are shared by the watcher, the focus handler and the save path. When the
 * change succeeds, local preferences are cleared except for the account name, and the app restarts
 * at the login screen.
 */
package com.zalmevik.account.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zalmevik.account.R
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.account
import com.zalmevik.baseutils.util.appVersion
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.launchFirst
import com.zalmevik.baseutils.util.passWord
import com.zalmevik.baseutils.util.pwd
import com.zalmevik.baseutils.util.setMaxLength
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.util.versionCode
import com.zalmevik.baseutils.view.NoEmojiEditText
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.service.FailureBean
import pers.victor.ext.spClearAll
import pers.victor.dramelor.SmartPath

class ChangePwdActivity:BaseActivity<BasePresenter>(),TextWatcher, View.OnFocusChangeListener{
    private var editText:EditText?=null
    /**
     * The three cached values start empty and are refreshed from the fields by initValue or by the
     * matching check function before they are read.
     */
    private var oldPwd = ""
    private var newPwd = ""
    private var confirmPwd = ""

    /**
     * The view is cast to EditText without a check, so this listener must only be attached to the
     * three password fields, as setListeners does.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        editText = v as EditText
        // Checks run only on focus loss, so the empty-field toast appears when the user leaves a
        // field, not when they enter it.
        if (!hasFocus) {
            when {
                v===findViewById<NoEmojiEditText>(R.id.et_used_pwd) -> checkOldPwd()
                v===findViewById<NoEmojiEditText>(R.id.et_new_pwd) -> checkNewPwd()
                v===findViewById<NoEmojiEditText>(R.id.et_confirm_pwd) -> checkConfirmPwd()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Runs after every edit in any field. Save is enabled only when all three trimmed values are
     * non-empty. For example, a field holding only spaces trims to "" and keeps the button
     * disabled at half opacity.
     */
    override fun afterTextChanged(s: Editable?) {
        initValue()
        if (oldPwd.isNotEmpty() && newPwd.isNotEmpty() && confirmPwd.isNotEmpty()) {
            findViewById<Button>(R.id.btn_save).isEnabled = true
            findViewById<Button>(R.id.btn_save).alpha = 1f
        } else {
            findViewById<Button>(R.id.btn_save).isEnabled = false
            findViewById<Button>(R.id.btn_save).alpha = 0.5f
        }
    }

    override fun bindLayout(): Int {
        return R.layout.activity_change_pwd
    }

    override fun initWidgets() {
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE));
        setTitleBarText(getString(R.string.change_pwd))
        // Each field gets the setMaxLength extension with a limit of 40 and a lambda that shows
        // that field's own rule toast.
        findViewById<NoEmojiEditText>(R.id.et_confirm_pwd).setMaxLength(40){
            showToast(getString(R.string.confirm_pwd_rule))
        }
        findViewById<NoEmojiEditText>(R.id.et_new_pwd).setMaxLength(40){
            showToast(getString(R.string.new_pwd_rule))
        }
        findViewById<NoEmojiEditText>(R.id.et_used_pwd).setMaxLength(40){
            showToast(getString(R.string.old_pwd_rule))
        }
    }

    override fun setListeners() {
        click(findViewById<Button>(R.id.btn_save), findViewById<TextView>(R.id.tv_forget_pwd))
        // The activity is both the TextWatcher and the focus listener for all three fields, so an
        // edit in any of them re-checks the save button.
        arrayListOf<EditText>(
            findViewById(R.id.et_used_pwd),
            findViewById(R.id.et_new_pwd),
            findViewById(R.id.et_confirm_pwd)
        ).forEach {
            it.addTextChangedListener(this)
            it.onFocusChangeListener = this
        }
    }

    override fun onWidgetsClick(v: View) {
        if (v===findViewById<TextView>(R.id.tv_forget_pwd)){
            goActivity(this,"Account_ForgetActivity")
        }else if (v===findViewById<Button>(R.id.btn_save)){
            // Fresh values are read first. Each check that fails shows its toast and returns, so
            // the user sees at most one message per tap.
            initValue()
            if (!checkOldPwd()) return
            if (!checkNewPwd()) return
            if (!checkConfirmPwd()) return
            // The typed old password is compared against the stored pwd value before any network
            // call is made.
            if (oldPwd != pwd) {
                showToast(getString(R.string.error_old_pwd))
                return
            }
            // Seven characters are rejected here. Eight or more pass this check.
            if (newPwd.length < 8) {
                showToast(getString(R.string.new_pwd_rule))
                return
            }
            if (confirmPwd.length < 8) {
                showToast(getString(R.string.confirm_pwd_rule))
                return
            }
            // A new password equal to the old one is refused, even though it would pass every
            // check above.
            if (newPwd == oldPwd) {
                showToast(getString(R.string.pwd_has_used))
                return
            }
            if (newPwd != confirmPwd) {
                showToast(getString(R.string.inconsistent_pwd))
            } else {
                // The loading dialog opens before the request and is dismissed in both the success
                // and failure callbacks.
                showLoadingDialog()
                accountService.changePassword(
                    oldPwd,
                    newPwd
                ) {
                    success {
                        dismissLoadingDialog()
                        // The account name is read before spClearAll so it can be written back
                        // afterward. The stored password is then blanked and appVersion is set to
                        // the current versionCode.
                        val userName = account
                        spClearAll()
                        launchFirst = false
                        account = userName
                        passWord = ""
                        appVersion = versionCode()
                        // NEW_TASK together with CLEAR_TASK removes the existing task's
                        // activities, so the login screen starts in a fresh task with no back
                        // stack.
                        SmartPath.from(this@ChangePwdActivity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK).toPath("Account_LoginActivity").go()
                    }
                    failure {
                        // Only PASSWORD_RULE_ERROR and NETWORK_TIMEOUT_ERROR get their own
                        // messages. Every other failure shows the generic change_fail toast.
                        when(it)  {
                            FailureBean.PASSWORD_RULE_ERROR -> showToast(getString(R.string.pwd_rule))
                            FailureBean.NETWORK_TIMEOUT_ERROR -> showToast(getString(R.string.timeout))
                            else -> showToast(getString(R.string.change_fail))
                        }
                        dismissLoadingDialog()
                    }
                }
            }
        }
    }

    /**
     * Trims all three fields in one pass. For example, " abc " is stored as "abc", so leading and
     * trailing spaces never count toward emptiness or length.
     */
    private fun initValue(){
        oldPwd = findViewById<NoEmojiEditText>(R.id.et_used_pwd).text.toString().trim()
        newPwd = findViewById<NoEmojiEditText>(R.id.et_new_pwd).text.toString().trim()
        confirmPwd = findViewById<NoEmojiEditText>(R.id.et_confirm_pwd).text.toString().trim()
    }

    /**
     * Rereads the new-password field itself, so it is current when called from onFocusChange
     * without initValue. It returns false and shows a toast when the trimmed text is empty.
     */
    private fun checkNewPwd(): Boolean {
        newPwd = findViewById<NoEmojiEditText>(R.id.et_new_pwd).text.toString().trim()
        if (newPwd.isEmpty()) {
            showToast(getString(R.string.please_enter_new_pwd))
            return false
        }
        return true
    }

    /**
     * Works like checkNewPwd but for the old-password field, with its own prompt.
     */
    private fun checkOldPwd(): Boolean {
        oldPwd = findViewById<NoEmojiEditText>(R.id.et_used_pwd).text.toString().trim()
        if (oldPwd.isEmpty()) {
            showToast(getString(R.string.please_enter_original_pwd))
            return false
        }
        return true
    }

    /**
     * Works like checkNewPwd but for the confirm field. It only checks for emptiness; whether the
     * two new passwords match is checked later in onWidgetsClick.
     */
    private fun checkConfirmPwd(): Boolean {
        confirmPwd = findViewById<NoEmojiEditText>(R.id.et_confirm_pwd).text.toString().trim()
        if (confirmPwd.isEmpty()) {
            showToast(getString(R.string.please_enter_new_pwd_again))
            return false
        }
        return true
    }
}
