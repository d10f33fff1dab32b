/*
 * Tests the device control screen, whose WebView page calls into the screen and gets javascript:
 * URLs loaded back as replies. Each test builds a signed-in main screen with mainWith, taps the
 * first row through openFirst, then wraps every call in sent, which drains the main looper and
 * returns the scripts loaded along the way. Device state is changed and read through AylaCloud and
 * Appliances, so a test can drive the page and also act from the appliance side. The last test
 * swaps the default TimeZone and restores it in a finally block, since that default is shared by
 * later tests.
 */
package com.zalmevik.device

import android.os.Looper
import android.webkit.WebView
import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.setup.Appliances
import com.zalmevik.baseutils.util.temperatureMode
import com.zalmevik.device.activity.DeviceControlActivity
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.next
import com.zalmevik.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.util.Calendar
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The scripts the screen sent to its page while doing this and running the main looper after it. */
fun WebView.sent(action: () -> Unit): List<String> {
    // lastUrl is private in ShadowWebView; note() nulls it after each read so a URL is recorded
    // once, and the same script loaded twice in a row is still counted twice.
    val field = ShadowWebView::class.java.getDeclaredField("lastUrl").apply { isAccessible = true }
    val shadow = shadowOf(this)
    val out = mutableListOf<String>()
    fun note() { shadow.lastLoadedUrl?.let { out += it; field.set(shadow, null) } }
    // Anything loaded before the action is noted and thrown away, so the result starts with the
    // action's own loads.
    note(); out.clear()
    action(); note()
    val looper = shadowOf(Looper.getMainLooper())
    // Runs at most 200 queued tasks one at a time, noting after each, so a script loaded by a
    // posted task is caught; if one task loads two URLs only the last is recorded, and tasks past
    // 200 stay queued.
    repeat(200) { if (!looper.isIdle) { looper.runOneTask(); note() } }
    return out.filter { it.startsWith("javascript:") }
}

/** Opens the control page of the list's first device by tapping its row. */
fun MainActivity.openFirst(): DeviceControlActivity {
    shownList().rowViews()[0].performClick()
    return next(this) as DeviceControlActivity
}

val DeviceControlActivity.web: WebView get() = findViewById(R.id.local_webview)

@RunWith(RobolectricTestRunner::class)
class DeviceControlTest {
    @Test
    fun pageChangesTheCloudAndHearsItsChanges() {
        val (main, ids) = mainWith("Smart-1")
        // Set before the screen opens; the mode callback below has to echo 1.
        temperatureMode = 1
        val ctl = main.openFirst()
        val url = shadowOf(ctl.web).lastLoadedUrl
        // The URL is passed as the assertion message so a failure shows what was loaded.
        assertTrue(url, url.startsWith("file:///android_asset/device/index.html#/Device_Manager/Air_conditioner_view?") &&
                url.contains("equipmentType=Smart_1&deviceName=AirConditioner"))
        assertEquals(listOf("javascript:temperatureModeCallback(1)"), ctl.web.sent { ctl.getTemperatureMode() })
        assertTrue(ctl.web.sent { ctl.getDeviceConfig() }.single().contains("\"set_temperature\":{\"property\":\"t_temp\""))
        assertTrue(ctl.web.sent { ctl.getInitialPropList() }.single().startsWith("javascript:sendPropListCallback({"))
        val power = ctl.web.sent { ctl.getCmd("t_power", 1) }
        // Only the first script is pinned; a state update may follow it.
        assertEquals("javascript:sendSuccessCallback()", power[0])
        val sent = ctl.web.sent { ctl.getCmds("{\"t_work_mode\":1,\"t_temp\":20}") }
        // After both calls the cloud copy holds all three values; filterKeys keeps the device's
        // other properties out of the comparison.
        assertEquals(mapOf("t_power" to 1, "t_work_mode" to 1, "t_temp" to 20), AylaCloud.device(ids[0])!!.props.filterKeys { it in setOf("t_power", "t_work_mode", "t_temp") })
        assertEquals("javascript:sendSuccessCallback()", sent[0])
        assertTrue(sent.toString(), sent.any { it.startsWith("javascript:deviceListenerCallback(") && it.contains("\"t_temp\":20") })
        // a change the appliance reports reaches the page
        val heard = ctl.web.sent { AylaCloud.deviceDatapoint(ids[0], "f_temp_in", 30) }
        assertTrue(heard.single().startsWith("javascript:deviceListenerCallback(") && heard.single().contains("\"f_temp_in\":30"))
        // the page's examine call, made on its own thread, is the Back key
        assertEquals(listOf("javascript:closeDialogCallback()"), ctl.web.sent { Thread { ctl.setExamine() }.apply { start(); join() } })
        // The Back key here closes the page's dialog and leaves the screen open.
        assertFalse(ctl.isFinishing)
    }

