/*
 * Lists the account's messages page by page. It loads the device list first so that each message
 * can show its device's name and icon. pageNo and hasMore track paging: a pull to refresh reloads
 * page 0 and replaces the list, and scrolling down to the end asks for the next page while the
 * last one came back full. Edit mode, toggled from the title bar, lets rows be selected and
 * deleted, and back leaves edit mode before it leaves the screen.
 */
package com.zalmevik.message.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalmevik.baseutils.base.BaseActivity
import com.zalmevik.baseutils.base.BasePresenter
import com.zalmevik.baseutils.util.getDeviceIcon
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.hismartsdk.aylacloud.MessageServiceImpl
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.message.bean.MsgBean
import com.zalmevik.message.R
import com.zalmevik.message.adapter.MessageCenterAdapter
import com.zalmevik.message.entity.MessageBean
import kotlinx.android.synthetic.main.activity_message_center.*
import pers.victor.ext.findColor
import pers.victor.ext.gone
import pers.victor.ext.visiable

/**
 * 消息中心：分页列表（最新在前），编辑模式下可全选、删除，点击查看详情并标记已读
 */
class MessageCenterActivity : BaseActivity<BasePresenter>() {

    private val pageSize = 20
    private var pageNo = 0
    /**
     * Set from each loaded page and true only when the page was full. For example, with pageSize
     * 20, a page of 20 keeps it true and a page of 7 stops further loading.
     */
    private var hasMore = true
    private val messages: MutableList<MessageBean> = ArrayList()
    private val devices: MutableList<DeviceBean> = ArrayList()
    private lateinit var adapter: MessageCenterAdapter

    override fun bindLayout(): Int = R.layout.activity_message_center

    override fun initWidgets() {
        setTitleBarText(getString(R.string.message_center))
        setTitleBarRight(getString(R.string.edit))
        adapter = MessageCenterAdapter(messages) { refreshSelectAll() }
        rv_message.layoutManager = LinearLayoutManager(this)
        adapter.setEmptyView(layoutInflater.inflate(R.layout.layout_message_empty, rv_message, false))
        rv_message.adapter = adapter
        srl_message.setColorSchemeColors(findColor(R.color.blue_default))
        // Device names and icons come from the device list, matched by the message's owner id.
        deviceService.getDeviceList {
            success {
                devices.addAll(it)
                loadPage(0)
            }
            // If the device list fails, the messages still load, named by their owner id and shown
            // with the default icon.
            failure { loadPage(0) }
        }
    }

    override fun setListeners() {
        click(tv_select_all, tv_delete_message)
        setTitleBarRightClick { setEditMode(!adapter.getEditor()) }
        srl_message.setOnRefreshListener { loadPage(0) }
        rv_message.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy > 0 limits this to downward scrolls, and canScrollVertically(1) returning
                // false means the list is at its end.
                if (dy > 0 && hasMore && !recyclerView.canScrollVertically(1)) loadPage(pageNo + 1)
            }
        })
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.getEditor()) return@setOnItemClickListener
            val item = messages[position]
            // Read status "1" counts as unread. It is flipped to "2" locally at once, without
            // waiting for the mark call, whose callback is empty.
            if (item.readStatus == "1") {
                MessageServiceImpl.markMessageAlreadyRead(item.msgId) {}
                item.readStatus = "2"
                adapter.notifyItemChanged(position)
            }
            startActivity(Intent(this, MessageDetailActivity::class.java)
                .putExtra("devName", item.devName)
                .putExtra("time", item.startTime)
                .putExtra("content", item.content))
        }
    }

    private fun loadPage(page: Int) {
        MessageServiceImpl.getMsgListByPageNo(page, pageSize, "") {
            it.success { list ->
                srl_message.isRefreshing = false
                // Page 0 replaces the rows and any other page appends. pageNo only advances when a
                // page arrives, so after a failed load the next scroll asks for the same page.
                if (page == 0) messages.clear()
                messages.addAll(list.map { msg -> msg.toMessageBean() })
                pageNo = page
                hasMore = list.size == pageSize
                adapter.notifyDataSetChanged()
            }
            it.failure { srl_message.isRefreshing = false }
        }
    }

    private fun MsgBean.toMessageBean(): MessageBean {
        // Messages are matched to devices by msgOwnerId against devId. Numeric fields that don't
        // parse fall back to 1 for type, 1 for level and 2 for owner type.
        val device = devices.find { it.devId == msgOwnerId }
        return MessageBean(
            msgId = msgId, formatId = formatId, msgType = msgType.toIntOrNull() ?: 1,
            content = content, expireTime = expireTime, startTime = startTime,
            customerMsgId = customerMsgId, msgLevel = msgLevel.toIntOrNull() ?: 1,
            msgOwnerType = msgOwnerType.toIntOrNull() ?: 2, msgOwnerId = msgOwnerId,
            msgTypeCode = msgTypeCode, readStatus = readStatus,
            devName = device?.devNickName ?: msgOwnerId,
            devIcon = device?.let { getDeviceIcon(it.devTypeName) } ?: R.drawable.ic_message_default,
            deviceId = msgOwnerId
        )
    }

    private fun setEditMode(edit: Boolean) {
        // Leaving edit mode clears every selection, so the next edit starts with none.
        if (!edit) messages.forEach { it.isSelected = false }
        adapter.setEditor(edit)
        setTitleBarRight(getString(if (edit) R.string.cancel else R.string.edit))
        if (edit) ll_message_edit.visiable() else ll_message_edit.gone()
        refreshSelectAll()
    }

    private fun refreshSelectAll() {
        // With no messages the box is never shown as selected, whatever the adapter reports.
        tv_select_all.isSelected = messages.isNotEmpty() && adapter.isSelectedAll()
    }

    override fun onWidgetsClick(v: View) {
        when (v) {
            tv_select_all -> {
                // A selected box means every row is selected, so a tap clears them all; otherwise
                // the tap selects all.
                if (tv_select_all.isSelected) {
                    messages.forEach { it.isSelected = false }
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.selectedAll()
                }
                refreshSelectAll()
            }
            tv_delete_message -> {
                val selected = messages.filter { it.isSelected }
                if (selected.isEmpty()) {
                    showToast(getString(R.string.pick_at_least_one))
                    return
                }
                // Rows are removed only on success; a failed delete leaves the list and edit mode
                // as they were.
                MessageServiceImpl.deleteMessages(selected.map { it.msgId }) {
                    it.success {
                        messages.removeAll(selected)
                        setEditMode(false)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        if (adapter.getEditor()) setEditMode(false) else super.onBackPressed()
    }
}
