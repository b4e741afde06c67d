/*
 * Carries a solver's verdict: whether to discharge, and with what value.
 */
package com.torvinix.data.service.synchronization.collisions

data class CollisionResult(
    val shouldDischarge: Boolean,
    val solvedValue: Any?
)
