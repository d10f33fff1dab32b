/*
 * Edits a scene held in the shared companion sceneBean. A chooser panel walks through condition
 * type, device and property, or through action device and property, and step records which list is
 * shown so that onChosen can route each tap. Device conditions are finished in
 * SceneActionActivity, and action values come back through onActivityResult or the temperature
 * popup before addActions writes them into cmdList. Events and onResume redraw the page from
 * sceneBean, save checks and sends it, and a finishing activity resets the shared state.
 */
package com.zalmevik.scene.activity

import android.content.Intent
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.postEvent
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.hismartsdk.aylacloud.util.getConfigControl
import com.zalmevik.hismartsdk.aylacloud.util.readProperty
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.sceneService
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.scene.bean.SceneBean
import com.zalmevik.hismartsdk.service.scene.bean.SceneCmdBean
import com.zalmevik.scene.R
import com.zalmevik.scene.adapter.AddActionAdapter
import com.zalmevik.scene.adapter.NewSceneDeviceAdapter
import com.zalmevik.scene.adapter.SceneBrandsAdapter
import com.zalmevik.scene.adapter.SceneDeviceAdapter
import com.zalmevik.scene.entity.ActionEntity
import com.zalmevik.scene.entity.ConditionEntity
import com.zalmevik.scene.entity.FirstStepEvent
import com.zalmevik.scene.entity.SecondStepEntity
import com.zalmevik.scene.entity.SecondStepEvent
import com.zalmevik.scene.popupwindow.ChooseTemperaturePopuoWindow
import com.zalmevik.scene.popupwindow.ChooseTimePopupWindow
import com.zalmevik.scene.util.analysisFile
import com.zalmevik.scene.util.getIfMode
import com.zalmevik.scene.util.getProperty
import com.zalmevik.scene.util.getRepeatAndDate
import com.zalmevik.scene.util.getTextContent
import kotlinx.android.synthetic.main.activity_add_action.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import pers.victor.ext.ActivityMgr
import pers.victor.ext.gone
import pers.victor.ext.visiable

/**
 * 场景编辑页面（路由 "Scene_AddActionActivity"）：条件（手动、定时、设备）、时间和重复、动作，保存场景。
 * 编辑中的场景保存在 companion 的 sceneBean 里，SceneActionActivity、AddSceneActivity、
 * SettingAutomationActivity 都读写它。
 */
class AddActionActivity : BaseActivity<BasePresenter>() {

    companion object {
        /**
         * Every screen reads this field when it uses it, so replacing it in setSceneBean or
         * onDestroy is seen everywhere; a reference kept from before would point at the old scene.
         */
        @JvmField
        var sceneBean = SceneBean()

        /**
         * 1 while actions are being chosen: a timed scene's actions then use the schedule_ bits.
         */
        @JvmField
        var mode = 0

        /**
         * Edits a copy, so leaving without saving keeps the listed scene as it was.
         */
        fun setSceneBean(bean: SceneBean) {
            // The lists are copied as well, because copy() alone would share them with the listed
            // scene.
            sceneBean = bean.copy(
                cmdList = bean.cmdList.toMutableList(),
                sceneTrigCondition = bean.sceneTrigCondition.toMutableList()
            )
        }
    }

    /**
     * CONDITION_* steps lead to a trigger and ACTION_* steps lead to cmdList entries; only
     * ACTION_PROPERTY shows the confirm button.
     */
    private enum class Step { CONDITION_TYPE, CONDITION_DEVICE, CONDITION_PROPERTY, ACTION_DEVICE, ACTION_PROPERTY }

