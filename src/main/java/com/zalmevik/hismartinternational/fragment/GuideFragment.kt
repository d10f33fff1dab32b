/*
 * One page of the guide pager; GuideVpAdapter passes the page index under "id". initWidgets uses
 * that index to show page 0's first image and text with a skip link, or page 1's second image and
 * text with a next button. Tapping either control opens "Account_LoginActivity" through the host
 * activity and then calls finish.
 */
package com.zalmevik.hismartinternational.fragment

import android.view.View
import com.zalmevik.baseutils.base.BaseFragment
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.hismartinternational.R
import kotlinx.android.synthetic.main.fragment_guide.*
import pers.victor.ext.finish
import pers.victor.ext.gone
import pers.victor.ext.invisiable
import pers.victor.ext.visiable

class GuideFragment : BaseFragment() {
    override fun bindLayout(): Int {
        return R.layout.fragment_guide
    }

    override fun initWidgets() {
        // With no arguments, id is null; like any value other than 0 or 1, it matches no branch,
        // so the layout's default visibility stays.
        val id = arguments?.getInt("id")
        when (id) {
            0 -> {
                bt_next_guide.gone()
                iv_bg_top1.visiable()
                iv_bg_top2.invisiable()
                tv_guide1.visiable()
                tv_guide2.invisiable()
                tv_skip.visiable()
            }
            1 -> {
                bt_next_guide.visiable()
                iv_bg_top2.visiable()
                iv_bg_top1.invisiable()
                tv_guide2.visiable()
                tv_guide1.invisiable()
                tv_skip.gone()
            }
        }
    }

    override fun setListeners() {
        click(tv_skip, bt_next_guide)
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            tv_skip,bt_next_guide -> {
                activity?.goActivity("Account_LoginActivity")
                finish()
            }
        }
    }

    override fun useTitleBar(): Boolean {
        return false
    }
}
