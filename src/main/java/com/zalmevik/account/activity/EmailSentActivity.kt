/*
 * Shows a confirmation screen with the address passed in the "email" intent extra, under a title
 * set from a string resource, plus one button registered for clicks.
 */
package com.zalmevik.account.activity

import android.view.View
import com.zalmevik.account.R
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import kotlinx.android.synthetic.main.activity_email_sent.*
import dramelor.module.appaccount.DrameLor

class EmailSentActivity : BaseActivity<BasePresenter>() {
    lateinit var email: String

    override fun initWidgets() {
        DrameLor.inject(this)
        setTitleBarText(getString(R.string.email_sent))

        // The address is read straight from the intent each time the widgets are set up; without
        // the extra, the text view shows nothing.
        val email = intent.getStringExtra("email")
        tv_email.text = email
    }

    override fun setListeners() {
        // Registering the button here lets its taps reach onWidgetsClick.
        click(btn_activated_successfully)
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            btn_activated_successfully -> {
            }
        }
    }

        override fun bindLayout(): Int =R.layout.activity_email_sent
}
