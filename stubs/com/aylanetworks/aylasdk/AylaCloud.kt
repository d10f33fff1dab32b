// Stand-in for the vendor's IoT cloud service (accounts, devices, homes, shares, scenes,
// schedules, push). A plain in-memory service kept for the life of the process; it answers only
// from what it was told. Mail it would send (activation and reset codes) is written to the log.
package com.aylanetworks.aylasdk

import android.util.Log
import com.aylanetworks.agilelink.framework.PushNotification
import com.aylanetworks.aylasdk.setup.Appliances
import java.io.File
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** A refused request; reason is a stable key, message the text the service sends. */
class AylaError(val reason: String, message: String = reason) : Exception(message)

object AylaCloud {
    private const val TAG = "AylaCloud"
    var tokenLifetimeMs = 24 * 3600_000L
    var lockAfterFailures = 5
    var lockMs = 15 * 60_000L
    /** Where uploaded files are kept; the SDK points it at the app's files. */
    var storageDir: File = File(System.getProperty("java.io.tmpdir") ?: ".")

    class Account(val userId: String, val email: String, var password: String, var name: String, var phone: String) {
        var confirmed = false
        var activationCode = ""
        var resetCode: String? = null
        var failures = 0
        var lockedUntil = 0L
        var avatar = ""
    }

    class Session(val email: String, val accessToken: String, val refreshToken: String, var expiresAt: Long) {
        var revoked: String? = null
    }

    class Device(val dsn: String, val model: String, val typeCode: String, val typeName: String, val mac: String, val timeZone: String) {
        val props = mutableMapOf<String, Int>()
        var owner: String? = null
        var nickName = ""
        var roomId = ""
        var online = true
        var schedule: Schedule? = null
    }

    class Room(val roomId: String, var name: String, val isDefault: Boolean)
    class Home(val homeId: String, val owner: String) { val rooms = mutableListOf<Room>() }
    class Share(val shareId: String, val dsn: String, val owner: String, val receiver: String, val createdAt: Long)
    data class Action(val dsn: String, val property: String, val value: Int)
    class Scene(val sceneId: String, val owner: String, var name: String, var status: String, var payload: String, var actions: List<Action>)
    class Schedule(var active: Boolean, val startDate: String, val startTime: String, val duration: String, val property: String, val value: String)

    /** kind: "devices" (list or names changed), "properties", "connectivity"; emails: who sees it. */
    data class Change(val kind: String, val dsn: String, val emails: Set<String>)

    val listeners = CopyOnWriteArrayList<(Change) -> Unit>()
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val devices = mutableMapOf<String, Device>()
    private val homes = mutableMapOf<String, Home>()
    private val shares = mutableListOf<Share>()
    private val scenes = mutableListOf<Scene>()
    private var counter = 1000000

    private fun nextId() = (counter++).toString()
    private fun code() = (100000..999999).random().toString()
    private fun mail(email: String, text: String) = Log.i(TAG, "mail to $email: $text")
    private fun emit(kind: String, device: Device) {
        val emails = watchers(device)
        listeners.forEach { it(Change(kind, device.dsn, emails)) }
    }
    private fun watchers(d: Device) = (listOfNotNull(d.owner) + shares.filter { it.dsn == d.dsn }.map { it.receiver }).toSet()
    private fun checkPassword(password: String) { if (password.length < 8) throw AylaError("password_rule", "password is too short") }

    // ---- accounts ----
    @Synchronized
    fun signUp(email: String, password: String, name: String, phone: String) {
        val key = email.lowercase()
        if (accounts.containsKey(key)) throw AylaError("email_taken", "email has already been taken")
        checkPassword(password)
        val account = Account(nextId(), key, password, name, phone)
        account.activationCode = code()
        accounts[key] = account
        val home = Home(nextId(), key)
        home.rooms.add(Room(nextId(), "Default room", true))
        homes[key] = home
        mail(key, "activation code ${account.activationCode}")
    }

    @Synchronized
    fun confirm(code: String) {
        val account = accounts.values.firstOrNull { !it.confirmed && it.activationCode == code }
            ?: throw AylaError("invalid_code", "confirmation token is invalid")
        account.confirmed = true
    }

