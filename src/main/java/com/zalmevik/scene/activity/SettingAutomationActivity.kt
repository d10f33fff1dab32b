/*
 * Shows the settings of one automation, whose data lives in the shared AddActionActivity.sceneBean
 * that every handler here reads and writes. On start it sets the on/off switch from the bean's
 * status and loads the device list from deviceService into devicelist. Tapping the switch opens or
 * closes the scene on the server. On success it flips the switch and writes the new status back
 * with notifyStatus. A successful open also calls checkRuleSendAgain, which depends on devicelist
 * already being loaded. Delete asks for confirmation, may close the scene first, and then
 * deleteScene finishes this screen and every open AddActionActivity.
 */
package com.zalmevik.scene.activity

import android.view.View
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.sceneService
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.scene.R
import kotlinx.android.synthetic.main.activity_setting_automation.*
import pers.victor.ext.ActivityMgr
import pers.victor.ext.gone
import dramelor.module.appscene.DrameLor

class SettingAutomationActivity : BaseActivity<BasePresenter>() {
    /**
     * Filled by initDeviceList and empty until that request succeeds; a failed request leaves it
     * unchanged, so checkRuleSendAgain then finds no matching device and sends nothing.
     */
    private var devicelist = ArrayList<DeviceBean>()
    override fun bindLayout(): Int {
        return R.layout.activity_setting_automation
    }

    override fun initWidgets() {
        DrameLor.inject(this)
        setTitleBarText(getString(R.string.automation_setting))
        // SceneType "1" hides the switch row and its divider, so such scenes cannot be turned on
        // or off from this screen.
        if (AddActionActivity.sceneBean.sceneType == "1") {
            rl_switch_setting_automation.gone()
            view_line1.gone()
        }
        // The switch is selected only for status "1"; any other value, not only "2", shows it as
        // off.
        switch_display_scene_setting.isSelected = AddActionActivity.sceneBean.status == "1"
        initDeviceList()
    }

    private fun initDeviceList() {
        showLoadingDialog()
        // Results are copied into the existing list rather than replacing its reference, and the
        // loading dialog is closed whether the request succeeds or fails.
        deviceService.getDeviceList {
            success {
                devicelist.clear()
                devicelist.addAll(it)
                dismissLoadingDialog()
            }
            failure {
                dismissLoadingDialog()
            }
        }
    }

