/*
 * Activity that binds activity_share_manage as its layout and leaves widget setup, listeners and
 * click handling empty.
 */
package com.zalmevik.device.activity

import android.view.View
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.device.R

class ShareManageActivity: BaseActivity<BasePresenter>() {
    override fun initWidgets() {
    }

    override fun setListeners() {
    }

    override fun onWidgetsClick(v: View) {
    }

    override fun bindLayout(): Int {
        return R.layout.activity_share_manage
    }

}
