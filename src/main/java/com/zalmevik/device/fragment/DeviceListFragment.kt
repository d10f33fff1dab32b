/*
 * Shows one room's devices in a pull-to-refresh list whose rows can be dragged into a saved order.
 * refreshData picks a device-service query from the room id and passes each result to
 * notifyDataChange. notifyDataChange drops hidden ids, sorts by the saved devSort order and
 * refills `data` in place before redrawing. Service status events patch entries of `data` and
 * redraw single rows, while list-change events, EventBus posts and onResume reload everything.
 * Listeners registered in initWidgets are kept in fields so onDestroy can remove them.
 */
package com.zalmevik.device.fragment

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zalmevik.baseutils.base.BaseFragment
import com.zalmevik.baseutils.util.devSort
import com.zalmevik.baseutils.util.goActivity
import com.zalmevik.baseutils.util.hiddenDeviceList
import com.zalmevik.baseutils.util.showToast
import com.zalmevik.device.R
import com.zalmevik.device.adapter.DeviceListAdapter
import com.zalmevik.hismartsdk.aylacloud.toJson
import com.zalmevik.hismartsdk.aylacloud.util.isWaterFull
import com.zalmevik.hismartsdk.deviceService
import com.zalmevik.hismartsdk.service.OnDeviceStatusChangedListener
import com.zalmevik.hismartsdk.service.device.bean.DeviceBean
import com.zalmevik.hismartsdk.service.device.bean.DeviceNetStatusEnum
import com.zalmevik.hismartsdk.service.home.bean.RoomBean
import kotlinx.android.synthetic.main.fragment_device_list.*
import kotlinx.android.synthetic.main.layout_empty.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pers.victor.ext.click
import pers.victor.ext.findColor
import pers.victor.ext.gone
import pers.victor.ext.inflate
import pers.victor.ext.visiable
import pers.victor.dramelor.SmartPath

class DeviceListFragment : BaseFragment() {
    companion object {
        private const val TAG = "AAA"
    }

    /**
     * Inflated on first access, which happens in initEmptyView before the adapter takes it as its
     * empty view.
     */
    private val empty by lazy {
        inflate(R.layout.layout_empty)
    }

    /**
     * Handed to DeviceListAdapter once and then refilled with clear/addAll rather than reassigned,
     * so row positions and adapter notifications refer to this list.
     */
    var data = arrayListOf<DeviceBean>()

    /**
     * Without a "Room" argument this falls back to id "0", which refreshData treats as the
     * all-devices query and initEmptyView as the room with an add button.
     */
    private val room by lazy {
        arguments?.getParcelable<RoomBean>("Room") ?: RoomBean("0", "AllDeviceRoom")
    }

    /**
     * Kept only so onDestroy can pass the same object back to the service.
     */
    private var deviceStatusChangedListener: OnDeviceStatusChangedListener? = null

    private var deviceChangeCallback: ((List<DeviceBean>) -> Unit)? = null

    override fun bindLayout(): Int {
        return R.layout.fragment_device_list
    }

    override fun useTitleBar(): Boolean {
        return false
    }

    override fun onWidgetsClick(view: View) {
    }

    override fun setListeners() {
    }

    fun smoothScrollToTop() {
        rv_device.smoothScrollToPosition(0)
    }

    override fun initWidgets() {
        initRecycleView()
        registerEventBus()
        device_list_srl.setColorSchemeColors(findColor(R.color.blue_default))
        // The spinner is shown before the first load, and every success and failure branch in
        // refreshData turns it off again.
        device_list_srl?.run {
            isRefreshing = true
        }

        device_list_srl.setOnRefreshListener {
            refreshData()
        }

        // Any change to the device list triggers a full reload rather than a patch.
        deviceChangeCallback = deviceService.addDeviceListChangedListener {
            refreshData()
        }

        // Status events do not reload; they update the matching entry of `data` in place. A device
        // not in `data`, because it is hidden or in another room, gives null and nothing is
        // redrawn.
        deviceStatusChangedListener = deviceService.addDeviceStatusChangedListener {
            onNetStatusChanged { _, deviceId, deviceNetStatusEnum: DeviceNetStatusEnum ->
                val device = data.find {
                    it.devId == deviceId
                }?.apply {
                    this.deviceNetStatus = deviceNetStatusEnum
                }
                Log.e(TAG, "1111-----2data = $data")
                device?.run {
                    notifyItemChange(this)
                }
            }
            // The whole property map is replaced, not merged with the previous one.
            onPropertyStatusChanged { _, deviceId, propMap ->
                val device = data.find {
                    it.devId == deviceId
                }?.apply {
                    this.devicePropList = propMap
                }
                Log.e(TAG, "1111-----1data = $data")
                device?.run {
                    notifyItemChange(this)
                }
            }
        }
    }

