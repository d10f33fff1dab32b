/*
 * Hosts a two-page pager of share lists, with page 0 for shared devices and page 1 for received
 * shares, under a header whose buttons switch each page in and out of edit mode. Each page keeps
 * its own edit flag (shareEdit, receiverEdit), so a page returns to its own state when selected
 * again. Edit, cancel, select-all and page changes set the header's visibility and pass that flag
 * to the current fragment's refreshList. Fragments report list refreshes through onRefresh to
 * refreshTitleStatus, which hides the edit controls when the shown list is empty.
 */
package com.zalmevik.device.activity

import android.view.View
import androidx.fragment.app.Fragment
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.isRtl
import com.zalmevik.baseutils.view.RecyclerViewWithEmpty
import com.zalmevik.device.R
import com.zalmevik.device.adapter.ShareTypeAdapter
import com.zalmevik.device.fragment.ReceiveShareListFragment
import com.zalmevik.device.fragment.ShareDeviceListFragment
import kotlinx.android.synthetic.main.activity_share_device_list.*
import pers.victor.ext.addOnPageChangeListener
import pers.victor.ext.click
import pers.victor.ext.gone
import pers.victor.ext.visiable
import pers.victor.ext.yes

class ShareDeviceListActivity: BaseActivity<BasePresenter>() {

    private lateinit var shareFragment: ShareDeviceListFragment
    private lateinit var receiveFragment: ReceiveShareListFragment
    private lateinit var adapter:ShareTypeAdapter

    /**
     * Edit mode of page 0, kept while page 1 is shown so that switching back restores it;
     * receiverEdit does the same for page 1.
     */
    var shareEdit = false
    var receiverEdit = false

    override fun initWidgets() {
        // Each callback passes its page index so refreshTitleStatus can ignore updates from the
        // page that is not shown. Pages the system restored are kept, as the pager shows them.
        shareFragment = (supportFragmentManager.fragments.filterIsInstance<ShareDeviceListFragment>().firstOrNull() ?: ShareDeviceListFragment()).apply { onRefresh = {refreshTitleStatus(0)} }
        receiveFragment = (supportFragmentManager.fragments.filterIsInstance<ReceiveShareListFragment>().firstOrNull() ?: ReceiveShareListFragment()).apply { onRefresh = {refreshTitleStatus(1)} }

        val fragments = arrayOf<Fragment>(shareFragment, receiveFragment)
        adapter = ShareTypeAdapter(supportFragmentManager, fragments)
        share_vp.adapter = adapter
        share_tl.setupWithViewPager(share_vp)
        if (isRtl()){
            // Posted so it runs after the tab layout is laid out, which puts the indicator back on
            // tab 0 in right-to-left layouts.
            share_tl.post {
                share_tl.setScrollPosition(0,0f,true)
            }
        }

        // A tap on the title bar scrolls both lists to the top, not only the one shown.
        share_titleBar.click {
            shareFragment.smoothScrollToTop()
            receiveFragment.smoothScrollToTop()
        }
    }

    override fun setListeners() {
        click(select_all_tv, cancel_tv,share_back_rtl, share_edit_iv)
        share_vp.addOnPageChangeListener {
            onPageSelected {
                // Index 0 restores the header from shareEdit, and any other index from
                // receiverEdit.
                pageSelectStatusControl(if (it == 0) shareEdit else receiverEdit, it)
            }
        }
        val tabCount = share_tl.tabCount
        // The range includes tabCount, so the last pass gets null from getTabAt and breaks out. If
        // the field can't be read, the error is printed and that tab gets no listener.
        for (i in 0..tabCount) {
            val tab = share_tl.getTabAt(i) ?: break
            val tabClass = tab.javaClass
            try {
                // The tab's own view is private, so it is read by reflection to attach a click listener
                val f = tabClass.getDeclaredField("mView")
                f.isAccessible = true
                val tabView = f[tab] as View
                // The index is stored on the view and read back in the click handler.
                tabView.tag = i
                tabView.setOnClickListener {
                    val index = tabView.tag as Int
                    when(index){
                        0 -> shareFragment.refreshAdapter()
                        1 -> receiveFragment.refreshAdapter()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun refreshTitleStatus(page: Int){
        // Reports from the hidden page are dropped. For example, page 1 refreshing while page 0 is
        // shown changes nothing.
        if (page != share_vp.currentItem){
            return
        }
        if (!isFinishing) {
            val fragment =  adapter.getItem(share_vp.currentItem)
            val rvShare = fragment.view!!.findViewById<RecyclerViewWithEmpty>(R.id.share_device_rv)
            // This is null when the list has no adapter, and null is not 0, so in that case the
            // edit icon is shown.
            val itemCount: Int? = rvShare.adapter?.itemCount
            // An empty list also clears that page's edit flag, so selecting the page again won't
            // restore edit mode.
            if (itemCount == 0) {
                select_all_tv.gone()
                share_edit_iv.gone()
                (share_vp.currentItem == 0).yes {
                    shareEdit = false
                }.no {
                    receiverEdit = false
                }
            }else{
                share_edit_iv.visiable()
            }
        }
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            select_all_tv -> { selectAllClick() }
            // Cancel leaves edit mode for the current page only and passes false for both
            // arguments to its fragment.
            cancel_tv -> {
                cancel_tv.gone()
                share_back_rtl.visiable()
                select_all_tv.gone()
                share_edit_iv.visiable()
                if (share_vp.currentItem == 0){
                    shareEdit =false
                    shareFragment.refreshList(shareEdit, false)
                } else{
                    receiverEdit = false
                    receiveFragment.refreshList(receiverEdit, false)
                }
            }
            share_edit_iv -> { editClick() }
            share_back_rtl -> finish()
        }
    }

    // 分享列表右上角编辑按钮状态
    fun pageSelectStatusControl(edit: Boolean, page: Int) {
        cancel_tv.visibility = edit.yes { View.VISIBLE }.no { View.GONE }
        share_back_rtl.visibility = edit.yes { View.GONE }.no { View.VISIBLE }
        edit.yes {
            select_all_tv.visiable()
            share_edit_iv.gone()
        }.no {
            select_all_tv.gone()
            // When not editing, the edit icon stays visible only if the page's list has items.
            refreshTitleStatus(page)
        }
    }

    /**
     * The reverse of cancel: it swaps the back button for cancel and sets edit mode on the current
     * page alone.
     */
    private fun editClick() {
        cancel_tv.visiable()
        share_back_rtl.gone()
        select_all_tv.visiable()
        share_edit_iv.gone()
        if (share_vp.currentItem == 0){
            shareEdit = true
            shareFragment.refreshList(shareEdit, false)
        }else{
            receiverEdit = true
            receiveFragment.refreshList(receiverEdit, false)
        }
    }

    /**
     * Passes the page's current edit flag with true as the second argument; the other page is left
     * unchanged.
     */
    private fun selectAllClick() {
        if (share_vp.currentItem == 0){
            shareFragment.refreshList(shareEdit,true)
        }else{
            receiveFragment.refreshList(receiverEdit,true)
        }
    }

    override fun bindLayout(): Int = R.layout.activity_share_device_list

    /**
     * The layout has its own header (share_titleBar), so the base title bar is turned off.
     */
    override fun useTitleBar(): Boolean = false
}
