/*
 * Walks from the login screen's demo link into the demo device list and through two demo control
 * pages, checking the scripts each page is sent and that the list follows what the pages change.
 * Outgoing scripts are captured with the sent helper from DeviceControlTest, and row texts are
 * read with text from DeviceListTest. The row views are captured once at the start and reused for
 * later taps, with idle plus an explicit layout run before each re-read so the RecyclerView
 * rebinds its children.
 */
package com.zalmevik.device

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.zalmevik.account.activity.DemoModeActivity
import com.zalmevik.account.activity.DemoModeControlActivity
import com.zalmevik.account.activity.LoginActivity
import com.zalmevik.idle
import com.zalmevik.next
import com.zalmevik.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemoModeTest {
    @Test
    fun demoDevicesChangeOnlyLocally() {
        val login = start(LoginActivity::class.java)
        login.findViewById<View>(R.id.tv_demo).performClick()
        val demo = next(login) as DemoModeActivity
        val rv = demo.findViewById<RecyclerView>(R.id.rv_demo_device)
        // Only children already laid out are seen here, so the four-name assert needs every demo
        // row on screen at this point.
        val rows = (0 until rv.childCount).map { rv.getChildAt(it) }
        assertEquals(listOf("Air conditioner", "Portable air conditioner", "Dehumidifier", "Refrigerator"), rows.map { it.text(R.id.tv_device_name) })
        // Two spaces part a compartment name from its temperature, and a newline parts the fridge
        // line from the freezer line.
        assertEquals("Refrigerator  5°C\nFreezer  -20°C", rows[3].text(R.id.tv_device_status))
        rows[3].performClick()
        val fridge = next(demo) as DemoModeControlActivity
        val web = fridge.findViewById<WebView>(R.id.local_webview)
        // single() makes this fail unless exactly one javascript: script comes back for the call.
        assertTrue(web.sent { fridge.getDeviceConfig() }.single().startsWith("javascript:deviceConfigCallback({\"power\":{\"property\":\"f_power_off\""))
        assertEquals(listOf("javascript:sendPropListCallback({\"f_power_off\":0,\"t_work_mode\":0,\"t_fridge_temp\":5,\"t_freezer_temp\":-20,\"t_temptype\":0})"),
            web.sent { fridge.getInitialPropList() })
        rows[0].performClick()
        val ac = next(demo) as DemoModeControlActivity
        val aweb = ac.findViewById<WebView>(R.id.local_webview)
        // The device name in the query is URL-encoded, so its space becomes %20.
        assertTrue(shadowOf(aweb).lastLoadedUrl.endsWith("Air_conditioner_view?from=android&language=en&equipmentType=Smart_1&deviceName=Air%20conditioner&pageType=demoMode"))
        // the page gets sendSuccessCallback and then the new state
        val sent = aweb.sent { ac.getCmd("t_temp", 20) }.single()
        assertTrue(sent.startsWith("javascript:deviceListenerCallback({") && sent.contains("\"t_temp\":20"))
        // The command is read back from the screen's own property map, not from the cloud.
        assertEquals(20, ac.device.devicePropList["t_temp"])
        // The page got the readings it shows, and the demo list shows what the page changed.
        assertTrue(aweb.sent { ac.getInitialPropList() }.single().contains("\"f_temp_in\":26"))
        idle()
        // Exact 1080 by 1800 specs make the list measure and lay out now, so row 0 shows the air
        // conditioner's new set point.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1800)
        assertTrue(rv.getChildAt(0).text(R.id.tv_device_status).endsWith("20°C"))
        // After a change on the fridge's page and then on the dehumidifier's, every row but the
        // fridge's still has its Power button.
        fridge.getCmd("t_fridge_temp", 4)
        idle()
        rv.layout(0, 0, 1080, 1800)
        // rows[2] is the dehumidifier row captured at the start.
        rows[2].performClick()
        (next(demo) as DemoModeControlActivity).getCmd("t_humidity", 50)
        idle()
        rv.layout(0, 0, 1080, 1800)
        // Index 3 is the refrigerator, the only row that loses its toggle.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE),
            (0 until rv.childCount).map { rv.getChildAt(it).findViewById<View>(R.id.iv_device_toggle).visibility })
    }
}