    override fun setListeners() {
        click(
            switch_display_scene_setting,
            rl_edit_setting_automation,
            rl_delete_setting_automation
        )
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            switch_display_scene_setting -> {
                // Only statuses "1" and "2" are handled, so any other value makes the tap do
                // nothing. The switch is flipped only after the server call succeeds, so a failed
                // call leaves both the switch and the stored status as they were.
                when (AddActionActivity.sceneBean.status) {
                    "1" -> {
                        showLoadingDialog()
                        sceneService.closeScene(AddActionActivity.sceneBean.sceneId) {
                            success {
                                switch_display_scene_setting.isSelected =
                                    !switch_display_scene_setting.isSelected
                                dismissLoadingDialog()
                                notifyStatus("2")
                            }
                            failure {
                                dismissLoadingDialog()
                            }
                        }
                    }
                    "2" -> {
                        showLoadingDialog()
                        sceneService.openScene(AddActionActivity.sceneBean.sceneId) {
                            success {
                                switch_display_scene_setting.isSelected =
                                    !switch_display_scene_setting.isSelected
                                dismissLoadingDialog()
                                notifyStatus("1")
                                // Runs after the status has become "1"; it sends nothing unless
                                // the scene is of sceneType "3".
                                checkRuleSendAgain()
                            }
                            failure {
                                dismissLoadingDialog()
                            }
                        }
                    }
                }
            }
            rl_edit_setting_automation -> {
                // Opens the scene editor in edit mode with the same shared bean object, not a copy
                // made here.
                DrameLor.from(this).toAddSceneActivity()
                    .setIsEdit(true).setScene(AddActionActivity.sceneBean).go()
            }
            rl_delete_setting_automation -> {
                HiSmartDialog.Builder(this, true)
                    .setTitle(getString(R.string.delete_automation_warning))
                    .setMessage(getString(R.string.automation_remove_hint))
                    .setPositiveButton(getString(R.string.delete), R.color.red_default) {
                        showLoadingDialog(false)
                        // An enabled automation of sceneType "2" is closed before it is deleted.
                        // If closing fails with "NO_SCENE_ERROR", the delete still runs; any other
                        // failure stops the delete and shows the delete failure.
                        if (AddActionActivity.sceneBean.sceneType == "2" && AddActionActivity.sceneBean.status == "1") {
                            sceneService.closeScene(AddActionActivity.sceneBean.sceneId) {
                                success {
                                    switch_display_scene_setting.isSelected =
                                        !switch_display_scene_setting.isSelected
                                    notifyStatus("2")
                                    deleteScene()
                                }
                                failure {
                                    // The failure is matched by its string form, so only a failure
                                    // whose toString is exactly "NO_SCENE_ERROR" lets the delete
                                    // go ahead.
                                    if (it.toString() == "NO_SCENE_ERROR") {
                                        deleteScene()
                                    } else {
                                        showToast(getString(R.string.delete_failure))
                                    }
                                    dismissLoadingDialog()
                                }
                            }
                        } else {
                            deleteScene()
                        }

                    }.create().show()
            }
        }
    }

    // For device-triggered automations, send the trigger properties back to each matching device
    fun checkRuleSendAgain() {
        if (AddActionActivity.sceneBean.sceneType != "3") return
        for (trigCondition in AddActionActivity.sceneBean.sceneTrigCondition) {
            // Devices are matched by devId. Conditions whose device is not in devicelist are
            // skipped, and only conditions with operateType "1" send anything.
            val deviceInfo = devicelist.firstOrNull { it.devId == trigCondition.deviceId }
            val property = trigCondition.statusValue
            val value = trigCondition.statusParamValue
            val type = trigCondition.operateType
            if (deviceInfo != null) {
                if (type == "1") {
                    // When the device already holds the trigger value, that trigger value is sent
                    // again as a Long; otherwise the device's current value is sent instead.
                    if (deviceInfo.devicePropList[property] == trigCondition.statusParamValue) {
                        val map: HashMap<String, Any> = hashMapOf(property to value.toLong())
                        deviceService.sendControlProps(deviceInfo.wifiId, deviceInfo.devId, map) {
                            // Both outcomes are ignored, so one failed send neither stops the loop
                            // nor shows anything to the user.
                            success {

                            }
                            failure {

                            }
                        }
                    } else {
                        // The current value is sent truncated, so 23.7 is sent as 23; a missing
                        // or non-number property is skipped.
                        val map: HashMap<String, Any> =
                            if (deviceInfo.devicePropList[trigCondition.statusValue] is Float) {
                                hashMapOf(
                                    property to (deviceInfo.devicePropList[trigCondition.statusValue] as Float).toInt()
                                        .toLong()
                                )
                            } else {
                                hashMapOf(
                                    property to ((deviceInfo.devicePropList[trigCondition.statusValue] as? Number)?.toInt() ?: continue).toLong()
                                )
                            }
                        deviceService.sendControlProps(deviceInfo.wifiId, deviceInfo.devId, map) {
                            success {

                            }
                            failure {

                            }
                        }
                    }

                }

            }
        }
    }

    fun notifyStatus(status: String) {
        // Changes the shared bean in place, so any screen reading AddActionActivity.sceneBean sees
        // the new status; the switch view is not touched here.
        AddActionActivity.sceneBean.status = status
    }

    fun deleteScene() {

        sceneService.deleteScene(AddActionActivity.sceneBean.sceneId) {
            // On success this screen and every AddActionActivity in ActivityMgr's list are
            // finished, because the scene they show has been removed.
            success {
                dismissLoadingDialog()
                ActivityMgr.activities().filterIsInstance<AddActionActivity>()
                    .forEach { it.finish() }
                finish()
            }
            failure {
                dismissLoadingDialog()
                // A network timeout gets its own message; any other failure shows the generic
                // delete failure, and in both cases the screen stays open.
                when (it) {
                    FailureBean.NETWORK_TIMEOUT_ERROR -> {
                        showToast(getString(R.string.timeout))
                    }
                    else -> {
                        showToast(getString(R.string.delete_failure))
                    }
                }
            }
        }

    }
}