    /**
     * null while the chooser is hidden, so onChosen then ignores taps.
     */
    private var step: Step? = null
    private val devices = ArrayList<DeviceBean>()
    private val actionRows: MutableList<SecondStepEntity> = ArrayList()
    private lateinit var actionAdapter: AddActionAdapter
    private var chosenDevice: DeviceBean? = null
    private val actionProperties: MutableList<ConditionEntity> = ArrayList()
    /**
     * The values chosen for the current action device, keyed by property name; cleared whenever
     * another device is opened.
     */
    private val chosenActions = HashMap<String, ActionEntity>()
    private val timePopup by lazy {
        ChooseTimePopupWindow(this) {
            sceneBean.executionTime = it
            // A time with no repeat yet gets executionCycle "2" as its default.
            if (sceneBean.executionCycle.isEmpty()) sceneBean.executionCycle = "2"
            showScene()
        }
    }
    private val temperaturePopup by lazy {
        // The popup returns the text of a whole number from the min..max list, so toInt() gives
        // the command parameter and the text becomes the row's shown value.
        ChooseTemperaturePopuoWindow(this) { value ->
            chosenActions["temperature"]?.cmdParm = value.toInt()
            actionProperties.find { it.propertyName == "temperature" }?.actionName = value
            rv_choose.adapter?.notifyDataSetChanged()
        }
    }

    override fun bindLayout(): Int = R.layout.activity_add_action

    override fun initWidgets() {
        registerEventBus()
        setTitleBarRight(getString(R.string.save))
        actionAdapter = AddActionAdapter(actionRows)
        rv_action.layoutManager = LinearLayoutManager(this)
        rv_action.isNestedScrollingEnabled = false
        rv_action.adapter = actionAdapter
        rv_choose.layoutManager = LinearLayoutManager(this)
        // Only success fills devices; the device choosers show whatever the list holds at that
        // moment.
        deviceService.getDeviceList {
            success {
                devices.clear()
                devices.addAll(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Redrawn on every resume, because other screens change sceneBean while this one is
        // paused.
        showScene()
    }

    override fun setListeners() {
        click(rl_condition, rl_time, rl_repeat, iv_add_action, tv_edit_action, tv_setting_automation, btn_choose_confirm)
        setTitleBarRightClick { save() }
        actionAdapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.iv_delete_action_item) {
                // Positions match cmdList, since showActions builds one row per command, in order.
                sceneBean.cmdList.removeAt(position)
                showActions()
            }
        }
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            rl_condition -> {
                // mode 0 marks condition choosing; iv_add_action sets it to 1.
                mode = 0
                choose(Step.CONDITION_TYPE, R.string.scene_add_condition, SceneDeviceAdapter(mutableListOf(
                    getString(R.string.manual_execution), getString(R.string.definite_time), getString(R.string.device))))
            }
            rl_time -> timePopup.run {
                // There are 12 slots of 5 minutes per hour: index 0 gives "00:00", index 13 gives
                // "01:05" and index 287 gives "23:55".
                setData(ArrayList((0 until 24 * 12).map { String.format("%02d:%02d", it / 12, it % 12 * 5) }), "")
                showAtLocation(this@AddActionActivity.window.decorView, Gravity.BOTTOM, 0, 0)
            }
            rl_repeat -> startActivityForResult(Intent(this, RepeatActivity::class.java)
                .putExtra("repeatValue", getRepeatAndDate(this, false)), 1)
            iv_add_action -> {
                mode = 1
                choose(Step.ACTION_DEVICE, R.string.scene_add_action, SceneBrandsAdapter(devices.toMutableList()))
            }
            tv_edit_action -> {
                actionAdapter.status = !actionAdapter.status
                tv_edit_action.setText(if (actionAdapter.status) R.string.scene_edit_done else R.string.edit)
            }
            tv_setting_automation -> startActivity(Intent(this, SettingAutomationActivity::class.java))
            btn_choose_confirm -> addActions()
        }
    }