    @Test
    fun offlineOrDeletedDeviceLeavesTheControlPage() {
        val (main, ids) = mainWith("Smart-1", "Smart-56")
        val ctl = main.openFirst()
        Appliances.setOnline(AylaCloud.device(ids[0])!!.dsn, false)
        Appliances.setOnline(AylaCloud.device(ids[1])!!.dsn, false)
        // An empty action only drains the main looper, letting the offline handling run.
        ctl.web.sent { }
        assertEquals(main.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast())
        // Both the control screen and the main screen finish, and a new MainActivity is started.
        assertTrue(ctl.isFinishing && main.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(ctl).nextStartedActivity.component!!.className)
        Appliances.setOnline(ids[0], true)
        Appliances.setOnline(ids[1], true)
        val main2 = start(MainActivity::class.java)
        val ctl2 = main2.openFirst()
        // The device is unbound outside the screen; the command after it gets the deleted toast
        // and finishes the screen.
        deviceService.unbindDevice("", ctl2.device.devId) {}
        com.zalmevik.idle()
        ctl2.web.sent { ctl2.getCmd("t_power", 1) }
        assertEquals(main.getString(R.string.device_has_been_delete), ShadowToast.getTextOfLatestToast())
        assertTrue(ctl2.isFinishing)
    }

    @Test
    fun drinksTimerAndTimeZone() {
        val (main, _) = mainWith("Smart-2")
        val ctl = main.openFirst()
        assertTrue(shadowOf(ctl.web).lastLoadedUrl.contains("Refrigerator_view?from=android&language=en&equipmentType=Smart_2_V"))
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // Tomorrow at 09:05 keeps the start in the future; the timer then reports status 1,
        // workTime "060" comes back as "60", cancelling gives status 0 and a start in 2020 gives
        // 2.
        val start = "{\"workTime\":\"060\",\"year\":${c.get(Calendar.YEAR)},\"month\":${c.get(Calendar.MONTH) + 1}," +
                "\"day\":${c.get(Calendar.DAY_OF_MONTH)},\"hour\":9,\"minute\":5}"
        assertEquals(listOf("javascript:startUpDrinksSuccessCallback()"), ctl.web.sent { ctl.startUpDrinks(start) })
        val timer = ctl.web.sent { ctl.getDrinksTimer() }.single()
        assertTrue(timer, timer.startsWith("javascript:drinksTimerCallback({timer:{") && timer.contains("\"status\":\"1\"") &&
                timer.contains("\"startTime\":\"09:05:00\",\"workTime\":\"60\",\"prop\":\"t_work_mode\",\"value\":\"32\""))
        assertEquals(listOf("javascript:cancelTimingSuccessCallback()"), ctl.web.sent { ctl.cancelTiming() })
        assertTrue(ctl.web.sent { ctl.getDrinksTimer() }.single().contains("\"status\":\"0\""))
        // a start already past shows as ended
        ctl.web.sent { ctl.startUpDrinks(start.replace("\"year\":${c.get(Calendar.YEAR)}", "\"year\":2020")) }
        assertTrue(ctl.web.sent { ctl.getDrinksTimer() }.single().contains("\"status\":\"2\""))
        assertEquals(listOf("javascript:timeZoneCallback({\"timeZone\":\"1\"})"), ctl.web.sent { ctl.getTimeZone() })
        // Style 0 is TimeZone.SHORT; a name longer than five characters is cut to characters 3 to
        // 5, so "GMT+01:00" gives "+01".
        val zone = TimeZone.getDefault().run { getDisplayName(inDaylightTime(Date()), 0) }.let { if (it.length > 5) it.substring(3, 6) else it }
        assertEquals(listOf("javascript:timeZoneOffsetCallback({\"phone\":\"$zone\",\"device\":\"$zone\"})"), ctl.web.sent { ctl.getTimeZoneOffset() })
        // outside its daylight time (here one day, half a year away) a zone gives its standard name
        val phone = TimeZone.getDefault()
        // A month index six away, wrapped by 12: month index 3 gives 9.
        val away = (c.get(Calendar.MONTH) + 6) % 12
        // Raw offset 3600000 ms is one hour; with day-of-week 0, daylight time runs from day 1 to
        // day 2 of that month, so the current date falls in standard time.
        TimeZone.setDefault(SimpleTimeZone(3600000, "Europe/Berlin", away, 1, 0, 0, away, 2, 0, 0))
        try {
            val standard = TimeZone.getDefault().getDisplayName(false, 0).let { if (it.length > 5) it.substring(3, 6) else it }
            val sent = ctl.web.sent { ctl.getTimeZoneOffset() }.single()
            assertTrue(sent, sent.contains("\"phone\":\"$standard\""))
        } finally {
            // Restores the phone's zone even when an assertion fails, since the default is
            // JVM-wide.
            TimeZone.setDefault(phone)
        }
    }
}
