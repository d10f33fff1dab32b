/*
 * Shows the app version. The title comes from version_title, and the app_version_head string is
 * used as a format pattern filled with versionName().
 */
package com.zalmevik.hismartinternational.activity

import android.view.View
import android.widget.TextView
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.versionName
import com.zalmevik.hismartinternational.R

class AppVersionActivity : BaseActivity<BasePresenter>() {

    override fun bindLayout(): Int =  R.layout.activity_app_version

    override fun initWidgets() {
        setTitleBarText(getString(R.string.version_title))
        var headStr = getString(R.string.app_version_head)
        // With a pattern "Version %s" and versionName() returning "1.2", the text becomes "Version
        // 1.2".
        headStr = String.format(headStr, versionName())
        findViewById<TextView>(R.id.tv_app_version).text = headStr
    }

    override fun setListeners() {
    }

    override fun onWidgetsClick(v: View) {
    }
}
