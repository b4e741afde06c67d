/*
 * A task kind as an id plus a display name; equality compares both fields.
 */
package com.torvinix.domain.entity.common

data class TaskClass(val id: String, val name: String)
