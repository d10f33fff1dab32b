/*
 * Lets the user name a scene and pick one icon from a three-column grid, either to create a new
 * scene or to edit an existing one. The next button is enabled only while a trimmed name is
 * present and an icon is selected. In edit mode it also stays disabled while both the name and the
 * icon match the stored scene. On click the name is validated; edit mode then saves through the
 * scene service, while create mode hands the name and icon to AddActionActivity's shared sceneBean
 * and opens that screen. isEdit and scene must be set before initWidgets runs.
 */
package com.zalmevik.scene.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.isLegal
import com.zalmevik.baseutils.util.setMaxLength
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.baseutils.view.NoEmojiEditText
import com.zalmevik.hismartsdk.sceneService
import com.zalmevik.hismartsdk.service.scene.bean.SceneBean
import com.zalmevik.scene.R
import com.zalmevik.scene.adapter.SelectIconAdapter
import com.zalmevik.scene.entity.IconEntity
import com.zalmevik.scene.util.iconArray
import pers.victor.ext.ActivityMgr
import pers.victor.ext.addTextChangedListener
import pers.victor.ext.no
import pers.victor.ext.visiable
import pers.victor.ext.value
import pers.victor.ext.yes
import dramelor.module.appscene.DrameLor

class AddSceneActivity : BaseActivity<BasePresenter>() {
    @JvmField
    var isEdit = false

    lateinit var scene: SceneBean

    private lateinit var selectIconAdapter: SelectIconAdapter

    /**
     * Holds one entry per iconArray element, with position equal to its index. The adapter is
     * built on this same list, so toggling isSelect and then calling notifyDataSetChanged redraws
     * the grid.
     */
    private val iconList = ArrayList<IconEntity>()
    private var mToast: Toast? = null
    override fun initWidgets() {
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        DrameLor.inject(this)
        setTitleBarText(isEdit.yes { R.string.edit_automation } no { R.string.add_automation })
        val etAddScene = findViewById<NoEmojiEditText>(R.id.et_add_scene)
        // Over 30 characters the callback shows a centred toast; it is kept in mToast so that
        // onPause can cancel it.
        etAddScene.setMaxLength(30) {
            mToast = Toast.makeText(this, getString(R.string.scene_name_rule), Toast.LENGTH_SHORT)
            mToast!!.setGravity(Gravity.CENTER, 0, 0)
            mToast!!.show()
        }
        iconArray.forEachIndexed { index, iconId ->
            if (isEdit) {
                val isSelected =
                    index == scene.sceneIconId.toInt()
                iconList.add(IconEntity(position = index, imgRes = iconId, isSelect = isSelected))
            } else {
                iconList.add(IconEntity(position = index, imgRes = iconId))
            }
        }

        selectIconAdapter = SelectIconAdapter(iconList)
        findViewById<RecyclerView>(R.id.rv_add_automation_select_icon).apply {
            layoutManager = GridLayoutManager(this@AddSceneActivity, 3)
            adapter = selectIconAdapter
        }
        selectIconAdapter.setOnItemClickListener { _, _, position ->
            iconList.forEachIndexed { index, iconEntity ->
                if (index == position) {
                    // The check uses the state from before the toggle below. Tapping an unselected
                    // icon while the name is "Home" enables the button for that index. Tapping the
                    // icon that is already selected deselects it and disables the button.
                    setBtnEnable(
                        !iconEntity.isSelect && etAddScene.value.trim().isNotEmpty(), index
                    )
                    iconEntity.isSelect = !iconEntity.isSelect
                } else {
                    // Clearing every other entry keeps at most one icon selected.
                    iconEntity.isSelect = false
                }
            }
            selectIconAdapter.notifyDataSetChanged()
        }
        etAddScene.addTextChangedListener {
            after {
                val hasName = etAddScene.value.trim().isNotEmpty()
                findViewById<ImageView>(R.id.iv_clear_edit_add_scene).visibility =
                    hasName.yes { View.VISIBLE } no { View.GONE }
                setBtnEnable(selectIconAdapter.selectedStatus() && hasName , selectIconAdapter.getSelectedPosition())
            }
        }
        // The button starts disabled until a name change or an icon tap re-evaluates it.
        setBtnEnable(false)
        //编辑场景
        if (isEdit) {
            findViewById<Button>(R.id.btn_add_scene_next).text = getString(R.string.save)
            etAddScene.value = scene.sceneName
            findViewById<ImageView>(R.id.iv_clear_edit_add_scene).visiable()
        }
        setTitleBarLeftClick { finish() }
    }

