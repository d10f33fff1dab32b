/*
 * Bottom sheet for choosing the temperature unit, Fahrenheit or Celsius, with a PickerView. The
 * picker starts on the unit held in the shared temperatureMode, each selection is stored in
 * temperature, and confirm writes the choice back to temperatureMode (0 Celsius, 1 Fahrenheit) and
 * to the given TextView. show anchors the popup at the bottom of the activity's decor view and
 * dims that window to 0.7 alpha, and dismiss restores it to 1.
 */
package com.zalmevik.hismartinternational.popupwindow

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import com.zalmevik.baseutils.util.temperatureMode
import com.zalmevik.baseutils.view.PickerView
import com.zalmevik.hismartinternational.R
import pers.victor.ext.inflate

class TemperaturePopWindow(val activity: Activity, val tv: TextView, val onClick:() -> Unit): PopupWindow() {

    private var temperature = ""

    private val view = inflate(R.layout.temperature_pop)
    private val window: Window = activity.window

    init {
        contentView = view
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        view.findViewById<TextView>(R.id.tv_cancel_temperature_pop).setOnClickListener {
            dismiss()
        }

        val picker = view.findViewById<PickerView>(R.id.pv_temperature_pop)
        // The list holds two entries: index 0 is the localized Fahrenheit label and index 1 the
        // Celsius label, and confirm compares against these same strings.
        val data = arrayListOf(String(), String())
        data[0] = activity.getString(R.string.fahrenheit_degree)
        data[1] = activity.getString(R.string.centigrade)
        picker.setData(data)

        // Start from the unit currently shown so confirming without scrolling keeps it
        if (temperatureMode == 1) {
            temperature = activity.getString(R.string.fahrenheit_degree)
            view.findViewById<PickerView>(R.id.pv_temperature_pop)
                .setSelected(activity.getString(R.string.fahrenheit_degree))
        }
        else {
            temperature = activity.getString(R.string.centigrade)
            view.findViewById<PickerView>(R.id.pv_temperature_pop)
                .setSelected(activity.getString(R.string.centigrade))
        }

        view.findViewById<PickerView>(R.id.pv_temperature_pop).setOnSelectListener {
            temperature = it
        }

        view.findViewById<TextView>(R.id.tv_confirm_temperature_pop).setOnClickListener {
            // onClick runs before temperatureMode changes, so the callback still sees the previous
            // unit.
            onClick()
            // Only an exact match with the centigrade string selects Celsius; any other value,
            // such as the Fahrenheit label, sets mode 1 and shows °F.
            if (temperature == this.activity.getString(R.string.centigrade)) {
                temperatureMode = 0
                tv.text = "°C"
            }
            else {
                temperatureMode = 1
                tv.text = "°F"
            }
            // The overridden dismiss below also resets alpha to 1, so this step runs twice on
            // confirm.
            setBackgroundAlpha(1f)
            dismiss()
        }


        isFocusable = true
        isOutsideTouchable = false
        isTouchable = true
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        update()
    }

    fun show() {
        showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
        // The dimming is applied after the popup is shown, and any later dismiss, including the
        // cancel button, undoes it.
        setBackgroundAlpha(0.7f)
    }

    override fun dismiss() {
        super.dismiss()
        setBackgroundAlpha(1f)
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    private fun setBackgroundAlpha(bgAlpha: Float) {
        val lp = activity.window.attributes
        lp.alpha = bgAlpha //0.0-1.0
        activity.window.attributes = lp
    }

}
