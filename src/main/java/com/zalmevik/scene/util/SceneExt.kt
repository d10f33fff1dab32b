/*
 * Helpers for building scene actions. They read the shared static AddActionActivity.sceneBean and
 * AddActionActivity.mode, parse a device's control configuration JSON into selectable ActionEntity
 * items, and turn option names into display text. isTimerAction decides which set of keys
 * analysisFile reads, so sceneBean and mode must already be set when analysisFile runs. getIfMode
 * and getRepeatAndDate build their summary text from the same shared scene state.
 */
package com.zalmevik.scene.util

import android.content.Context
import com.zalmevik.hismartsdk.aylacloud.util.getConfigControl
import com.zalmevik.hismartsdk.aylacloud.util.writeBitWithEnableBit
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.scene.R
import com.zalmevik.scene.activity.AddActionActivity
import com.zalmevik.scene.entity.ActionEntity
import org.json.JSONObject
import pers.victor.ext.no
import pers.victor.ext.yes

/**
 * Nine automation icons in fixed order, so a stored icon position picks the same drawable each
 * time.
 */
val iconArray = listOf(
    R.drawable.ic_automation_icon_1,
    R.drawable.ic_automation_icon_2,
    R.drawable.ic_automation_icon_3,
    R.drawable.ic_automation_icon_4,
    R.drawable.ic_automation_icon_5,
    R.drawable.ic_automation_icon_6,
    R.drawable.ic_automation_icon_7,
    R.drawable.ic_automation_icon_8,
    R.drawable.ic_automation_icon_9
)

/**
 * Any sceneType other than "1" or "2", including an unexpected value, falls back to the device
 * label.
 */
fun getIfMode(context: Context): String = when (AddActionActivity.sceneBean.sceneType) {
    "1" -> context.getString(R.string.manual_execution)
    "2" -> context.getString(R.string.definite_time)
    else -> context.getString(R.string.device)
}

/**
 * An executionCycle of "1" appends nothing, because the "" branch is a discarded value. For cycle
 * "3", only the three exact date lists shown give text. Any other list, such as "2,3,4", adds
 * nothing.
 */
fun getRepeatAndDate(context: Context, append: Boolean = true): String {
    var str = java.lang.StringBuilder()
    when (AddActionActivity.sceneBean.executionCycle) {
        "1" -> ""
        "2" -> str.append(context.getString(R.string.perform_once))
        "3" -> when (AddActionActivity.sceneBean.executionDate) {
            "2,3,4,5,6" -> str.append(context.getString(R.string.working_day))
            "1,7" -> str.append(context.getString(R.string.weekend))
            "1,2,3,4,5,6,7" -> str.append(context.getString(R.string.all_day))
        }
    }

    // The two spaces are added even when no cycle text came before, so with append the result can
    // start with spaces followed by executionTime.
    if (append) str.append("  " + AddActionActivity.sceneBean.executionTime)
    return str.toString()
}

/**
 * True only for a timed scene (sceneType "2") while mode is 1; every other mix selects the plain
 * keys in analysisFile.
 */
fun isTimerAction() = AddActionActivity.sceneBean.sceneType == "2" && AddActionActivity.mode == 1

/**
 * Appends actions to the caller's list rather than a new one, so repeated calls add to what is
 * already there.
 */
