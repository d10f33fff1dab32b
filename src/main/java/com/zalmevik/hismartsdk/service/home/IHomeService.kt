/*
 * Declares the room operations of the current home. Each takes a Callback receiver lambda, so
 * callers register success and failure inside it, as RoomSettingActivity does with saveRoom.
 */
package com.zalmevik.hismartsdk.service.home

import com.zalmevik.hismartsdk.service.Callback
import com.zalmevik.hismartsdk.service.home.bean.RoomBean

/**
 * The rooms of the signed-in account's current home. Callbacks run on the main thread.
 */
interface IHomeService {
    /** The default room first. */
    fun getRoomList(callback: Callback<List<RoomBean>>.() -> Unit)
    /** Adds the room (empty roomId) or renames it; success gives its roomId. */
    fun saveRoom(roomBean: RoomBean, callback: Callback<String>.() -> Unit)
    /** Its devices are left in no room. */
    fun deleteRoom(roomId: String, callback: Callback<Unit>.() -> Unit)
    /**
     * Takes the device's gateway, category and id, which DeviceBean exposes as gatewayId, category
     * and deviceId.
     */
    fun setDeviceRoom(gatewayId: String, category: String, deviceId: String, roomId: String, callback: Callback<Unit>.() -> Unit)
}
