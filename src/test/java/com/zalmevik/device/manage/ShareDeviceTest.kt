/*
 * Tests sharing a device by e-mail from its settings screen, and the two share lists that
 * ShareDeviceListActivity shows on separate tabs. The first test sends shares to different
 * addresses and checks the toast for each. It then checks that each side's row shows the owner's
 * device name, and that the receiver can open the device and send it a command. The second test
 * deletes shares in edit mode from both sides. It also checks that a recreated screen still works,
 * and that loads which fail after the screen is destroyed do no harm.
 */
package com.zalmevik.device.manage

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.setup.Appliances
import com.google.android.material.tabs.TabLayout
import com.zalmevik.addDevice
import com.zalmevik.device.R
import com.zalmevik.device.activity.DeviceControlActivity
import com.zalmevik.device.activity.DeviceManagementActivity
import com.zalmevik.device.activity.ShareDeviceActivity
import com.zalmevik.device.activity.ShareDeviceListActivity
import com.zalmevik.device.fragment.ReceiveShareListFragment
import com.zalmevik.device.fragment.ShareDeviceListFragment
import com.zalmevik.hismartsdk.aylacloud.HiSmartSdkImpl
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.ShareDevice
import com.zalmevik.idle
import com.zalmevik.newAccount
import com.zalmevik.next
import com.zalmevik.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Issue 6, jobs 3 and 4: sharing by e-mail, and the two share lists. */
@RunWith(RobolectricTestRunner::class)
class ShareDeviceTest {
    private fun received(): List<ShareDevice> {
        var list = emptyList<ShareDevice>()
        // The list stays empty unless the callback reports success.
        deviceService.getShareFromOthersDeviceList { success { list = it } }
        idle()
        return list
    }

    private fun ShareDeviceListActivity.list(page: Int): RecyclerView {
        // Page 1 is shown only after its tab is tapped. The fragment is then found by type, not
        // position, and its RecyclerView is returned.
        if (page == 1) tap(findViewById<TabLayout>(R.id.share_tl).getTabAt(1)!!.view)
        val type = if (page == 0) ShareDeviceListFragment::class.java else ReceiveShareListFragment::class.java
        return supportFragmentManager.fragments.first { type.isInstance(it) }.requireView().findViewById(R.id.share_device_rv)
    }

    private fun share(device: DeviceBean, email: String) {
        // The share's result is ignored; the tests check it afterwards through the lists.
        deviceService.shareDevice(device.devId, email) {}
        idle()
    }

    @Test
    fun shareByEmailThenOpenAndControlAsReceiver() {
        Appliances.inRange = listOf("Smart-1")
        val friend = newAccount()
        val me = newAccount()
        signIn(me)
        val device = addDevice("Smart-1")
        // This renames in the cloud only. The share rows later show "Hall AC", not the bean's old
        // name.
        deviceService.updateDevice(device.wifiId, device.devId, "Hall AC") {}
        idle()
        val main = main()
        val management = fromMe(main, R.id.rl_me_device) as DeviceManagementActivity
        // This account has only the one device, so single() fails if any other row shows.
        tap(management.findViewById<RecyclerView>(R.id.ll_device_list).rows().single())
        val settings = next(management)
        tap(settings.findViewById(R.id.ll_share_device))
        val screen = next(settings) as ShareDeviceActivity
        val email = screen.findViewById<EditText>(R.id.share_email_et)
        val button = screen.findViewById<View>(R.id.share_bt)
        // The button stays disabled while the e-mail field is empty.
        assertFalse(button.isEnabled)
        // Four attempts in order: a malformed address, which gets no dialog and so no confirm; an
        // unregistered address, made unique by nanoTime; the account's own address in upper case;
        // and the friend. Each attempt records the latest toast, so one that showed no toast would
        // repeat the one before.
        val said = listOf("not-an-email", "nobody.${System.nanoTime()}@example.com", me.uppercase(), friend).map {
            email.setText(it)
            tap(button)
            if (it != "not-an-email") confirm()
            toast()
        }
        assertEquals(listOf(R.string.incorrect_email_format, R.string.mailbox_unregistered,
            R.string.device_cannot_share_give_yourself, R.string.share_success).map { screen.getString(it) }, said)
        // Only the successful share moves on, to the device management screen.
        assertTrue(next(screen) is DeviceManagementActivity)
        tap(settings.findViewById(R.id.ll_share_device))
        (next(settings) as ShareDeviceActivity).run {
            findViewById<EditText>(R.id.share_email_et).setText(friend)
            tap(findViewById(R.id.share_bt))
            confirm()
        }
        // A second share of the same device to the same address is refused with share_repeat.
        assertEquals(screen.getString(R.string.share_repeat), toast())

        val mine = (fromMe(main, R.id.rl_me_share) as ShareDeviceListActivity).list(0)
        // Each side's row names the device as its owner named it.
        assertTrue(texts(mine.rows().single()).run { any { it.contains(friend) } && contains("Hall AC") })

        // The receiver sees it shared to them, opens it and works it.
        signIn(friend)
        val theirs = fromMe(main(), R.id.rl_me_share) as ShareDeviceListActivity
        val row = theirs.list(1).rows().single()
        assertTrue(texts(row).run { any { it.contains(me) } && contains("Hall AC") })
        tap(row)
        val control = next(theirs) as DeviceControlActivity
        // getCmd sends t_power 1 through the control screen; the value must reach the device's
        // properties in AylaCloud.
        control.getCmd("t_power", 1)
        idle()
        assertEquals(1, AylaCloud.device(device.devId)!!.props["t_power"])
    }