    @Synchronized
    fun resendConfirmation(email: String) {
        val account = accounts[email.lowercase()] ?: throw AylaError("no_account", "email not found")
        if (account.confirmed) throw AylaError("already_confirmed", "account was already confirmed")
        account.activationCode = code()
        mail(account.email, "activation code ${account.activationCode}")
    }

    @Synchronized
    fun sendResetPassword(email: String) {
        val account = accounts[email.lowercase()] ?: throw AylaError("no_account", "email not found")
        if (!account.confirmed) throw AylaError("unconfirmed", "account is not confirmed")
        account.resetCode = code()
        mail(account.email, "password reset code ${account.resetCode}")
    }

    @Synchronized
    fun resetPassword(code: String, newPassword: String) {
        val account = accounts.values.firstOrNull { it.resetCode != null && it.resetCode == code }
            ?: throw AylaError("invalid_code", "reset password token is invalid")
        checkPassword(newPassword)
        account.password = newPassword
        account.resetCode = null
        account.failures = 0
        account.lockedUntil = 0
        revokeAll(account.email, null)
    }

    @Synchronized
    fun login(email: String, password: String): Session {
        val account = accounts[email.lowercase()] ?: throw AylaError("invalid_credentials", "Invalid email or password")
        if (System.currentTimeMillis() < account.lockedUntil) throw AylaError("locked", "Your account is locked")
        if (account.password != password) {
            if (++account.failures >= lockAfterFailures) {
                account.lockedUntil = System.currentTimeMillis() + lockMs
                account.failures = 0
            }
            throw AylaError("invalid_credentials", "Invalid email or password")
        }
        if (!account.confirmed) throw AylaError("unconfirmed", "You have to confirm your account before continuing")
        account.failures = 0
        return newSession(account.email)
    }

    private fun newSession(email: String): Session {
        val s = Session(email, UUID.randomUUID().toString(), UUID.randomUUID().toString(), System.currentTimeMillis() + tokenLifetimeMs)
        sessions[s.accessToken] = s
        return s
    }

    @Synchronized
    fun refresh(refreshToken: String): Session {
        val old = sessions.values.firstOrNull { it.refreshToken == refreshToken } ?: throw AylaError("invalid_token", "invalid refresh token")
        old.revoked?.let { throw AylaError(it) }
        sessions.remove(old.accessToken)
        if (!accounts.containsKey(old.email)) throw AylaError("invalid_token", "account deleted")
        return newSession(old.email)
    }

    @Synchronized
    fun logout(token: String) { sessions.remove(token) }

    private fun revokeAll(email: String, except: String?, reason: String = "password_changed") =
        sessions.values.filter { it.email == email && it.accessToken != except }.forEach { it.revoked = reason }

    /** The account of a valid session. */
    private fun me(token: String): Account {
        val s = sessions[token] ?: throw AylaError("invalid_token", "invalid access token")
        s.revoked?.let { throw AylaError(it) }
        if (System.currentTimeMillis() > s.expiresAt) throw AylaError("token_expired", "access token expired")
        return accounts[s.email] ?: throw AylaError("invalid_token", "account deleted")
    }

    @Synchronized
    fun profile(token: String): Account = me(token)

    @Synchronized
    fun updateProfile(token: String, name: String?, avatar: ByteArray?) {
        val account = me(token)
        if (!name.isNullOrEmpty()) account.name = name
        if (avatar != null) {
            storageDir.mkdirs()
            val file = File(storageDir, "avatar_${account.userId}_${System.currentTimeMillis()}.jpg")
            file.writeBytes(avatar)
            account.avatar = file.absolutePath
        }
    }

    @Synchronized
    fun changePassword(token: String, old: String, new: String) {
        val account = me(token)
        if (account.password != old) throw AylaError("wrong_password", "current password is invalid")
        checkPassword(new)
        account.password = new
        revokeAll(account.email, token)
    }

    @Synchronized
    fun deleteAccount(token: String) {
        val account = me(token)
        devices.values.filter { it.owner == account.email }.forEach { unregisterLocked(it) }
        shares.filter { it.receiver == account.email }.forEach { deleteShareLocked(it) }
        scenes.removeAll { it.owner == account.email }
        homes.remove(account.email)
        accounts.remove(account.email)
        sessions.values.removeAll { it.email == account.email }
    }

