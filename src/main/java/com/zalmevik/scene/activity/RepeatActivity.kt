/*
 * Lets the user pick how a scene repeats and returns the label together with a cycle code and a
 * day list. repeatValue must be set before initWidgets, where it marks the matching label as
 * selected. A tap maps the row position through getData and finishes with result code 1.
 */
package com.zalmevik.scene.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.scene.R
import com.zalmevik.scene.adapter.RepeatAdapter
import com.zalmevik.scene.entity.RepeatEntity
import dramelor.module.appscene.DrameLor

class RepeatActivity : BaseActivity<BasePresenter>() {
    lateinit var repeatValue: String

    //选择的循环周期
    private var executionCycle = ""

    //具体的日期
    private var executionDate = ""

    override fun bindLayout(): Int = R.layout.activity_repeat

    override fun setListeners() {}

    override fun onWidgetsClick(v: View) {}

    /**
     * 1-仅执行一次:
     * executionCycle:2，executionDate不传
     * 2-全天
     * executionCycle:3，
     * executionDate:1,2,3,4,5,6,7
     * 3-工作日
     * executionCycle:3，
     * executionDate:2,3,4,5,6
     * 4-周末
     * executionCycle:3，
     * executionDate:1,7
     */
    val repeat : ArrayList<String>  by lazy {
        arrayListOf(
                getString(R.string.perform_once),
                getString(R.string.all_day),
                getString(R.string.working_day),
                getString(R.string.weekend))
    }

    private val list: MutableList<RepeatEntity> = ArrayList()

    override fun initWidgets() {
        DrameLor.inject(this)
        setTitleBarText(R.string.repeat)

        // Matches by label text, so a repeatValue equal to no label leaves every row unselected.
        repeat.forEach {
            list.add(RepeatEntity(it, it == repeatValue))
        }

        findViewById<RecyclerView>(R.id.rv_repeat).apply {
            layoutManager = LinearLayoutManager(this@RepeatActivity)
            adapter = RepeatAdapter(list).apply {
                setOnItemClickListener { adapter, view, position ->
                    list[position].isSelect = true
                    adapter.notifyDataSetChanged()
                    intent.apply {
                        // Must run before the putExtra calls below, which read the fields it sets.
                        getData(position)
                        putExtra("repeat", list.get(position).item)
                        putExtra("executionCycle",executionCycle)
                        putExtra("executionDate", executionDate)
                    }
                    setResult(1,intent)
                    finish()
                }
            }
        }
    }

    /**
     * Positions follow the order of repeat. Position 0 sets only the cycle, so executionDate goes
     * out as the empty string it started with: "perform once" gives cycle "2" and date "". A
     * position outside 0 to 3 changes neither field.
     */
    private fun getData(position: Int) {
        when (position) {
            0 -> executionCycle = "2"
            1 -> {
                executionCycle = "3"
                executionDate = "1,2,3,4,5,6,7"
            }
            2 -> {
                executionCycle = "3"
                executionDate = "2,3,4,5,6"
            }
            3 -> {
                executionCycle = "3"
                executionDate = "1,7"
            }
        }
    }
}
