/*
 * Checks pushed appliance alarms end to end: the push listener, the stored messages, the message
 * centre screen and the unread badge on main's me page. signedIn runs before every test: it
 * creates a new account, adds a dryer and a fridge, and sets up MainActivity. alarm makes an
 * appliance report, and later checks read the results through MessageServiceImpl callbacks,
 * through stored() on messageBox, or through the views. stored() filters on the account's email as
 * customerMsgId, so rows put for any other account never appear in it.
 */
package com.zalmevik.message

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aylanetworks.aylasdk.setup.Appliances
import com.zalmevik.*
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.hismartsdk.aylacloud.MessageServiceImpl
import com.zalmevik.hismartsdk.aylacloud.messageBox
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.message.bean.MsgBean
import com.zalmevik.hismartsdk.service.message.bean.MsgBean_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Alarms of the account's appliances pushed by the cloud to this phone, which the main screen
 * registers; the message centre and the "me" page's unread count, for a signed-in account.
 */
@RunWith(RobolectricTestRunner::class)
class MessageTest {
    private lateinit var email: String
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var dryer: DeviceBean
    private lateinit var fridge: DeviceBean
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. now is taken once, when the test
     * instance is created.
     */
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()

    @Before
    fun signedIn() {
        email = newAccount()
        signIn(email)
        Appliances.inRange = listOf("Smart-21", "Smart-2")
        dryer = addDevice("Smart-21")
        fridge = addDevice("Smart-2")
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The appliance reports an alarm and the cloud pushes it; a real millisecond apart, as its time is in its id. */
    private fun alarm(device: DeviceBean, property: String, notice: String) {
        Thread.sleep(2)
        Appliances.raiseAlarm(device.devId, property, notice)
        idle()
    }
    private fun waterFull() = alarm(dryer, "f_water_tank_full", "water_full")
    private fun filterAlarm() = alarm(fridge, "f_alarm_waterfilter", "filter_alarm")

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A measure spec of 0 is UNSPECIFIED with size 0. Together with the 1080×20000 layout, this
     * makes the RecyclerView create child views without a window. Index i is the child order,
     * which matches the adapter position only while the list is scrolled to the top.
     */
    private fun RecyclerView.row(i: Int): View = apply { measure(0, 0); layout(0, 0, 1080, 20000) }.getChildAt(i)
    /**
     * The query is built anew on each call, so it always reflects what the box holds now.
     */
    private fun stored() = messageBox.query().equal(MsgBean_.customerMsgId, email).build().find()
    /**
     * Reads, through the Robolectric shadow, the resource id the row's icon drawable was created
     * from.
     */
    private fun icon(row: View) = shadowOf(row.findViewById<ImageView>(R.id.iv_message_icon).drawable).createdFromResId
    /**
     * Gives "" when the badge is hidden, so a hidden badge is told apart from a shown count.
     */
    private fun unreadShown(): String = main.get().findViewById<TextView>(R.id.tv_me_unread).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    /**
     * Goes to the me tab, opens the message entry, and returns the activity that tap started,
     * after one more idle().
     */
    private fun openCentre() = main.get().run {
        findViewById<View>(R.id.tv_tab_me).performClick(); idle()
        findViewById<View>(R.id.rl_me_message).performClick(); idle()
        next(this).also { idle() }
    }

    @Test
    fun receivedMessageIsStoredCountedAndDispatchedByType() {
        val warned = ArrayList<String>()
        val texts = ArrayList<String>()
        // The listener records message ids by callback type. It is removed right after the one
        // alarm, so nothing later is recorded.
        val listener = MessageServiceImpl.subscribePushMsg {
            it.onStatusWarnMessageReceived { m -> warned.add(m.msgId) }
            it.onTextMessageReceived { m -> texts.add(m.msgId) }
        }
        waterFull()
        MessageServiceImpl.unsubscribePushMsg(listener)
        assertEquals(1, warned.size)
        assertTrue(texts.isEmpty())
        // Exactly one message is stored, under the id the warn callback received, with readStatus
        // "1".
        assertEquals(listOf(warned[0] to "1"), stored().map { it.msgId to it.readStatus })
        main.get().findViewById<View>(R.id.tv_tab_me).performClick(); idle()
        assertEquals("1", unreadShown())
    }

    @Test
    fun centreListsNewestFirstOpensDetailsAndDeletes() {
        waterFull(); filterAlarm(); waterFull()
        val centre = openCentre()
        val list = centre.findViewById<RecyclerView>(R.id.rv_message)
        // Each row names its device and shows its icon.
        assertEquals(listOf(listOf(dryer.devNickName, "Water full"), listOf(fridge.devNickName, "Filter alarm"), listOf(dryer.devNickName, "Water full")),
            (0..2).map { i -> listOf(R.id.tv_message_title, R.id.tv_message_content).map { list.row(i).findViewById<TextView>(it).text.toString() } })
        assertEquals(listOf(R.drawable.ic_dehumidifier, R.drawable.ic_refrigerator2, R.drawable.ic_dehumidifier), (0..2).map { icon(list.row(it)) })
        // The unread mark shows on the first row before it is opened.
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.view_read_mark).visibility)

