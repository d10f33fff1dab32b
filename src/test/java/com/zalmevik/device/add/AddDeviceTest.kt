/*
 * Drives adding a device over Wi-Fi screen by screen: type list, guide, hotspot guide, hotspot
 * list, Wi-Fi list, then the password and naming dialogs, ending on the main screen. Phone
 * conditions (permissions, location providers, Wi-Fi and mobile networks) come from Robolectric
 * shadows set by phone(), while the appliance side is set through Appliances.inRange for the
 * hotspots in range and Appliances.networks for the routers. Each step takes the screen started by
 * the one before through next, and screens are checked by the texts of their visible views.
 * inRange is reset to all four types before and after every test, since some tests narrow it.
 */
package com.zalmevik.device.add

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.setup.Appliances
import com.zalmevik.device.R
import com.zalmevik.device.activity.BindDeviceFailureActivity
import com.zalmevik.device.activity.ChangeSoftApGuideActivity
import com.zalmevik.device.activity.SelectDeviceTypeActivity
import com.zalmevik.device.manage.pull
import com.zalmevik.device.manage.rows
import com.zalmevik.hismartinternational.activity.MainActivity
import com.zalmevik.hismartsdk.aylacloud.HiSmartSdkImpl
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import com.zalmevik.idle
import com.zalmevik.idleFor
import com.zalmevik.newAccount
import com.zalmevik.next
import com.zalmevik.signIn
import com.zalmevik.start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Adding a device over Wi-Fi, from the device tab's "+" to the new device in the list. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept in the same order as the names list in the first test, so index i pairs a type code
     * with its display name.
     */
    private val everyType = listOf("Smart-1", "Smart-56", "Smart-21", "Smart-2")

    @Before
    fun appliances() {
        Appliances.inRange = everyType // fresh appliances, all in setup mode
    }

    @After
    fun restore() {
        Appliances.inRange = everyType
    }

    /** Location permission, location on and a Wi-Fi with validated internet, each as asked; or a validated mobile network active beside the Wi-Fi. */
    private fun phone(permission: Boolean = true, location: Boolean = true, wifi: Boolean = true, internet: Boolean = true, mobile: Boolean = false) {
        // With permission false nothing is granted; grants from an earlier call in the same test
        // are not taken back.
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, location)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, location)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val state = if (wifi) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        // The detailed state follows the plain state by name, with type Wi-Fi, subtype 0 and
        // available true.
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name), ConnectivityManager.TYPE_WIFI, 0, true, state)
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
        // With wifi false the active network and its capabilities are left as the previous call
        // set them; only the Wi-Fi entry turns disconnected.
        if (wifi) {
            shadowOf(cm).setActiveNetworkInfo(info)
            val caps = ShadowNetworkCapabilities.newInstance()
            // With mobile the active network reports cellular transport instead of Wi-Fi and is
            // validated whatever internet says, so phone(internet = false, mobile = true) gives a
            // validated cellular network.
            shadowOf(caps).addTransportType(if (mobile) NetworkCapabilities.TRANSPORT_CELLULAR else NetworkCapabilities.TRANSPORT_WIFI)
            if (internet || mobile) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
        @Suppress("DEPRECATION") // the shadow leaves out the type names a phone gives
        cm.allNetworkInfo.forEach { ReflectionHelpers.setField(it, "mTypeName", if (it.type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE") }
    }

    /**
     * Depth-first in child order, skipping any subtree that is not VISIBLE; buttons count too, as
     * Button extends TextView.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shown(a: Activity) = texts(a.window.decorView)
    /**
     * !! throws if the dialog has no window.
     */
    private fun shown(d: Dialog) = texts(d.window!!.decorView)
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The row of this list whose text starts so. */
    private fun row(a: Activity, list: Int, start: String): View {
        val rv = a.findViewById<RecyclerView>(list)
        // measure(0, 0) is an UNSPECIFIED spec; every adapter position must then have a view
        // holder or !! throws, and first throws if no row text starts so.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { v -> texts(v).any { it.startsWith(start) } }
    }

    /** Password dialog: types the text and confirms. */
    private fun confirm(d: Dialog, text: String? = null) {
        // A null text keeps what the dialog already holds, such as a proposed name or a prefilled
        // password.
        text?.let { d.findViewById<TextView>(R.id.et_content).text = it }
        d.findViewById<View>(R.id.tv_positive).performClick()
    }

    /** The type list, the guide (with everything "next" needs) and the hotspot guide, up to the hotspot list. */
    private fun toHotspots(types: Activity, typeName: String): Activity {
        row(types, R.id.rv_device_type, typeName).performClick()
        val guide = next(types).also { idle() }
        click(guide, R.id.guide_next_bt)
        val softAp = next(guide)
        click(softAp, R.id.btn_soft_ap_next)
        // The hotspot list is idled for 2000 before it is returned, as callers read its rows right
        // away.
        return next(softAp).also { idleFor(2000) }
    }

    @Test
    fun addsOneDeviceOfEachTypeIntoItsRoom() {
        // The account is kept so it can sign in again after the forced logout below.
        val me = newAccount()
        signIn(me)
        phone()
        var kitchen = ""
        getHomeService().saveRoom(RoomBean(roomName = "Kitchen")) { success { kitchen = it } }
        // A name unique per run, so it cannot match a network set by another test.
        val network = "Net${System.nanoTime()}"
        Appliances.networks[network] = null
        val names = listOf("Air conditioner", "Portable air conditioner", "Dehumidifier", "Refrigerator")
        val proposed = mutableListOf<String>()
        val prefilled = mutableListOf<String>()
        // Reassigned at the end of each pass to the screen that follows the naming dialog.
        var main: Activity = start(MainActivity::class.java)
        for ((i, code) in everyType.withIndex()) {
            idle()
            click(main, R.id.right_bar_iv)
            val types = next(main).also { idle() }
            // Filtering names keeps their order, so this checks only that all four are shown.
            assertEquals(names, names.filter { it in shown(types) })
            row(types, R.id.rv_device_type, names[i]).performClick()
            val guide = next(types).also { idle() }
            assertTrue(shown(guide).contains("Add ${names[i]}"))
            if (i == 0) { // the room row: pick Kitchen in the room list, save, and it comes back
                click(guide, R.id.select_room_rl)
                val asked = shadowOf(guide).nextStartedActivityForResult
                // The room list was started for a result, which Robolectric records but does not
                // launch, so it is built from the same intent and set up here.
                val rooms = Robolectric.buildActivity(Class.forName(asked.intent.component!!.className).asSubclass(Activity::class.java), asked.intent).setup().get()
                idle()
                // a pull that fails leaves no row of the old list to tap; the next pull lists the rooms
                val list = rooms.findViewById<RecyclerView>(R.id.select_room_rv)
                assertTrue(list.rows().isNotEmpty())
                // Logging out with the session's token makes the next pull fail.
                AylaCloud.logout(HiSmartSdkImpl.session!!.accessToken)
                pull(rooms.findViewById(R.id.select_device_room_srl))
                list.rows().forEach { it.performClick() }
                // Signing in again lets the second pull list the rooms.
                signIn(me)
                pull(rooms.findViewById(R.id.select_device_room_srl))
                row(rooms, R.id.select_room_rv, "Kitchen").performClick()
                click(rooms, R.id.base_title_right)
                // The room screen's result is handed back by hand, so the guide then shows
                // Kitchen.
                shadowOf(guide).receiveResult(asked.intent, shadowOf(rooms).resultCode, shadowOf(rooms).resultIntent)
                assertTrue(shown(guide).contains("Kitchen"))
            }
            click(guide, R.id.guide_next_bt)
            val softAp = next(guide)
            click(softAp, R.id.btn_soft_ap_next)
            val hotspots = next(softAp).also { idleFor(2000) }
            // Hotspot rows start with Setup-, the type code and a dash.
            row(hotspots, R.id.select_device_rv, "Setup-$code-").performClick()
            click(hotspots, R.id.base_title_right)
            val wifi = next(hotspots).also { idleFor(2000) }
            row(wifi, R.id.select_wifi_rv, network).performClick()
            click(wifi, R.id.base_title_right)
            val password = ShadowDialog.getLatestDialog()
            // Read before anything is typed, to see what the dialog offers.
            prefilled += password.findViewById<TextView>(R.id.et_content).text.toString()
            confirm(password, "password1")
            // Time for the connection before the naming dialog is read.
            idleFor(5000)
            val naming = ShadowDialog.getLatestDialog()
            proposed += naming.findViewById<TextView>(R.id.et_content).text.toString()
            // Only the first device is renamed; the others keep the proposed name.
            confirm(naming, if (i == 0) "Kitchen AC" else null)
            idle()
            main = next(wifi)
        }
        idle()
        // Each proposed name is the type's display name plus " 1".
        assertEquals(names.map { "$it 1" }, proposed)
        // Only the first dialog lacks the password; later ones offer password1, typed in the first
        // pass.
        assertEquals(listOf("", "password1", "password1", "password1"), prefilled)
        var devices = emptyList<DeviceBean>()
        deviceService.getDeviceList { success { devices = it } }
        idle()
        // Only the first device carries the Kitchen room's id.
        assertEquals(listOf("Kitchen AC" to kitchen, "Portable air conditioner 1" to "", "Dehumidifier 1" to "", "Refrigerator 1" to ""),
            listOf("AirConditioner", "MobileAirConditioner", "Dehumidifier", "Refrigerator1").map { type ->
                devices.single { it.devTypeName == type }.let { it.devNickName to it.roomId } })
        assertTrue(shown(main).containsAll(listOf("Kitchen", "Kitchen AC", "Portable air conditioner 1", "Dehumidifier 1", "Refrigerator 1")))
    }

    @Test
    fun nextNeedsLocationPermissionLocationAndInternet() {
        signIn(newAccount())
        // Without the grants, opening the guide asks for permissions, and its next button shows a
        // dialog with the no-location text.
        phone(permission = false)
        val types = start(SelectDeviceTypeActivity::class.java).also { idle() }
        row(types, R.id.rv_device_type, "Dehumidifier").performClick()
        var guide = next(types).also { idle() }
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(guide).nextStartedActivity.action)
        click(guide, R.id.guide_next_bt)
        assertTrue(shown(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.no_location_toast)))
        // Now granted, but both location providers are off; the guide is opened again from the
        // type list.
        phone(location = false)
        row(types, R.id.rv_device_type, "Dehumidifier").performClick()
        guide = next(types).also { idle() }
        val animation = guide.findViewById<LottieAnimationView>(R.id.add_dev_lav)
        repeat(30) { if (animation.composition == null) { Thread.sleep(100); idle() } } // Lottie loads it on its own thread
        assertNotNull("the guide's animation loads", animation.composition)
        click(guide, R.id.guide_next_bt)
        assertEquals(app.getString(R.string.open_location_service), toast())
        for ((i, wifi) in listOf(false, true, true).withIndex()) { // no Wi-Fi, a Wi-Fi without internet, that Wi-Fi beside a working mobile network
            // Mobile only on the last pass; internet stays false throughout.
            phone(wifi = wifi, internet = false, mobile = i == 2)
            // Cleared so each toast read comes from this click.
            ShadowToast.reset()
            click(guide, R.id.guide_next_bt)
            assertEquals(app.getString(R.string.check_network), toast())
        }
        // None of these refusals started a screen.
        assertNull(shadowOf(guide).nextStartedActivity)
        phone()
        click(guide, R.id.guide_next_bt)
        // With every condition met, next opens ChangeSoftApGuideActivity.
        assertEquals(ChangeSoftApGuideActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
    }

    @Test
    fun hotspotListRescansAndGivesUpAfter30Seconds() {
        signIn(newAccount())
        phone()
        Appliances.inRange = listOf("Smart-21")
        val types = start(SelectDeviceTypeActivity::class.java).also { idle() }
        val hotspots = toHotspots(types, "Dehumidifier")
        assertTrue(shown(hotspots).any { it.startsWith("Setup-Smart-21-") })
        // A rescan through ll_refresh lists what is in range now.
        Appliances.inRange = listOf("Smart-1")
        click(hotspots, R.id.ll_refresh)
        idleFor(2000)
        assertTrue(shown(hotspots).any { it.startsWith("Setup-Smart-1-") })
        // the hotspot tapped stays chosen over a rescan
        row(hotspots, R.id.select_device_rv, "Setup-Smart-1-").performClick()
        click(hotspots, R.id.ll_refresh)
        idleFor(2000)
        click(hotspots, R.id.base_title_right)
        // The chosen hotspot's SSID goes to the next screen as the deviceSSID extra.
        assertTrue(shadowOf(hotspots).nextStartedActivity.getStringExtra("deviceSSID")!!.startsWith("Setup-Smart-1-"))

        Appliances.inRange = emptyList()
        val none = toHotspots(types, "Air conditioner")
        click(none, R.id.base_title_right)
        // Next with no hotspot chosen toasts and stays.
        assertEquals(app.getString(R.string.please_select_a_device), toast())
        idleFor(20_000)
        // Twenty seconds of looper time start no failure screen.
        assertNull(shadowOf(none).nextStartedActivity)
        // the screen times the scan by the wall clock: let 31 s of scanning pass
        ReflectionHelpers.setField(none, "time_start", System.currentTimeMillis() - 31_000)
        idleFor(2000)
        val failure = next(none)
        assertTrue(failure is BindDeviceFailureActivity && shown(failure).containsAll(listOf(
            "Add Air conditioner", app.getString(R.string.device_hotspot_not_found))))
        click(failure, R.id.btn_try_again)
        // Try again finishes the failure screen.
        assertTrue(failure.isFinishing)
    }

    @Test
    fun passwordRulesAndRefusedPasswordOpenTheFailureScreen() {
        signIn(newAccount())
        phone()
        // Secured is registered with rightpass1 as its password.
        Appliances.networks["Secured"] = "rightpass1"
        val types = start(SelectDeviceTypeActivity::class.java).also { idle() }
        val hotspots = toHotspots(types, "Refrigerator")
        row(hotspots, R.id.select_device_rv, "Setup-Smart-2-").performClick()
        click(hotspots, R.id.base_title_right)
        val wifi = next(hotspots).also { idleFor(2000) }
        click(wifi, R.id.base_title_right)
        // Next with no network chosen only toasts.
        assertEquals(app.getString(R.string.please_select_net), toast())
        row(wifi, R.id.select_wifi_rv, "Secured").performClick()
        click(wifi, R.id.base_title_right)
        val password = ShadowDialog.getLatestDialog()
        confirm(password, "short")
        assertEquals(app.getString(R.string.password_format_error), toast())
        // A rejected format keeps the dialog open for another try.
        assertTrue(password.isShowing)
        confirm(password, "wrongpass1")
        idleFor(5000)
        // wrongpass1 passes the format check but not the network; after idleFor(5000) the
        // connection timeout toast shows.
        assertEquals(app.getString(R.string.connect_net_timeout), toast())
        val failure = next(wifi)
        assertTrue(failure is BindDeviceFailureActivity && shown(failure).containsAll(listOf(
            "Add Refrigerator", app.getString(R.string.bind_device_failure))))
        // The failure screen replaces the Wi-Fi screen, which finishes.
        assertTrue(wifi.isFinishing)
    }
}
