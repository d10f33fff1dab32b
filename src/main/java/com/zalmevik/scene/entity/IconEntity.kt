/*
 * Pairs an icon drawable with its position and selection flag.
 */
package com.zalmevik.scene.entity

data class IconEntity(
    val position: Int,
    val imgRes: Int,
    var isSelect: Boolean = false
)
