/*
 * Shows one message's device name, date and text on a detail screen; DrameLor.inject must fill the
 * lateinit fields before initWidgets reads them.
 */
package com.zalmevik.message.activity

import android.widget.TextView
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.hismartsdk.aylacloud.util.toMultiLanguage
import com.zalmevik.message.R
import android.view.View
import pers.victor.ext.date
import dramelor.module.appmessage.DrameLor

class MessageDetailActivity : BaseActivity<BasePresenter>() {

    lateinit var devName:String

    lateinit var time:String

    lateinit var content: String

    override fun bindLayout(): Int = R.layout.activity_message_detail

    override fun initWidgets() {
        DrameLor.inject(this)
        setTitleBarText(devName)
        // time must be a numeric string, or toLong throws.
        findViewById<TextView>(R.id.tv_time).text = date(time.toLong(),"MM/dd/yyyy")
        findViewById<TextView>(R.id.tv_title).text = devName
        // content must contain at least one ';'; for "x;key;y" the shown text comes from "key",
        // the piece after the first ';'.
        findViewById<TextView>(R.id.tv_content).text = content.split(";")[1].toMultiLanguage(application)
    }

    override fun setListeners() {
    }

    override fun onWidgetsClick(v: View) {
    }

}
