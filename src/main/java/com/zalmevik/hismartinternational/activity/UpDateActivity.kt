/*
 * Screen that supplies the activity_update layout to BaseActivity through bindLayout; its widget
 * setup, listener and click hooks have empty bodies.
 */
package com.zalmevik.hismartinternational.activity

import android.view.View
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.hismartinternational.R

class UpDateActivity : BaseActivity<BasePresenter>() {
    override fun initWidgets() {

    }
    override fun setListeners() {

    }

    override fun onWidgetsClick(v: View) {

    }

    override fun bindLayout(): Int {
        return  R.layout.activity_update
    }
}