    /**
     * Runs on the main thread for any posted DeviceBean; the payload is ignored and the whole list
     * is reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshDevice(deviceBean: DeviceBean) {
        refreshData()
    }

    /**
     * Reloads each time the fragment becomes visible again, so changes made on the control screen
     * are picked up.
     */
    override fun onResume() {
        super.onResume()
        refreshData()
    }

    /**
     * Room id "0" loads all devices, "1" loads devices not in any room, and any other id loads
     * that room's devices. A failure only stops the spinner and leaves `data` as it was, and `?.`
     * covers a result that arrives after the view is gone.
     */
    private fun refreshData() {
        when (room.roomId) {
            "0" -> {
                Log.e(TAG, "AllDeviceRoomId = 0")
                deviceService.getDeviceList {
                    success {
                        Log.e(TAG, "AllDeviceRoomId = ${it.toMutableList()}")
                        notifyDataChange(it.toMutableList())
                        device_list_srl?.run {
                            isRefreshing = false
                        }
                        Log.e(TAG, "AllDevice: " + it.toJson())
                    }
                    failure {
                        device_list_srl?.run {
                            isRefreshing = false
                        }
                    }
                }
            }
            "1" -> {
                deviceService.getDeviceListNotInRoom {
                    success {
                        notifyDataChange(it.toMutableList())
                        device_list_srl?.run {
                            isRefreshing = false
                        }
                    }
                    failure {
                        device_list_srl?.run {
                            isRefreshing = false
                        }
                    }
                }
            }
            else -> {
                deviceService.getDeviceListInRoom(room.roomId) {
                    success {
                        notifyDataChange(it.toMutableList())
                        device_list_srl?.run {
                            isRefreshing = false
                        }
                    }
                    failure {
                        device_list_srl?.run {
                            isRefreshing = false
                        }
                    }
                }
            }
        }
    }

     /**
      * hiddenDeviceList must hold a JSON array of strings. Every device whose devId appears in it
      * is removed before the list is sorted and shown.
      */
     fun notifyDataChange(deviceList: MutableList<DeviceBean>) {
        val json = hiddenDeviceList

        val hiddenIds = ArrayList<String>()
        val parser = JsonParser().parse(json)
        val jsonArray = parser.asJsonArray
        for (element in jsonArray) {
            hiddenIds.add(Gson().fromJson(element, String::class.java))
        }
        // This changes the caller's list, so refreshData passes a fresh toMutableList copy.
        deviceList.removeAll { hiddenIds.contains(it.devId) }
        data.clear()
        data.addAll(deviceList)
        Log.e(TAG, "1111-----3data = $data")
        // Devices listed in devSort come first, in its order, and unlisted devices follow. The
        // comparator returns 0 for two unlisted devices and sortWith is stable, so they keep their
        // order. Example: sortList [b,a] with data [a,c,b] gives [b,a,c].
        if (devSort.isNotEmpty()) {
            val sortList = Gson().fromJson(devSort, ArrayList::class.java) as ArrayList<String>
            data.sortWith(object : Comparator<DeviceBean> {
                override fun compare(p0: DeviceBean, p1: DeviceBean): Int {
                    //p0小
                    if (sortList.indexOf(p0.devId) < 0 && sortList.indexOf(p1.devId) < 0) {
                        return 0
                    }
                    if (sortList.indexOf(p0.devId) < 0 && sortList.indexOf(p1.devId) >= 0) {
                        return 1
                    }
                    if (sortList.indexOf(p0.devId) >= 0 && sortList.indexOf(p1.devId) < 0) {
                        return -1
                    }
                    // Both indices are non-negative list positions here, so the difference cannot
                    // overflow.
                    return sortList.indexOf(p0.devId) - sortList.indexOf(p1.devId)
                }
            })
        } else {
            // Without a saved order the devices are ordered by devId string.
            data.sortBy { it.devId }
        }
        rv_device?.run {
            adapter?.notifyDataSetChanged()
        }
    }


    /**
     * indexOf relies on equals. Callers pass the entry they just found in `data`, so the position
     * matches its row.
     */
    fun notifyItemChange(deviceBean: DeviceBean) {
        rv_device.run {
            adapter?.notifyItemChanged(data.indexOf(deviceBean))
        }
    }

