/*
 * Runs the two-page introduction: a ViewPager fed by GuideVpAdapter, with one indicator dot per
 * entry of guides drawn in in_ll_guide. The activity draws behind the status bar and has no title
 * bar. The dots are built first, and a page listener then switches the dot matching the current
 * page to the default shape and resets all other dots.
 */
package com.zalmevik.hismartinternational.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.hismartinternational.R
import com.zalmevik.hismartinternational.adapter.GuideVpAdapter
import pers.victor.ext.dp

class GuideActivity : BaseActivity<BasePresenter>() {

    /**
     * The size of this list sets both the number of pages GuideVpAdapter receives and the number
     * of dots, so the two stay matched.
     */
    val guides: ArrayList<Int> = arrayListOf(
        0,
        1
    )

    override fun onWidgetsClick(v: View) {
    }

    /**
     * Holds only the most recently created dot; the dots are reached through dotsList.
     */
    private lateinit var dots: TextView
    private var dotsList = arrayListOf<TextView>()

    override fun bindLayout(): Int = R.layout.activity_guide

    override fun invasionStatusBar(): Boolean = true

    override fun useTitleBar(): Boolean = false

    override fun initWidgets() {
        // Dots must exist before the listener is attached, because each callback indexes dotsList
        // by page position.
        addDots()
        findViewById<ViewPager>(R.id.vp_guide).adapter = GuideVpAdapter(supportFragmentManager, guides)
        moveDots()
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
    }

    override fun setListeners() {
    }

    private fun addDots() {

        // Each dot is a 10dp square with 8dp on each side, and every dot starts in the unselected
        // shape.
        val dotsParam = LinearLayout.LayoutParams(10.dp, 10.dp)
        dotsParam.setMargins(8.dp, 0.dp, 8.dp, 0)
        dotsParam.gravity = Gravity.CENTER_HORIZONTAL
        for (i in guides.indices) {
            dots = TextView(this)
            dots.setBackgroundResource(R.drawable.bg_white_dots_shape)
            findViewById<LinearLayout>(R.id.in_ll_guide).addView(dots, dotsParam)
            dotsList.add(dots)
        }
    }


    private fun moveDots() {

        findViewById<ViewPager>(R.id.vp_guide).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {
            }

            // position is the page at the left edge of a drag, so while swiping from page 0 to 1,
            // dot 0 stays highlighted until the swipe settles.
            override fun onPageScrolled(position: Int, p1: Float, p2: Int) {
                for ((index, i) in dotsList.withIndex()) {
                    if (index == position) {
                        dotsList[position].setBackgroundResource(R.drawable.bg_white_default_dots_shape)
                        continue
                    }
                    dotsList[index].setBackgroundResource(R.drawable.bg_white_dots_shape)
                }
            }


            // With two pages, selecting position 1 gives dot 1 the default shape and dot 0 the
            // white shape.
            override fun onPageSelected(position: Int) {
                for ((index, i) in dotsList.withIndex()) {
                    if (index == position) {
                        dotsList[position].setBackgroundResource(R.drawable.bg_white_default_dots_shape)
                        continue
                    }
                    dotsList[index].setBackgroundResource(R.drawable.bg_white_dots_shape)
                }
            }

        })
    }
}