        // Tapping one opens its details and marks it read.
        list.row(0).performClick(); idle()
        val detail = next(centre)
        assertEquals(listOf(dryer.devNickName, "Water full"), listOf(R.id.tv_title, R.id.tv_content).map { detail.findViewById<TextView>(it).text.toString() })
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.view_read_mark).visibility)
        // Pausing and resuming main makes it show the count again: three unread messages minus the
        // one just opened leaves 2.
        main.pause().resume(); idle()
        assertEquals("2", unreadShown())

        // Edit mode: nothing picked, then one, then all.
        centre.findViewById<View>(R.id.base_title_right).performClick(); idle()
        centre.findViewById<View>(R.id.tv_delete_message).performClick(); idle()
        // Deleting with nothing picked only shows the toast; all three rows remain.
        assertEquals(centre.getString(R.string.pick_at_least_one), ShadowToast.getTextOfLatestToast())
        // Row 1 is the fridge's message. After the delete, both the rows and the stored owners are
        // the two dryer messages.
        list.row(1).findViewById<View>(R.id.cb_message).performClick(); idle()
        centre.findViewById<View>(R.id.tv_delete_message).performClick(); idle()
        assertEquals(listOf(dryer.devNickName, dryer.devNickName), (0..1).map { list.row(it).findViewById<TextView>(R.id.tv_message_title).text.toString() })
        assertEquals(listOf(dryer.devId, dryer.devId), stored().map { it.msgOwnerId })
        centre.findViewById<View>(R.id.base_title_right).performClick(); idle()
        centre.findViewById<View>(R.id.tv_select_all).performClick(); idle()
        centre.findViewById<View>(R.id.tv_delete_message).performClick(); idle()
        assertTrue(stored().isEmpty())
        // Once everything is deleted, the list shows the empty-state text.
        assertTrue(texts(list).contains(centre.getString(R.string.no_message)))
    }

    @Test
    fun centreLoadsTheNextPageOnScroll() {
        repeat(25) { waterFull() }
        val centre = openCentre()
        val list = centre.findViewById<RecyclerView>(R.id.rv_message)
        // Only the first page is loaded when the centre opens: 20 of the 25 messages.
        assertEquals(20, list.adapter!!.itemCount)
        // In edit mode the first message, picked, stays picked while its row shows others.
        centre.findViewById<View>(R.id.base_title_right).performClick(); idle()
        val exactly = View.MeasureSpec.EXACTLY
        // An exact 1080×800 size lets only a few rows exist. Scrolling then reuses row views for
        // other messages, which is what this part of the test relies on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly))
        list.layout(0, 0, 1080, 800)
        list.getChildAt(0).findViewById<View>(R.id.cb_message).performClick()
        // Scrolling to the end loads the next page: 20 + 5 = 25 items.
        list.scrollBy(0, 100_000); idle()
        assertEquals(25, list.adapter!!.itemCount)
        list.scrollBy(0, -100_000); idle()
        // Back at the top, the first message's box is still checked. The picked state therefore
        // follows the message, not the reused row view.
        assertTrue(list.getChildAt(0).findViewById<CompoundButton>(R.id.cb_message).isChecked)
    }

    @Test
    fun pushSwitchOffStopsReceivingUntilSwitchedOn() {
        main.get().findViewById<View>(R.id.tv_tab_me).performClick(); idle()
        main.get().findViewById<View>(R.id.rl_me_setting).performClick(); idle()
        val settings = next(main.get())
        // The first click turns pushes off, so the water-full alarm stores nothing. The second
        // click turns them on again, and only the fridge alarm is stored and counted.
        settings.findViewById<View>(R.id.tv_switch_display_setting).performClick(); idle()
        waterFull()
        assertTrue(stored().isEmpty())
        settings.findViewById<View>(R.id.tv_switch_display_setting).performClick(); idle()
        filterAlarm()
        assertEquals(listOf(fridge.devId), stored().map { it.msgOwnerId })
        assertEquals("1", unreadShown())
    }

    @Test
    fun subscribingRemovesMessagesOlderThanAYear() {
        // Two messages are stored 366 and 364 days ago, for example now − 366 × 86,400,000 ms, and
        // stored() is checked after subscribing.
        listOf(366L, 364L).forEach { messageBox.put(MsgBean(msgId = "old$it;water_full;1", customerMsgId = email, msgLevel = "2", startTime = "${now - it * day}")) }
        // Subscribing with an empty handler and unsubscribing at once is enough to run the
        // removal. Only the 364-day message is left.
        MessageServiceImpl.unsubscribePushMsg(MessageServiceImpl.subscribePushMsg {})
        assertEquals(listOf("old364;water_full;1"), stored().map { it.msgId })
    }

    @Test
    fun storeAnswersOnlyTheAccountsNormalMessagesPageByPage() {
        // Five alarms: dryer, dryer, fridge, fridge, dryer. Newest first, pages of two, from page
        // 0: [dryer, fridge], [fridge, dryer], [dryer].
        waterFull(); waterFull(); filterAlarm(); filterAlarm(); waterFull()
        // Not a normal-level message: neither listed nor counted.
        messageBox.put(MsgBean(msgId = "y;power;1", customerMsgId = email, msgLevel = "1", startTime = "$now"))
        // Stored for another account, so it is neither listed nor counted.
        messageBox.put(MsgBean(msgId = "x;power;1", customerMsgId = "other@example.com", msgLevel = "2", startTime = "$now"))
        val pages = (0..2).map { p ->
            ArrayList<MsgBean>().also { l -> MessageServiceImpl.getMsgListByPageNo(p, 2, "") { it.success { l.addAll(it) } } }
        }
        assertEquals(listOf(listOf(dryer, fridge), listOf(fridge, dryer), listOf(dryer)).map { p -> p.map { it.devId } }, pages.map { p -> p.map { it.msgOwnerId } })
        var unread = -1
        val marked = mutableListOf<Any>()
        MessageServiceImpl.markMessageAlreadyRead(pages[0][0].msgId) { it.success { marked += "read" } }
        // An id that is not stored fails with FailureBean.UNKNOWN_ERROR instead of succeeding.
        MessageServiceImpl.markMessageAlreadyRead("none;water_full;1") { it.failure { f -> marked += f } }
        assertEquals(listOf("read", FailureBean.UNKNOWN_ERROR), marked)
        MessageServiceImpl.deleteMessages(listOf(pages[1][0].msgId)) {}
        MessageServiceImpl.countUnReadNumberInMessage { it.success { n -> unread = n } }
        // Of the five normal messages, one was marked read and one was deleted: 5 − 1 − 1 = 3. The
        // level-"1" and other-account messages add nothing.
        assertEquals(3, unread)
    }
}
