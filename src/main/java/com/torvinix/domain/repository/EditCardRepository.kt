/*
 * Saves or deletes a card's data, and both calls report only completion or an error.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.CardData
import io.reactivex.Completable

/**
 * Edits an existing data card of a room or a point.
 */
interface EditCardRepository {
    fun saveCardData(cardData: CardData): Completable

    /**
     * Deletion needs only the card data id, not the whole CardData.
     */
    fun deleteCardData(cardDatId: String): Completable
}
