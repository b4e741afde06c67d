/*
 * Extension giving a ModelRef's id, or defaultIfEmpty's result for a null id when the receiver is
 * null.
 */
@file:JvmName("ModelRefKt")

package com.torvinix.data.models.searchModels

import com.torvinix.data.extension.defaultIfEmpty

fun ModelRef?.idOrEmpty(): String {
    return (this?.id).defaultIfEmpty()
}
