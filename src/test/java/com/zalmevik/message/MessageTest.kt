package com.zalmevik.message

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.zalmevik.*
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.hismartsdk.aylacloud.MessageServiceImpl
import com.zalmevik.hismartsdk.aylacloud.PushProvider
import com.zalmevik.hismartsdk.aylacloud.messageBox
import com.zalmevik.hismartsdk.service.message.bean.MsgBean
import com.zalmevik.hismartsdk.service.message.bean.MsgBean_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Pushed messages, the message centre and the "me" page's unread count, for a signed-in account. */
@RunWith(RobolectricTestRunner::class)
class MessageTest {
    private lateinit var email: String
    private lateinit var main: ActivityController<MainActivity>
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()

    @Before
    fun signedIn() {
        email = newAccount()
        signIn(email)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Hands a message to the push service as Firebase Messaging does. */
    private fun push(key: String, daysAgo: Long, type: String = "warn", level: String = "2") {
        Robolectric.buildService(PushProvider::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(
                "msgId" to "dev$daysAgo;$key;${System.nanoTime()}", "content" to "dev$daysAgo;$key", "msgLevel" to level,
                "msgTypeCode" to type, "msgOwnerId" to "dev$daysAgo", "startTime" to (now - daysAgo * day).toString())).build())
        idle()
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun RecyclerView.row(i: Int): View = apply { measure(0, 0); layout(0, 0, 1080, 20000) }.getChildAt(i)
    private fun stored() = messageBox.query().equal(MsgBean_.customerMsgId, email).build().find()
    private fun unreadShown(): String = main.get().findViewById<TextView>(R.id.tv_me_unread).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    private fun openCentre() = main.get().run {
        findViewById<View>(R.id.tv_tab_me).performClick(); idle()
        findViewById<View>(R.id.rl_me_message).performClick(); idle()
        next(this).also { idle() }
    }

    @Test
    fun receivedMessageIsStoredCountedAndDispatchedByType() {
        val warned = ArrayList<String>()
        val texts = ArrayList<String>()
        val listener = MessageServiceImpl.subscribePushMsg {
            it.onStatusWarnMessageReceived { m -> warned.add(m.msgId) }
            it.onTextMessageReceived { m -> texts.add(m.msgId) }
        }
        push("water_full", 0)
        MessageServiceImpl.unsubscribePushMsg(listener)
        assertEquals(1, warned.size)
        assertTrue(texts.isEmpty())
        assertEquals(listOf(warned[0] to "1"), stored().map { it.msgId to it.readStatus })
        main.get().findViewById<View>(R.id.tv_tab_me).performClick(); idle()
        assertEquals("1", unreadShown())
    }

    @Test
    fun centreListsNewestFirstOpensDetailsAndDeletes() {
        push("filter_alarm", 1); push("water_full", 0); push("power", 2)
        val centre = openCentre()
        val list = centre.findViewById<RecyclerView>(R.id.rv_message)
        assertEquals(listOf("Water full", "Filter alarm", "Power"), (0..2).map { list.row(it).findViewById<TextView>(R.id.tv_message_content).text.toString() })
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.view_read_mark).visibility)

        // Tapping one opens its details and marks it read.
        list.row(0).performClick(); idle()
        val detail = next(centre)
        assertEquals(listOf("dev0", "Water full"), listOf(R.id.tv_title, R.id.tv_content).map { detail.findViewById<TextView>(it).text.toString() })
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.view_read_mark).visibility)
        main.pause().resume(); idle()
        assertEquals("2", unreadShown())

        // Edit mode: nothing picked, then one, then all.
        centre.findViewById<View>(R.id.base_title_right).performClick(); idle()
        centre.findViewById<View>(R.id.tv_delete_message).performClick(); idle()
        assertEquals(centre.getString(R.string.pick_at_least_one), ShadowToast.getTextOfLatestToast())
        list.row(1).findViewById<View>(R.id.cb_message).performClick(); idle()
        centre.findViewById<View>(R.id.tv_delete_message).performClick(); idle()
        assertEquals(listOf("dev0", "dev2"), (0..1).map { list.row(it).findViewById<TextView>(R.id.tv_message_title).text.toString() })
        assertEquals(listOf("dev0", "dev2"), stored().map { it.msgOwnerId }.sorted())
        centre.findViewById<View>(R.id.base_title_right).performClick(); idle()
        centre.findViewById<View>(R.id.tv_select_all).performClick(); idle()
        centre.findViewById<View>(R.id.tv_delete_message).performClick(); idle()
        assertTrue(stored().isEmpty())
        assertTrue(texts(list).contains(centre.getString(R.string.no_message)))
    }

    @Test
    fun centreLoadsTheNextPageOnScroll() {
        (0L until 25L).forEach { push("water_full", it) }
        val list = openCentre().findViewById<RecyclerView>(R.id.rv_message)
        assertEquals(20, list.adapter!!.itemCount)
        val exactly = View.MeasureSpec.EXACTLY
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly))
        list.layout(0, 0, 1080, 800)
        list.scrollBy(0, 100_000); idle()
        assertEquals(25, list.adapter!!.itemCount)
    }

    @Test
    fun subscribingRemovesMessagesOlderThanAYear() {
        push("water_full", 366); push("power", 364)
        MessageServiceImpl.unsubscribePushMsg(MessageServiceImpl.subscribePushMsg {})
        assertEquals(listOf("dev364"), stored().map { it.msgOwnerId })
    }

    @Test
    fun storeAnswersOnlyTheAccountsNormalMessagesPageByPage() {
        (0L until 5L).forEach { push("water_full", it) }
        push("power", 9, level = "1")  // not a normal-level message: neither listed nor counted
        messageBox.put(MsgBean(msgId = "x;power;1", customerMsgId = "other@example.com", msgLevel = "2", startTime = "$now"))
        val pages = (0..2).map { p ->
            ArrayList<MsgBean>().also { l -> MessageServiceImpl.getMsgListByPageNo(p, 2, "") { it.success { l.addAll(it) } } }
        }
        assertEquals(listOf(listOf("dev0", "dev1"), listOf("dev2", "dev3"), listOf("dev4")), pages.map { p -> p.map { it.msgOwnerId } })
        var unread = -1
        MessageServiceImpl.markMessageAlreadyRead(pages[0][0].msgId) {}
        MessageServiceImpl.deleteMessages(listOf(pages[1][0].msgId)) {}
        MessageServiceImpl.countUnReadNumberInMessage { it.success { n -> unread = n } }
        assertEquals(3, unread)
    }
}
