/*
 * Lets the user pick the app language from MultilingualAdapter's list. The save button in the
 * title bar stores the first selected item's languageType and applies it through
 * MultiLanguageUtil. It then reopens App_MainActivity in a fresh task, so every screen is rebuilt
 * in the new language.
 */
package com.zalmevik.hismartinternational.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.Nil
import com.zalmevik.baseutils.util.MultiLanguageUtil
import com.zalmevik.baseutils.util.languageType
import com.zalmevik.hismartinternational.R
import com.zalmevik.hismartinternational.adapter.MultilingualAdapter
import pers.victor.dramelor.SmartPath

class MultilingualActivity : BaseActivity<Nil>() {

    private lateinit var adapter: MultilingualAdapter

    override fun bindLayout(): Int {
        return R.layout.activity_multilingual
    }

    override fun initWidgets() {
        setTitleBarText(R.string.language_selection)
        setTitleBarRight(R.drawable.ic_save)
        // initView must run before the click handler can fire, because the handler reads the
        // lateinit adapter.
        initView()
        setTitleBarRightClick {
            val data = adapter.getData()
            // Only the first selected entry counts. If none is selected, languageType is left
            // unchanged, but the app still restarts.
            for (i in 0 until data.size) {
                if (data[i].isSelected) {
                    languageType = data[i].languageType
                    MultiLanguageUtil.setConfiguration()
                    break
                }
            }
            // NEW_TASK together with CLEAR_TASK discards the whole back stack, so no screen
            // survives in the old language.
            SmartPath.from(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .toPath("App_MainActivity")
                .go()
        }
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.rv_multilingual).layoutManager = LinearLayoutManager(this)
        adapter = MultilingualAdapter()
        findViewById<RecyclerView>(R.id.rv_multilingual).adapter = adapter
    }

    override fun setListeners() {
    }

    override fun onWidgetsClick(v: View) {
    }
}
