/*
 * Shows devices by room as pager tabs, led by an "all devices" tab whose room id is "0". Rooms are
 * fetched from the home service on resume or when shown, and single room changes arrive as
 * event-bus RoomBean posts. Both paths rebuild the data list, sorted by room id and reversed in
 * right-to-left layouts, then push it to the pager and tabs through notifyChanged.
 */
package com.zalmevik.device.fragment

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.zalmevik.baseutils.base.BaseFragment
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.isRtl
import com.zalmevik.baseutils.view.tablayout.TabLayout
import com.zalmevik.device.R
import com.zalmevik.device.adapter.DeviceFragmentAdapter
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.fragment_device.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pers.victor.ext.click
import pers.victor.ext.dp

/**
 * 设备页面
 */

class DeviceFragment : BaseFragment() {
    /**
     * Rooms behind the pager, placeholder included; it is handed to the adapter, and changes reach
     * the pager through notifyChanged.
     */
    val data = ArrayList<RoomBean>()
    val deviceFragmentAdapter by lazy { DeviceFragmentAdapter(childFragmentManager, data) }
    /**
     * Last list applied by refresh, kept so a reload with the same rooms changes nothing.
     */
    val oldData = ArrayList<RoomBean>()
    override fun useTitleBar(): Boolean {
        return false
    }

    override fun bindLayout(): Int {
        return R.layout.fragment_device
    }

    override fun initWidgets() {
        // Lets refreshRoomList receive posted RoomBean events.
        registerEventBus()
        StatusBarUtil.setLightMode(activity)
        titleBar?.useElevation(0f)
        tv_title.text = getString(R.string.device)
        vp_device.adapter = deviceFragmentAdapter
        tb_device.setupWithViewPager(vp_device)
        tb_device?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Tapping the selected tab again scrolls its page to the top, if the adapter has a
                // current page.
                deviceFragmentAdapter.currentFragment?.smoothScrollToTop()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {

            }

        })
    }



    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            getRoom()
        }
    }

    override fun onResume() {
        super.onResume()
        getRoom()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshRoomList(roomBean: RoomBean) {
        // Drops the placeholder so lookup and sorting see only real rooms; it is put back first
        // below.
        data.removeAll { it -> it.roomId == "0" }
        val bean = data.firstOrNull { it -> it.roomId == roomBean.roomId }
        if (bean == null) {
            data.add(roomBean.copy())
        } else if (bean== roomBean) {
            data.remove(roomBean)
        } else {
            bean.roomName = roomBean.roomName
        }
        if (data.size > 1) {
            // Ids compare as strings, so "10" sorts before "2".
            data.sortWith(compareBy<RoomBean> { it.roomId })
        }
        data.add(0, RoomBean("0", getString(R.string.all_devices)))
        // Reversing puts the placeholder last, e.g. [all, 1, 2] becomes [2, 1, all].
        if (isRtl()) {
            data.reverse()
        }
        notifyChanged()
    }
    private fun notifyChanged() {
        deviceFragmentAdapter.notifyDataSetChanged()
        // Re-binds the tab bar to the pager once the adapter has changed.
        tb_device?.setupWithViewPager(vp_device)
    }


    private fun getRoom() {
        getHomeService().getRoomList {
            success {
                // Applied only while attached, since refresh calls getString and touches views;
                // failures are ignored.
                if (isAdded) refresh(it.toMutableList())
            }
            failure {
            }
        }
    }

    /**
     * 刷新房间列表，并按布局方向调整标签栏位置
     */
    private fun refresh(rooms: MutableList<RoomBean>) {
        if (rooms.size > 1) {
            rooms.sortWith(compareBy<RoomBean> { it.roomId })
        }
        data.clear()
        data.add(RoomBean("0", getString(R.string.all_devices)))
        data.addAll(rooms)
        if (isRtl()) {
            data.reverse()
        }
        // Compares as sets, ignoring order and duplicates; an unchanged reload returns before tabs
        // and layout are touched.
        if (oldData.containsAll(data) && data.containsAll(oldData)) {
            return
        }
        oldData.clear()
        oldData.addAll(data)
        notifyChanged()
        // In right-to-left layouts the tab bar sits at the right with the 45dp gap on its left,
        // mirrored otherwise.
        if (isRtl()){
            tb_device?.let {
                it.post {
                    // Posted so it runs after the tabs are rebuilt; the last index is the
                    // all-devices tab here.
                    vp_device.setCurrentItem(data.size - 1, false)
                }
            }
            (tb_device.layoutParams as FrameLayout.LayoutParams).setMargins(45.dp, 0, 5.dp, 0)
            (tb_device.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.RIGHT

        }else{
            (tb_device.layoutParams as FrameLayout.LayoutParams).setMargins(5.dp, 0, 45.dp, 0)
            (tb_device.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.LEFT
        }
    }

    override fun setListeners() {
        iv_device_manage.click {
            activity?.goActivity("Home_RoomManagerActivity")
        }
        right_bar_iv.click {
            activity?.goActivity("SelectDeviceTypeActivity")
        }
    }

    override fun onWidgetsClick(v: View) {
    }
}
