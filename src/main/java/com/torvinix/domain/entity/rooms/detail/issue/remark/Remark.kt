/*
 * Immutable value for one remark; equality compares all five fields.
 */
package com.torvinix.domain.entity.rooms.detail.issue.remark

data class Remark(
    val id: String,
    val userName: String,
    val dateTime: String,
    val text: String,
    val createdOnDevice: Boolean
)
