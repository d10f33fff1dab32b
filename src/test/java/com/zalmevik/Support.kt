package com.zalmevik

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.zalmevik.baseutils.util.account
import com.zalmevik.baseutils.util.checkLogin
import com.zalmevik.baseutils.util.pwd
import com.zalmevik.hismartsdk.accountService
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** Shared helpers of the Robolectric tests: the cloud stand-in lives for the whole run. */
private val serial = AtomicInteger()

/**
 * Runs the tasks due now on the main looper without moving the clock, so callbacks posted by a
 * service call finish.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Moves the looper clock forward by millis and runs what falls due, as for the 2000 ms and 5000 ms
 * waits in addDevice.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** The last code the cloud "mailed" to this address (written to the log). */
fun mailedCode(email: String): String =
    ShadowLog.getLogsForTag("AylaCloud").last { it.msg.startsWith("mail to ${email.lowercase()}") }.msg.takeLast(6)

/** A new confirmed account on the cloud stand-in, made through the account service. */
fun newAccount(password: String = "Passw0rd1", name: String = "Tester"): String {
    val email = "user${serial.incrementAndGet()}.${System.nanoTime() % 100000}@example.com"
    // The empty callbacks ignore the result; idle lets the registration and its log line finish
    // before mailedCode reads the code.
    accountService.register(email, password, name, "") {}
    idle()
    accountService.activation(mailedCode(email)) {}
    idle()
    return email
}

/** Signs in as the sign-in screen does, and stores the sign-in. */
fun signIn(email: String, password: String = "Passw0rd1") {
    var ok = false
    accountService.login(email, password) { success { ok = true } }
    idle()
    // Fails the test at once if the success callback did not run during idle.
    check(ok) { "sign-in of $email failed" }
    // Stores the sign-in the way the app keeps it; the splash screen then opens MainActivity
    // without asking.
    account = email
    pwd = password
    checkLogin(true)
}

/** Sets up the appliance of this type in range and binds it to the signed-in account. */
fun addDevice(typeCode: String): DeviceBean {
    var ssids = emptyList<String>()
    deviceService.getDeviceWifiSsidList { success { ssids = it } }
    idleFor(2000)
    // first throws NoSuchElementException if no network for this type code showed up in the scan.
    val ssid = ssids.first { it.startsWith("Setup-$typeCode-") }
    var joined: List<DeviceBean> = emptyList()
    deviceService.configDeviceToNet(ssid, "HomeNetwork", "password1") { success { joined = it } }
    idleFor(5000)
    var bound: DeviceBean? = null
    deviceService.bindDevice(joined.first().devId, joined.first().wifiId, "") { success { bound = it } }
    idle()
    // The !! throws if bindDevice did not report success.
    return bound!!
}

/**
 * setup drives the activity through create, start and resume and makes it visible; a null intent
 * gives a default launch intent.
 */
fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).setup().get()

/** The screen this activity opened last, started as Android would. */
fun next(from: Activity): Activity {
    // nextStartedActivity also removes the intent from the queue, so each call sees the next
    // start.
    val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} opened nothing")
    // The class comes from the intent's component, so the start must name an explicit class, as
    // Route's setClass does.
    return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
}