    /**
     * Shows the chooser panel with one list; a row tap goes on to the next step.
     */
    private fun choose(next: Step, title: Int, adapter: RecyclerView.Adapter<*>) {
        step = next
        tv_choose_title.setText(title)
        if (next == Step.ACTION_PROPERTY) btn_choose_confirm.visiable() else btn_choose_confirm.gone()
        // The cast below throws unless the adapter is a BaseQuickAdapter; every tap goes to
        // onChosen, which reads step.
        rv_choose.adapter = adapter
        (adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).setOnItemClickListener { _, _, position -> onChosen(position) }
        ll_choose.visiable()
    }

    private fun onChosen(position: Int) {
        when (step) {
            // Manual sets type "1". Timed sets "2" and opens the time picker at once. The device
            // row only moves on to device choice, because this screen never sets type "3" itself.
            Step.CONDITION_TYPE -> when (position) {
                0 -> setConditionType("1")
                1 -> {
                    setConditionType("2")
                    onWidgetsClick(rl_time)
                }
                else -> choose(Step.CONDITION_DEVICE, R.string.scene_select_device, SceneBrandsAdapter(devices.toMutableList()))
            }
            Step.CONDITION_DEVICE -> {
                val device = devices[position]
                val config = device.getConfigControl()?.let { JSONObject(it) }
                // "power" and the device's measured value (mode for dehumidifiers, else temp_in).
                val properties = listOf("power", getProperty(position, device)).filter { config?.has(it) == true }
                // A property counts only if the device's control config has it as a key, so a
                // device with no config offers none.
                if (properties.isEmpty()) {
                    showToast(getString(R.string.no_scene_function))
                    return
                }
                chosenDevice = device
                choose(Step.CONDITION_PROPERTY, R.string.scene_select_condition, SceneDeviceAdapter(properties.map { getString(propertyLabel(it)) }.toMutableList()))
                // The property keys are kept on the list's tag so that CONDITION_PROPERTY can map
                // the tapped label back to its key.
                rv_choose.tag = properties
            }
            Step.CONDITION_PROPERTY -> {
                @Suppress("UNCHECKED_CAST")
                val property = (rv_choose.tag as List<String>)[position]
                hideChooser()
                startActivity(Intent(this, SceneActionActivity::class.java)
                    .putExtra("actionName", getString(propertyLabel(property)))
                    .putExtra("device", chosenDevice)
                    .putExtra("property", property))
            }
            Step.ACTION_DEVICE -> showActionProperties(devices[position])
            Step.ACTION_PROPERTY -> {
                val entity = actionProperties[position]
                if (entity.propertyName == "temperature") {
                    // Temperature is picked in a popup instead of on another screen.
                    showTemperature(chosenDevice!!)
                    return
                }
                // selectedContent passes the values chosen so far as property.value pairs joined
                // by ";", such as "mode.heating".
                startActivityForResult(Intent(this, NewSceneActionActivity::class.java)
                    .putExtra("property", entity.propertyName)
                    .putExtra("actionName", entity.conditionName)
                    .putExtra("selectedContent", actionProperties.filter { it.actionName.isNotEmpty() }
                        .joinToString(";") { it.propertyName + "." + it.actionName })
                    .putExtra("device", chosenDevice), 101)
            }
            null -> {}
        }
    }

    /**
     * Both power keys map to one label; any other key, "temperature" included, gets the
     * temperature label.
     */
    private fun propertyLabel(property: String) = when (property) {
        "power", "power_on_off" -> R.string.scene_power
        "mode" -> R.string.scene_mode
        "wind_speed" -> R.string.scene_wind_speed
        "humidity" -> R.string.humidity
        else -> R.string.temperature
    }

    private fun setConditionType(type: String) {
        sceneBean.sceneType = type
        // Changing the type drops any device trigger, and the manual type also clears time, cycle
        // and date.
        sceneBean.sceneTrigCondition.clear()
        if (type == "1") {
            sceneBean.executionTime = ""
            sceneBean.executionCycle = ""
            sceneBean.executionDate = ""
        }
        hideChooser()
        showScene()
    }

