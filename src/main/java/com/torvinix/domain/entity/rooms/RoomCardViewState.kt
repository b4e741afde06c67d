/*
 * Immutable snapshot of the room card screen; every field has a default, so RoomCardViewState() is
 * a valid starting state and each change produces a new instance via copy.
 */
package com.torvinix.domain.entity.rooms

import com.torvinix.domain.entity.BuilderObjectEntity
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue

data class RoomCardViewState(
    val selectedCard: CardShort? = null,
    val cardPattern: PatternEntity? = null,
    val cards: List<CardShort> = emptyList(),
    val withoutConcreteCard: Boolean = false,
    val lastCard: BuilderObjectEntity? = null,
    val patternChanged: Boolean = false,
    val lastCardDate: String = "",
    val canSave: Boolean = false,
    val attributeMap: Map<String, BuilderValue> = mapOf()
)
