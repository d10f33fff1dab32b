/*
 * Shared helpers build a signed-in main screen with chosen appliances and read the device tab's
 * list, and the tests check that list: room tabs, hidden devices, pull to refresh, the empty
 * state, per-row power toggles, offline rows and drag ordering. Rows are always read by laying the
 * RecyclerView out at a fixed 1080 by 1800 size and taking its children, so each read reflects the
 * latest binding. mainWith returns device ids in the order the types were given, which the tests
 * use to tie ids to rows. The dragged order is checked on screen, in the saved devSort and again
 * on a freshly started MainActivity.
 */
package com.zalmevik.device

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.aylanetworks.aylasdk.AylaCloud
import com.google.gson.Gson
import com.aylanetworks.aylasdk.setup.Appliances
import com.zalmevik.addDevice
import com.zalmevik.baseutils.util.devSort
import com.zalmevik.baseutils.util.hiddenDeviceList
import com.zalmevik.device.activity.SelectDeviceTypeActivity
import com.zalmevik.device.fragment.DeviceFragment
import com.zalmevik.device.fragment.DeviceListFragment
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import com.zalmevik.home.activity.RoomManagerActivity
import com.zalmevik.idle
import com.zalmevik.newAccount
import com.zalmevik.signIn
import com.zalmevik.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Signs a new user in with these appliances bound and opens the main screen on its device tab. */
fun mainWith(vararg types: String): Pair<MainActivity, List<String>> {
    // inRange is set first, and ids keeps the order of types, so ids[i] is the device added for
    // types[i].
    Appliances.inRange = types.toList()
    signIn(newAccount())
    val ids = types.map { addDevice(it).devId }
    // idle() runs after the screen starts so its queued work is done before the screen is returned
    // with the ids.
    return start(MainActivity::class.java).also { idle() } to ids
}

/**
 * The cast throws if the fragment tagged "device" is missing or of another type.
 */
val MainActivity.deviceTab get() = supportFragmentManager.findFragmentByTag("device") as DeviceFragment

/** The list of the room tab now shown. */
fun MainActivity.shownList(): DeviceListFragment {
    idle()
    // idle() first, so a tab switch or reload has landed before the current page is taken; !!
    // throws if the adapter has none.
    return deviceTab.deviceFragmentAdapter.currentFragment!!
}

fun DeviceListFragment.rowViews(): List<View> {
    val rv = view!!.findViewById<RecyclerView>(R.id.rv_device)
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 1800)
    // Children without a name view are left out, so indexes count device rows only.
    return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View>(R.id.tv_device_name) != null }
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Each call lays the list out again, so the row is fresh after a state change; first throws if no
 * row has the name.
 */
fun DeviceListFragment.row(name: String) = rowViews().first { it.text(R.id.tv_device_name) == name }

/** "name|status" of each row. */
fun DeviceListFragment.rows() = rowViews().map { it.text(R.id.tv_device_name) + "|" + it.text(R.id.tv_device_status) }

