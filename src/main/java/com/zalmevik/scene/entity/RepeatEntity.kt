/*
 * Holds one repeat option's text and whether it is selected.
 */
package com.zalmevik.scene.entity

data class RepeatEntity(
    var item: String,
    var isSelect: Boolean = false
)
