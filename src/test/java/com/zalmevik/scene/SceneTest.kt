/*
 * Exercises the app's smart tab end to end under Robolectric: each test starts from a fresh
 * account with two devices, opens MainActivity on the smart tab, and drives the scene and
 * automation screens by clicking views and list rows. Each test then checks what the screens show
 * and what the cloud holds. Small helpers carry the flow. tap and choose click a view or row and
 * then call idle(), popup sets the wheel of the latest popup window, and pickFor completes a
 * screen started for a result and hands its result back. newScene opens the action editor and save
 * closes it and resumes the main screen. The static AddActionActivity.sceneBean is shared by all
 * these screens, so it is reset before every test.
 */
package com.zalmevik.scene

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.setup.Appliances
import com.zalmevik.*
import com.zalmevik.baseutils.view.WheelView
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.hismartsdk.aylacloud.HiSmartSdkImpl
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.sceneService
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.scene.bean.SceneBean
import com.zalmevik.scene.activity.AddActionActivity
import com.zalmevik.scene.fragment.SmartFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Scenes and automations through the smart tab, signed in with two devices added. */
@RunWith(RobolectricTestRunner::class)
class SceneTest {
    /**
     * Controller of the main screen; back() pauses and resumes it and refresh() reaches its
     * fragment manager.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * The smart tab's list, read through row() and shown().
     */
    private lateinit var list: RecyclerView
    /**
     * The first device added, kept so props() and the cloud lookups by devId can find it again.
     */
    private lateinit var ac: DeviceBean

    /**
     * Steps run in this order: the appliance names, whose entries match the two addDevice calls
     * below, then the scene draft, then the account and both devices, and only then MainActivity,
     * so the activity is created after both devices exist.
     */
    @Before
    fun signedInWithTwoDevices() {
        Appliances.inRange = listOf("Smart-1", "Smart-56")
        // Reset for every test because the field is static; without it a condition left by an
        // earlier test would make the later sceneTrigCondition.single() calls fail.
        AddActionActivity.sceneBean = SceneBean()  // as the finished scene screens' onDestroy leaves it
        signIn(newAccount())
        ac = addDevice("Smart-1")
        addDevice("Smart-56")
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().tap(R.id.tv_tab_smart)
        list = main.get().findViewById(R.id.rv_smart_fg)
    }

    /**
     * Collects visible, non-blank texts depth-first in child order. A view that is not VISIBLE
     * drops its whole subtree, so a GONE button's label is never listed, and image views add
     * nothing. For an empty list this yields ["No automations yet", "Add automation"].
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns performClick's Boolean; idle() is called after every click.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * measure(0, 0) passes UNSPECIFIED specs, and the forced layout to 1080 by 6000 px attaches
     * the rows, since a RecyclerView that has not been laid out has no child views. getChildAt(i)
     * is the i-th attached row, which equals adapter position i only while the list is not
     * scrolled.
     */
    private fun RecyclerView.row(i: Int): View = apply { measure(0, 0); layout(0, 0, 1080, 6000) }.getChildAt(i)
    private fun RecyclerView.tap(i: Int) = row(i).performClick().also { idle() }
    /**
     * Looks up rv_choose again before each tap, so choose(2, 0) taps row 2 and then row 0 of
     * whatever list the screen shows after that first tap.
     */
    private fun Activity.choose(vararg rows: Int) = rows.forEach { findViewById<RecyclerView>(R.id.rv_choose).tap(it) }
    /**
     * Pausing and resuming MainActivity runs its onPause and onResume as when a screen above it
     * finishes; the tests use this to see the list after a save, rename or delete.
     */
    private fun back() = main.pause().resume().also { idle() }
    /**
     * Calls the fragment's pull-to-refresh callback directly, with no swipe; the cast fails if no
     * fragment is tagged "smart".
     */
    private fun refresh() = (main.get().supportFragmentManager.findFragmentByTag("smart") as SmartFragment).onRefresh().also { idle() }
    private fun shown() = texts(list)