@RunWith(RobolectricTestRunner::class)
class DeviceListTest {
    @Test
    fun listsByRoomHidesHiddenAndRefreshesOnPull() {
        val (main, ids) = mainWith("Smart-1", "Smart-21", "Smart-2")
        var kitchen = ""
        // The callback stores the new room's id; idle() runs before kitchen is used so it is set
        // by then.
        getHomeService().saveRoom(RoomBean(roomName = "Kitchen")) { success { kitchen = it } }
        idle()
        // ids[1] is the Smart-21 device, the Dehumidifier row.
        deviceService.addDeviceToRoom("", ids[1], kitchen) {}
        idle()
        // onResume is called directly so the tab reloads its rooms and shows the Kitchen tab.
        main.deviceTab.onResume()
        val all = main.shownList()
        val off = main.getString(R.string.turn_off)
        // Sorted, since the list order is not what is checked here.
        assertEquals(listOf("AirConditioner|$off", "Dehumidifier|$off", "Refrigerator1|Refrigerator  4°C\nFreezer  -18°C"), all.rows().sorted())
        val tabs = main.deviceTab.view!!.findViewById<com.zalmevik.baseutils.view.tablayout.TabLayout>(R.id.tb_device)
        assertEquals("Kitchen", tabs.getTabAt(tabs.tabCount - 1)!!.text)
        tabs.getTabAt(tabs.tabCount - 1)!!.view.performClick()
        assertEquals(listOf("Dehumidifier|$off"), main.shownList().rows())
        tabs.getTabAt(0)!!.view.performClick()
        // hidden on another screen: the pull reloads without it
        hiddenDeviceList = "[\"${ids[0]}\"]"
        val srl = all.view as SwipeRefreshLayout
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        // ids[0], the AirConditioner, is gone after the reload.
        assertEquals(listOf("Dehumidifier", "Refrigerator1"), all.rows().map { it.substringBefore('|') }.sorted())
        assertTrue(!srl.isRefreshing)
        main.deviceTab.view!!.findViewById<View>(R.id.iv_device_manage).performClick()
        assertEquals(RoomManagerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyListOffersAddingADevice() {
        val (main, _) = mainWith()
        val list = main.shownList()
        // Called only to lay the list out before its empty text is read.
        list.rowViews()
        assertEquals(main.getString(R.string.no_device), list.view!!.findViewById<TextView>(R.id.tv_describe).text)
        list.view!!.findViewById<View>(R.id.btn_add_device).performClick()
        assertEquals(SelectDeviceTypeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun rowTogglePowerAndOfflineRow() {
        val (main, ids) = mainWith("Smart-1", "Smart-21")
        val list = main.shownList()
        list.row("AirConditioner").findViewById<View>(R.id.iv_device_toggle).performClick()
        idle()
        // The toggle writes t_power 1 to the cloud copy of the device.
        assertEquals(1, AylaCloud.device(ids[0])!!.props["t_power"])
        // Looked up again because the row is rebound after the change.
        val row = list.row("AirConditioner")
        assertTrue(row.findViewById<View>(R.id.iv_device_toggle).isSelected)
        assertEquals("Cool 24°C", row.text(R.id.tv_device_status))
        Appliances.setOnline(ids[1], false)
        idle()
        assertEquals(main.getString(R.string.offline), list.row("Dehumidifier").text(R.id.tv_device_status))
        // The offline row's power button switches nothing and says so.
        list.row("Dehumidifier").findViewById<View>(R.id.iv_device_toggle).performClick()
        idle()
        assertEquals(main.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast())
        // Only the AirConditioner's power changed; the offline Dehumidifier's stays 0.
        assertEquals(listOf(1, 0), ids.map { AylaCloud.device(it)!!.props["t_power"] })
        // Cleared so the next assertion only sees a toast from the row tap.
        ShadowToast.reset()
        list.row("Dehumidifier").performClick()
        assertEquals(main.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun draggedOrderIsKept() {
        val (main, ids) = mainWith("Smart-1", "Smart-21", "Smart-56")
        val list = main.shownList()
        val rv = list.view!!.findViewById<RecyclerView>(R.id.rv_device)
        val before = list.rows().map { it.substringBefore('|') }
        val first = list.rowViews()[0]
        val t = SystemClock.uptimeMillis()
        val x = first.width / 2f
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, first.height / 2f, 0))
        first.performLongClick()
        // Thirty moves 10 ms apart, each a tenth of a row lower: the last lands at 0.5 + 3 = 3.5
        // row heights, where the UP is sent.
        for (y in 1..30) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + y * 10, MotionEvent.ACTION_MOVE, x, first.height / 2f + y * first.height / 10f, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, first.height * 3.5f, 0))
        idle()
        // Only the first two rows trade places.
        val moved = listOf(before[1], before[0], before[2])
        assertEquals(moved, list.rows().map { it.substringBefore('|') })
        // devSort is a JSON array of device ids; sorting ids by their nickname's place in moved
        // gives the order expected there.
        assertEquals(ids.sortedBy { moved.indexOf(AylaCloud.device(it)!!.nickName) }, Gson().fromJson(devSort, List::class.java))
        main.finish()
        // A new MainActivity builds its list from the saved order.
        assertEquals(moved, start(MainActivity::class.java).shownList().rows().map { it.substringBefore('|') })
        // devices bound since then follow, in the order they came
        Appliances.inRange = listOf("Smart-2", "Smart-1")
        val added = listOf(addDevice("Smart-2"), addDevice("Smart-1")).map { AylaCloud.device(it.devId)!!.nickName }
        assertEquals(moved + added, start(MainActivity::class.java).shownList().rows().map { it.substringBefore('|') })
    }
}
