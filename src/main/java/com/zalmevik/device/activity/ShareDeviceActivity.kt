/*
 * Lets the user share a device with another account, identified by an email address typed into one
 * input field. initWidgets starts the share button disabled, and afterTextChanged enables it only
 * while the trimmed input is non-empty. Tapping the button runs showShareDialog, which checks the
 * email against emailMatch and asks for confirmation. Only after confirmation does shareDevice
 * send deviceId and the email to deviceService. Both methods re-read the field instead of passing
 * the value along, so the email sent is whatever the field holds when the dialog is confirmed.
 */
package com.zalmevik.device.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.ClearEditText
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.device.R
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.service.FailureBean
import pers.victor.ext.yes
import pers.victor.ext.value
import dramelor.module.appdevice.DrameLor

/**
 * @Description: 设备分享页面
 */
class ShareDeviceActivity : BaseActivity<BasePresenter>(), TextWatcher {

    // 设备id
    @DrameLor.Extra
    lateinit var deviceId: String

    // 校验邮箱判断
    private val emailMatch =
        "^[a-zA-Z0-9]([\\w.-]*[a-zA-Z0-9])?@[a-zA-Z0-9][\\w.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z.]*[a-zA-Z]\$"


    override fun afterTextChanged(s: Editable?) {
        // The field is looked up again on every edit instead of using s, so the check always
        // reflects the field's full current contents.
        val shareEmailEt = findViewById<ClearEditText>(R.id.share_email_et)

        // Whitespace-only input counts as empty because of the trim, so the button stays disabled
        // for it.
        yes(shareEmailEt.text.trim().toString().isEmpty()) {
            // btn未输入false
            findViewById<Button>(R.id.share_bt).isEnabled = false//设置按钮不能用
            // Half opacity marks the disabled state; the other branch restores 1.0f.
            findViewById<Button>(R.id.share_bt).alpha = 0.5f//设置按钮透明度
            findViewById<Button>(R.id.share_bt)
                .setBackgroundResource(R.drawable.btn_default)// 设置按钮样式
        }.otherwise {
            // btn输入true
            findViewById<Button>(R.id.share_bt).isEnabled = true//设置按钮可用
            findViewById<Button>(R.id.share_bt).alpha = 1.0f//设置按钮透明度
            findViewById<Button>(R.id.share_bt)
                .setBackgroundResource(R.drawable.btn_default)// 设置按钮样式
        }

    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {

    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {

    }

    override fun initWidgets() {
        // 设置window背景色
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))

        // 设置不可用
        findViewById<Button>(R.id.share_bt).isEnabled = false

        // deviceId is lateinit and is read in shareDevice, so it must be assigned before a share
        // runs, or Kotlin throws UninitializedPropertyAccessException.
        DrameLor.inject(this)

        // 设置标题
        setTitleBarText(getString(R.string.share_device_title))
    }

    override fun setListeners() {
        // Clicks go to onWidgetsClick, which matches the view against the share button.
        click(findViewById<Button>(R.id.share_bt))

        // 输入框监听
        findViewById<ClearEditText>(R.id.share_email_et)
            .addTextChangedListener(this)
    }


    override fun onWidgetsClick(v: View) {
        when (v) {
            findViewById<Button>(R.id.share_bt) -> {
                // 展示邀请确认弹框
                showShareDialog()
            }
        }
    }

    /**
     * 展示分享弹框
     */
    private fun showShareDialog() {
        // Surrounding spaces are trimmed before matching, so a pasted address with a trailing
        // space still validates.
        val shareEmail = findViewById<ClearEditText>(R.id.share_email_et).value.run { trim().toString() }
        // 校验
        if (!shareEmail.matches(Regex(emailMatch))) {
            // Returning here means an invalid format never opens the dialog or reaches the
            // service.
            showToast(getString(R.string.incorrect_email_format))
            return
        }

        // 弹出警示框
        HiSmartDialog.Builder(this)
            .setMessage(getString(R.string.share_risk_warning))
            .setPositiveButton(getString(R.string.share)) {
                // 执行分享
                shareDevice()
            }.create()
            .show()

    }

    override fun bindLayout(): Int {
        return R.layout.activity_share_device
    }

    /**
     * 执行分享
     */
    private fun shareDevice() {
        // The loading dialog is dismissed in both the success and the failure branch, so every
        // result closes it.
        showLoadingDialog(false)

        // 邮箱
        val shareEmail = findViewById<ClearEditText>(R.id.share_email_et).value.run { trim().toString() }

        // 分享邀请
        deviceService.shareDevice(deviceId, shareEmail) {

            success {
                showToast(getString(R.string.share_success))
                // After opening the management screen, finish removes this page so Back does not
                // return to it.
                goActivity(this@ShareDeviceActivity, "DeviceManagementActivity")
                dismissLoadingDialog()
                finish()
            }

            failure {
                // Three known failure codes get specific messages. Any other failure shows the
                // message carried by the failure itself, and the page stays open so the user can
                // retry.
                when (it) {
                    FailureBean.DEVICE_ALREADY_GRANTED_ERROR -> {
                        showToast(getString(R.string.share_repeat))
                    }
                    FailureBean.DEVICE_SHARE_ACCOUNT_NOT_EXIST -> {
                        showToast(getString(R.string.mailbox_unregistered))
                    }
                    FailureBean.DEVICE_SHARE_OWNER -> {
                        showToast(getString(R.string.device_cannot_share_give_yourself))
                    }
                    else -> showToast(it.message)
                }

                dismissLoadingDialog()
            }
        }
    }
}
