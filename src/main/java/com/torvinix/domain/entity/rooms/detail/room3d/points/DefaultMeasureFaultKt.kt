/*
 * Helpers that treat a fault as valid only when its text parses to a non-zero number, and compare
 * faults by value and flag.
 */
@file:JvmName("DefaultMeasureFaultKt")

package com.torvinix.domain.entity.rooms.detail.room3d.points

import com.torvinix.domain.entity.rooms.detail.room3d.points.DefaultMeasureFault.Companion.toDouble

fun Double?.isCorrectAndDifferent(other: DefaultMeasureFault) =
    if (this != 0.0
        && this != null
        && this != other.toDouble()
    ) true else false

/**
 * Unlike the Double? overload, a differing enabled flag alone also counts, so 2.0 enabled against
 * 2.0 disabled gives true.
 */
fun DefaultMeasureFault.isCorrectAndDifferent(other: DefaultMeasureFault): Boolean {
    val currFault = this.toDouble()
    return currFault != 0.0
            && currFault != null
            && (currFault != other.toDouble() || isEnabled != other.isEnabled)
}

fun DefaultMeasureFault.ifCorrect() =
    if (this.toDouble() != 0.0
        && this.toDouble() != null
    ) this else null

fun DefaultMeasureFault.ifDifferent(other: DefaultMeasureFault) =
    if (this.toDouble() == other.toDouble() && isEnabled == other.isEnabled) other else this
