/*
 * Sealed set of partial updates for a point card screen, each variant carrying one slice of state,
 * such as a selected card with its pattern, a card list, the last card with its date, one
 * attribute edit, an invalid-card reason or dialog visibility.
 */
package com.torvinix.domain.entity.rooms

import com.torvinix.domain.entity.BuilderObjectEntity
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.detail.NotCorrectCardType

sealed class PointCardPartialState {
    /**
     * Returns the receiver typed as the sealed base, so a variant can be passed where the base
     * type is expected.
     */
    fun partial(): PointCardPartialState = this

    object PatternInitialized : PointCardPartialState()
    /**
     * Holds a single key and value pair, one attribute edit rather than a whole map.
     */
    data class AttributeChanged(val attribute: Pair<String, BuilderValue>) : PointCardPartialState()
    data class CardNotCorrect(val type: NotCorrectCardType) : PointCardPartialState()
    data class PatternLoaded(val card: CardShort, val patternEntity: PatternEntity) :
        PointCardPartialState()

    data class CardsLoaded(val cards: List<CardShort>) : PointCardPartialState()
    object CardsNotFound : PointCardPartialState()
    data class LastCardLoaded(val date: String, val card: BuilderObjectEntity) :
        PointCardPartialState()

    object LastCardNotFound : PointCardPartialState()
    data class ShowDialog(val show: Boolean) : PointCardPartialState()
}
