/*
 * Implements the device interface on AylaCloud and the Appliances setup helper. devicesOf builds
 * the device list by joining the cloud devices with the profile email and the home's rooms, and
 * inRoom filters it; most other calls pass a single request through HiSmartSdkImpl.call with the
 * session token. Hotspot setup runs in the background and is cancelled through the configRun
 * counter, listeners are kept in HiSmartSdkImpl's lists, and schedule dates and times are
 * normalised to fixed patterns before sending.
 */
package com.zalmevik.hismartsdk.aylacloud

import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.AylaError
import com.aylanetworks.aylasdk.setup.Appliances
import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.OnDeviceStatusChangedListener
import com.zalmevik.hismartsdk.service.device.IDeviceService
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum
import com.zalmevik.hismartsdk.service.device.bean.DeviceSchedule
import com.zalmevik.hismartsdk.service.device.bean.ShareDevice
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DeviceServiceImpl : IDeviceService {
    /** Raised by stopConfigDeviceToNet; a setup started before it is dropped. */
    @Volatile
    private var configRun = 0

    /** Own devices ("1") and devices shared to the account ("2"), with the owner's rooms. */
    internal fun devicesOf(): List<DeviceBean> = HiSmartSdkImpl.withSession { t ->
        synchronized(AylaCloud) {
            val me = AylaCloud.profile(t).email
            val rooms = AylaCloud.home(t).rooms
            AylaCloud.devices(t).map { d ->
                val own = d.owner == me
                // Rooms attach only to own devices; a shared device gets an empty room id and name
                // even if its roomId matches a room.
                val room = rooms.firstOrNull { own && it.roomId == d.roomId }
                DeviceBean(d.dsn, d.dsn, d.nickName, d.typeName, d.typeCode, d.model, d.mac,
                    if (d.online) DeviceNetStatusEnum.ONLINE else DeviceNetStatusEnum.OFFLINE,
                    d.props.toMutableMap<String, Any>(), if (own) "1" else "2", room?.roomId ?: "", room?.name ?: "")
            }
        }
    }

    /** roomId "0": every device; "1": devices in no room; any other: the devices of that room. */
    internal fun inRoom(list: List<DeviceBean>, roomId: String) = when (roomId) {
        "0" -> list
        "1" -> list.filter { it.roomId.isEmpty() }
        else -> list.filter { it.roomId == roomId }
    }

    override fun getDeviceList(callback: Callback<List<DeviceBean>>.() -> Unit) = HiSmartSdkImpl.run(callback) { devicesOf() }

    override fun getDeviceListInRoom(roomId: String, callback: Callback<List<DeviceBean>>.() -> Unit) =
        HiSmartSdkImpl.run(callback) { inRoom(devicesOf(), roomId) }

    override fun getDeviceListNotInRoom(callback: Callback<List<DeviceBean>>.() -> Unit) =
        HiSmartSdkImpl.run(callback) { inRoom(devicesOf(), "1") }

    /**
     * Same as getDeviceList, with no separate refresh path.
     */
    override fun refreshDevices(callback: Callback<List<DeviceBean>>.() -> Unit) = getDeviceList(callback)

    override fun sendControlProps(wifiId: String, devId: String, props: Map<String, Any>, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t ->
            AylaCloud.setProperties(t, devId, props.mapValues { (_, v) -> (v as? Number)?.toInt() ?: v.toString().toDoubleOrNull()?.toInt() ?: throw AylaError("bad_value", "$v") })
        }

    override fun updateDevice(wifiId: String, devId: String, nickName: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> AylaCloud.rename(t, devId, nickName) }

    override fun bindDevice(devId: String, wifiId: String, extra: String, callback: Callback<DeviceBean>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t ->
            AylaCloud.register(t, devId)
            // Reads the whole list again to return the new device; first throws
            // NoSuchElementException if devId is not in it.
            devicesOf().first { it.devId == devId }
        }

    override fun unbindDevice(homeId: String, devId: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> AylaCloud.unregister(t, devId) }

    override fun addDeviceToRoom(homeId: String, devId: String, roomId: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> AylaCloud.setDeviceRoom(t, devId, if (roomId == "1") "" else roomId) }

    override fun getDeviceWifiSsidList(callback: Callback<List<String>>.() -> Unit) =
        HiSmartSdkImpl.run(callback, 1500) {
            // An empty scan becomes the no_device_ap error rather than an empty success.
            Appliances.hotspots().ifEmpty { throw AylaError("no_device_ap", "no device hotspot found") }
        }

    override fun scanWifiList(deviceSSID: String, callback: Callback<List<String>>.() -> Unit) =
        HiSmartSdkImpl.run(callback, 1000) { Appliances.networksSeenBy(deviceSSID) }

    override fun configDeviceToNet(devSSID: String, wifiSSID: String, password: String, callback: Callback<List<DeviceBean>>.() -> Unit) {
        // The counter at start; once stopConfigDeviceToNet raises configRun, both the work and the
        // result delivery see a mismatch and drop out.
        val ticket = configRun
        val cb = Callback.create(callback)
        // The caller's callback is wrapped so results reach it only while the ticket still
        // matches; a stopped setup reports neither success nor failure.
        HiSmartSdkImpl.run<List<DeviceBean>>({
            success { if (ticket == configRun) cb.onSuccess?.invoke(it) }
            failure { if (ticket == configRun) cb.onFailure?.invoke(it) }
        }, 3000) {
            // A stop before the work begins skips it, and the wrapper drops the empty list.
            if (ticket != configRun) return@run emptyList()
            if (wifiSSID.isEmpty()) throw AylaError("ssid_empty")
            val dsn = try {
                Appliances.join(devSSID, wifiSSID, password)
            } catch (e: AylaError) {
                // ap_not_found from joining is reported as ap_connect_failed with the same
                // message; other errors pass unchanged.
                throw if (e.reason == "ap_not_found") AylaError("ap_connect_failed", e.message ?: "") else e
            }
            // Joining yields the device serial, and the device must also be connected to the
            // cloud, else cloud_connect.
            if (!AylaCloud.isConnected(dsn)) throw AylaError("cloud_connect")
            val d = AylaCloud.device(dsn)!!
            listOf(DeviceBean(dsn, dsn, d.nickName, d.typeName, d.typeCode, d.model, d.mac))
        }
    }

    override fun stopConfigDeviceToNet() {
        // Nothing is interrupted here; a setup started before this call drops out when it next
        // compares its ticket, and a setup started after it is unaffected.
        configRun++
    }

    override fun shareDevice(deviceId: String, email: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t ->
            if (email.equals(HiSmartSdkImpl.email, true)) throw AylaError("share_owner")
            AylaCloud.share(t, deviceId, email.trim())
        }

    /** A share joined with its device and the two accounts. */
    private fun join(s: AylaCloud.Share): ShareDevice {
        val d = AylaCloud.device(s.dsn)
        // createdAt is formatted in the phone's default time zone; when the device is unknown its
        // fields become empty strings and an empty map, and the fourth text field is always empty.
        return ShareDevice(s.shareId, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(s.createdAt)), s.dsn, s.dsn,
            d?.nickName ?: "", d?.nickName ?: "", d?.typeCode ?: "", "", d?.props?.toMutableMap<String, Any>() ?: mutableMapOf(),
            s.owner, AylaCloud.accountName(s.owner), s.owner, s.receiver, AylaCloud.accountName(s.receiver), s.receiver)
    }

    override fun getShareToOthersDeviceList(callback: Callback<List<ShareDevice>>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> synchronized(AylaCloud) { AylaCloud.sharesOwned(t).map { join(it) } } }

    override fun getShareFromOthersDeviceList(callback: Callback<List<ShareDevice>>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> synchronized(AylaCloud) { AylaCloud.sharesReceived(t).map { join(it) } } }

    override fun deleteShareDevices(list: List<ShareDevice>, callback: Callback<MutableList<String>>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> list.map { AylaCloud.deleteShare(t, it.shareId); it.shareId }.toMutableList() }

    override fun addDeviceListChangedListener(listener: (List<DeviceBean>) -> Unit): (List<DeviceBean>) -> Unit {
        // Returned unchanged so the caller can later remove the same object, since removal matches
        // by identity.
        HiSmartSdkImpl.deviceListListeners.add(listener)
        return listener
    }

    override fun removeDeviceListChangedListener(listener: (MutableList<DeviceBean>) -> Unit) {
        // An equal but different lambda is not removed.
        HiSmartSdkImpl.deviceListListeners.removeAll { it === listener }
    }

    override fun addDeviceStatusChangedListener(init: OnDeviceStatusChangedListener.() -> Unit): OnDeviceStatusChangedListener =
        OnDeviceStatusChangedListener.create(init).also { HiSmartSdkImpl.statusListeners.add(it) }

    override fun removeDeviceStatusChangedListener(listener: OnDeviceStatusChangedListener) {
        HiSmartSdkImpl.statusListeners.removeAll { it === listener }
    }

    override fun getDeviceTimeZone(devId: String, callback: Callback<TimeZone>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> TimeZone.getTimeZone(AylaCloud.timeZone(t, devId)) }

    /** "2024-3-5" / "9:5" as the page sends them become "2024-03-05" / "09:05:00". */
    private fun normalise(value: String, from: List<String>, to: String): String {
        for (pattern in from) {
            val f = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
            try {
                // Patterns are tried in order with strict parsing: "9:5" fails "H:m:s", parses as
                // "H:m" and becomes "09:05:00". A value that no pattern fits is returned
                // unchanged.
                return SimpleDateFormat(to, Locale.US).format(f.parse(value)!!)
            } catch (e: Exception) {
            }
        }
        return value
    }

    override fun createDeviceSchedule(schedule: DeviceSchedule, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t ->
            AylaCloud.setSchedule(t, schedule.devId, AylaCloud.Schedule(schedule.status == "1",
                normalise(schedule.startDate, listOf("y-M-d"), "yyyy-MM-dd"),
                normalise(schedule.startTime, listOf("H:m:s", "H:m"), "HH:mm:ss"),
                schedule.workTime, schedule.prop, schedule.value))
        }

    override fun getDeviceSchedule(devId: String, callback: Callback<DeviceSchedule>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t ->
            AylaCloud.schedule(t, devId).run {
                DeviceSchedule(devId, if (active) "1" else "0", startDate, startTime, duration, property, value)
            }
        }

    override fun disableDeviceSchedule(schedule: DeviceSchedule, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t ->
            AylaCloud.schedule(t, schedule.devId).run {
                // Writes the current schedule back with active false and every other field kept.
                AylaCloud.setSchedule(t, schedule.devId, AylaCloud.Schedule(false, startDate, startTime, duration, property, value))
            }
        }
}
