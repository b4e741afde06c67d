/*
 * Immutable state for a default measure fault screen: each fault pairs a flag with a text, and
 * change, save and cancel flags track the editing.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

/**
 * As a data class, updates go through copy; isInit starts true and every other flag starts false.
 */
data class DefaultMeasureFaultViewState(
    val isInit: Boolean = true,
    val defaultAlphaFault: Pair<Boolean, String> = false to "",
    val defaultMedFault: Pair<Boolean, String> = false to "",
    val defaultBettaFault: Pair<Boolean, String> = false to "",
    val alphaChanged: Boolean = false,
    val medChanged: Boolean = false,
    val bettaChanged: Boolean = false,
    val saved: Boolean = false,
    val cancelled: Boolean = false,
    val roundFaultList: List<RoundDefaultFault> = emptyList()
)
