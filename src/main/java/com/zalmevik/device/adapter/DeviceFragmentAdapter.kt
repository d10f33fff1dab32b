/*
 * Gives a view pager one DeviceListFragment per room, with the room passed under the "Room"
 * argument key, and remembers whichever fragment the pager makes primary.
 */
package com.zalmevik.device.adapter

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.zalmevik.device.fragment.DeviceListFragment
import com.zalmevik.hismartsdk.service.home.bean.RoomBean

class DeviceFragmentAdapter(fm: FragmentManager, val rooms: MutableList<RoomBean>) : FragmentStatePagerAdapter(fm) {

    // Fragment of the page currently shown by the pager
    var currentFragment: DeviceListFragment? = null
    override fun getItem(position: Int): Fragment {
        // A fresh fragment is built per call; the state adapter keeps and restores live instances
        // itself.
        val deviceFragment = DeviceListFragment()
        val bundle = Bundle()
        bundle.putParcelable("Room", rooms[position])
        deviceFragment.arguments = bundle
        return deviceFragment
    }

    override fun getCount(): Int {
        return rooms.size
    }

    /**
     * Titles follow the rooms list order, matching getItem positions.
     */
    override fun getPageTitle(position: Int) = rooms[position].roomName

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        // The cast holds because getItem only creates DeviceListFragment instances.
        currentFragment = item as DeviceListFragment
        super.setPrimaryItem(container, position, item)
    }
}
