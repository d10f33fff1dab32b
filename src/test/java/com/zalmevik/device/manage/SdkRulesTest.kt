/*
 * Checks the device service rules the screens depend on: how getDeviceListInRoom filters by room
 * id, and how share lists join device and account data for the owner and the receiver. The helpers
 * read each list through its callback and idle(), so a failed load reads as empty. The test sets
 * up a friend's device shared to `me`, plus two devices of `me`'s own, and checks the lists from
 * each side by switching accounts with signIn.
 */
package com.zalmevik.device.manage

import com.aylanetworks.aylasdk.setup.Appliances
import com.zalmevik.addDevice
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.ShareDevice
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import com.zalmevik.idle
import com.zalmevik.newAccount
import com.zalmevik.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK rules the device management, share and room screens rest on. */
@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    private fun inRoom(roomId: String): Set<String> {
        var list = emptyList<DeviceBean>()
        deviceService.getDeviceListInRoom(roomId) { success { list = it } }
        idle()
        // Ids are compared as a set, so the order of the returned list does not matter.
        return list.map { it.devId }.toSet()
    }

    private fun shares(toOthers: Boolean): List<ShareDevice> {
        var list = emptyList<ShareDevice>()
        // true gives the shares the signed-in account made; false gives the shares it received.
        if (toOthers) deviceService.getShareToOthersDeviceList { success { list = it } }
        else deviceService.getShareFromOthersDeviceList { success { list = it } }
        idle()
        return list
    }

    @Test
    fun roomFilterAndShareJoin() {
        Appliances.inRange = listOf("Smart-1", "Smart-21", "Smart-2")
        val friend = newAccount(name = "Friend")
        val me = newAccount(name = "Me")
        signIn(friend)
        val theirs = addDevice("Smart-2")
        var officeOfFriend = ""
        getHomeService().saveRoom(RoomBean("", "Office")) { success { officeOfFriend = it } }
        idle()
        // The friend's "Office" is a different room from mine with the same name. Its device still
        // counts as in no room of mine.
        deviceService.addDeviceToRoom("", theirs.devId, officeOfFriend) {}
        deviceService.shareDevice(theirs.devId, me) {}
        idle()
        signIn(me)
        val a = addDevice("Smart-1")
        val b = addDevice("Smart-21")
        var office = ""
        getHomeService().saveRoom(RoomBean("", "Office")) { success { office = it } }
        idle()
        deviceService.addDeviceToRoom("", a.devId, office) {}
        idle()

        // "0": all; "1": in no room (a device shared to me is in none of my rooms); else: that room.
        assertEquals(setOf(a.devId, b.devId, theirs.devId), inRoom("0"))
        // Traced: a is in office, so "1" leaves b plus the shared device, and "0" gives all three.
        assertEquals(setOf(b.devId, theirs.devId), inRoom("1"))
        assertEquals(setOf(a.devId), inRoom(office))
        // Setting the room to "1" moves a out of office, which is then empty.
        getHomeService().setDeviceRoom("", "", a.devId, "1") {}
        idle()
        assertEquals(emptySet<String>(), inRoom(office))

        // Each side sees the one share, joined with its device and both accounts.
        val received = shares(false).single()
        // The received share carries the device's id and its owner's name for it, the owner's
        // e-mail and name, and the receiver's e-mail.
        assertEquals(listOf(theirs.devId, theirs.devNickName, friend, "Friend", me),
            received.run { listOf(shareDeviceId, shareDeviceName, ownerEmail, ownerName, receiverEmail) })
        assertEquals(emptyList<ShareDevice>(), shares(true))
        signIn(friend)
        val given = shares(true).single()
        // The owner's entry has the same shareId as the receiver's, and names the receiver by
        // e-mail and name.
        assertEquals(listOf(received.shareId, me, "Me"), given.run { listOf(shareId, receiverEmail, receiverName) })

        // A device its owner unbinds leaves both lists.
        deviceService.unbindDevice("", theirs.devId) {}
        idle()
        // After the owner unbinds the device, neither side lists the share, and the device leaves
        // the receiver's device list.
        assertEquals(emptyList<ShareDevice>(), shares(true))
        signIn(me)
        assertEquals(emptyList<ShareDevice>(), shares(false))
        assertEquals(setOf(a.devId, b.devId), inRoom("0"))
    }
}