    private fun showActionProperties(device: DeviceBean) {
        val config = device.getConfigControl()?.let { JSONObject(it) }
        // The actions offered are the config keys power_on_off, mode and wind_speed, plus
        // "temperature" when set_temperature exists.
        val properties = listOf("power_on_off", "mode", "wind_speed").filter { config?.has(it) == true }.toMutableList()
        if (config?.has("set_temperature") == true) properties.add("temperature")
        if (properties.isEmpty()) {
            showToast(getString(R.string.no_scene_function))
            return
        }
        chosenDevice = device
        // Opening a device discards the values chosen for the device opened before it.
        chosenActions.clear()
        actionProperties.clear()
        properties.forEach { actionProperties.add(ConditionEntity(getString(propertyLabel(it)), it)) }
        choose(Step.ACTION_PROPERTY, R.string.scene_select_action, NewSceneDeviceAdapter(actionProperties))
    }

    private fun showTemperature(device: DeviceBean) {
        // Reached only from a "temperature" row, which exists only when the config has
        // set_temperature.
        val setTemperature = JSONObject(device.getConfigControl()!!).getJSONObject("set_temperature")
        val centigrade = device.readProperty("temperature_measure") == "centigrade"
        val info = setTemperature.optJSONObject("extraInfo")
        // The bounds follow the device's unit: centigrade uses the centigrade limits and anything
        // else the fahrenheit ones. Without extraInfo both are 0 and the list holds only "0".
        val min = info?.optInt(if (centigrade) "centigradeMin" else "fahrenheitMin") ?: 0
        val max = info?.optInt(if (centigrade) "centigradeMax" else "fahrenheitMax") ?: 0
        // cmdParm starts at min until the popup reports a value; the command targets the cloud
        // property named by set_temperature's "property".
        chosenActions["temperature"] = ActionEntity("temperature", cmdParm = min, cmdId = setTemperature.getString("property"))
        temperaturePopup.setData(ArrayList((min..max).map { it.toString() }), if (centigrade) "°C" else "°F")
        temperaturePopup.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
    }

