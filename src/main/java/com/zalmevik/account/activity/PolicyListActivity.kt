/*
 * Shows a fixed two-entry location list in a RecyclerView. contentType and showButton are filled
 * by DrameLor.inject from the launching route and passed with the list to PolicyListAdapter, which
 * handles the entries.
 */
package com.zalmevik.account.activity

import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.zalmevik.account.R
import com.zalmevik.account.adapter.PolicyListAdapter
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter

import kotlinx.android.synthetic.main.activity_policy_list.*

import dramelor.module.appaccount.DrameLor

class PolicyListActivity : BaseActivity<BasePresenter>() {

    val items = arrayListOf(PolicyListAdapter.PolicyBean(1,"Australia","aaa"), PolicyListAdapter.PolicyBean(0,"Other","aaa"))

    lateinit var contentType: String

    @JvmField
    var showButton =false

    override fun bindLayout() = R.layout.activity_policy_list

    override fun initWidgets() {
        // Injection must run before contentType is read below, because reading an unset lateinit
        // property throws.
        DrameLor.inject(this)
        setTitleBarText("Location")
        Log.e("devtag", "contentType is $contentType")
        Log.e("devtag", "showButton is $showButton")

        rv_policy.layoutManager = LinearLayoutManager(this)
        rv_policy.adapter = PolicyListAdapter(items, contentType, showButton, this)
    }

    override fun setListeners() {

    }

    override fun onWidgetsClick(v: View) {
    }
}
