/*
 * Wraps a room record with a selection flag; roomBean must be set before it is read.
 */
package com.zalmevik.device.entity

import com.zalmevik.hismartsdk.service.home.bean.RoomBean

class Room {
    lateinit var roomBean: RoomBean
    var isSelect: Boolean = false
}
