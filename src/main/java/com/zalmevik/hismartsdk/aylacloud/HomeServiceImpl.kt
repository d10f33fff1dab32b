/*
 * Maps the app's room calls onto the signed-in account's cloud home, each through
 * HiSmartSdkImpl.call so it gets a valid token and answers on the main thread. The app knows the
 * home's default room under the id "1", and these methods translate between that id and the
 * cloud's.
 */
package com.zalmevik.hismartsdk.aylacloud

import com.aylanetworks.aylasdk.AylaCloud
import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.home.IHomeService
import com.zalmevik.hismartsdk.service.home.bean.RoomBean

object HomeServiceImpl : IHomeService {
    override fun getRoomList(callback: Callback<List<RoomBean>>.() -> Unit) = HiSmartSdkImpl.call(callback) { t ->
        synchronized(AylaCloud) {
            // Sorting descending on isDefault puts the default room first. For example, rooms
            // [Kitchen, Default] become [("1", Default, "", "1"), (kitchenId, Kitchen, "", "0")].
            AylaCloud.home(t).rooms.sortedByDescending { it.isDefault }
                .map { if (it.isDefault) RoomBean("1", it.name, "", "1") else RoomBean(it.roomId, it.name, "", "0") }
        }
    }

    /**
     * An empty roomId adds a room and success gets addRoom's result; otherwise the room is renamed
     * and success gets the roomId passed in. Names are trimmed either way.
     */
    override fun saveRoom(roomBean: RoomBean, callback: Callback<String>.() -> Unit) = HiSmartSdkImpl.call(callback) { t ->
        if (roomBean.roomId.isEmpty()) AylaCloud.addRoom(t, roomBean.roomName.trim())
        else roomBean.roomId.also {
            // the app knows the default room as "1"
            AylaCloud.renameRoom(t, if (it == "1") AylaCloud.home(t).rooms.first { r -> r.isDefault }.roomId else it, roomBean.roomName.trim())
        }
    }

    override fun deleteRoom(roomId: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> AylaCloud.deleteRoom(t, roomId) }

    override fun setDeviceRoom(gatewayId: String, category: String, deviceId: String, roomId: String, callback: Callback<Unit>.() -> Unit) =
        HiSmartSdkImpl.call(callback) { t -> AylaCloud.setDeviceRoom(t, deviceId, if (roomId == "1") "" else roomId) }
}
