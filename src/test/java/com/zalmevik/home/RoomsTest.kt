/*
 * Checks rooms end to end, through MainActivity's device tab, RoomManagerActivity,
 * AddRoomActivity, RoomSettingActivity and SelectRoomActivity, against what the home and device
 * services hold. Each test signs in a fresh account, so the room list starts with only "Default
 * room". roomManager and addRoom drive the screens, and tabs and underTab read the device tab.
 * inRoom reads the service directly, so it sees room membership without the UI. Changes made
 * through getHomeService() rather than through the UI are followed by idle() before anything reads
 * them.
 */
package com.zalmevik.home

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aylanetworks.aylasdk.setup.Appliances
import com.zalmevik.addDevice
import com.zalmevik.baseutils.view.tablayout.TabLayout
import com.zalmevik.device.activity.DeviceManagementActivity
import com.zalmevik.device.activity.SelectRoomActivity
import com.zalmevik.device.fragment.DeviceFragment
import com.zalmevik.device.manage.confirm
import com.zalmevik.device.manage.dialog
import com.zalmevik.device.manage.fromMe
import com.zalmevik.device.manage.main
import com.zalmevik.device.manage.names
import com.zalmevik.device.manage.press
import com.zalmevik.device.manage.pull
import com.zalmevik.device.manage.row
import com.zalmevik.device.manage.tap
import com.zalmevik.device.manage.texts
import com.zalmevik.device.manage.toast
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import com.zalmevik.home.activity.AddRoomActivity
import com.zalmevik.home.activity.RoomManagerActivity
import com.zalmevik.home.activity.RoomSettingActivity
import com.zalmevik.idle
import com.zalmevik.newAccount
import com.zalmevik.next
import com.zalmevik.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 7: the room list, adding, renaming and deleting rooms, and the device tab's room tabs. */
@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    /**
     * Labels come back in tab order, and "All devices" comes first. idle() runs first, so tabs
     * added or renamed on other screens are present.
     */
    private fun MainActivity.tabs(): List<String> {
        idle()
        val tabs = findViewById<TabLayout>(R.id.tb_device)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    /** The device names the device tab lists under this room's tab. */
    private fun MainActivity.underTab(room: String): List<String> {
        val tabs = findViewById<TabLayout>(R.id.tb_device)
        // The tab is found by its label, so the room must already have a tab; its index in tabs()
        // is the one tapped.
        tap(tabs.getTabAt(tabs().indexOf(room))!!.view)
        // single() needs exactly one attached DeviceFragment. The page read is the adapter's
        // current fragment after the tap, so the tap must come first.
        val page = supportFragmentManager.fragments.filterIsInstance<DeviceFragment>().single().deviceFragmentAdapter.currentFragment!!
        // The page's list is pulled before it is read, so the names reflect the rooms' devices as
        // they are now.
        pull(page.requireView().findViewById(R.id.device_list_srl))
        return page.requireView().findViewById<RecyclerView>(R.id.rv_device).names(R.id.tv_device_name)
    }

    private fun roomManager(main: MainActivity): RoomManagerActivity {
        tap(main.findViewById(R.id.iv_device_manage))
        // Expects the manage icon to start RoomManagerActivity; the cast fails if it starts
        // anything else.
        return next(main) as RoomManagerActivity
    }

    private fun addRoom(rooms: RoomManagerActivity, name: String?): AddRoomActivity {
        tap(rooms.findViewById(R.id.base_title_right))
        val add = next(rooms) as AddRoomActivity
        val grid = add.findViewById<ViewGroup>(R.id.fl_add_home)
        // With a null name the first preset in the grid is chosen instead of typing one.
        if (name == null) tap(grid.getChildAt(0)) else add.findViewById<EditText>(R.id.et_add_home).setText(name)
        idle()
        // Save is tapped only when enabled. A blank name therefore leaves the screen open without
        // a tap, and callers tell the cases apart by isFinishing and the toast.
        if (add.findViewById<View>(R.id.base_title_right).isEnabled) tap(add.findViewById(R.id.base_title_right))
        return add
    }

    /**
     * Returns device ids, not names. It stays empty if the service never reports success.
     */
    private fun inRoom(roomId: String): List<String> {
        var list = emptyList<DeviceBean>()
        // The success callback fills list; idle() lets it run before the ids are returned.
        deviceService.getDeviceListInRoom(roomId) { success { list = it } }
        idle()
        return list.map { it.devId }
    }

    @Test
    fun listAddAndTabs() {
        signIn(newAccount())
        val main = main()
        val rooms = roomManager(main)
        val list = rooms.findViewById<RecyclerView>(R.id.rv_room_manage)
        assertEquals(listOf("Default room"), list.names(R.id.tv_room_name))
        // Attic is saved through the service, not the screen. The open list only shows it after
        // the pull below.
        getHomeService().saveRoom(RoomBean("", "Attic")) {}
        idle()
        pull(rooms.findViewById<SwipeRefreshLayout>(R.id.srl))
        assertEquals(listOf("Default room", "Attic"), list.names(R.id.tv_room_name))

        val preset = addRoom(rooms, null)
        // The preset's label is read back from the first cell's first child, so the test needs no
        // copy of the preset texts.
        val presetName = (preset.findViewById<ViewGroup>(R.id.fl_add_home).getChildAt(0) as ViewGroup).getChildAt(0).let { (it as TextView).text.toString() }
        assertTrue(preset.isFinishing)
        assertEquals(listOf("Default room", "Attic", presetName), list.names(R.id.tv_room_name))
        addRoom(rooms, "Garage").also { assertTrue(it.isFinishing) }
        // New rooms join the device tab at the end, in the order they were added; takeLast(2)
        // skips the earlier tabs.
        assertEquals(listOf(presetName, "Garage"), main.tabs().takeLast(2))

        // Too short, already there, or left empty: the room is not saved.
        val short = addRoom(rooms, "G")
        assertEquals(short.getString(R.string.room_name_rule), toast())
        val again = addRoom(rooms, "Garage")
        assertEquals(again.getString(R.string.room_is_exist), toast())
        val empty = addRoom(rooms, "   ")
        assertFalse(empty.findViewById<View>(R.id.base_title_right).isEnabled)
        assertFalse(short.isFinishing || again.isFinishing || empty.isFinishing)
        // Still four rooms (Default room, Attic, the preset and Garage): none of the three
        // rejected names was saved.
        assertEquals(4, list.names(R.id.tv_room_name).size)
        // A room added here and then renamed keeps its place in the list and on the device tab.
        tap(list.row("Garage").findViewById(R.id.ll_room_manage))
        val setting = next(rooms) as RoomSettingActivity
        tap(setting.findViewById(R.id.rl_room_setting_name))
        dialog().findViewById<EditText>(R.id.et_content).setText("Workshop")
        confirm()
        // The renamed room keeps its fourth place, and its tab keeps its last place.
        assertEquals(listOf("Default room", "Attic", presetName, "Workshop"), list.names(R.id.tv_room_name))
        assertEquals(listOf(presetName, "Workshop"), main.tabs().takeLast(2))
    }

    @Test
    fun settingsRenameAndDelete() {
        // Both appliances are made available before addDevice is called for them.
        Appliances.inRange = listOf("Smart-1", "Smart-21")
        signIn(newAccount())
        val ac = addDevice("Smart-1")
        val dryer = addDevice("Smart-21")
        var roomId = ""
        // roomId is set by the success callback, and the idle() below lets that happen before
        // setDeviceRoom uses it.
        getHomeService().saveRoom(RoomBean("", "Kitchen")) { success { roomId = it } }
        idle()
        // Only ac moves to Kitchen; the dryer stays in the default room.
        getHomeService().setDeviceRoom("", "", ac.devId, roomId) {}
        idle()
        val main = main()
        val rooms = roomManager(main)
        val list = rooms.findViewById<RecyclerView>(R.id.rv_room_manage)

        tap(list.row("Kitchen").findViewById(R.id.ll_room_manage))
        val setting = next(rooms) as RoomSettingActivity
        idle()
        assertEquals("Kitchen", setting.findViewById<TextView>(R.id.tv_room_setting_name).text.toString())
        assertTrue(texts(setting.findViewById(R.id.rv_room_setting_device)).contains(ac.devNickName))
        // One row, because only ac was moved here.
        assertEquals(1, setting.findViewById<RecyclerView>(R.id.rv_room_setting_device).childCount)
        tap(setting.findViewById(R.id.rl_room_setting_name))
        dialog().findViewById<EditText>(R.id.et_content).setText("Pantry")
        confirm()
        assertEquals("Pantry", setting.findViewById<TextView>(R.id.tv_room_setting_name).text.toString())
        assertEquals(listOf("Default room", "Pantry"), list.names(R.id.tv_room_name))
        assertEquals(listOf("All devices", "Default room", "Pantry"), main.tabs())

        // The default room can't be deleted; another one goes, and its devices are in no room.
        val shown = dialog()
        press(list.row("Default room").findViewById(R.id.ll_room_manage))
        assertTrue(shown === dialog())
        // Cancel closes the dialog with nothing deleted.
        press(list.row("Pantry").findViewById(R.id.ll_room_manage))
        tap(dialog().findViewById(R.id.tv_negative))
        // Tapping tv_negative closes the dialog, and the list below is unchanged.
        assertFalse(dialog().isShowing)
        assertEquals(listOf("Default room", "Pantry"), list.names(R.id.tv_room_name))
        press(list.row("Pantry").findViewById(R.id.ll_room_manage))
        confirm()
        assertEquals(listOf("Default room"), list.names(R.id.tv_room_name))
        assertEquals(listOf("All devices", "Default room"), main.tabs())
        // After Pantry's deletion, ac, which was in it, is listed in room "1" together with the
        // dryer. Sets are compared because the order is not checked.
        assertEquals(setOf(ac.devId, dryer.devId), inRoom("1").toSet())
        // Both devices are listed in the default room, on its settings page and under its tab.
        tap(list.row("Default room").findViewById(R.id.ll_room_manage))
        val defaultRoom = next(rooms) as RoomSettingActivity
        idle()
        assertEquals(2, defaultRoom.findViewById<RecyclerView>(R.id.rv_room_setting_device).childCount)
        // Compared as a set, because the order under the tab is not asserted.
        assertEquals(setOf(ac.devNickName, dryer.devNickName), main.underTab("Default room").toSet())
    }

    @Test
    fun deviceMovedInItsSettingsIsUnderItsRoomTab() {
        Appliances.inRange = listOf("Smart-1", "Smart-21")
        signIn(newAccount())
        val ac = addDevice("Smart-1")
        addDevice("Smart-21")
        getHomeService().saveRoom(RoomBean("", "Bedroom")) {}
        idle()
        val main = main()
        // Bedroom exists but has no devices before the move.
        assertEquals(emptyList<String>(), main.underTab("Bedroom"))
        val management = fromMe(main, R.id.rl_me_device) as DeviceManagementActivity
        tap(management.findViewById<RecyclerView>(R.id.ll_device_list).row(ac.devNickName))
        val settings = next(management)
        tap(settings.findViewById(R.id.ll_device_site))
        val select = next(settings) as SelectRoomActivity
        tap(select.findViewById<RecyclerView>(R.id.rv_room).row("Bedroom"))
        // Confirming the choice finishes SelectRoomActivity, and the settings screen shows the new
        // room.
        tap(select.findViewById(R.id.base_title_right))
        assertTrue(select.isFinishing)
        assertEquals("Bedroom", settings.findViewById<TextView>(R.id.tv_room).text.toString())
        // The device tab is selected on main before underTab taps its room tabs.
        tap(main.findViewById(R.id.tv_tab_device))
        assertEquals(listOf(ac.devNickName), main.underTab("Bedroom"))
        // And back to the default room.
        tap(settings.findViewById(R.id.ll_device_site))
        val back = next(settings) as SelectRoomActivity
        tap(back.findViewById<RecyclerView>(R.id.rv_room).row("Default room"))
        tap(back.findViewById(R.id.base_title_right))
        assertEquals("Default room", settings.findViewById<TextView>(R.id.tv_room).text.toString())
        assertEquals(emptyList<String>(), main.underTab("Bedroom"))
        // contains rather than equality, because the dryer is in the default room too.
        assertTrue(main.underTab("Default room").contains(ac.devNickName))
    }
}
