/*
 * States of editing the med, alpha and betta default faults: unchanged or changed per measure
 * type, cancelled, saved with or without the faults, or asking to round.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

sealed class DefaultMeasureFaultPartialState {
    fun partial() = this

    data class NotChanged(val measureType: MeasureType) : DefaultMeasureFaultPartialState()

    object Cancelled : DefaultMeasureFaultPartialState()
    data class Changed(val measureType: MeasureType) : DefaultMeasureFaultPartialState()

    data class SavedDefaultMeasureFault(
        val med: DefaultMeasureFault,
        val alpha: DefaultMeasureFault,
        val betta: DefaultMeasureFault,
    ) : DefaultMeasureFaultPartialState()

    object Saved : DefaultMeasureFaultPartialState()

    /**
     * Each fault's pair may be null, so a prompt can cover any subset of the three faults.
     */
    data class AskToRound(
        val medFault: Pair<String, String>?,
        val alphaFault: Pair<String, String>?,
        val bettaFault: Pair<String, String>?,
    ) : DefaultMeasureFaultPartialState()
}
