/*
 * Shows the actions a scene can send for one property of one device and returns the chosen one to
 * the caller. initWidgets reads property, actionName, selectedContent and device after
 * DrameLor.inject(this), so these lateinit fields must hold values by then or reading them throws.
 * initList fills the list from analysisFile and then narrows it by device type, property and the
 * content already selected. The adapter is built on that list. A tap writes the item's name and
 * cmdId, plus the property, into the activity's intent and finishes with result code 101.
 */
package com.zalmevik.scene.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.Nil
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.scene.R
import com.zalmevik.scene.adapter.SceneActionAdapter
import com.zalmevik.scene.entity.ActionEntity
import com.zalmevik.scene.util.analysisFile
import com.zalmevik.scene.util.getDeviceType
import dramelor.module.appscene.DrameLor

class NewSceneActionActivity : BaseActivity<Nil>(){

    lateinit var property: String

    lateinit var actionName: String

    lateinit var selectedContent: String

    lateinit var device: DeviceBean

    /**
     * initList replaces this with analysisFile's return value, so the adapter must be created only
     * after initList runs, as initWidgets does.
     */
    private var list= ArrayList<ActionEntity>()

    private lateinit var sceneActionAdapter: SceneActionAdapter
    val switch : ArrayList<String>  by lazy {
            arrayListOf(
                    getString(R.string.close_machine),
                    getString(R.string.open_machine))
    }
    val temperature : ArrayList<String>  by lazy {
        arrayListOf(getString(R.string.temperature_higher),
                getString(R.string.temperature_lower))
    }
    val humidity : ArrayList<String>  by lazy {
        arrayListOf(getString(R.string.humidity_higher),
                getString(R.string.humidity_lower)
        )
    }


    override fun bindLayout(): Int = R.layout.activity_select_action

    override fun setListeners() {  }

    override fun onWidgetsClick(v: View) {  }

    override fun initWidgets() {
        DrameLor.inject(this)
        setTitleBarText(actionName)

        initList()  //获取列表数据

        sceneActionAdapter = SceneActionAdapter(list)
        sceneActionAdapter.property = property
        findViewById<RecyclerView>(R.id.rv_select_action).run {
                layoutManager = LinearLayoutManager(this@NewSceneActionActivity)
                adapter = sceneActionAdapter

            sceneActionAdapter.setOnItemClickListener { adapter, view, position ->
                        val actionEntity = list[position]
                        intent.apply {
                                putExtra("actionName", actionEntity.name)
                                putExtra("cmdId", actionEntity.cmdId)
                                putExtra("property", property)
                        }
                        // The launching intent is reused as the result data, so the caller reads
                        // actionName, cmdId and property from it under code 101.
                        setResult(101, intent)
                        finish()
                    }
                }
    }


    /**
     * 初始化数据
     */
    private fun initList(){
        //解析文件
        list = analysisFile(list, device, property)


        // Stays null when no rule below applies, which leaves the parsed list as it is.
        var filtered: List<ActionEntity>? = null
        val deviceType: Int = getDeviceType(device.devTypeCode)
        //再次做过滤处理
        when (deviceType) {
            // Type 0 and the else branch apply the same wind-speed rule. The dehumidify check runs
            // first, so content containing both "mode.dehumidify" and "mode.wind" keeps only the
            // entry named "low".
            0 -> {
                when(property){
                    "wind_speed" ->{
                        //除湿只有低档，通风没有自动档
                        if (selectedContent.contains("mode.dehumidify")) {
                            filtered=list.filter { it.name=="low" }
                        }else if (selectedContent.contains("mode.wind")){
                            filtered=list.filter { it.name!="auto" }
                        }
                    }
                }
            }
            1 -> {
                when(property){
                    "wind_speed" ->{
                        //自动模式只有自动档
                        if (selectedContent.contains("mode.automaticity")) {
                            // Here the list is narrowed to the single entry named "auto" when the
                            // selected content is in automatic mode.
                            filtered=list.filter { it.name=="auto" }
                        }
                    }
                    "power_on_off" ->{
                        // Hides the state already chosen: with "power_on_off.open" in
                        // selectedContent, the "open" entry is dropped and "close" remains.
                        if (selectedContent.contains("power_on_off.open")) {
                            filtered=list.filter { it.name!="open" }
                        }else if (selectedContent.contains("power_on_off.close")){
                            filtered=list.filter { it.name!="close" }
                        }
                    }
                }
            }
            else ->{
                if(property == "wind_speed"){
                    //除湿只有低档，通风没有自动档
                    if (selectedContent.contains("mode.dehumidify")) {
                        filtered=list.filter { it.name=="low" }
                    }else if (selectedContent.contains("mode.wind")){
                        filtered=list.filter { it.name!="auto" }
                    }
                }
            }
        }

        if (filtered!=null){
            // filter built a new list, so clearing list here does not empty filtered. The same
            // list instance is kept and refilled in place.
            list.clear()
            list.addAll(filtered)
        }
    }


}
