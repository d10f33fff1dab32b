/*
 * Holds a device and action row with a view type and deletion flags.
 */
package com.zalmevik.scene.entity

data class SecondStepEntity(
    var itemType: Int = 0,
    val device: String,
    val action: String,
    var showDelete: Boolean = false,
    var isDelete: Boolean = false
)