    /**
     * The default position of -1 never equals a stored icon index. For an edited scene named
     * "Home" with icon 2, the name "Home " trims to "Home", so position 2 forces the button off
     * while position 3 leaves it on.
     */
    fun setBtnEnable(isEnable: Boolean, position: Int = -1) {
        findViewById<Button>(R.id.btn_add_scene_next).apply {
            alpha = isEnable.yes { 1f } no { 0.5f }
        }.isEnabled = isEnable
        if (isEdit) {
            val name = findViewById<NoEmojiEditText>(R.id.et_add_scene).value.trim()
            if (name == scene.sceneName) {
                if (position == scene.sceneIconId.toInt()) {
                    findViewById<Button>(R.id.btn_add_scene_next).apply {
                        alpha = 0.5f
                    }.isEnabled = false
                }
            }
        }
    }

    override fun setListeners() {
        click(findViewById<Button>(R.id.btn_add_scene_next), findViewById<ImageView>(R.id.iv_clear_edit_add_scene))
    }

    override fun onWidgetsClick(v: View) {
        // Clicks are told apart by comparing the view with freshly looked-up views.
        if (v == findViewById<Button>(R.id.btn_add_scene_next)) {
            if (!checkSceneName()) {
                return
            }
            if (isEdit) {
                scene.sceneName = findViewById<NoEmojiEditText>(R.id.et_add_scene).value.trim()
                scene.sceneIconId = selectIconAdapter.getSelectedPosition().toString()
                showLoadingDialog()
                // On success, ActivityMgr closes any open SettingAutomationActivity or
                // AddActionActivity, and then this screen. On failure only the dialog closes, and
                // scene keeps the new name and icon set above.
                sceneService.savaScene(scene) {
                    success { _ ->
                        dismissLoadingDialog()
                        for (activity in ActivityMgr.activities()) {
                            if (activity is SettingAutomationActivity || activity is AddActionActivity) {
                                activity.finish()
                            }
                        }
                        finish()
                    }
                    failure {
                        dismissLoadingDialog()
                    }
                }

            } else {
                // In create mode nothing is saved here; the values are left in AddActionActivity's
                // shared bean, and that screen is opened by its route name.
                AddActionActivity.sceneBean.apply {
                    sceneName =
                        findViewById<NoEmojiEditText>(R.id.et_add_scene).value.trim()
                    sceneIconId =
                        selectIconAdapter.getSelectedPosition().toString()
                }
                goActivity(this, "Scene_AddActionActivity")
            }

        } else if (v == findViewById<ImageView>(R.id.iv_clear_edit_add_scene)) {
            // Clearing the text fires the text listener, which hides the clear icon and disables
            // the button.
            findViewById<NoEmojiEditText>(R.id.et_add_scene).setText("")
        }
    }

    private fun checkSceneName(): Boolean {
        val sceneName = findViewById<NoEmojiEditText>(R.id.et_add_scene).value
        // Validation runs on the untrimmed text, while the saved name is trimmed.
        val isLegal = sceneName.isLegal()
        if (!isLegal) {
            showToast(getString(com.zalmevik.base.R.string.scene_name_rule))
        }
        return isLegal
    }


    override fun bindLayout(): Int =  R.layout.activity_add_scene

    override fun onPause() {
        super.onPause()
        // This stops the length-limit toast from staying on screen after the user leaves.
        mToast?.cancel()
    }

    override fun useStatusBar() {
        super.useStatusBar()
        DrameLor.inject(this)
    }

}
