/*
 * Lets the user choose one trigger condition on one property of a device and stores it as the only
 * trigger of the scene being built. `initList` reads the device's config-control JSON to fill the
 * list and set `cmdId`. For power or mode options, tapping an item finishes the condition at once.
 * For `temp_in` and `humidity`, a tap records a comparison and opens a value picker, and its
 * callback finishes the condition. Both paths write into `AddActionActivity.sceneBean`, post a
 * `FirstStepEvent` and open `Scene_AddActionActivity`. `actionName`, `device` and `property` must
 * be set before `initWidgets` runs.
 */
package com.zalmevik.scene.activity

import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.postEvent
import com.zalmevik.hismartsdk.aylacloud.util.getConfigControl
import com.zalmevik.hismartsdk.aylacloud.util.readProperty
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.scene.bean.SceneConditionBean
import com.zalmevik.scene.R
import com.zalmevik.scene.adapter.RuleConditionAdapter
import com.zalmevik.scene.entity.FirstStepEvent
import com.zalmevik.scene.popupwindow.ChooseTemperaturePopuoWindow
import kotlinx.android.synthetic.main.activity_select_action.*
import org.json.JSONObject
import pers.victor.ext.otherValue
import pers.victor.ext.yes
import dramelor.module.appscene.DrameLor

/**
 * 场景联动-增加动作-选择动作参数页面
 */
class SceneActionActivity : BaseActivity<BasePresenter>() {


    lateinit var actionName: String

    lateinit var device: DeviceBean

    /**
     * Chooses the list contents and click handling ("temp_in", "humidity", "power" or another
     * option key), and is also the key looked up in the config-control JSON.
     */
    lateinit var property: String
    val switch: ArrayList<String> by lazy {
        arrayListOf(
            getString(R.string.close_machine),
            getString(R.string.open_machine)
        )
    }
    /**
     * Keep the "higher" entry first, because the click handler maps position 0 to ">".
     */
    val temperature: ArrayList<String> by lazy {
        arrayListOf(
            getString(R.string.temperature_higher),
            getString(R.string.temperature_lower)
        )
    }
    val humidity: ArrayList<String> by lazy {
        arrayListOf(
            getString(R.string.humidity_higher),
            getString(R.string.humidity_lower)
        )
    }
    override fun bindLayout(): Int {
        return R.layout.activity_select_action
    }

    /**
     * 触发条件的标识
     */
    private var selectedContent = ""

    /**
     * 云端标识
     */
    private var cmdId = ""


    /**
     * Holds the value after ";" for option items, or the number chosen in the picker.
     */
    var cmdParm = 0

    private var list: ArrayList<String> = ArrayList()
    private lateinit var ruleConditionAdapter: RuleConditionAdapter

    private lateinit var popupWindow: ChooseTemperaturePopuoWindow