    /**
     * The chosen actions of one device replace its earlier actions on the same properties.
     */
    private fun addActions() {
        // Confirming with no device opened does nothing.
        val device = chosenDevice ?: return
        // A row counts only if it has both a shown value and a stored action. A temperature row
        // that was opened but never picked has the action but no actionName, so it is left out.
        val chosen = actionProperties.filter { it.actionName.isNotEmpty() && chosenActions[it.propertyName] != null }
        if (chosen.isEmpty()) {
            showToast(getString(R.string.please_select_action))
            return
        }
        chosen.forEach { entity ->
            val action = chosenActions[entity.propertyName]!!
            // Removing first keeps one command per device and property, so choosing mode again for
            // the same device replaces its earlier mode command.
            sceneBean.cmdList.removeAll { it.deviceId == device.devId && it.property == entity.propertyName }
            sceneBean.cmdList.add(SceneCmdBean(device.wifiId, device.devId, device.devNickName,
                action.cmdId, action.cmdParm, entity.propertyName, entity.actionName))
        }
        hideChooser()
        // The event reaches onSecondStep, which redraws the action rows.
        postEvent(SecondStepEvent(device.devNickName, chosen.joinToString(", ") { actionText(it.propertyName, it.actionName) }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        // Request 1 is the repeat screen and 101 the action screen; each result is used only when
        // its result code equals its request code.
        if (requestCode == 1 && resultCode == 1) {
            sceneBean.executionCycle = data.getStringExtra("executionCycle") ?: ""
            sceneBean.executionDate = data.getStringExtra("executionDate") ?: ""
            showScene()
        } else if (requestCode == 101 && resultCode == 101) {
            // A result missing either extra changes nothing.
            val property = data.getStringExtra("property") ?: return
            val name = data.getStringExtra("actionName") ?: return
            // NewSceneActionActivity returns the option's name and cloud property; its value comes
            // from the same config entry.
            val action = analysisFile(ArrayList(), chosenDevice!!, property).find { it.name == name } ?: return
            chosenActions[property] = action
            actionProperties.find { it.propertyName == property }?.actionName = name
            rv_choose.adapter?.notifyDataSetChanged()
        }
    }

    private fun actionText(property: String, actionName: String) =
        if (property == "temperature") "${getString(R.string.temperature)} $actionName"
        else getTextContent(this, "$property.$actionName")

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFirstStep(event: FirstStepEvent) {
        showScene()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSecondStep(event: SecondStepEvent) {
        showActions()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        showScene()
    }

    private fun showScene() {
        setTitleBarText(sceneBean.sceneName)
        val type = sceneBean.sceneType
        tv_condition_mode.text = if (type.isEmpty()) getString(R.string.scene_add_condition) else getIfMode(this)
        // Only the first trigger is shown for a device condition; timed scenes show their repeat
        // text and other types show nothing.
        tv_condition_content.text = when (type) {
            "2" -> getRepeatAndDate(this)
            "3" -> sceneBean.sceneTrigCondition.firstOrNull()?.let { "${it.deviceName} ${getTextContent(this, it.content, true)}" } ?: ""
            else -> ""
        }
        // The time and repeat rows apply only to timed and device scenes.
        if (type == "2" || type == "3") {
            rl_time.visiable()
            rl_repeat.visiable()
        } else {
            rl_time.gone()
            rl_repeat.gone()
        }
        tv_time_content.text = sceneBean.executionTime
        tv_repeat_content.text = getRepeatAndDate(this, false)
        // Automation settings are offered only for a scene that already has an id.
        if (sceneBean.sceneId.isNotEmpty()) tv_setting_automation.visiable() else tv_setting_automation.gone()
        showActions()
    }

    private fun showActions() {
        actionRows.clear()
        sceneBean.cmdList.forEach { actionRows.add(SecondStepEntity(device = it.deviceName, action = actionText(it.property, it.actionName))) }
        actionAdapter.notifyDataSetChanged()
    }

    private fun save() {
        // A scene saved with no condition chosen becomes manual.
        if (sceneBean.sceneType.isEmpty()) sceneBean.sceneType = "1"
        // The checks run in order: a device scene needs a trigger, a timed scene needs a time, and
        // every scene needs an action; 0 means none failed.
        val message = when {
            sceneBean.sceneType == "3" && sceneBean.sceneTrigCondition.isEmpty() -> R.string.please_add_condition
            sceneBean.sceneType == "2" && sceneBean.executionTime.isEmpty() -> R.string.please_select_time
            sceneBean.cmdList.isEmpty() -> R.string.please_add_action
            else -> 0
        }
        if (message != 0) {
            showToast(getString(message))
            return
        }
        showLoadingDialog(false)
        sceneService.savaScene(sceneBean) {
            success {
                dismissLoadingDialog()
                // With the returned id kept, saving the same bean again replaces this scene
                // instead of adding one.
                sceneBean.sceneId = it
                // Any AddSceneActivity still open is closed along with this one.
                ActivityMgr.activities().filter { activity -> activity is AddSceneActivity }.forEach { activity -> activity.finish() }
                finish()
            }
            failure {
                dismissLoadingDialog()
                showToast(getString(if (it == FailureBean.NETWORK_TIMEOUT_ERROR) R.string.timeout else R.string.save_failure))
            }
        }
    }

    private fun hideChooser() {
        step = null
        ll_choose.gone()
    }

    override fun onBackPressed() {
        // Back first closes the chooser and only then leaves the page.
        if (ll_choose.visibility == View.VISIBLE) hideChooser() else super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The next new scene starts empty; AddSceneActivity writes its name and icon into it.
        if (isFinishing) {
            sceneBean = SceneBean()
            mode = 0
        }
    }
}
