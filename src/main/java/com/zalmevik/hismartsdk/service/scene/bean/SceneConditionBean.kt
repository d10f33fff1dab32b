/*
 * Holds an automation trigger and parcels it. The six strings, operateType included, are written
 * first and statusParamValue last, and Creator reads six strings and then the int in that order.
 */
package com.zalmevik.hismartsdk.service.scene.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * The trigger of an automation: the cloud property statusValue of device deviceId compared with
 * statusParamValue. operateType: "1" equal, "5" higher than, "6" lower than. content is the text
 * shown for it ("mode.heating", "humidity.>60%").
 */
data class SceneConditionBean(
    var wifiId: String = "",
    var deviceId: String = "",
    var deviceName: String = "",
    var statusValue: String = "",
    var content: String = "",
    var operateType: String = "1",
    var statusParamValue: Int = 0
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        listOf(wifiId, deviceId, deviceName, statusValue, content, operateType).forEach { parcel.writeString(it) }
        parcel.writeInt(statusParamValue)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<SceneConditionBean> {
        override fun createFromParcel(parcel: Parcel): SceneConditionBean {
            // For example, a trigger for humidity higher than 60 keeps operateType "5" as the
            // sixth string and 60 as the int read after it.
            val s = List(6) { parcel.readString()!! }
            return SceneConditionBean(s[0], s[1], s[2], s[3], s[4], s[5], parcel.readInt())
        }

        override fun newArray(size: Int): Array<SceneConditionBean?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SceneConditionBean> = Creator()
    }
}
