package com.zalmevik.hismartinternational.activity

import android.view.View
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.hismartinternational.R

/**
 * The content comes from the layout alone; no widgets or clicks need handling.
 */
class HelpActivity : BaseActivity<BasePresenter>() {
    override fun bindLayout(): Int = R.layout.activity_help

    override fun initWidgets() {

    }

    override fun setListeners() {
    }

    override fun onWidgetsClick(v: View) {
    }
}
