/*
 * Holds one scene action and parcels it. writeToParcel writes the four id and name strings, then
 * cmdParm as an int, then property and actionName, and Creator reads them back in the same order.
 */
package com.zalmevik.hismartsdk.service.scene.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * One action of a scene: running the scene writes cmdParm into the cloud property cmdId of the
 * device deviceId. property and actionName say what it means ("mode", "heating").
 */
data class SceneCmdBean(
    var wifiId: String = "",
    var deviceId: String = "",
    var deviceName: String = "",
    var cmdId: String = "",
    var cmdParm: Int = 0,
    var property: String = "",
    var actionName: String = ""
) : Parcelable {
    /**
     * AddActionActivity builds these from a chosen ActionEntity, taking cmdId and cmdParm from it
     * and property and actionName from the chosen row; a changed field order here must match
     * createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        listOf(wifiId, deviceId, deviceName, cmdId).forEach { parcel.writeString(it) }
        parcel.writeInt(cmdParm)
        parcel.writeString(property)
        parcel.writeString(actionName)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<SceneCmdBean> {
        override fun createFromParcel(parcel: Parcel): SceneCmdBean {
            val s = List(4) { parcel.readString()!! }
            return SceneCmdBean(s[0], s[1], s[2], s[3], parcel.readInt(), parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<SceneCmdBean?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SceneCmdBean> = Creator()
    }
}
