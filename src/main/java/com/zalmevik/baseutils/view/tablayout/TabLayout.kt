/*
 * Builds one tab per page title of the ViewPager's adapter and keeps the selected tab, the page
 * and the underline in step. setupWithViewPager hooks a page-change listener and a data-set
 * observer. Adapter changes rebuild the tabs through populate, page scrolls move the underline
 * through setScrollPosition, and page selection recolors the tabs and notifies listeners through
 * select. Tapping a tab sets the pager's page, which comes back as onPageSelected. onDraw paints
 * the underline from scrollOffset, a fractional tab index.
 */
package com.zalmevik.baseutils.view.tablayout

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalmevik.base.R

/**
 * A scrollable row of tabs linked to a ViewPager: one tab per page title, the selected tab in
 * blue with an underline; tapping a tab shows its page.
 */
class TabLayout(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

    /**
     * Unselected is sent before selected; selecting the current tab again sends only reselected.
     */
    interface OnTabSelectedListener {
        fun onTabSelected(tab: Tab?)
        fun onTabUnselected(tab: Tab?)
        fun onTabReselected(tab: Tab?)
    }

    /** Like a platform tab: a tap selects the tab even when a caller sets its own listener. */
    private class TabView(context: Context, private val onTap: () -> Unit) : TextView(context) {
        /**
         * super.performClick runs any click listener a caller set, onTap always runs after it, and
         * true marks the tap as handled.
         */
        override fun performClick(): Boolean {
            super.performClick()
            onTap()
            return true
        }
    }

    /**
     * position is the page index the tab was built for; populate replaces every Tab rather than
     * updating it.
     */
    class Tab internal constructor(val position: Int, private var mView: TextView) {
        val text: CharSequence get() = mView.text
        val view: View get() = mView
    }

    private val strip = LinearLayout(context)
    private val tabs = ArrayList<Tab>()
    private val listeners = ArrayList<OnTabSelectedListener>()
    private val indicator = Paint().apply { color = context.getColor(R.color.blue_default) }
    private var pager: ViewPager? = null
    private var pagerAdapter: PagerAdapter? = null
    /**
     * -1 means no tab is selected; populate resets it so the first select after a rebuild is never
     * taken as a reselection.
     */
    private var selected = -1
    /**
     * Tab index plus the fraction toward the next tab, e.g. 2.25 is a quarter of the way from tab
     * 2 to tab 3.
     */
    private var scrollOffset = 0f

    private val observer = object : DataSetObserver() {
        override fun onChanged() = populate()
    }
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        // Scrolling moves only the underline; false leaves the text colors to onPageSelected.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) =
            setScrollPosition(position, positionOffset, false)

        override fun onPageSelected(position: Int) = select(position)
    }

    init {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        // Without this a ViewGroup skips onDraw and the underline would never be drawn.
        setWillNotDraw(false)
        addView(strip, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    val tabCount: Int get() = tabs.size

    fun getTabAt(index: Int): Tab? = tabs.getOrNull(index)

    fun addOnTabSelectedListener(listener: OnTabSelectedListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun setupWithViewPager(viewPager: ViewPager?) {
        // The old pager and adapter are unhooked first, so switching pagers or passing null leaves
        // no callbacks that rebuild this view.
        pager?.removeOnPageChangeListener(pageListener)
        pagerAdapter?.unregisterDataSetObserver(observer)
        pager = viewPager
        pagerAdapter = viewPager?.adapter
        viewPager?.addOnPageChangeListener(pageListener)
        pagerAdapter?.registerDataSetObserver(observer)
        populate()
    }

    private fun populate() {
        strip.removeAllViews()
        tabs.clear()
        // With no adapter the tabs stay empty and selected keeps its old value.
        val adapter = pagerAdapter ?: return
        for (i in 0 until adapter.count) {
            // The lambda captures i: on the current tab it reports a reselection, otherwise it
            // changes the pager's page, whose onPageSelected then calls select.
            val tv = TabView(context) { if (selected == i) notifyReselected() else pager?.currentItem = i }.apply {
                isClickable = true
                text = adapter.getPageTitle(i) ?: ""
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                val pad = (12 * resources.displayMetrics.density).toInt()
                setPadding(pad, 0, pad, 0)
            }
            strip.addView(tv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
            tabs.add(Tab(i, tv))
        }
        selected = -1
        // With zero pages select returns at once and nothing is selected.
        select(pager?.currentItem ?: 0)
    }

    /**
     * Listeners are copied first so one that adds or removes listeners inside the callback does
     * not disturb the loop.
     */
    private fun notifyReselected() = listeners.toList().forEach { it.onTabReselected(tabs.getOrNull(selected)) }

    private fun select(position: Int) {
        // Out-of-range positions, including every position when there are no tabs, are ignored.
        if (position !in tabs.indices) return
        if (position == selected) {
            notifyReselected()
            return
        }
        val old = selected
        selected = position
        tabs.forEachIndexed { i, tab ->
            (tab.view as TextView).setTextColor(context.getColor(if (i == position) R.color.blue_default else R.color.grey))
        }
        if (old >= 0) listeners.toList().forEach { it.onTabUnselected(tabs.getOrNull(old)) }
        listeners.toList().forEach { it.onTabSelected(tabs[position]) }
        setScrollPosition(position, 0f, true)
    }

    /** Moves the underline (and the scroll) to position + offset of the next tab. */
    fun setScrollPosition(position: Int, positionOffset: Float, updateSelectedText: Boolean) {
        if (position !in tabs.indices) return
        scrollOffset = position + positionOffset
        // Selects only when asked and the page sits still at offset 0; select calls back here with
        // position already equal to selected, so it does not loop.
        if (updateSelectedText && position != selected && positionOffset == 0f) select(position)
        val tab = strip.getChildAt(position) ?: return
        // Posted so the tab's left and width come from a finished layout; a tab at left 300, width
        // 100 in a 360-wide view scrolls to 300 + 50 - 180 = 170, and a result below 0 becomes 0.
        post { smoothScrollTo((tab.left + tab.width / 2 - width / 2).coerceAtLeast(0), 0) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val index = scrollOffset.toInt()
        val tab = strip.getChildAt(index) ?: return
        val next = strip.getChildAt(index + 1)
        val fraction = scrollOffset - index
        var left = tab.left.toFloat()
        var right = tab.right.toFloat()
        // Both edges slide linearly: tab 1 at 100..200 and tab 2 at 200..350 with fraction 0.5
        // give 150..275. On the last tab next is null and the line stays put.
        if (next != null && fraction > 0) {
            left += (next.left - tab.left) * fraction
            right += (next.right - tab.right) * fraction
        }
        // Two density-independent pixels tall, along the bottom edge.
        val h = 2 * resources.displayMetrics.density
        canvas.drawRect(left, height - h, right, height.toFloat(), indicator)
    }
}
