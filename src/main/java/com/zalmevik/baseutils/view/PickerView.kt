/*
 * Adds a text-based selection listener on top of WheelView, which reports settled indexes.
 */
package com.zalmevik.baseutils.view

import android.content.Context
import android.util.AttributeSet

/** A wheel picker that reports the item it settles on by its text. */
class PickerView(context: Context, attrs: AttributeSet?) : WheelView(context, attrs) {
    private var listener: ((String) -> Unit)? = null

    /**
     * Also resets the selection to the first item.
     */
    fun setData(data: ArrayList<String>) = setItems(data)

    fun setSelected(item: String) {
        val index = getItems().indexOf(item)
        // A text not in the list leaves the selection as it was.
        if (index >= 0) selectedIndex = index
    }

    fun setOnSelectListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    override fun onSelected(index: Int) {
        // The index comes from selectedIndex, which is clamped to the list, so the lookup stays in
        // range.
        listener?.invoke(getItems()[index])
    }
}
