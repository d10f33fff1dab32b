/*
 * Carries one chosen device and action as plain text.
 */
package com.zalmevik.scene.entity

class SecondStepEvent(
    val device: String,
    val action: String
)
