// Stand-in for the appliances near the phone (air conditioner, mobile air conditioner,
// dehumidifier, refrigerator) as far as Wi-Fi setup needs them, and for the Wi-Fi networks they
// see. An appliance in setup mode shows a hotspot; given a network and its password it joins the
// cloud stand-in under its own serial number; unbinding it there puts it back in setup mode.
//
// Which appliances are in range is a setting: inRange (type codes, default one of each type), or a
// file "appliances_in_range" in the app's files folder holding comma-separated type codes
// (Smart-1, Smart-56, Smart-21, Smart-2), read by load(). networks: name -> password (null: any
// password is accepted); by default "HomeNetwork" and the phone's own Wi-Fi.
package com.aylanetworks.aylasdk.setup

import android.content.Context
import android.net.wifi.WifiManager
import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.AylaError
import java.io.File

object Appliances {
    class Appliance(val typeCode: String, val dsn: String) {
        val typeName = when (typeCode) {
            "Smart-1" -> "AirConditioner"
            "Smart-56" -> "MobileAirConditioner"
            "Smart-21" -> "Dehumidifier"
            else -> "Refrigerator1"
        }
        val model = if (typeCode == "Smart-2") "Smart-2-V" else typeCode
        val ssid = "Setup-$typeCode-${dsn.takeLast(4)}"
        val mac = dsn.takeLast(12).chunked(2).joinToString(":")
        var setupMode = true
        var online = true
    }

    val appliances = mutableListOf<Appliance>()
    val networks = mutableMapOf<String, String?>("HomeNetwork" to null)

    var inRange: List<String> = listOf("Smart-1", "Smart-56", "Smart-21", "Smart-2")
        @Synchronized set(value) {
            field = value
            appliances.clear()
            value.forEach { appliances.add(Appliance(it, "AC" + List(12) { "0123456789ABCDEF".random() }.joinToString(""))) }
        }

    init { inRange = inRange }

    fun load(context: Context) {
        val file = File(context.filesDir, "appliances_in_range")
        if (file.exists()) inRange = file.readText().split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        try {
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            @Suppress("DEPRECATION")
            val ssid = wifi?.connectionInfo?.ssid?.trim('"')
            if (!ssid.isNullOrEmpty() && ssid != "<unknown ssid>") networks.putIfAbsent(ssid, null)
        } catch (e: Exception) {
        }
    }

    private fun byDsn(dsn: String) = appliances.firstOrNull { it.dsn == dsn }

    @Synchronized
    fun hotspots(): List<String> = appliances.filter { it.setupMode && it.online }.map { it.ssid }

    @Synchronized
    fun bySsid(ssid: String): Appliance =
        appliances.firstOrNull { it.ssid == ssid && it.setupMode && it.online } ?: throw AylaError("ap_not_found", "device hotspot not found")

    /** The networks the appliance sees from where it stands. */
    @Synchronized
    fun networksSeenBy(ssid: String): List<String> = bySsid(ssid).let { networks.keys.sorted() }

    /** The appliance joins the network and then the cloud; gives its serial number. */
    @Synchronized
    fun join(ssid: String, network: String, password: String): String {
        val a = bySsid(ssid)
        if (!networks.containsKey(network)) throw AylaError("wifi_join_failed", "network not in range")
        networks[network]?.let { if (it != password) throw AylaError("wifi_join_failed", "wrong network password") }
        a.setupMode = false
        AylaCloud.connect(a.dsn, a.model, a.model, a.typeName, a.mac, defaults(a.typeCode))
        return a.dsn
    }

    /** Factory reset after the cloud unbinds it: back to setup mode. */
    fun reset(dsn: String) { byDsn(dsn)?.setupMode = true }

    /** Power to the appliance on or off: the cloud sees it online or offline. */
    fun setOnline(dsn: String, online: Boolean) {
        byDsn(dsn)?.online = online
        AylaCloud.deviceOnline(dsn, online)
    }

    /** The appliance reports an alarm property (e.g. f_water_tank_full) set, with its notice. */
    fun raiseAlarm(dsn: String, property: String, notice: String) = AylaCloud.deviceDatapoint(dsn, property, 1, notice)

    /** The state an appliance of this type reports when it first joins. */
    fun defaults(typeCode: String): Map<String, Int> = when (typeCode) {
        "Smart-1" -> mapOf("t_power" to 0, "t_work_mode" to 2, "t_temp" to 24, "t_temptype" to 0, "t_fan_speed" to 0, "f_temp_in" to 26)
        "Smart-56" -> mapOf("t_power" to 0, "t_work_mode" to 2, "t_temp" to 24, "t_temptype" to 0, "t_fan_speed" to 2, "f_temp_in" to 27)
        "Smart-21" -> mapOf("t_power" to 0, "t_work_mode" to 1, "t_humidity" to 50, "f_humidity" to 62, "t_fan_speed" to 0,
            "t_temptype" to 0, "f_temp_in" to 25, "f_water_tank_full" to 0)
        else -> mapOf("f_power_off" to 0, "t_work_mode" to 0, "t_fridge_temp" to 4, "t_freezer_temp" to -18, "t_temptype" to 0,
            "t_outlook_type" to 1, "f_alarm_waterfilter" to 0)
    }
}
