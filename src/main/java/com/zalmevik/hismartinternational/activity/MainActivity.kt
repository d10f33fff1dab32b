/*
 * Hosts three tab fragments in one container and switches between them by hiding and showing, so
 * each keeps its state while out of view. The chosen tab survives recreation through the saved
 * state, and fragments already restored by the system are found by tag rather than added twice.
 * initWidgets hands the SDK its token-refresh callback and subscribes to pushed messages; each
 * pushed message refreshes the "me" page's unread badge, and the subscription ends in onDestroy.
 */
package com.zalmevik.hismartinternational.activity

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.device.fragment.DeviceFragment
import com.zalmevik.hismartinternational.R
import com.zalmevik.hismartinternational.fragment.MeFragment
import com.zalmevik.hismartinternational.service.RefreshTokenCallback
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.baseutils.util.log
import com.zalmevik.hismartsdk.aylacloud.MessageServiceImpl
import com.zalmevik.hismartsdk.service.OnMessageReceivedListener
import com.zalmevik.scene.fragment.SmartFragment
import kotlinx.android.synthetic.main.activity_main.*

/**
 * 主页面（路由 "App_MainActivity"）：设备、智能、我的三个页签。页签用 add/hide/show 切换，
 * SmartFragment 只在 onHiddenChanged(false) 时加载。
 */
class MainActivity : BaseActivity<BasePresenter>() {

    // Tags match fragments by index: 0 device, 1 smart, 2 me.
    private val tags = arrayOf("device", "smart", "me")
    private lateinit var fragments: List<Fragment>
    private var current = 0
    private var lastBackTime = 0L
    private var msgListener: OnMessageReceivedListener? = null

    override fun bindLayout(): Int = R.layout.activity_main

    override fun useTitleBar(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved tab, or 0 on a fresh start.
        current = savedInstanceState?.getInt("tab") ?: 0
        val fm = supportFragmentManager
        // After recreation the fragment manager has restored the fragments, so reusing them by tag
        // avoids a second copy in the container.
        fragments = listOf(
            fm.findFragmentByTag(tags[0]) ?: DeviceFragment(),
            fm.findFragmentByTag(tags[1]) ?: SmartFragment(),
            fm.findFragmentByTag(tags[2]) ?: MeFragment()
        )
        // commitNow applies the transaction at once, so every fragment is added before selectTab
        // and any later switch.
        fm.beginTransaction().apply {
            fragments.forEachIndexed { index, fragment ->
                if (!fragment.isAdded) add(R.id.fl_main_content, fragment, tags[index])
                if (index == current) show(fragment) else hide(fragment)
            }
        }.commitNow()
        selectTab(current)
    }

    override fun initWidgets() {
        // Signed in from here on: the SDK renews an expired cloud session through this callback,
        // and pushed messages are received and counted for the "me" page.
        accountService.refreshToken(RefreshTokenCallback)
        // Where ObjectBox's native library can't load (JVMs on Arm), only the message jobs fail.
        runCatching {
            MessageServiceImpl.startFcm()
            msgListener = MessageServiceImpl.subscribePushMsg {
                // runOnUiThread moves the badge update onto the main thread; fragments[2] is a
                // MeFragment by the list's order.
                it.onBaseMessageReceived { runOnUiThread { (fragments[2] as MeFragment).refreshUnread() } }
            }
        }.onFailure { log("MainActivity", "messages unavailable: $it") }
    }

    override fun setListeners() {
        click(tv_tab_device, tv_tab_smart, tv_tab_me)
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            tv_tab_device -> switchTab(0)
            tv_tab_smart -> switchTab(1)
            tv_tab_me -> switchTab(2)
        }
    }

    private fun switchTab(index: Int) {
        // Tapping the open tab does nothing.
        if (index == current) return
        supportFragmentManager.beginTransaction()
            .hide(fragments[current])
            .show(fragments[index])
            .commitAllowingStateLoss()
        current = index
        selectTab(index)
    }

    private fun selectTab(index: Int) {
        // isSelected is true only for index and false for the other two labels.
        arrayOf(tv_tab_device, tv_tab_smart, tv_tab_me).forEachIndexed { i, tab -> tab.isSelected = i == index }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("tab", current)
    }

    override fun onBackPressed() {
        // A second back press within 2 s leaves the app; the first one only warns.
        if (System.currentTimeMillis() - lastBackTime < 2000) {
            // Moves the task to the back instead of finishing, so the activity and its fragments
            // stay alive.
            moveTaskToBack(true)
        } else {
            lastBackTime = System.currentTimeMillis()
            showToast(getString(R.string.press_again_to_exit))
        }
    }

    override fun onDestroy() {
        // Removes the same listener object that subscribePushMsg returned.
        msgListener?.let { MessageServiceImpl.unsubscribePushMsg(it) }
        super.onDestroy()
    }
}
