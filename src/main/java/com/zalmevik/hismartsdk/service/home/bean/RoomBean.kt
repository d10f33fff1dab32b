/*
 * Makes a room Parcelable: its four strings are written in a fixed order, and the nested creator,
 * exposed as CREATOR, reads them back in that same order.
 */
package com.zalmevik.hismartsdk.service.home.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 房间
 */
data class RoomBean(
    var roomId: String = "",
    var roomName: String = "",
    var roomDesc: String = "",
    var defaultRoom:String = "0",//是否默认房间 1是 0否
) : Parcelable {
    /**
     * The read order in createFromParcel must match this order, or values land in the wrong
     * fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(roomId)
        dest.writeString(roomName)
        dest.writeString(roomDesc)
        dest.writeString(defaultRoom)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<RoomBean> {
        override fun createFromParcel(source: Parcel): RoomBean =
            RoomBean(
                source.readString()!!,// roomId
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
            )

        override fun newArray(size: Int): Array<RoomBean?> = arrayOfNulls(size)
    }


    companion object {
        /**
         * Android finds the creator through this static field by its name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<RoomBean> = Creator()
    }
}
