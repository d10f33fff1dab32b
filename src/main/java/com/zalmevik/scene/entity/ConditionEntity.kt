/*
 * Holds a condition name with optional property and action names.
 */
package com.zalmevik.scene.entity

data class ConditionEntity(
    val conditionName: String,
    val propertyName: String = "",
    var actionName: String = ""
)
