/*
 * Defines one event, emitted when a card is edited, carrying the card, its attribute values and
 * its pattern.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue

sealed class EditCardNews {
    data class CardChanged(
        val card: CardShort,
        val attributeMap: Map<String, BuilderValue>,
        val pattern: PatternEntity
    ): EditCardNews()
}
