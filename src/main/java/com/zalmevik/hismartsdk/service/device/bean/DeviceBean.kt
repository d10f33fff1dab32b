/*
 * Carries one device between screens as a Parcelable. writeToParcel writes the eight identity
 * strings first, with the net status as its enum name. It then writes the property map, then
 * isAdmin, roomId and roomName. Creator.createFromParcel reads them back in exactly that order.
 * The room-service names near the top only read devId, wifiId and devTypeCode, so changing those
 * fields changes them too.
 */
package com.zalmevik.hismartsdk.service.device.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * A device as the signed-in account sees it. isAdmin: "1" own device, "2" shared to the account.
 * devicePropList holds the cloud properties by name with their raw values.
 */
data class DeviceBean(
    var devId: String = "",
    var wifiId: String = "",
    var devNickName: String = "",
    var devTypeName: String = "",
    var devTypeCode: String = "",
    var devModel: String = "",
    var devMacAddress: String = "",
    var deviceNetStatus: DeviceNetStatusEnum = DeviceNetStatusEnum.ONLINE,
    var devicePropList: MutableMap<String, Any> = mutableMapOf(),
    var isAdmin: String = "1",
    var roomId: String = "",
    var roomName: String = ""
) : Parcelable {

    /** The names the room service uses for the same device. */
    val gatewayId: String get() = wifiId
    val category: String get() = devTypeCode
    val deviceId: String get() = devId

    /**
     * Any field added to the constructor must be written here and read in Creator at the same
     * position, or every later field shifts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        listOf(devId, wifiId, devNickName, devTypeName, devTypeCode, devModel, devMacAddress, deviceNetStatus.name)
            .forEach { parcel.writeString(it) }
        parcel.writeMap(devicePropList)
        parcel.writeString(isAdmin)
        parcel.writeString(roomId)
        parcel.writeString(roomName)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<DeviceBean> {
        override fun createFromParcel(parcel: Parcel): DeviceBean {
            // The first eight strings come back in the order of writeToParcel's list; s[7] is the
            // status name, which valueOf turns back into the enum constant.
            val s = List(8) { parcel.readString()!! }
            val props = mutableMapOf<String, Any>()
            // If the map read back is null, props stays empty instead of failing.
            @Suppress("UNCHECKED_CAST")
            (parcel.readHashMap(DeviceBean::class.java.classLoader) as Map<String, Any>?)?.let { props.putAll(it) }
            return DeviceBean(s[0], s[1], s[2], s[3], s[4], s[5], s[6], DeviceNetStatusEnum.valueOf(s[7]), props,
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<DeviceBean?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeviceBean> = Creator()
    }
}
