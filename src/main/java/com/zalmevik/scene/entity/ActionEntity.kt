/*
 * Holds one selectable action with its command id and parameter.
 */
package com.zalmevik.scene.entity

data class ActionEntity (
    val name: String,
    var isSelect: Boolean = false,
    var cmdParm: Int,
    var cmdId: String)
