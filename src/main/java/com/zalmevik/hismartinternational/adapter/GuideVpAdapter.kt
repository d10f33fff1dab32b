/*
 * Pager adapter that creates one GuideFragment per entry in list and passes the page position
 * under the "id" key, so each fragment sets up its own page.
 */
package com.zalmevik.hismartinternational.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zalmevik.hismartinternational.fragment.GuideFragment

class GuideVpAdapter(fm: FragmentManager, val list: ArrayList<Int>) :
    FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return GuideFragment().apply {
            arguments = Bundle().apply {
                // This adapter reads only the size of list, never its Int values, so the fragment
                // knows its page by position alone.
                putInt("id",position)
            }
        }
    }

    override fun getCount(): Int {
        return list.size
    }
}
