/*
 * A LinearLayout that shows one selected string and, when clicked, opens a PopupWindow below
 * itself listing all strings. Choosing a row writes it into the label, reports it through the
 * SelectCallback and closes the popup. The popup and its adapter are built lazily on the first
 * click. The adapter holds the same dataList instance and registers itself as dropRef, so later
 * setItemsData calls refill that list in place and notify the live adapter. setItemsData must run
 * before any row is tapped, because only it sets selectCallback.
 */
package com.zalmevik.device.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalmevik.device.R
import com.zalmevik.device.interfaces.SelectCallback
import pers.victor.ext.findDrawable

class DropDownListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Holds the current choice, or the no_wifi string; getText reads it back.
     */
    private lateinit var nameTv: TextView
    /**
     * Shared by reference with the adapter, so it is cleared and refilled, never replaced.
     */
    private val dataList: MutableList<String> = mutableListOf() // 列表list
    /**
     * Stays null until the first click creates it in createPopWindow.
     */
    private var popupWindow: PopupWindow? = null

    private lateinit var contentView: View
    private lateinit var markerIv: ImageView
    private lateinit var compoundLayout: RelativeLayout
    private lateinit var selectCallback: SelectCallback


    /**
     * Starts as an adapter built with no list, whose refresh reaches no ListView; the real adapter
     * swaps itself in through its secondary constructor.
     */
    private var dropRef: DropRefresh = DropDownListAdapter()

    interface DropRefresh {
        fun refreshList()
    }

    fun setDropRefresh(dropRefresh: DropRefresh) {
        this.dropRef = dropRefresh
    }


    init {
        initView()

    }

    private fun initView() {
        //初始化dropdownlistview布局
        val factory = LayoutInflater.from(context)
        // Inflated without a parent because it becomes the popup's content, not a child of this
        // view.
        contentView = factory.inflate(R.layout.dropdownlist_popupwindow, null, false)
        // attachToRoot is true, so the row layout becomes this view's child.
        val rootView = factory.inflate(R.layout.dropdownlist_view, this, true)
        nameTv = rootView.findViewById(R.id.wifi_name_tv) as TextView
        markerIv = rootView.findViewById(R.id.marker_iv) as ImageView
        compoundLayout = rootView.findViewById(R.id.compound) as RelativeLayout
        // Each click toggles the popup: it opens when hidden and closes when showing.
        setOnClickListener {
            if (popupWindow == null) {
                createPopWindow()
            }
            if (popupWindow!!.isShowing) {
                closePopWindow()
            } else {
                // While open the arrow points up and the box uses the top shape; closePopWindow
                // restores the down arrow and the full shape.
                markerIv.setImageDrawable(findDrawable(R.drawable.up))
                popupWindow!!.showAsDropDown(this)
                compoundLayout.background = findDrawable(R.drawable.dropdown_top_shape)

            }
        }
    }

    /**
     * 创建下拉列表弹窗
     */
    private fun createPopWindow() {
        val listView: ListView = contentView.findViewById(R.id.list_view_rv) as ListView
        // Passing this lets the adapter replace dropRef, so later refreshList calls reach it.
        listView.adapter = DropDownListAdapter(context, dataList, this)
        popupWindow = PopupWindow(
            contentView, LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        popupWindow!!.setBackgroundDrawable(
            findDrawable(R.color.transparent)
        )
        // Touches outside are not treated as a dismiss, so only a click on this view or a row
        // closes it.
        popupWindow!!.isOutsideTouchable = false
    }

    /**
     * 关闭弹窗
     */
    private fun closePopWindow() {
        markerIv.setImageDrawable(findDrawable(R.drawable.down))
        compoundLayout.background = findDrawable(R.drawable.dropdown_shape)
        popupWindow!!.dismiss()
    }

    /**
     * 设置 list 数据
     */
    fun setItemsData(list: List<String>, callback: SelectCallback) {
        this.selectCallback = callback
        // A disabled view does not deliver its click, so the popup cannot open; dataList keeps any
        // earlier items.
        if (list.isEmpty()) {
            nameTv.text = context.getString(R.string.no_wifi)
            this.isEnabled = false
        } else {
            this.isEnabled = true
            // 清空 list
            dataList.clear()
            dataList.addAll(list)
            // The first item becomes the default selection.
            nameTv.text = list[0]
        }
        // Before the popup exists this hits the placeholder adapter; the new adapter reads
        // dataList when it is built anyway.
        dropRef.refreshList()
    }

    fun getText(): String {
        return nameTv.text.toString()
    }

    /**
     * 条目布局
     */
    private class ListItemView {
        internal lateinit var tv: TextView
        internal var layout: LinearLayout? = null
    }

    inner class DropDownListAdapter() : BaseAdapter(), DropRefresh {
        private lateinit var mContext: Context
        private lateinit var mData: List<String>

        constructor(
            mContext: Context,
            mData: List<String>,
            v: DropDownListView
        ) : this() {
            this.mContext = mContext
            this.mData = mData
            v.setDropRefresh(this)
        }

        override fun refreshList() {
            notifyDataSetChanged()
        }
        override fun getCount(): Int {
            return mData.size
        }

        /**
         * Rows read mData directly, so no item object is needed.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ListItemView
            var v = convertView
            // A new row is inflated once and its views are cached in the tag; recycled rows reuse
            // that holder.
            if (v == null) {
                holder = ListItemView()
                v = LayoutInflater.from(mContext).inflate(R.layout.dropdown_list_item, null)
                holder.tv = v.findViewById(R.id.item_wifi_name_tv) as TextView
                holder.layout = v.findViewById(R.id.layout_container) as LinearLayout
                v.tag = holder
            } else {
                holder = v.tag as ListItemView
            }
            // Chosen on every bind, so a recycled row fits its new position; the last row gets
            // the bottom shape.
            holder.layout!!.background = if (mData.size -1 == position) findDrawable(R.drawable.dropdown_item_bottom_shape)
            else findDrawable(R.drawable.dropdown_item_corner_shape)

            holder.tv.text = mData[position]
            // Captured per bind so the listener reports this position's text, not a later reuse.
            val itemText = mData[position]
            // Replaced on every bind, so a recycled row never keeps its old item's listener.
            holder.layout!!.setOnClickListener {
                this@DropDownListView.nameTv.text = itemText
                this@DropDownListView.selectCallback.callback(itemText)
                this@DropDownListView.closePopWindow()
            }
            return v!!
        }

    }
}