    private fun initRecycleView() {
        initEmptyView()
        // A zero change duration lets frequent status updates redraw a row without a cross-fade.
        rv_device.itemAnimator!!.changeDuration = 0L
        val adapter = DeviceListAdapter(data)
        // The helper is kept in a field because enableDragItem below needs the same instance that
        // is attached to the RecyclerView.
        mItemDragAndSwipeCallback = ItemDragAndSwipeCallback(adapter)
        mItemTouchHelper = ItemTouchHelper(mItemDragAndSwipeCallback)
        mItemTouchHelper.attachToRecyclerView(rv_device)

        rv_device.run {

            adapter.setEmptyView(empty)
            adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                override fun onItemClick(
                    adapt: BaseQuickAdapter<Any, BaseViewHolder>,
                    view: View,
                    position: Int
                ) {
                    // The checks run in order. Offline and full-bucket devices only show a toast
                    // and stop, while a filter alarm shows a toast and the control screen still
                    // opens.
                    if (adapter.data.get(position).deviceNetStatus == DeviceNetStatusEnum.OFFLINE) {
                        showToast(getString(R.string.device_is_offline))
                        return
                    }
                    if (adapter.data.get(position).isWaterFull()) {
                        showToast(getString(R.string.bucket_is_full))
                        return
                    }
                    // Only the text form of the value is compared, so any value whose toString is
                    // "1" raises the filter warning.
                    if (adapter.data.get(position).devicePropList["f_alarm_waterfilter"] != null &&
                        adapter.data.get(position).devicePropList["f_alarm_waterfilter"].toString() == "1") {
                        showToast(getString(R.string.f_alarm_waterfilter))
                    }
                    // The tapped device is passed to the control screen under the key "Device".
                    SmartPath.from(mContext).toPath("DeviceControlVueActivity")
                        .putParcelable("Device", adapter.data.get(position)).go()
                }
            })
            adapter.enableDragItem(mItemTouchHelper)
            adapter.setOnItemDragListener(object : OnItemDragListener {
                override fun onItemDragStart(
                    viewHolder: RecyclerView.ViewHolder?,
                    pos: Int
                ) {

                }

                override fun onItemDragMoving(
                    source: RecyclerView.ViewHolder?,
                    from: Int,
                    target: RecyclerView.ViewHolder?,
                    to: Int
                ) {
                }

                // adapter.data is already in the dragged order here; its ids replace this page's
                // ids in devSort, at the first one's place, so other devices keep their order.
                override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                    val idList = adapter.data.map {
                        it.devId
                    }
                    // An empty devSort starts from an empty list, so the first drag saves just
                    // this page's ids.
                    val saved = if (devSort.isNotEmpty()) Gson().fromJson(devSort, ArrayList::class.java) as ArrayList<String> else arrayListOf<String>()
                    // Example: saved [x,a,y,b,z] with page ids [b,a] gives at=1, and the filtered
                    // list [x,y,z] becomes [x,b,a,y,z]. If none of the page's ids were saved
                    // before, at is the list size and they are appended.
                    val at = saved.indexOfFirst { it in idList }.takeIf { it >= 0 } ?: saved.size
                    devSort = Gson().toJson(saved.filter { it !in idList }.toMutableList().apply { addAll(at, idList) })
                }
            })
            // The adapter is attached only after its click, empty-view and drag setup is done.
            rv_device.adapter = adapter
        }
    }

    /**
     * Set in initRecycleView; reading it before that throws.
     */
    private lateinit var mItemDragAndSwipeCallback: ItemDragAndSwipeCallback
    private lateinit var mItemTouchHelper: ItemTouchHelper

    /**
     * Only the all-devices room shows an add button, which opens SelectDeviceTypeActivity, and the
     * description text differs by room. context!! requires the fragment to be attached.
     */
    private fun initEmptyView() {
        if (room.roomId == "0") {
            empty.btn_add_device.visiable()
            empty.btn_add_device.text = context!!.getString(R.string.add_dev)
            empty.btn_add_device.click {
                activity?.run {
                    goActivity(this, "SelectDeviceTypeActivity")
                }
            }
            empty.tv_describe.text = context!!.getString(R.string.no_device)
        } else {
            empty.btn_add_device.gone()
            empty.tv_describe.text = context!!.getString(R.string.no_device_describe)
        }
    }

    /**
     * Either field is null if initWidgets never ran, and then there is nothing to remove.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy")
        deviceStatusChangedListener?.run {
            deviceService.removeDeviceStatusChangedListener(this)
        }
        deviceChangeCallback?.run {
            deviceService.removeDeviceListChangedListener(this)
        }
    }
}