    @Test
    fun editModeSelectAllDeletesShares() {
        Appliances.inRange = listOf("Smart-1", "Smart-21", "Smart-2")
        val friend = newAccount()
        val me = newAccount()
        signIn(me)
        share(addDevice("Smart-1"), friend)
        share(addDevice("Smart-21"), friend)
        val mine = fromMe(main(), R.id.rl_me_share) as ShareDeviceListActivity
        val list = mine.list(0)
        // Both shares from this account are listed on the first tab.
        assertEquals(2, list.rows().size)
        // The screen the system recreates comes back whole.
        val recreated = Robolectric.buildActivity(ShareDeviceListActivity::class.java).setup().recreate().get()
        idle()
        tap(recreated.findViewById(R.id.share_edit_iv))
        assertEquals(View.VISIBLE, recreated.list(0).rootView.findViewById<View>(R.id.share_delete_bt).visibility)
        tap(mine.findViewById(R.id.share_edit_iv))
        tap(mine.findViewById(R.id.select_all_tv))
        tap(mine.supportFragmentManager.fragments.first { it is ShareDeviceListFragment }.requireView().findViewById(R.id.share_delete_bt))
        // Select all, then one confirmation, deletes every share this account made; after that the
        // friend receives none.
        confirm()
        assertEquals(0, list.rows().size)
        signIn(friend)
        assertTrue(received().isEmpty())

        // The receiver gives a share back the same way; the owner no longer lists it.
        signIn(me)
        val fridge = addDevice("Smart-2")
        share(fridge, friend)
        // A fridge that reports no temperatures yet still opens from its row.
        AylaCloud.device(fridge.devId)!!.props.keys.removeAll(setOf("t_fridge_temp", "t_freezer_temp"))
        signIn(friend)
        val theirs = fromMe(main(), R.id.rl_me_share) as ShareDeviceListActivity
        val received = theirs.list(1)
        assertEquals(1, received.rows().size)
        tap(received.rows().single())
        assertTrue(next(theirs) is DeviceControlActivity)
        tap(theirs.findViewById(R.id.share_edit_iv))
        tap(theirs.findViewById(R.id.select_all_tv))
        tap(theirs.supportFragmentManager.fragments.first { it is ReceiveShareListFragment }.requireView().findViewById(R.id.share_delete_bt))
        confirm()
        assertEquals(0, received.rows().size)
        assertTrue(received().isEmpty())
        signIn(me)
        // The list starts with one element, so the check fails if the callback never reports
        // success.
        var owned = listOf<ShareDevice>(ShareDevice())
        deviceService.getShareToOthersDeviceList { success { owned = it } }
        idle()
        assertTrue(owned.isEmpty())

        // Lists that fail to load after their screen has gone break nothing.
        val controller = Robolectric.buildActivity(ShareDeviceListActivity::class.java).setup()
        idle()
        // After logout every list load fails. The pulls start those loads, and the destroy comes
        // before idle delivers the failures, so the test passes as long as nothing throws.
        AylaCloud.logout(HiSmartSdkImpl.session!!.accessToken)
        controller.get().supportFragmentManager.fragments.forEach { startPull(it.requireView().findViewById(R.id.share_device_srl)) }
        controller.pause().stop().destroy()
        idle()
    }
}
