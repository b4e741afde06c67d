/*
 * Mutable holder for one card's data, null until set, and a point id.
 */
package com.torvinix.data.service.room.cards

import com.torvinix.domain.entity.rooms.CardData

import javax.inject.Inject

class CardDataProvider @Inject constructor() {
    var cardData: CardData? = null

    var pointId: String = ""
}
