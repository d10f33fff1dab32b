/*
 * Fragment counterpart of BaseActivity. onCreateView inflates the subclass layout and, unless
 * useTitleBar() is false, stacks the shared title bar above it; onViewCreated then runs the hooks.
 * The loading dialog is made on first use from the host activity, and EventBus registration lasts
 * until onDestroy.
 */
package com.zalmevik.baseutils.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.zalmevik.base.R
import com.zalmevik.baseutils.view.TitleBar
import org.greenrobot.eventbus.EventBus

/**
 * Base of the tab and page fragments: the layout of bindLayout() (under the title bar when
 * useTitleBar()); once the view exists initWidgets(), setListeners() and then initData() run.
 */
abstract class BaseFragment : Fragment(), TitleBarHost {

    /**
     * Set in onAttach; since it is lateinit, reading it earlier throws.
     */
    lateinit var mContext: Context
    private var bar: TitleBar? = null
    final override val titleBar: TitleBar? get() = bar
    private var loading: LoadingDialog? = null

    abstract fun bindLayout(): Int
    open fun initData() {}
    abstract fun initWidgets()
    abstract fun setListeners()
    abstract fun onWidgetsClick(v: View)
    open fun useTitleBar(): Boolean = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val content = inflater.inflate(bindLayout(), container, false)
        // Without a title bar the inflated layout is the whole view and titleBar stays null.
        if (!useTitleBar()) return content
        val root = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        val bar = inflater.inflate(R.layout.base_title_bar, root, false) as TitleBar
        // Back goes to the host activity; nothing happens when the fragment is detached.
        bar.setLeftClick { activity?.onBackPressed() }
        this.bar = bar
        root.addView(bar)
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs once the view exists, with initData last, so data loading can use the widgets
        // already set up.
        initWidgets()
        setListeners()
        initData()
    }

    /** A tap on any of these views calls onWidgetsClick. */
    fun click(vararg views: View) {
        views.forEach { it.setOnClickListener { v -> onWidgetsClick(v) } }
    }

    fun showLoadingDialog(isCanceled: Boolean = true) {
        // Skipped when not attached. The dialog is built with the first host activity and reused
        // after that.
        val host = activity ?: return
        (loading ?: LoadingDialog(host).also { loading = it }).show(isCanceled)
    }

    fun dismissLoadingDialog() {
        loading?.dismiss()
    }

    /** Subscribes this fragment to EventBus until it is destroyed. */
    fun registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        loading?.dismiss()
        // Registration lasts the fragment's life, not its view's.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
