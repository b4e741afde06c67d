/*
 * Bundles a card's date text, builder object, short form and owner id.
 */
package com.torvinix.domain.entity.rooms

import com.torvinix.domain.entity.BuilderObjectEntity
import com.torvinix.domain.entity.CardShort

data class CardData(
    val date: String,
    val cardData: BuilderObjectEntity,
    val cardShort: CardShort,
    val resultOwnerId: String
)