    @Synchronized
    fun accountName(email: String): String = accounts[email]?.name ?: ""

    // ---- homes and rooms ----
    @Synchronized
    fun home(token: String): Home = homes.getValue(me(token).email)

    @Synchronized
    fun addRoom(token: String, name: String): String {
        val home = home(token)
        if (home.rooms.any { it.name == name }) throw AylaError("room_exists", "room is exist")
        return Room(nextId(), name, false).also { home.rooms.add(it) }.roomId
    }

    @Synchronized
    fun renameRoom(token: String, roomId: String, name: String) {
        val home = home(token)
        val room = home.rooms.firstOrNull { it.roomId == roomId } ?: throw AylaError("no_room", "room not found")
        if (home.rooms.any { it.name == name && it !== room }) throw AylaError("room_exists", "room is exist")
        room.name = name
    }

    @Synchronized
    fun deleteRoom(token: String, roomId: String) {
        val home = home(token)
        val room = home.rooms.firstOrNull { it.roomId == roomId } ?: throw AylaError("no_room", "room not found")
        if (room.isDefault) throw AylaError("default_room", "the default room cannot be deleted")
        home.rooms.remove(room)
        devices.values.filter { it.owner == home.owner && it.roomId == roomId }.forEach { it.roomId = ""; emit("devices", it) }
    }

    @Synchronized
    fun setDeviceRoom(token: String, dsn: String, roomId: String) {
        val d = owned(token, dsn)
        if (roomId.isNotEmpty() && homes[d.owner]?.rooms?.none { it.roomId == roomId } != false) throw AylaError("no_room", "room not found")
        d.roomId = roomId
        emit("devices", d)
    }

    // ---- devices ----
    /** Devices the account owns or that are shared to it. */
    @Synchronized
    fun devices(token: String): List<Device> {
        val email = me(token).email
        return devices.values.filter { it.owner == email || shares.any { s -> s.dsn == it.dsn && s.receiver == email } }
    }

    private fun visible(token: String, dsn: String): Device =
        devices(token).firstOrNull { it.dsn == dsn } ?: throw AylaError("no_device", "Device has been deleted")

    private fun owned(token: String, dsn: String): Device {
        val d = visible(token, dsn)
        if (d.owner != me(token).email) throw AylaError("not_owner", "only the owner may do this")
        return d
    }

    @Synchronized
    fun setProperties(token: String, dsn: String, values: Map<String, Int>) {
        val d = visible(token, dsn)
        if (!d.online) throw AylaError("offline", "device is offline")
        d.props.putAll(values)
        emit("properties", d)
    }

    @Synchronized
    fun rename(token: String, dsn: String, name: String) {
        owned(token, dsn).also { it.nickName = name; emit("devices", it) }
    }

    @Synchronized
    fun timeZone(token: String, dsn: String): String = visible(token, dsn).timeZone

    /** An appliance that has joined a network announces itself. */
    @Synchronized
    fun connect(dsn: String, model: String, typeCode: String, typeName: String, mac: String, props: Map<String, Int>) {
        val d = devices.getOrPut(dsn) { Device(dsn, model, typeCode, typeName, mac, TimeZone.getDefault().id) }
        if (d.owner == null) { d.props.clear(); d.props.putAll(props) }
        d.online = true
        if (d.owner != null) emit("connectivity", d)
    }

    @Synchronized
    fun isConnected(dsn: String) = devices[dsn]?.online == true

    @Synchronized
    fun register(token: String, dsn: String): Device {
        val email = me(token).email
        val d = devices[dsn] ?: throw AylaError("not_connected", "device has not connected to the service")
        if (d.owner != null && d.owner != email) throw AylaError("already_registered", "device is registered to another user")
        d.owner = email
        if (d.nickName.isEmpty()) d.nickName = d.typeName
        emit("devices", d)
        return d
    }

    @Synchronized
    fun unregister(token: String, dsn: String) = unregisterLocked(owned(token, dsn))

    private fun unregisterLocked(d: Device) {
        val emails = watchers(d)
        shares.removeAll { it.dsn == d.dsn }
        devices.remove(d.dsn)
        listeners.forEach { it(Change("devices", d.dsn, emails)) }
        Appliances.reset(d.dsn)
    }

