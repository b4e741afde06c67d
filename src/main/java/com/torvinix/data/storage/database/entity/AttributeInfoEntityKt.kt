/*
 * Null-safe readers that take values from an attribute row that may be missing, falling back to
 * empty or zero defaults, plus two date-time pattern strings.
 */
@file:JvmName("AttributeInfoEntityKt")

package com.torvinix.data.storage.database.entity

import com.torvinix.data.models.searchModels.ModelRef

const val DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
const val DATE_TIME_FORMAT_WITH_MILLISECONDS = "yyyy-MM-dd'T'HH:mm:ss.SSS"

/**
 * A missing row or reference gives a ModelRef built from empty strings and an empty list.
 */
fun AttributeInfoEntity?.valueModelRef(): ModelRef =
    this?.valueModelRef ?: ModelRef("", "", emptyList())

fun AttributeInfoEntity?.valueNumberFloat(): Float =
    this?.valueNumber?.toFloat() ?: 0f

fun AttributeInfoEntity?.stringValue(): String =
    this?.valueString ?: ""

fun AttributeInfoEntity?.textValue(): String =
    this?.valueText ?: ""

/**
 * Uses Double.toString, so 3.0 becomes "3.0", not "3".
 */
fun AttributeInfoEntity?.valueNumberString(): String =
    this?.valueNumber?.toString() ?: ""
