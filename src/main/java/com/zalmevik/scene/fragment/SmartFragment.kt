/*
 * Shows the user's scenes in a pull-to-refresh list and lets each row be run, switched on or off,
 * or opened for editing. initSceneList fetches devices first, then scenes, and fills sceneList and
 * deviceList in place before redrawing the adapter. onResume, onHiddenChanged and the refresh
 * gesture all trigger it. Row clicks read the scene's status string: "3" is set only here, by
 * setBtnStatus, and blocks re-running for ten seconds. Offline checks and trigger re-sends look
 * devices up by id in deviceList, which a device-change listener also keeps current.
 */
package com.zalmevik.scene.fragment

import android.os.CountDownTimer
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalmevik.baseutils.base.BaseFragment
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.HiSmartDialog
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.sceneService
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum
import com.zalmevik.hismartsdk.service.scene.bean.SceneBean
import com.zalmevik.scene.R
import com.zalmevik.scene.activity.AddActionActivity
import com.zalmevik.scene.adapter.SceneAdapter
import kotlinx.android.synthetic.main.fragment_smart.*
import kotlinx.android.synthetic.main.item_scene_empty.view.*
import pers.victor.ext.findColor
import pers.victor.ext.inflate

class SmartFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the listener passed to addDeviceListChangedListener so onDestroy can remove the same
     * instance; it stays null until initWidgets runs.
     */
    private var deviceChangeCallback: ((List<DeviceBean>) -> Unit)? = null;

    /** setBtnStatus's timers, cancelled at destroy and when the list they index is replaced. */
    private val btnTimers = ArrayList<CountDownTimer>()

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling first stops a pending onFinish from writing into sceneList and the adapter
        // after the fragment is gone.
        btnTimers.forEach { it.cancel() }
        deviceChangeCallback?.let {
            deviceService.removeDeviceListChangedListener(it)
        }
    }

    private lateinit var adapter: SceneAdapter
    /**
     * Handed to SceneAdapter and only ever changed in place with clear and addAll, never
     * reassigned; adapter positions index straight into it.
     */
    val sceneList: MutableList<SceneBean> = arrayListOf<SceneBean>()
    private var deviceList: ArrayList<DeviceBean> = ArrayList()
    override fun bindLayout(): Int = R.layout.fragment_smart

    override fun useTitleBar() = false

    override fun initWidgets() {
        setTitleBarRightClick {
            activity?.run { goActivity(this, "Scene_AddSceneActivity") }
        }
        rv_smart_fg.layoutManager = LinearLayoutManager(mContext)
        (rv_smart_fg.itemAnimator)?.changeDuration = 0
        // The !! throws if the fragment has no activity when widgets are set up.
        adapter = SceneAdapter(activity!!, sceneList)
        adapter.setEmptyView(inflate(R.layout.item_scene_empty).apply {
            btn_add_automation.setOnClickListener {
                activity?.run { goActivity(this, "Scene_AddSceneActivity") }
            }
        })
        rv_smart_fg.adapter = adapter
        srl_smart.setColorSchemeColors(findColor(R.color.blue_default))
        srl_smart.setOnRefreshListener(this)
        //跳转场景
        adapter.setOnItemClickListener { _, _, position ->
            AddActionActivity.setSceneBean(sceneList[position])
            activity?.run { goActivity(this, "Scene_AddActionActivity") }
        }
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                //按钮
                R.id.tv_scene_execution_item -> {
                    //验证场景重复点击
                    if (sceneList[position].status == "3") {
                        // A run started in the last ten seconds shows this hint instead of sending
                        // another request.
                        showToast(getString(R.string.execute_again_hint))
                        return@setOnItemChildClickListener
                    }
                    val sceneBean = sceneList[position]
                    //验证设备下线
                    for (item in sceneBean.cmdList) {
                        // Every command's device must be known and online. The first offline one
                        // opens the dialog and stops the run; an empty cmdList goes straight to
                        // exeScene.
                        val device = deviceList.find { it.devId == item.deviceId }
                        if (device != null) {
                            if (device.deviceNetStatus == DeviceNetStatusEnum.OFFLINE) {
                                deviceOffLineDialog(device.devNickName)
                                return@setOnItemChildClickListener
                            }
                        } else {
                            // A command whose device is not in deviceList stops the run without
                            // any message.
                            return@setOnItemChildClickListener
                        }
                    }
                    exeScene(sceneBean.sceneId, position)
                }
                //'开关'
                R.id.switch_display_scene -> {
                    // "1" closes and "2" opens; any other status, including the temporary "3",
                    // does nothing.
                    when (sceneList[position].status) {
                        // 执行中 关闭场景
                        "1" -> {
                            closeScene(position, view)
                        }
                        // 执行结束 开启
                        "2" -> {
                            openScene(position, view)
                        }
                    }
                }
            }
        }
        // Each device-list change replaces deviceList's contents and redraws every row.
        deviceChangeCallback = deviceService.addDeviceListChangedListener {
            deviceList.clear()
            deviceList.addAll(it)
            adapter.notifyDataSetChanged()
        }
    }

    override fun setListeners() {
        click(iv_add_action_smart, rl_title_bar)
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            iv_add_action_smart -> {
                activity?.run { goActivity(this, "Scene_AddSceneActivity") }
            }
            rl_title_bar -> {
                rv_smart_fg.smoothScrollToPosition(0);
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // hiddenTag starts true, so onResume loads nothing until onHiddenChanged has reported the
        // fragment visible at least once.
        if (!hiddenTag) {
            showLoadingDialog()
            initSceneList()
        }
    }

    private var hiddenTag = true
    /**
     * 界面hidden时回掉的 flag，用来阻止onResume在界面不可见时触发场景列表刷新的方法
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        hiddenTag = hidden
        if (!hidden) {
            showLoadingDialog()
            initSceneList()
        }
    }

    /**
     * 请求场景列表，同时提前请求设备列表
     */
    private fun initSceneList() {
        // Scenes are requested only after devices succeed, so adapter.devList and the offline
        // check see fresh devices. A failure at either step just clears the loading dialog and the
        // refresh spinner.
        deviceService.getDeviceList {
            success {
                deviceList.clear()
                deviceList.addAll(it)
                sceneService.getSceneList(true) {
                    success {
                        dismissLoadingDialog()
                        // Timers hold positions into the old list, so they are cancelled before it
                        // is replaced. Otherwise a timer would restore an old status onto whatever
                        // scene now sits at that index.
                        btnTimers.forEach { it.cancel() }
                        btnTimers.clear()
                        sceneList.clear()
                        sceneList.addAll(it)
                        // compareBy on a Boolean puts false first, so scenes whose isEffective is
                        // "1" lead; the sort is stable. Example: [A "0", B "1", C "1"] becomes [B,
                        // C, A].
                        if (sceneList.size > 1) sceneList.sortWith(kotlin.comparisons.compareBy { sceneBean -> sceneBean.isEffective != "1" })
                        adapter.devList = deviceList
                        adapter.notifyDataSetChanged()
                        // The view may be gone by the time the reply arrives; the list has already
                        // been updated, so only the spinner reset is skipped.
                        srl_smart ?: return@success
                        if (srl_smart!!.isRefreshing) srl_smart!!.isRefreshing = false
                    }
                    failure {
                        dismissLoadingDialog()
                        srl_smart?.isRefreshing = false
                    }
                }
            }
            failure {
                dismissLoadingDialog()
                srl_smart?.isRefreshing = false
            }
        }
    }

    /**
     * Pull-to-refresh shows no loading dialog; the spinner stands in for it.
     */
    override fun onRefresh() {
        initSceneList()
    }

    /**
     * 请求接口执行场景
     */
    private fun exeScene(sceneId: String, position: Int) {
        showLoadingDialog()
        // Success and failure both lock the button, so a failed run also blocks retrying for ten
        // seconds.
        sceneService.exeScene(sceneId) {
            success {
                dismissLoadingDialog()
                setBtnStatus(position)
            }
            failure {
                dismissLoadingDialog()
                setBtnStatus(position)
            }
        }
    }

    /**
     * 设置按钮状态为不可点，十秒后恢复
     */
    fun setBtnStatus(position: Int) {
        // The status is saved before it is overwritten, so the timer can put it back.
        val status = sceneList[position].status
        //设置状态为3防止重复请求
        sceneList[position].status = "3"
        adapter.notifyItemChanged(position)
        //十秒后恢复状态
        btnTimers += object : CountDownTimer(10000, 10000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                sceneList[position].status = status
                adapter.notifyItemChanged(position)
            }
        }.start()
    }

    /**
     * 关闭手动场景
     */
    private fun closeScene(position: Int, view: View) {
        showLoadingDialog()
        sceneService.closeScene(sceneList[position].sceneId) {
            success {
                //手动模拟点亮开关
                view.run { isSelected = !isSelected }
                dismissLoadingDialog()
                notifyAdapter("2", position)

            }
            failure {
                dismissLoadingDialog()
            }
        }
    }

    /**
     * 开启手动场景
     */
    private fun openScene(position: Int, view: View) {
        showLoadingDialog()
        sceneService.openScene(sceneList[position].sceneId) {
            success {
                view.run { isSelected = !isSelected }
                dismissLoadingDialog()
                notifyAdapter("1", position)
                // Only after a successful open does the scene get a chance to fire its trigger
                // conditions again.
                checkRuleSendAgain(position)
            }
            failure {
                dismissLoadingDialog()
            }
        }

    }

    /**
     * 联动场景再次触发场景
     */
    fun checkRuleSendAgain(position: Int) {
        val bean = sceneList[position]
        // Only sceneType "3" scenes are re-triggered.
        if (bean.sceneType != "3") return
        for (trigCondition in bean.sceneTrigCondition) {
            val device = deviceList.find { it.devId == trigCondition.deviceId }
            // Conditions whose device is not in deviceList are skipped.
            device?.run {
                // For operateType "1" a command goes out only when the device's current property
                // already equals the condition's value, and then that value is sent.
                if (trigCondition.operateType == "1") {
                    if (devicePropList[trigCondition.statusValue] == trigCondition.statusParamValue) {
                        deviceService.sendControlProps(
                            wifiId, devId, hashMapOf(trigCondition.statusValue to trigCondition.statusParamValue.toLong())
                        ) {
                            // Replies are ignored, so a failed re-send is silent.
                            success {}
                            failure {}
                        }
                    }
                } else {
                    // Otherwise the device's current value is resent. A fraction is truncated, so
                    // 23.7 becomes 23; an absent or non-number property is skipped.
                    val statusValue = (devicePropList[trigCondition.statusValue] as? Number)?.toInt() ?: return@run
                    deviceService.sendControlProps(
                        wifiId, devId, hashMapOf(trigCondition.statusValue to statusValue.toLong()
                        )
                    ) {
                        success {}
                        failure {}
                    }
                }
            }
        }
    }

     /**
      * Redraws the whole list, not just the changed row.
      */
     fun notifyAdapter(status: String, position: Int) {
        sceneList[position].status = status
        adapter.notifyDataSetChanged()
    }

    /**
     * 设备离线弹框
     */
    private fun deviceOffLineDialog(devNickName: String) {
        // The device's nickname is formatted into the string resource; the OK button's action is
        // empty.
        HiSmartDialog.Builder(activity!!)
            .setMessage(String.format(activity!!.getString(R.string.turned_on_or_offline_hind), devNickName))
            .setNegativeButtonStatus()
            .setPositiveButton(activity!!.getString(R.string.ok), R.color.blue_default) {}.create().show()
    }
}