    /** Picks the wheel row of the popup that shows now and confirms it. */
    private fun popup(index: Int) {
        // The most recently shown popup, so this must follow the tap that opened it.
        val view = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        // Takes a row index, not a value; callers subtract the wheel's first value, as in 26 - 16.
        view.findViewById<WheelView>(R.id.wheelView).selectedIndex = index
        view.findViewById<View>(R.id.tv_confirm_temperature_pop).performClick(); idle()
    }

    /** A screen started for a result: picks its row i and hands the result back. */
    private fun pickFor(from: Activity, i: Int) {
        // Peeked rather than taken, so the request intent is still at hand after next(from);
        // receiveResult uses that intent to find the request code.
        val request = shadowOf(from).peekNextStartedActivityForResult()
        val screen = next(from)
        // The repeat screen lists its rows in rv_repeat; every other picker here uses
        // rv_select_action.
        screen.findViewById<RecyclerView>(if (screen.javaClass.simpleName == "RepeatActivity") R.id.rv_repeat else R.id.rv_select_action).tap(i)
        // Delivers the picker's result code and intent to from's onActivityResult.
        shadowOf(from).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent); idle()
    }

    /**
     * Goes through the add screen (name, icon row 4, next) but builds AddActionActivity itself
     * from the intent that screen started, so the test owns the controller. save() needs it to
     * destroy the screen, and a test needs it to deliver newIntent.
     */
    private fun newScene(name: String): ActivityController<out Activity> {
        main.get().tap(R.id.iv_add_action_smart)
        val add = next(main.get())
        add.findViewById<TextView>(R.id.et_add_scene).text = name
        add.findViewById<RecyclerView>(R.id.rv_add_automation_select_icon).tap(4)
        add.tap(R.id.btn_add_scene_next)
        val intent = shadowOf(add).nextStartedActivity
        return Robolectric.buildActivity(AddActionActivity::class.java, intent).setup()
    }

    /**
     * Robolectric does not destroy a finishing activity by itself, so destroy() is called here
     * before back() resumes the main screen.
     */
    private fun save(action: ActivityController<out Activity>) {
        action.get().tap(R.id.base_title_right)
        assertTrue(action.get().isFinishing)
        action.destroy()
        back()
    }

    /**
     * Returns after idle(); the list holds only what the success callback added by then, so it
     * stays empty if the request fails.
     */
    private fun cloudScenes(): List<SceneBean> = ArrayList<SceneBean>().also { l -> sceneService.getSceneList(true) { success { l.addAll(it) } }; idle() }
    /**
     * first throws if the device list no longer contains d.
     */
    private fun props(d: DeviceBean): Map<String, Any> = HashMap<String, Any>().also { m ->
        deviceService.getDeviceList { success { m.putAll(it.first { x -> x.devId == d.devId }.devicePropList) } }; idle()
    }

    @Test
    fun manualSceneIsCreatedListedAndRun() {
        // With no scenes the list shows only the empty-state row.
        assertEquals(listOf("No automations yet", "Add automation"), shown())
        list.row(0).findViewById<View>(R.id.btn_add_automation).performClick(); idle()
        // The empty-state button starts AddSceneActivity, compared by its short class name.
        assertEquals("AddSceneActivity", shadowOf(main.get()).nextStartedActivity.component!!.shortClassName.substringAfterLast('.'))

        val action = newScene("Morning")
        val screen = action.get()
        // Saving before any action is added shows a toast and leaves the screen open.
        screen.tap(R.id.base_title_right)
        assertEquals(screen.getString(R.string.please_add_action), ShadowToast.getTextOfLatestToast())
        screen.tap(R.id.iv_add_action)
        screen.choose(0)                                   // the air conditioner: power, mode, wind, temperature
        screen.choose(0); pickFor(screen, 1)               // power: on
        screen.choose(1); pickFor(screen, 1)               // mode: heating
        screen.choose(3); popup(8)                         // set temperature 16 + 8 = 24 °C
        screen.tap(R.id.btn_choose_confirm)
        // Each action row lists the device name and then the chosen value.
        assertEquals(listOf("AirConditioner", "On", "AirConditioner", "Heat", "AirConditioner", "Temperature 24"),
            texts(screen.findViewById(R.id.rv_action)))
        save(action)
        assertEquals(listOf("Morning", "· Run manually"), shown())

        // Run: the actions reach the device; a second tap within 10 s is refused.
        list.row(0).findViewById<View>(R.id.tv_scene_execution_item).performClick(); idle()
        // Only the three written properties are compared, as the device has others; power and mode
        // 1 match the "On" and "Heat" picks.
        assertEquals(mapOf("t_power" to 1, "t_work_mode" to 1, "t_temp" to 24), props(ac).filterKeys { it in setOf("t_power", "t_work_mode", "t_temp") })
        list.row(0).findViewById<View>(R.id.tv_scene_execution_item).performClick(); idle()
        assertEquals(screen.getString(R.string.execute_again_hint), ShadowToast.getTextOfLatestToast())
        idleFor(10000)
        // Pull to refresh after the device went offline: running shows the offline dialog instead.
        Appliances.setOnline(ac.devId, false)
        refresh()
        list.row(0).findViewById<View>(R.id.tv_scene_execution_item).performClick(); idle()
        assertEquals(listOf("AirConditioner is offline or turned off.", "OK"), texts(ShadowDialog.getLatestDialog().window!!.decorView))
        // A scene of online devices shows it is running, whichever row had the offline device.
        val evening = newScene("Evening")
        evening.get().tap(R.id.iv_add_action)
        // Device row 1, the second device, then its first property and value row 1; only the
        // device still online is used.
        evening.get().choose(1, 0); pickFor(evening.get(), 1)
        evening.get().tap(R.id.btn_choose_confirm)
        save(evening)
        // Kept as a function and called again after the click, because the rows may be rebound.
        // The "Evening" row is searched among the first two rows instead of relying on list order.
        fun eveningRun() = (0..1).map { list.row(it) }.first { "Evening" in texts(it) }.findViewById<ImageView>(R.id.tv_scene_execution_item)
        eveningRun().performClick(); idle()
        assertEquals(R.drawable.ic_execute, shadowOf(eveningRun().drawable).createdFromResId)
        // A pull that fails stops its spinner.
        val srl = main.get().findViewById<SwipeRefreshLayout>(R.id.srl_smart).apply { isRefreshing = true }
        // The cloud drops this access token, so the refresh's requests are refused.
        AylaCloud.logout(HiSmartSdkImpl.session!!.accessToken)
        refresh()
        assertFalse(srl.isRefreshing)
    }

    @Test
    fun automationIsCreatedSwitchedEditedAndDeleted() {
        val action = newScene("Hot day")
        val screen = action.get()
        // Condition: the air conditioner's room temperature higher than 26 °C, from the popup.
        screen.tap(R.id.rl_condition)
        // Row 2 of the condition kinds, then device row 0, whose offered properties are checked
        // next.
        screen.choose(2, 0)
        assertEquals(listOf("Power", "Temperature"), texts(screen.findViewById(R.id.rv_choose)))
        screen.choose(1)
        val condition = next(screen)
        condition.findViewById<RecyclerView>(R.id.rv_select_action).tap(0)
        // The °C wheel starts at 16, so index 10 is 26 °C.
        popup(26 - 16)
        // The condition screen returns by starting AddActionActivity again, not by a result, so
        // the intent is fed to the existing controller through newIntent.
        val back = shadowOf(condition).nextStartedActivity
        assertEquals(AddActionActivity::class.java.name, back.component!!.className)
        action.newIntent(back); idle()
        AddActionActivity.sceneBean.sceneTrigCondition.single().run {
            assertEquals(listOf("f_temp_in", "5", "26"), listOf(statusValue, operateType, "$statusParamValue"))
        }
        assertEquals("AirConditioner Temperature>26°C", screen.findViewById<TextView>(R.id.tv_condition_content).text.toString())
        // Time 07:30 and repeat on working days; then an action on the other device.
        screen.tap(R.id.rl_time); popup(7 * 12 + 6)
        screen.tap(R.id.rl_repeat); pickFor(screen, 2)
        assertEquals(listOf("07:30", "Weekdays"), listOf(R.id.tv_time_content, R.id.tv_repeat_content).map { screen.findViewById<TextView>(it).text.toString() })
        screen.tap(R.id.iv_add_action)
        screen.choose(1, 0); pickFor(screen, 1)
        screen.tap(R.id.btn_choose_confirm)
        save(action)
        // Automations are listed as "Auto" rather than run manually.
        assertEquals(listOf("Hot day", "Auto"), shown())
        // The device has not reported the trigger's property yet: switching on still works.
        AylaCloud.device(ac.devId)!!.props.remove("f_temp_in")
        refresh()
        val switch = list.row(0).findViewById<View>(R.id.switch_display_scene)
        // An automation row shows the switch and hides the run button.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(switch.visibility, list.row(0).findViewById<View>(R.id.tv_scene_execution_item).visibility))
        // The cloud keeps "2" while the automation is off; lines below show it turning to "1" when
        // switched on and back to "2" when off. Working days are stored as "2,3,4,5,6".
        cloudScenes().single().run { assertEquals(listOf("3", "3", "2,3,4,5,6", "07:30", "2"), listOf(sceneType, executionCycle, executionDate, executionTime, status)) }

        // Switch on from the list, then off from its settings; the cloud keeps the state.
        switch.performClick(); idle()
        assertEquals("1", cloudScenes().single().status)
        // The row is fetched again after the click instead of reusing switch, as the list may have
        // been rebound.
        assertTrue(list.row(0).findViewById<View>(R.id.switch_display_scene).isSelected)
        list.tap(0)
        val opened = next(main.get())
        opened.tap(R.id.tv_setting_automation)
        val settings = next(opened)
        assertTrue(settings.findViewById<View>(R.id.switch_display_scene_setting).isSelected)
        settings.tap(R.id.switch_display_scene_setting)
        assertEquals("2", cloudScenes().single().status)

        // Edit the name, then delete after confirming.
        settings.tap(R.id.rl_edit_setting_automation)
        val edit = next(settings)
        edit.findViewById<TextView>(R.id.et_add_scene).text = "Heat wave"
        edit.tap(R.id.btn_add_scene_next)
        // Saving the new name finishes the edit screen and both screens under it, returning
        // straight to the main screen.
        assertTrue(edit.isFinishing && settings.isFinishing && opened.isFinishing)
        back()
        assertEquals(listOf("Heat wave", "Auto"), shown())
        list.tap(0)
        // Reopens the renamed automation and its settings, then deletes there after the dialog's
        // positive button.
        next(next(main.get()).apply { tap(R.id.tv_setting_automation) }).run {
            tap(R.id.rl_delete_setting_automation)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_positive).performClick(); idle()
            assertTrue(isFinishing)
        }
        back()
        assertEquals(listOf("No automations yet", "Add automation"), shown())
        assertTrue(cloudScenes().isEmpty())

        // With the device in °F the threshold is kept as picked and shown.
        AylaCloud.device(ac.devId)!!.props["t_temptype"] = 1
        val warm = newScene("Warm").get()
        warm.tap(R.id.rl_condition)
        // Same path as before plus row 1, the temperature property.
        warm.choose(2, 0, 1)
        next(warm).findViewById<RecyclerView>(R.id.rv_select_action).tap(0)
        popup(75 - 61)
        // The threshold is stored as picked, 75, not converted to °C.
        assertEquals(75, AddActionActivity.sceneBean.sceneTrigCondition.single().statusParamValue)
        assertTrue(AddActionActivity.sceneBean.sceneTrigCondition.single().content.endsWith("75°F"))

        // A dehumidifier's automatic mode is offered under its own name.
        Appliances.inRange = listOf("Smart-21")
        addDevice("Smart-21")
        val dry = newScene("Dry").get()
        dry.tap(R.id.rl_condition)
        dry.choose(2)
        val devices = dry.findViewById<RecyclerView>(R.id.rv_choose)
        // The dehumidifier's row is searched by its text because its position among three devices
        // is not fixed; then property row 1 is picked.
        dry.choose((0 until devices.adapter!!.itemCount).first { "Dehumidifier" in texts(devices.row(it)) }, 1)
        // The mode picker's first option uses the Automaticity string.
        assertEquals(dry.getString(R.string.Automaticity), texts(next(dry).findViewById(R.id.rv_select_action)).first())
    }
}
