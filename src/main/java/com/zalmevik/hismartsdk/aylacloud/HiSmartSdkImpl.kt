/*
 * Holds the SDK's process-wide state and is the one path by which service calls reach the cloud.
 * init must run first: it stores the settings, points AylaCloud's storage at the app's files
 * directory, loads Appliances and subscribes cloudListener. call wraps a block in withSession,
 * which hands it the session's access token and renews that token once on token_expired. run then
 * executes the block on the main looper and turns any AylaError into a FailureBean through
 * failureOf. Cloud changes come back through onCloudChange, which, for the signed-in e-mail only,
 * re-reads devices or properties and posts them to the listener lists.
 */
package com.zalmevik.hismartsdk.aylacloud

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.aylanetworks.agilelink.framework.AMAPCore
import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.AylaError
import com.aylanetworks.aylasdk.setup.Appliances
import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.OnDeviceStatusChangedListener
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LocaleCountry
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LogLevel
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's state: the application, the cloud session, the listeners, and the way every call
 * reaches the cloud and answers on the main thread.
 */
object HiSmartSdkImpl {
    /**
     * Set only by init and declared lateinit, so any read before init throws.
     */
    lateinit var application: Application
    var appId = ""
    var appSecret = ""
    var logLevel = LogLevel.Error
    var localeCountry = LocaleCountry.Europe
    var env = ""

    /**
     * Volatile so that a session written by signedIn or by a renewal on one thread is seen by
     * other threads reading it.
     */
    @Volatile
    internal var session: AylaCloud.Session? = null
    /**
     * Handlers told of each renewal that withSession attempts; while null, renewals happen without
     * telling anyone.
     */
    internal var refreshCallback: Callback<Unit>? = null
    /**
     * Held as Any, but onCloudChange casts every entry to (MutableList<DeviceBean>) -> Unit, so
     * only such functions may be added. Copy-on-write lets listeners be added or removed while a
     * dispatch is iterating.
     */
    internal val deviceListListeners = CopyOnWriteArrayList<Any>()
    internal val statusListeners = CopyOnWriteArrayList<OnDeviceStatusChangedListener>()
    /**
     * The main-looper handler is created on the first post.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Kept as one lambda instance so that init's contains check finds it again and a repeated init
     * does not subscribe twice.
     */
    private val cloudListener: (AylaCloud.Change) -> Unit = { onCloudChange(it) }

    fun init(app: Application, appId: String, appSecret: String, logLevel: LogLevel, country: LocaleCountry, env: String) {
        application = app
        this.appId = appId
        this.appSecret = appSecret
        this.logLevel = logLevel
        localeCountry = country
        this.env = env
        AylaCloud.storageDir = File(app.filesDir, "cloud")
        Appliances.load(app)
        if (!AylaCloud.listeners.contains(cloudListener)) AylaCloud.listeners.add(cloudListener)
    }

    /** The signed-in account's e-mail, "" when signed out. */
    val email: String get() = session?.email ?: ""

    internal fun log(level: LogLevel, msg: String) {
        // Prints only at or above logLevel by enum order, and never for None. The Android priority
        // is Log.VERBOSE plus the level's ordinal, e.g. ordinal 3 gives 5, which is Log.WARN.
        if (level >= logLevel && level != LogLevel.None) Log.println(Log.VERBOSE + level.ordinal, "HiSmartSdk", msg)
    }

    internal fun post(delayMs: Long = 0, block: () -> Unit) {
        main.postDelayed(block, delayMs)
    }

    /**
     * Records the session and mirrors it into AMAPCore's current user: an empty AylaUser when
     * signed out, else one built from the e-mail and the profile userId fetched with the token.
     * PushProvider.receive reads that user's e-mail and drops pushes while it is empty.
     */
    internal fun signedIn(s: AylaCloud.Session?) {
        session = s
        AMAPCore.sharedInstance().currentUser =
            if (s == null) AMAPCore.AylaUser() else AMAPCore.AylaUser(s.email, AylaCloud.profile(s.accessToken).userId)
    }

    /** Runs block with the session's token; an expired session is renewed once and block rerun. */
    internal fun <T> withSession(block: (String) -> T): T {
        // Being signed out surfaces as invalid_token, which failureOf maps to
        // TOKEN_UNAVAILABLE_ERROR.
        val s = session ?: throw AylaError("invalid_token", "not signed in")
        return try {
            block(s.accessToken)
        } catch (e: AylaError) {
            // Only an expired token is retried; any other AylaError reaches the caller unchanged.
            if (e.reason != "token_expired") throw e
            val renewed = try {
                AylaCloud.refresh(s.refreshToken)
            } catch (r: AylaError) {
                // A refused renewal is reported to the refresh handlers and rethrown, so the
                // caller's own callback fails as well.
                refreshCallback?.let { cb -> post { cb.onFailure?.invoke(failureOf(r)) } }
                throw r
            }
            session = renewed
            log(LogLevel.Info, "session renewed")
            refreshCallback?.let { cb -> post { cb.onSuccess?.invoke(Unit) } }
            // The block is rerun once with the new token; if it fails again, even with
            // token_expired, the error propagates and no second renewal is tried.
            block(renewed.accessToken)
        }
    }

