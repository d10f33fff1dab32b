/*
 * Lets the user name a new room, either by typing or by tapping a preset in fl_add_home, and saves
 * it through the home service. initWidgets starts the save button greyed out and disabled, and
 * afterTextChanged enables it once the field holds non-blank text. On save the name is checked, a
 * RoomBean is sent, and on success the bean carrying its new id is posted as an event before the
 * screen closes.
 */
package com.zalmevik.home.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.postEvent
import com.zalmevik.baseutils.util.setMaxLength
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.hismartsdk.getHomeService
import com.zalmevik.hismartsdk.service.FailureBean
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import com.zalmevik.home.R

import kotlinx.android.synthetic.main.activity_add_room.*

import pers.victor.ext.click
import pers.victor.ext.get
import pers.victor.ext.getValue
import pers.victor.ext.setValue

class AddRoomActivity : BaseActivity<BasePresenter>(), TextWatcher {

    override fun setListeners() {
        et_add_home.addTextChangedListener(this)
        // Tapping a preset room fills in its name and marks it as the selected one
        for (item in (0 until fl_add_home.childCount).map { fl_add_home.getChildAt(it) }) {
            item.click { view ->
                et_add_home.setValue(((view as ViewGroup)[0] as TextView).text.toString())
                // Puts the cursor after the filled-in name so further typing appends to it.
                et_add_home.setSelection(et_add_home.getValue().length)
                (0 until fl_add_home.childCount).map { fl_add_home.getChildAt(it) }.forEach { child ->
                    child.isSelected = view == child
                }
            }
        }
        setTitleBarRightClick {
            if (et_add_home.getValue().isEmpty()) {
                showToast(getString(R.string.room_is_empty))
                return@setTitleBarRightClick
            }
            // Counts the raw text, so "A" is rejected while "Ab" passes.
            if (et_add_home.getValue().length < 2) {
                showToast(getString(R.string.room_name_rule))
                return@setTitleBarRightClick
            }
            showLoadingDialog(false)
            // The id starts empty and is filled from the save result.
            RoomBean("", et_add_home.getValue()).let { roomBean ->
                getHomeService().saveRoom(
                    roomBean
                ) {
                    success {
                        // The success value is the new room's id, stored before postEvent so event
                        // receivers get a complete bean.
                        roomBean.roomId = it
                        dismissLoadingDialog()
                        postEvent(roomBean)
                        finish()
                    }
                    // The loading dialog closes on every failure, but only a duplicate room name
                    // shows a message.
                    failure {
                        dismissLoadingDialog()
                        if (it == FailureBean.ROOM_IS_EXIST_ERROR) {
                            showToast(getString(R.string.room_is_exist))
                        }
                    }
                }
            }
        }
    }

    override fun initWidgets() {
        setTitleBarText(getString(R.string.add_room))
        setTitleBarRight(R.drawable.ic_save_grey)
        titleBar?.useElevation(0f)
        // Caps the field at 30 characters and passes a callback that shows a centred toast.
        et_add_home.setMaxLength(30) {
            Toast.makeText(this@AddRoomActivity, R.string.scene_name_rule, Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.CENTER, 0, 0)
            }.show()
        }
        // Half alpha plus disabled keeps save untappable until text arrives.
        setTitleBarRightAlpha(0.5f)
        setTitleBarRightEnable(false)
    }

    override fun bindLayout(): Int = R.layout.activity_add_room

    override fun onWidgetsClick(v: View) {

    }

    override fun afterTextChanged(s: Editable?) {
        // Trimming means text made only of spaces leaves save disabled.
        if (et_add_home.text.trim().isEmpty()) {
            setTitleBarRight(R.drawable.ic_save_grey)
            setTitleBarRightEnable(false)
        } else {
            setTitleBarRight(R.drawable.ic_save)
            setTitleBarRightEnable(true)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

}
