/*
 * Holds one scene as Parcelable data: identifiers, name, icon and type, a list of command beans, a
 * list of trigger-condition beans, then status and scheduling strings. writeToParcel writes these
 * fields in a fixed order, and Creator reads them back in exactly that order, so the two sides
 * must be changed together. isEffective is declared outside the constructor, so it is not
 * parcelled and reverts to "1" after unparcelling. It is also left out of equals, hashCode and
 * copy.
 */
package com.zalmevik.hismartsdk.service.scene.bean

import android.os.Parcel
import android.os.Parcelable

data class SceneBean(var sceneId: String = "",
                     var sceneName: String = "",
                     var sceneIconId: String = "",
                     var sceneType: String = "",
                     var cmdList: MutableList<SceneCmdBean> = mutableListOf(),
                     var sceneTrigCondition: MutableList<SceneConditionBean> = mutableListOf(),
                     var status: String = "2",
                     var executionCycle: String = "",
                     var executionDate: String = "",
                     var executionTime: String = "",
                     var duration: String = "") : Parcelable {

    /**
     * "1" while every device of the scene is still in the account, "0" otherwise; set by the SDK
     * when it lists scenes, not parcelled.
     */
    var isEffective: String = "1"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sceneId)
        parcel.writeString(sceneName)
        parcel.writeString(sceneIconId)
        parcel.writeString(sceneType)
        // Each list's size goes before its elements so the reader knows how many to read; an empty
        // list writes only 0.
        parcel.writeInt(cmdList.size)
        cmdList.forEach {
            // Each element writes itself inline, so its own write order must match its CREATOR.
            it.writeToParcel(parcel, 0)
        }
        parcel.writeInt(sceneTrigCondition.size)
        sceneTrigCondition.forEach {
            it.writeToParcel(parcel, 0)
        }
        parcel.writeString(status)
        parcel.writeString(executionCycle)
        parcel.writeString(executionDate)
        parcel.writeString(executionTime)
        parcel.writeString(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SceneBean> {
        override fun createFromParcel(parcel: Parcel): SceneBean {
            // The reads follow the constructor's argument order, which matches the write order.
            // Each !! holds because every string field is non-null when written.
            return SceneBean(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt().let { count ->
                        ArrayList<SceneCmdBean>(count).apply {
                            // The loop reads exactly the written count of commands; the ArrayList
                            // is presized to that count.
                            repeat(count) {
                                add(SceneCmdBean.CREATOR.createFromParcel(parcel))
                            }
                        }
                    },
                    parcel.readInt().let { count ->
                        ArrayList<SceneConditionBean>(count).apply {
                            repeat(count) {
                                // Conditions come after all commands, matching the write order.
                                add(SceneConditionBean.CREATOR.createFromParcel(parcel))
                            }
                        }
                    },
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
            )
        }

        /**
         * Parcelable.Creator requires an unfilled array of the given size.
         */
        override fun newArray(size: Int): Array<SceneBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SceneBean> = Creator()
    }

}