fun analysisFile(
    list: ArrayList<ActionEntity>, device: DeviceBean, property: String
): ArrayList<ActionEntity> {
    val configControl =
        device.getConfigControl()
    // getJSONObject throws a JSONException when the configuration has no entry for this property,
    // so the property must exist there.
    val propertyConfig = JSONObject(configControl).getJSONObject(property)

    // Timer actions read the schedule_ variants of the bit settings and function name from the
    // same "bit" object.
    val bitIndexKey = if (isTimerAction()) "schedule_bitIndex" else "bitIndex"
    val bitNumberKey = if (isTimerAction()) "schedule_bitNumber" else "bitNumber"
    val functionKey = if (isTimerAction()) "schedule_function" else "function"

    var deviceRegulationBit: Int
    var bitLength: Int
    var deviceRegulationProperty: String

    when {
        // Every option is encoded with the same bitIndex and bitNumber, and only its "value"
        // differs. A property with neither "options" nor "attributes" adds nothing.
        propertyConfig.has("options") -> {
            val options = propertyConfig.getJSONArray("options")
            var bit = propertyConfig.getJSONObject("bit")
            val functionName = bit.getString(functionKey)
            var bitIndex = bit.getInt(bitIndexKey)
            var bitNumber = bit.getInt(bitNumberKey)
            for (index in 0 until options.length()) {
                val jsonObject = options.getJSONObject(index)
                // The property is the same for every option, since functionName does not change
                // inside the loop.
                deviceRegulationProperty =
                    JSONObject(configControl).getJSONObject(functionName).getString("property")
                deviceRegulationBit =
                    writeBitWithEnableBit(bitIndex, bitNumber, 0, jsonObject.getInt("value"))
                // Options named "mute" are always left out of the list.
                if (jsonObject.get("name") != "mute") {
                    // If the device configuration has "infinite_wind_speed", the "superLow" and
                    // "superHigh" options are also skipped. The continue moves on to the next
                    // option.
                    if (JSONObject(configControl).has("infinite_wind_speed")) {
                        when (jsonObject.get("name")) {
                            "superLow", "superHigh" -> {
                                continue
                            }
                            else -> list.add(
                                ActionEntity(
                                    jsonObject.get("name").toString(),
                                    false,
                                    deviceRegulationBit,
                                    deviceRegulationProperty
                                )
                            )
                        }
                    } else {
                        list.add(
                            ActionEntity(
                                jsonObject.get("name").toString(),
                                false,
                                deviceRegulationBit,
                                deviceRegulationProperty
                            )
                        )
                    }
                }
            }
        }
        // Only "value_0" and "value_1" are read, in that order, giving exactly two actions that
        // share one regulation property. If either key is missing, a JSONException is thrown.
        propertyConfig.has("attributes") -> {
            val attributes = propertyConfig.getJSONObject("attributes")
            var bit = propertyConfig.getJSONObject("bit")
            val functionName = bit.getString(functionKey)
            var bitIndex = bit.getInt(bitIndexKey)
            var bitNumber = bit.getInt(bitNumberKey)
            deviceRegulationProperty =
                JSONObject(configControl).getJSONObject(functionName).getString("property")
            val value = attributes.getJSONObject("value_0")
            deviceRegulationBit =
                writeBitWithEnableBit(bitIndex, bitNumber, 0, value.getInt("value"))
            list.add(
                ActionEntity(
                    value.get("name").toString(), false, deviceRegulationBit, deviceRegulationProperty
                )
            )
            val value1 = attributes.getJSONObject("value_1")
            deviceRegulationBit =
                writeBitWithEnableBit(bitIndex, bitNumber, 0, value1.getInt("value"))
            list.add(
                ActionEntity(
                    value1.get("name").toString(), false, deviceRegulationBit, deviceRegulationProperty
                )
            )
        }
    }
    // Returns the same list instance that was passed in.
    return list
}

/**
 * Turns a "property.option" name into display text. Known names map to string resources.
 * Numeric-style names have their prefix replaced, by a label when tag is true and by nothing
 * otherwise.
 */
fun getTextContent(
    context: Context,
    name: String,
    tag: Boolean = false
): String {
    when (name) {
        "mode.auto" -> return context.getString(R.string.auto)
        "mode.wind" -> return context.getString(R.string.Wind)
        "wind_speed.low" -> return context.getString(R.string.lowWind)
        "mode.heating" -> return context.getString(R.string.heating)
        "wind_speed.superLow" -> return context.getString(R.string.super_low)
        "wind_speed.middle" -> return context.getString(R.string.middleWind)
        "wind_speed.superHigh" -> return context.getString(R.string.super_high)
        "mode.rapid" -> return context.getString(R.string.Rapid)
        "wind_speed.middleLow" -> return context.getString(R.string.middleLowWind)
        "mode.dehumidify" -> return context.getString(R.string.dehumidification)
        "mode.automaticity" -> return context.getString(R.string.Automaticity)
        "wind_speed.auto" -> return context.getString(R.string.autoWind)
        "wind_speed.high" -> return context.getString(R.string.highWind)
        "wind_speed.mute" -> return context.getString(R.string.muteWind)
        "wind_speed.middleHigh" -> return context.getString(R.string.middleHighWind)
        "mode.standard" -> return context.getString(R.string.Standard)
        "power_on_off.open" -> return context.getString(R.string.open_machine)
        "power_on_off.close" -> return context.getString(R.string.close_machine)
        "mode.refrigeration" -> return context.getString(R.string.refrigeration)
        else -> {
            // "temperature_measure" must be tested before "temperature", since it also starts with
            // "temperature". If the order were swapped, "temperature_measure.26" would be searched
            // for "temperature." and come back unchanged. For example, "temperature.26" with tag
            // false gives "26", and with tag true gives the temperature label followed by "26".
            return if (name.startsWith("temperature_measure")) name.replace(
                "temperature_measure.", tag.yes { context.getString(R.string.temperature) }.no { "" }
            )
            else if (name.startsWith("temperature")) name.replace(
                "temperature.",
                tag.yes { context.getString(R.string.temperature) }.no { "" }
            )
            else if (name.startsWith("set_humidity")) name.replace(
                "set_humidity.",
                tag.yes { context.getString(R.string.humidity) }.no { "" }
            )
            else if (name.startsWith("humidity")) name.replace(
                "humidity.",
                tag.yes { context.getString(R.string.humidity) }.no { "" }
            )
            else name
        }
    }
}
