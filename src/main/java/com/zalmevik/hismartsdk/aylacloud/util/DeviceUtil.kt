/*
 * Reads a device's raw cloud properties through a per-model JSON config from the app's assets.
 * config loads assets/config/<devModel>.json once and caches it. readProperty and writeProperty
 * use its control entries to map control keys to cloud properties and option names to numbers. The
 * display helpers build list text from readProperty, and remote writes go through
 * DeviceServiceImpl.sendControlProps.
 */
package com.zalmevik.hismartsdk.aylacloud.util

import android.content.Context
import com.zalmevik.hismartsdk.aylacloud.DeviceServiceImpl
import com.zalmevik.hismartsdk.aylacloud.HiSmartSdkImpl
import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The cache is keyed by devModel and shared across threads.
 */
private val configs = ConcurrentHashMap<String, JSONObject>()

/** The configuration of a device model, assets/config/<model>.json: {"control": {...}, "warning": {...}}. */
private fun DeviceBean.config(): JSONObject? = configs[devModel] ?: try {
    HiSmartSdkImpl.application.assets.open("config/$devModel.json").bufferedReader().use { JSONObject(it.readText()) }
        .also { configs[devModel] = it }
} catch (e: Exception) {
    null
}

/** The controls of the device: key -> {property, options [{name, value}], extraInfo, bit}. */
fun DeviceBean.getConfigControl(): String? = config()?.optJSONObject("control")?.toString()

/** The alarms of the device: {"warnings": [{property, value, name, text}]}. */
fun DeviceBean.getConfigWarning(): String? = config()?.optJSONObject("warning")?.toString()

private fun DeviceBean.control(name: String): JSONObject? = config()?.optJSONObject("control")?.optJSONObject(name)

/** The cloud property behind a control key (the key itself when the config has none). */
private fun DeviceBean.propertyOf(name: String) = control(name)?.optString("property")?.takeIf { it.isNotEmpty() } ?: name

/** A control's value: the name of its option ("open", "centigrade") when it has options, else the raw value. */
fun DeviceBean.readProperty(name: String): Any? {
    val raw = devicePropList[propertyOf(name)] ?: return null
    // The raw value becomes an Int for option matching: a Number is truncated, a numeric string is
    // parsed then truncated ("2.0" gives 2), and anything else gives null.
    val number = (raw as? Number)?.toInt() ?: raw.toString().toDoubleOrNull()?.toInt()
    val options = control(name)?.optJSONArray("options") ?: return raw
    for (i in 0 until options.length()) {
        val option = options.getJSONObject(i)
        // optInt gives 0 for a missing value. With options [{open, 1}, {close, 0}], raw 1 returns
        // "open"; when no option matches, raw is returned.
        if (option.optInt("value") == number) return option.optString("name")
    }
    return raw
}

/**
 * Writes a control by option name or value. isLocal (demo devices) changes only this bean;
 * otherwise the cloud is told and the bean follows. success gives the value it had before.
 */
fun DeviceBean.writeProperty(name: String, value: String, isLocal: Boolean = false, callback: Callback<String>.() -> Unit) {
    val cb = Callback.create(callback)
    val property = propertyOf(name)
    val options = control(name)?.optJSONArray("options")
    // value is first looked up as an option name, then read as a number: "open" gives 1, "26"
    // gives 26, and "abc" with no such option gives null.
    val raw = (0 until (options?.length() ?: 0)).map { options!!.getJSONObject(it) }
        .firstOrNull { it.optString("name") == value }?.optInt("value") ?: value.toDoubleOrNull()?.toInt()
    // The previous value is taken before the write, as an option name or raw text, and is "" when
    // unset.
    val previous = readProperty(name)?.toString() ?: ""
    if (raw == null) {
        // An unusable value still fails asynchronously, through a post.
        HiSmartSdkImpl.post { cb.onFailure?.invoke(FailureBean.UNKNOWN_ERROR) }
    } else if (isLocal) {
        // A local write changes only this bean's map.
        devicePropList[property] = raw
        HiSmartSdkImpl.post { cb.onSuccess?.invoke(previous) }
    } else {
        DeviceServiceImpl.sendControlProps(wifiId, devId, mapOf(property to raw)) {
            success {
                // The bean is updated only after the cloud has accepted the write.
                devicePropList[property] = raw
                cb.onSuccess?.invoke(previous)
            }
            failure { cb.onFailure?.invoke(it) }
        }
    }
}

/** Value into bitNumber bits from bitIndex; a non-zero enable also sets the bit above the field. */
fun writeBitWithEnableBit(bitIndex: Int, bitNumber: Int, enable: Int, value: Int): Int {
    // Example: bitIndex 2, bitNumber 3, value 5 gives 5 shl 2 = 20, and enable 1 adds bit 5 for
    // 52. value is masked first, so 9 with bitNumber 3 keeps only 1.
    val field = (value and ((1 shl bitNumber) - 1)) shl bitIndex
    return if (enable != 0) field or (1 shl (bitIndex + bitNumber)) else field
}

/** The text a message or option key stands for: its string resource, else the key made readable. */
fun String.toMultiLanguage(ctx: Context): CharSequence {
    // getIdentifier returns 0 when there is no such string; the fallback turns "fan_speed" into
    // "Fan speed".
    val id = ctx.resources.getIdentifier(this, "string", ctx.packageName)
    return if (id != 0) ctx.getString(id) else replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** One line for the device list: mode and set point, or the refrigerator's compartments ("Fridge: 4°C/ Freezer: -18°C"). */
fun DeviceBean.getBriefStatus(context: Context): String {
    // Only the option name "fahrenheit" selects °F; an absent property gives °C.
    val unit = if (readProperty("temperature_measure") == "fahrenheit") "°F" else "°C"
    val mode = readProperty("mode")?.toString()?.toMultiLanguage(context)
    return when {
        // The substring match covers "Refrigerator1". A missing compartment is left out, and with
        // both missing the result is "".
        devTypeName.contains("Refrigerator") -> listOfNotNull(
            readProperty("fridge_temperature")?.let { "${"fridge".toMultiLanguage(context)}: $it$unit" },
            readProperty("freezer_temperature")?.let { "${"freezer".toMultiLanguage(context)}: $it$unit" }
        ).joinToString("/ ")
        // Gives mode and target humidity, e.g. "Dry 50%"; with both missing the result is "".
        devTypeName == "Dehumidifier" -> listOfNotNull(mode, readProperty("set_humidity")?.let { "$it%" }).joinToString(" ")
        else -> listOfNotNull(mode, readProperty("set_temperature")?.let { "$it$unit" }).joinToString(" ")
    }
}

/** A dehumidifier whose water tank is full. */
fun DeviceBean.isWaterFull(): Boolean = readProperty("water_full")?.toString() == "1"
