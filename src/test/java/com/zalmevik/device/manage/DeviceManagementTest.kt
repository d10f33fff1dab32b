/*
 * Drives the device management and device settings screens under Robolectric, as an account that
 * owns several devices and has one device shared to it by another account. The private helpers
 * read and change cloud state through deviceService and call idle() after each call so callbacks
 * have run before a result is read. sharedTo switches the signed-in account and switches back, so
 * it runs before the test adds its own devices. The tests open screens through the Screens.kt
 * helpers, act on rows and dialogs, and check both what the list shows and the device list the
 * service returns.
 */
package com.zalmevik.device.manage

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.setup.Appliances
import com.zalmevik.addDevice
import com.zalmevik.baseutils.util.hiddenDeviceList
import com.zalmevik.device.R
import com.zalmevik.device.activity.DeviceManagementActivity
import com.zalmevik.device.activity.DeviceSettingActivity
import com.zalmevik.hismartsdk.aylacloud.HiSmartSdkImpl
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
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

/** Issue 6, jobs 1 and 2: the device management screen and one device's settings. */
@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {
    /**
     * The list stays empty unless the callback reports success, so a failed load reads the same as
     * an account with no devices.
     */
    private fun devices(): List<DeviceBean> {
        var list = emptyList<DeviceBean>()
        deviceService.getDeviceList { success { list = it } }
        idle()
        return list
    }

    private fun rename(device: DeviceBean, name: String) {
        deviceService.updateDevice(device.wifiId, device.devId, name) {}
        idle()
        // The bean passed in is not fetched again, so its name is set here to match what was sent;
        // the update's own result is ignored.
        device.devNickName = name
    }

    /** The owner's device, shared to the returned account's owner; the caller is signed in as `me`. */
    private fun sharedTo(me: String): DeviceBean {
        // Sharing has to be done by the owner, so a second account is made and signed in; the
        // session goes back to `me` before returning, so the caller's later addDevice calls belong
        // to `me`.
        val friend = newAccount()
        signIn(friend)
        val theirs = addDevice("Smart-56")
        rename(theirs, "Their cooler")
        deviceService.shareDevice(theirs.devId, me) {}
        idle()
        signIn(me)
        return theirs
    }

    /** Deletions in edit mode end on a worker thread that waits for every answer. */
    private fun settle(screen: DeviceManagementActivity) {
        // Fifty rounds of idle plus a 20 ms sleep give the worker thread about a second to post
        // its answers; the last idle runs whatever those answers queued.
        repeat(50) { idle(); Thread.sleep(20) }
        idle()
    }

    @Test
    fun listRefreshOpenAndDelete() {
        // One entry for each device this test adds, Smart-1 twice because two own devices share
        // that type.
        Appliances.inRange = listOf("Smart-1", "Smart-21", "Smart-2", "Smart-1", "Smart-56")
        val me = newAccount()
        val theirs = sharedTo(me)
        // Device i is named "Mine i", so own[0] to own[3] line up with "Mine 0" to "Mine 3" in the
        // later id checks.
        val own = listOf("Smart-1", "Smart-21", "Smart-2", "Smart-1").mapIndexed { i, type -> addDevice(type).also { rename(it, "Mine $i") } }
        val screen = fromMe(main(), R.id.rl_me_device) as DeviceManagementActivity
        val list = screen.findViewById<RecyclerView>(R.id.ll_device_list)
        val srl = screen.findViewById<SwipeRefreshLayout>(R.id.srl)
        // Own devices come first in the order they were added; the shared device comes last, under
        // the name its owner gave it.
        assertEquals(listOf("Mine 0", "Mine 1", "Mine 2", "Mine 3", "Their cooler"), list.names(R.id.tv_device_name))
        assertFalse(srl.isRefreshing)

        // A room made elsewhere is known after a pull, and the device's settings open with it.
        var roomId = ""
        // The room is made through the service, not the screen, so the management screen learns of
        // it only after the pull; roomId stays empty if saveRoom fails.
        getHomeService().saveRoom(RoomBean("", "Study")) { success { roomId = it } }
        idle()
        getHomeService().setDeviceRoom("", "", own[0].devId, roomId) {}
        idle()
        pull(srl)
        assertFalse(srl.isRefreshing)
        // The settings screen must show the room that was set before the pull.
        tap(list.row("Mine 0"))
        val settings = next(screen) as DeviceSettingActivity
        assertEquals("Mine 0", settings.findViewById<TextView>(R.id.tv_device_name).text.toString())
        assertEquals("Study", settings.findViewById<TextView>(R.id.tv_room).text.toString())

        // Long press: the shared device is given back, an own one is unbound.
        press(list.row("Their cooler"))
        confirm()
        press(list.row("Mine 3"))
        confirm()
        assertEquals(listOf("Mine 0", "Mine 1", "Mine 2"), list.names(R.id.tv_device_name))
        // The service now returns only the three remaining own devices. The shared one left when
        // its share was given back, and Mine 3 left when it was unbound.
        assertEquals(listOf(own[0].devId, own[1].devId, own[2].devId), devices().map { it.devId })

        // Edit mode: one selected device asks once; select all with two or more asks twice.
        val edit = screen.findViewById<View>(R.id.base_title_right)
        val delete = screen.findViewById<View>(R.id.btn_delete)
        // The first tap on the title's right view turns on edit mode, so a row tap then selects
        // the row instead of opening it, and the delete button turns fully opaque (alpha 1).
        tap(edit)
        tap(list.row("Mine 1"))
        assertEquals(1f, delete.alpha)
        tap(delete)
        confirm()
        // The deletion ends on a worker thread, so a plain idle would read the list before it
        // changed.
        settle(screen)
        assertEquals(listOf("Mine 0", "Mine 2"), list.names(R.id.tv_device_name))
        // Once the deletion ends, edit mode is off and the delete button is hidden.
        assertEquals(View.GONE, delete.visibility)
        tap(edit)
        tap(edit)
        tap(delete)
        confirm()
        // The second confirmation, with delete_automation_content as its message, only comes when
        // two or more devices are selected; the first dialog alone does not delete.
        assertEquals(screen.getString(R.string.delete_automation_content), dialog().findViewById<TextView>(R.id.tv_message).text.toString())
        confirm()
        settle(screen)
        assertTrue(devices().isEmpty())
        // With no devices left, the empty-state view is shown.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty_device).visibility)
        // The shared device was given back earlier, so it must not show up again among the
        // devices.
        assertFalse(theirs.devId in devices().map { it.devId })
    }

    @Test
    fun settingsRenameHideDeleteAndSharedLocks() {
        Appliances.inRange = listOf("Smart-1", "Smart-21", "Smart-56")
        val me = newAccount()
        // The returned bean is not kept; the shared device is found by its name, "Their cooler".
        sharedTo(me)
        val a = addDevice("Smart-1").also { rename(it, "Hall AC") }
        addDevice("Smart-21").also { rename(it, "Dryer") }
        val mainScreen = main()
        val tab = mainScreen.findViewById<RecyclerView>(R.id.rv_device)
        // The main tab lists own and shared devices together; it is compared as a set because its
        // order is not checked.
        assertEquals(setOf("Hall AC", "Dryer", "Their cooler"), tab.names(R.id.tv_device_name).toSet())
        val screen = fromMe(mainScreen, R.id.rl_me_device) as DeviceManagementActivity
        val list = screen.findViewById<RecyclerView>(R.id.ll_device_list)

        tap(list.row("Hall AC"))
        val settings = next(screen) as DeviceSettingActivity
        tap(settings.findViewById(R.id.ll_device_name))
        dialog().findViewById<EditText>(R.id.et_content).setText("Bedroom AC")
        confirm()
        // The new name must reach the settings screen, the management list and the main tab
        // without any refresh.
        assertEquals("Bedroom AC", settings.findViewById<TextView>(R.id.tv_device_name).text.toString())
        assertTrue("Bedroom AC" in list.names(R.id.tv_device_name))
        assertTrue("Bedroom AC" in tab.names(R.id.tv_device_name))

        // Hidden: the device tab no longer lists it; shown again: it is back.
        val display = settings.findViewById<View>(R.id.switch_display)
        tap(display)
        // The switch writes the id to hiddenDeviceList at once, but the main tab drops the row
        // only after its own pull.
        assertTrue(a.devId in hiddenDeviceList)
        pull(mainScreen.findViewById(R.id.device_list_srl))
        assertFalse("Bedroom AC" in tab.names(R.id.tv_device_name))
        tap(display)
        pull(mainScreen.findViewById(R.id.device_list_srl))
        assertTrue("Bedroom AC" in tab.names(R.id.tv_device_name))

        tap(settings.findViewById(R.id.ll_delete_device))
        confirm()
        // Deleting from settings unbinds the device, finishes the screen and removes its row from
        // the management list.
        assertTrue(settings.isFinishing)
        assertFalse(a.devId in devices().map { it.devId })
        assertFalse("Bedroom AC" in list.names(R.id.tv_device_name))

        // A device shared to me whose share could not load: delete says it failed.
        tap(list.row("Their cooler"))
        // The logout comes between the row tap and the creation of the settings screen, so that
        // screen starts without a session; signing in again afterwards is still followed by a
        // failed delete.
        AylaCloud.logout(HiSmartSdkImpl.session!!.accessToken)
        val unloaded = next(screen)
        signIn(me)
        tap(unloaded.findViewById(R.id.ll_delete_device))
        confirm()
        assertEquals(unloaded.getString(R.string.delete_failure), toast())
        // A failed delete leaves the settings screen open.
        assertFalse(unloaded.isFinishing)

        // A device shared to me: rename and share are locked, delete gives the share back.
        tap(list.row("Their cooler"))
        val shared = next(screen) as DeviceSettingActivity
        // For a device shared to me, the rename and share rows are disabled and the lock icon is
        // shown.
        assertFalse(shared.findViewById<View>(R.id.ll_device_name).isEnabled)
        assertFalse(shared.findViewById<View>(R.id.ll_share_device).isEnabled)
        assertEquals(View.VISIBLE, shared.findViewById<View>(R.id.iv_lock2).visibility)
        tap(shared.findViewById(R.id.ll_delete_device))
        confirm()
        assertTrue(shared.isFinishing)
        // Only "Dryer" is left: the renamed Hall AC was unbound, and the shared device was given
        // back.
        assertEquals(listOf("Dryer"), devices().map { it.devNickName })
    }
}
