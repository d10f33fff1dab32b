/*
 * Carries the chosen condition, repeat and time text; all default empty.
 */
package com.zalmevik.scene.entity

class FirstStepEvent(
    val condition: String = "",
    val repeat: String = "",
    val time: String = ""
)
