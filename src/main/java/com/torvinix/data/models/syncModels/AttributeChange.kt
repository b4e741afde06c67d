/*
 * Describes one attribute's change: its id, name, type and old and new values.
 */
package com.torvinix.data.models.syncModels

data class AttributeChange(
    val attributeId: String,
    val attributeName: String,
    val type: Int,
    val oldValue: Any?,
    val newValue: Any?
)
