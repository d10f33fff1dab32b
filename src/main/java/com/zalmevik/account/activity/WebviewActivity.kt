/*
 * Shows a web page with a title in a WebView, optionally with a bottom agree/cancel bar for a
 * policy prompt. When the bar is shown, a five-second countdown relabels the agree button each
 * second and enables it at the end. The page stays hidden behind a loading dialog until it
 * finishes loading. Agreeing sets hasReadPolicy and then routes to the guide or login screen when
 * isUpdate is set, or to registration otherwise.
 */
package com.zalmevik.account.activity

import android.os.CountDownTimer
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalmevik.account.R
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.Nil
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.versionCode
import com.zalmevik.baseutils.util.appVersion
import com.zalmevik.baseutils.util.hasReadPolicy
import com.zalmevik.baseutils.util.launchFirst
import com.zalmevik.baseutils.util.launchs
import com.zalmevik.baseutils.util.version
import kotlinx.android.synthetic.main.activity_webview.*
import pers.victor.ext.gone
import pers.victor.ext.invisiable
import pers.victor.ext.visiable
import dramelor.module.appaccount.DrameLor

class WebviewActivity : BaseActivity<Nil>(){
    @DrameLor.Attribute(stringKey = "url")
    lateinit var url :String
    @DrameLor.Attribute(stringKey = "title_text")
    lateinit var title :String

    /**
     * When true, the bottom agree/cancel bar and the countdown are shown; otherwise neither is set
     * up and timer stays null.
     */
    @DrameLor.Attribute(booleanKey = "tag")
    var tag : Boolean = false

    @DrameLor.Attribute(booleanKey = "isUpdate")
    var isUpdate : Boolean = false

    private var timer: CountDownTimer? = null

    override fun bindLayout(): Int = R.layout.activity_webview

    override fun initWidgets() {
        DrameLor.inject(this)
        if (!tag) {
            ll_bottom.gone()
        }else{
            ll_bottom.visiable()
            // In update mode the user gets no cancel path: the cancel button and the title bar's
            // left item are hidden, and the left item is given an empty click handler.
            if (isUpdate) {
                btn_cancel.gone()
                setTitleBarLeftVisibility(View.INVISIBLE)
                spaceView.gone()
                setTitleBarLeftClick {
                }

            }
            btn_agree.text = getString(R.string.ok) + " " + "5s"
            timer = object : CountDownTimer(5000, 1000) {
                override fun onFinish() {
                    btn_agree.alpha = 1.0f
                    btn_agree.isEnabled = true
                    btn_agree.text = getString(R.string.ok)

                }

                // Integer division floors the remaining time, so 3999 ms shows as 3s and the label
                // counts down from the 5s set above.
                override fun onTick(millisUntilFinished: Long) {
                    btn_agree.text = getString(R.string.ok) + " " + millisUntilFinished / 1000 + "s"
                }
            }.start()
        }
        val settings = local_webview.settings
        settings.setSavePassword(false)
        settings.setAllowFileAccess(false)
        settings.setDomStorageEnabled(true)
        settings.setJavaScriptEnabled(true)
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        settings.setBuiltInZoomControls(false)
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        settings.setUseWideViewPort(false)
        setTitleBarText(title)
        // Kept invisible until onPageFinished so a half-loaded page is not shown; that callback
        // also dismisses the loading dialog.
        local_webview.invisiable()
        showLoadingDialog(false)
        local_webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError?) {

            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                local_webview.visiable()
                dismissLoadingDialog()

            }
        }
        local_webview.loadUrl(url)
    }

    override fun setListeners() {
        click(btn_cancel,btn_agree)
    }

    override fun onWidgetsClick(v: View) {
        when(v){
            btn_cancel -> {
                finish()
            }
            btn_agree -> {
                hasReadPolicy = true
                if (isUpdate) {
                    // Goes to the guide when launchs is set and version differs from
                    // versionCode(), then clears launchFirst and stores the current version code
                    // in appVersion; otherwise goes to login.
                    if (launchs && version != versionCode()){
                        goActivity(this,"App_GuideActivity")
                        finish()
                        launchFirst = false
                        appVersion = versionCode()

                    }else {
                        goActivity(this, "Account_LoginActivity")
                        finish()
                    }
                }
                else{
                    // Outside update mode this activity is not finished, so it stays open under
                    // the register screen.
                    goActivity(this,"Account_RegisterActivity")
                }
            }
        }
    }

    override fun onDestroy() {
        // Stops the countdown so no further tick or finish callback writes to the button after the
        // activity is destroyed.
        timer?.cancel()
        super.onDestroy()
    }
}