    /**
     * Unit suffix appended to picker conditions: "°C" or "°F" for temp_in depending on the
     * device's temperature_measure, otherwise "%".
     */
    private var label = ""
    override fun initWidgets() {
        DrameLor.inject(this)
        setTitleBarText(actionName)
        // Must run before the adapter is built, since it fills the list the adapter shows and sets
        // cmdId used in every condition.
        initList()
        ruleConditionAdapter = RuleConditionAdapter(list)
        ruleConditionAdapter.property = property
        rv_select_action.layoutManager = LinearLayoutManager(this)
        rv_select_action.adapter = ruleConditionAdapter
        label = when (property) {
            "temp_in" -> {
                (device.readProperty("temperature_measure") == "centigrade") yes { "°C" } otherValue "°F"
            }
            else -> "%"
        }
        ruleConditionAdapter.setOnItemClickListener { _, _, position ->
            when (property) {
                "humidity" -> {
                    // Position 0 is the "higher" entry, so it becomes ">"; any other position
                    // becomes "<".
                    val command = if (position == 0) ">" else "<"
                    selectedContent = "humidity.$command"
                    showPick()
                }
                "temp_in" -> {
                    val command = if (position == 0) ">" else "<"
                    selectedContent = "temperature_measure.$command"
                    showPick()
                }
                else -> {
                    // Items have the form "name;value", so "cool;2" gives cmdParm 2 and, for a
                    // non-power property, selectedContent "mode.cool"; a non-integer value makes
                    // toInt throw.
                    cmdParm = ((list[position]).split(";"))[1].trim().toInt()
                    selectedContent = if (property == "power") {
                        "power_on_off." + ((list[position]).split(";"))[0]
                    } else {
                        "mode." + ((list[position]).split(";"))[0]
                    }
                    val condition = SceneConditionBean(
                        device.wifiId, device.devId,
                        device.devNickName, cmdId, selectedContent, "1", cmdParm
                    )
                    // Clearing first keeps the scene at exactly one trigger condition, replacing
                    // any chosen earlier.
                    AddActionActivity.sceneBean.run {
                        sceneType = "3"
                        sceneTrigCondition.clear()
                        sceneTrigCondition.add(condition)
                    }
                    postEvent(FirstStepEvent(device.devNickName, selectedContent))
                    goActivity(this@SceneActionActivity, "Scene_AddActionActivity")
                }
            }
        }

        // The callback receives the picked value as text, so with selectedContent "humidity.>" and
        // 60 the condition text becomes "humidity.>60%" and the type is "5" because it contains
        // ">"; "<" gives "6".
        popupWindow = ChooseTemperaturePopuoWindow(this) {
            cmdParm = it.toInt()
            val condition = SceneConditionBean(
                device.wifiId, device.devId,
                device.devNickName, cmdId, selectedContent + it + label,
                selectedContent.contains(">") yes { "5" } otherValue "6",
                cmdParm
            )
            AddActionActivity.sceneBean.run {
                sceneType = "3"
                sceneTrigCondition.clear()
                sceneTrigCondition.add(condition)
            }
            postEvent(FirstStepEvent(device.devNickName, selectedContent + it + label))
            goActivity(this@SceneActionActivity, "Scene_AddActionActivity")
        }
    }

    /**
     * getJSONObject throws a JSONException if the config control has no entry for property, and
     * cmdId is taken from that entry's "property" field.
     */
    private fun initList() {
        list.clear()
        val configControl = JSONObject(device.getConfigControl())
        val realJsonObject = configControl.getJSONObject(property)
        cmdId = realJsonObject.getString("property")
        when (property) {
            "temp_in" -> {
                temperature.forEach {
                    list.add(it)
                }
            }
            "humidity" -> {
                humidity.forEach {
                    list.add(it)
                }
            }
            else -> {
                realJsonObject.run {
                    if (has("options")) {
                        val jsonArray = getJSONArray("options")
                        for (i in 0 until jsonArray.length()) {
                            val model = jsonArray.getJSONObject(i)
                            // Option entries named "mute" are left out of the list.
                            if (model.get("name") != "mute") {//无线开关机去除mute项添加条目
                                list.add(model.get("name").toString() + ";" + model.get("value"))
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onWidgetsClick(v: View) {
    }

    override fun setListeners() {

    }

    /**
     * Reads the min and max for the current property and unit, then fills the picker and shows it
     * at the bottom of the window.
     */
    private fun showPick() {
        val configControl = JSONObject(device.getConfigControl())
        val realJsonObject = configControl.getJSONObject(
            (property == "temp_in") yes { "set_temperature" } otherValue "set_humidity"
        )
        val isTemperature = property == "temp_in"
        var min = 0
        var max = 0
        // Without extraInfo, min and max stay 0, so the picker offers only "0".
        if (realJsonObject.has("extraInfo")) {
            realJsonObject.getJSONObject("extraInfo").run {
                min = getInt(isTemperature yes {
                    (device.readProperty("temperature_measure") == "centigrade") yes { "centigradeMin" } otherValue "fahrenheitMin"
                } otherValue "humidityMin")
                max = getInt(isTemperature yes {
                    (device.readProperty("temperature_measure") == "centigrade") yes { "centigradeMax" } otherValue "fahrenheitMax"
                } otherValue "humidityMax")
            }
        }
        val arrayList = ArrayList<String>()
        // Temperature offers every integer in range; humidity with min 30 and max 80 offers 30,
        // 35, up to 80.
        if (isTemperature) {
            (min..max).forEach {
                arrayList.add(it.toString())
            }
        } else {
            // humidity values are offered in multiples of 5
            (min..max).forEachIndexed { _, value ->
                if (value % 5 == 0) {
                    arrayList.add(value.toString())
                }
            }
        }
        // The same popup instance is reused, so each call replaces its data and label before it is
        // shown.
        popupWindow.setData(arrayList, label)
        popupWindow.showAtLocation(
            window.decorView,
            Gravity.BOTTOM, 0, 0
        )
    }
}
