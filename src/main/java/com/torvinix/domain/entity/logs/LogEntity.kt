/*
 * One logged operation with its time and result; optional detail fields default to a single space.
 */
package com.torvinix.domain.entity.logs

import java.util.Calendar

data class LogEntity(
    val date: Calendar,
    val operation: String,
    val result: String,
    val resultBool: Boolean,
    val accessSubject: String = " ",
    val incorrectPassword: String = " ",
    val additionalData: String = " "
)
