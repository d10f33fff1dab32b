/*
 * Shows the store links for the app. A button press copies the Android or Apple store URL to the
 * system clipboard, switches which of the two hint texts is visible and shows a toast.
 */
package com.zalmevik.hismartinternational.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.hismartinternational.BuildConfig
import com.zalmevik.hismartinternational.R
import kotlinx.android.synthetic.main.activity_share_app.*

class ShareAppActivity : BaseActivity<BasePresenter>() {

    override fun bindLayout(): Int {
        return R.layout.activity_share_app
    }

    override fun initWidgets() {
        setTitleBarText(R.string.share)
    }

    override fun setListeners() {
        click(btn_android_copy_link,btn_apple_copy_link)
    }

    override fun onWidgetsClick(v: View) {
        when(v){
            btn_android_copy_link->{
                getSystemService(Context.CLIPBOARD_SERVICE).run {
                    this as ClipboardManager
                    // The Play Store link is built from the application id, so it follows whatever
                    // id the build sets.
                    val androidUrl = "https://play.google.com/store/apps/details?id=${BuildConfig.APPLICATION_ID}"
                    // newPlainText is given a null label here, so only the URL text goes onto the
                    // clipboard.
                    setPrimaryClip(ClipData.newPlainText(null,androidUrl))
                    tv_android_share.visibility = View.VISIBLE
                    // INVISIBLE rather than GONE keeps the hidden hint's space, so the layout does
                    // not shift between the two buttons.
                    tv_apple_share.visibility = View.INVISIBLE
                    showToast(getString(R.string.copy_link_prompt))
                }
            }

            btn_apple_copy_link->{
                getSystemService(Context.CLIPBOARD_SERVICE).run {
                    this as ClipboardManager
                    val appleUrl = "https://itunes.apple.com/cn/app/${BuildConfig.apple_store_link}"
                    // This branch sets the clipboard through the text property instead of a
                    // ClipData, which also leaves a plain string on the clipboard.
                    text = appleUrl
                    tv_android_share.visibility = View.INVISIBLE
                    tv_apple_share.visibility = View.VISIBLE
                    showToast(getString(R.string.copy_link_prompt))
                }
            }
        }
    }
}
