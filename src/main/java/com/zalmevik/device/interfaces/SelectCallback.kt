/*
 * A single-method interface, so a Kotlin lambda can stand for it.
 */
package com.zalmevik.device.interfaces

/**
 * Receives the text of the row picked in a DropDownListView.
 */
fun interface SelectCallback {
    fun callback(text: String)
}
