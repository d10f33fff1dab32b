/*
 * Shows the sign-up agreement screen, with two text links and agree and cancel controls.
 * initWidgets fills both link labels from format strings that take the app name. setListeners
 * sends taps on all four views to onWidgetsClick, which tells them apart by comparing the tapped
 * view with findViewById results. Agreeing routes to the registration screen and cancelling
 * finishes this activity. Each link opens the same agreement viewer path with a title and a local
 * HTML asset URL.
 */
package com.zalmevik.account.activity

import android.view.View
import android.widget.TextView
import com.zalmevik.account.R
import com.zalmevik.baseutils.AppConfig
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.Nil
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.h5Language
import pers.victor.dramelor.SmartPath

class AgreementActivity:BaseActivity<Nil>(){
    override fun bindLayout(): Int {
        return R.layout.activity_agreement
    }

    override fun initWidgets() {
        setTitleBarText(getString(R.string.sign_up))
        // Each label is a resource format string filled with AppConfig.appName, so the text names
        // the app.
        findViewById<TextView>(R.id.tv_end_user_terms_and_conditions).text= String.format(getString(R.string.register_agreement_policy),AppConfig.appName)
        findViewById<TextView>(R.id.tv_privacy_policy).text= String.format(getString(R.string.register_agreement_introduction),AppConfig.appName)
    }

    override fun setListeners() {
        click(findViewById<TextView>(R.id.tv_cancel),findViewById<TextView>(R.id.tv_agree),findViewById<TextView>(R.id.tv_end_user_terms_and_conditions),findViewById<TextView>(R.id.tv_privacy_policy))
    }

    override fun onWidgetsClick(v: View){
        if (v==findViewById<TextView>(R.id.tv_agree)){
            goActivity(this,"Account_RegisterActivity")
        }else if (v==findViewById<TextView>(R.id.tv_cancel)){
            finish()
        }else if(v==findViewById<TextView>(R.id.tv_privacy_policy)){
            // The title here is formatted with appNameSub, not the appName used for the label. The
            // page is the h5Language-named HTML file in the CONDITIONS asset folder.
            SmartPath.from(this).toPath("Account_UserAgreementActivity")
                .putString("title_text",String.format(getString(R.string.register_agreement_introduction),AppConfig.appNameSub))
                .putString("url","file:///android_asset/CONDITIONS/${h5Language}.html").go()
        }else if (v==findViewById<TextView>(R.id.tv_end_user_terms_and_conditions)){
            SmartPath.from(this).toPath("Account_UserAgreementActivity")
                .putString("title_text",String.format(getString(R.string.register_agreement_policy),AppConfig.appNameSub))
                .putString("url","file:///android_asset/POLICY/${h5Language}.html").go()
        }
    }
}