    /** Runs block on the main thread after delayMs and answers the callback with its outcome. */
    internal fun <T> run(init: Callback<T>.() -> Unit, delayMs: Long = 0, block: () -> T) {
        // The Callback is built from the DSL now, before posting, so the handlers are fixed at
        // call time.
        val callback = Callback.create(init)
        // The block itself runs inside the posted task on the main looper, the same thread that
        // then calls the handlers.
        post(delayMs) {
            val outcome = try {
                Result.success(block())
            } catch (e: AylaError) {
                log(LogLevel.Warning, "refused: ${e.reason} ${e.message}")
                Result.failure<T>(e)
            }
            // Exactly one of onSuccess or onFailure is invoked, and a handler left null is
            // skipped.
            outcome.onSuccess { callback.onSuccess?.invoke(it) }
                .onFailure { callback.onFailure?.invoke(failureOf(it as AylaError)) }
        }
    }

    /** As run, for calls made on behalf of the signed-in account. */
    internal fun <T> call(init: Callback<T>.() -> Unit, delayMs: Long = 0, block: (String) -> T) =
        run(init, delayMs) { withSession(block) }

    /** Which failure the app is given for what the cloud or the appliance refused. */
    fun failureOf(e: AylaError): FailureBean = when (e.reason) {
        "invalid_credentials" -> FailureBean.ACCOUNT_PASSWORD_IS_NOT_CORRECT_ERROR
        "unconfirmed" -> FailureBean.ACCOUNT_SHOULD_BE_CONFIRM_ERROR
        "locked" -> FailureBean.ACCOUNT_HAS_BEEN_LOCK_ERROR
        "already_confirmed" -> FailureBean.ACCOUNT_HAS_BEEN_CONFIRM
        "email_taken" -> FailureBean.ACCOUNT_HAS_BEEN_REGISTER
        "invalid_code" -> FailureBean.VERIFICATION_CODE_IS_INVALID_ERROR
        "password_rule" -> FailureBean.PASSWORD_RULE_ERROR
        "wrong_password" -> FailureBean.WRONG_PASSWORD
        "password_changed" -> FailureBean.PASSWORD_BEEN_CHANGED
        "token_expired" -> FailureBean.TOKEN_OUTDATE_ERROR
        "invalid_token" -> FailureBean.TOKEN_UNAVAILABLE_ERROR
        "no_device" -> FailureBean.DEVICE_HAS_BEEN_DELETED_ERROR
        "offline" -> FailureBean.NETWORK_TIMEOUT_ERROR
        "already_granted" -> FailureBean.DEVICE_ALREADY_GRANTED_ERROR
        "no_account" -> FailureBean.DEVICE_SHARE_ACCOUNT_NOT_EXIST
        "share_owner" -> FailureBean.DEVICE_SHARE_OWNER
        "room_exists" -> FailureBean.ROOM_IS_EXIST_ERROR
        "no_scene" -> FailureBean.NO_SCENE_ERROR
        "no_device_ap" -> FailureBean.CONFIG_NET_NO_DEVICE_ERROR
        "ap_not_found" -> FailureBean.CONFIG_START_DEVICE_ERROR
        "ap_connect_failed" -> FailureBean.CONFIG_NET_CONNECT_AP_FAILURE_ERROR
        "ssid_empty" -> FailureBean.CONFIG_NET_SSID_IS_NULL_ERROR
        "wifi_join_failed" -> FailureBean.CONFIG_SEND_PASSWORD_ERROR
        "cloud_connect" -> FailureBean.CONFIG_DEVICE_CONNECT_ERROR
        "not_connected", "already_registered" -> FailureBean.CONFIG_BIND_DEVICE_ERROR
        else -> FailureBean.UNKNOWN_ERROR
    }

    /** The cloud reported a change: tell the listeners when it concerns the signed-in account. */
    private fun onCloudChange(change: AylaCloud.Change) {
        // Ignores any change whose emails do not include the signed-in account's e-mail.
        if (email !in change.emails) return
        when (change.kind) {
            "devices" -> post {
                // The device list is re-read on the main thread; if that read fails, this
                // notification is dropped without telling anyone.
                val list = try { DeviceServiceImpl.devicesOf() } catch (e: AylaError) { return@post }
                @Suppress("UNCHECKED_CAST")
                deviceListListeners.forEach { (it as (MutableList<DeviceBean>) -> Unit)(list.toMutableList()) }
            }
            "properties" -> {
                // Properties are copied at change time; for a dsn the cloud does not know, nothing
                // is posted.
                val props = AylaCloud.device(change.dsn)?.props?.toMutableMap<String, Any>() ?: return
                // The dsn is passed as both of the listener's device identifiers.
                post { statusListeners.forEach { it.onPropertyStatusChanged?.invoke(change.dsn, change.dsn, props) } }
            }
            "connectivity" -> {
                // Connectivity is read when the change arrives, not when the post runs.
                val status = if (AylaCloud.isConnected(change.dsn)) DeviceNetStatusEnum.ONLINE else DeviceNetStatusEnum.OFFLINE
                post { statusListeners.forEach { it.onNetStatusChanged?.invoke(change.dsn, change.dsn, status) } }
            }
        }
    }
}
