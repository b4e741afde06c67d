/*
 * Models the closed set of partial updates for a room card: card loading and selection, pattern
 * loading, the last card and its edits, attribute changes, validation failures and save progress.
 * Because the class is sealed, a when over it can be exhaustive without an else branch.
 */
package com.torvinix.domain.entity.rooms

import com.torvinix.domain.entity.BuilderObjectEntity
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.detail.NotCorrectCardType

sealed class RoomCardPartialState {
    object LastCardNotFound : RoomCardPartialState()

    data class CardsLoaded(val cards: List<CardShort>) : RoomCardPartialState()

    data class PatternLoaded(val card: CardShort, val patternEntity: PatternEntity,
                             val fromExecution: Boolean) : RoomCardPartialState()

    data class CardSelected(val card: CardShort) : RoomCardPartialState()

    data class LastCardLoaded(
        val date: String,
        val card: BuilderObjectEntity
    ) : RoomCardPartialState()

    data class LastCardDataEdit(val cardData: CardData) : RoomCardPartialState()

    object PatternInitialized : RoomCardPartialState()

    data class CardNotCorrect(val type: NotCorrectCardType) : RoomCardPartialState()

    data class AttributeChanged(val attribute: Pair<String, BuilderValue>) : RoomCardPartialState()

    object CardSaved : RoomCardPartialState()

    object StartSave : RoomCardPartialState()

    /**
     * Returns the receiver statically typed as the sealed base, so CardSaved.partial() yields a
     * RoomCardPartialState where a subtype would otherwise be inferred.
     */
    fun partial() = this
}