    /** Reports from the appliance itself. */
    @Synchronized
    fun deviceOnline(dsn: String, online: Boolean) {
        val d = devices[dsn] ?: return
        d.online = online
        emit("connectivity", d)
    }

    @Synchronized
    fun deviceDatapoint(dsn: String, property: String, value: Int, notice: String? = null) {
        val d = devices[dsn] ?: return
        d.props[property] = value
        emit("properties", d)
        if (notice != null) {
            val now = System.currentTimeMillis().toString()
            push(watchers(d), mapOf("msgId" to "${d.dsn};$notice;$now", "content" to "${d.nickName};$notice", "startTime" to now,
                "msgLevel" to "2", "msgTypeCode" to "warn", "warning" to notice, "msgOwnerId" to d.dsn, "deviceid" to d.dsn, "wifiid" to d.dsn, "devTypeCode" to d.typeCode))
        }
    }

    // ---- shares ----
    @Synchronized
    fun share(token: String, dsn: String, email: String) {
        val d = owned(token, dsn)
        val receiver = email.lowercase()
        if (receiver == d.owner) throw AylaError("share_owner", "can't be the same as owner")
        if (!accounts.containsKey(receiver)) throw AylaError("no_account", "account doesn't exist")
        if (shares.any { it.dsn == dsn && it.receiver == receiver }) throw AylaError("already_granted", "already granted")
        shares.add(Share(nextId(), dsn, d.owner!!, receiver, System.currentTimeMillis()))
        emit("devices", d)
    }

    @Synchronized
    fun sharesOwned(token: String): List<Share> = me(token).email.let { e -> shares.filter { it.owner == e } }

    @Synchronized
    fun sharesReceived(token: String): List<Share> = me(token).email.let { e -> shares.filter { it.receiver == e } }

    @Synchronized
    fun deleteShare(token: String, shareId: String) {
        val email = me(token).email
        val share = shares.firstOrNull { it.shareId == shareId && (it.owner == email || it.receiver == email) }
            ?: throw AylaError("no_share", "share not found")
        deleteShareLocked(share)
    }

    private fun deleteShareLocked(share: Share) {
        shares.remove(share)
        listeners.forEach { it(Change("devices", share.dsn, setOf(share.owner, share.receiver))) }
    }

    @Synchronized
    fun device(dsn: String): Device? = devices[dsn]

    // ---- scenes ----
    @Synchronized
    fun scenes(token: String): List<Scene> = me(token).email.let { e -> scenes.filter { it.owner == e } }

    @Synchronized
    fun saveScene(token: String, sceneId: String, name: String, status: String, payload: String, actions: List<Action>): String {
        val email = me(token).email
        val scene = scenes.firstOrNull { it.sceneId == sceneId && it.owner == email }
            ?: Scene(nextId(), email, name, status, payload, actions).also { scenes.add(it) }
        scene.name = name; scene.status = status; scene.payload = payload; scene.actions = actions
        return scene.sceneId
    }

    private fun scene(token: String, sceneId: String): Scene =
        scenes(token).firstOrNull { it.sceneId == sceneId } ?: throw AylaError("no_scene", "scene not found")

    @Synchronized
    fun deleteScene(token: String, sceneId: String) { scenes.remove(scene(token, sceneId)) }

    @Synchronized
    fun setSceneStatus(token: String, sceneId: String, status: String) { scene(token, sceneId).status = status }

    /** Writes each action into its device; actions on devices gone or offline are skipped. */
    @Synchronized
    fun runScene(token: String, sceneId: String) {
        scene(token, sceneId).actions.groupBy { it.dsn }.forEach { (dsn, actions) ->
            val d = devices(token).firstOrNull { it.dsn == dsn && it.online } ?: return@forEach
            actions.forEach { d.props[it.property] = it.value }
            emit("properties", d)
        }
    }

    // ---- schedules ----
    @Synchronized
    fun setSchedule(token: String, dsn: String, schedule: Schedule) { visible(token, dsn).schedule = schedule }

    @Synchronized
    fun schedule(token: String, dsn: String): Schedule = visible(token, dsn).schedule ?: throw AylaError("no_schedule", "no schedule")

    // ---- push ----
    /** Sends a push message to the phones registered for these accounts. */
    fun push(emails: Set<String>, data: Map<String, String>) = PushNotification.send(emails, data)
}
