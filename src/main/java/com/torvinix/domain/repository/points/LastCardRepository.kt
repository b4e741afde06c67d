package com.torvinix.domain.repository.points

import com.torvinix.domain.entity.BuilderObjectEntity
import com.torvinix.domain.entity.CardShort
import io.reactivex.Observable

/**
 * The latest saved data of a card, for a room or a point.
 */
interface LastCardRepository {
    /**
     * Emits the date of the latest saved data with that data; empty when none was saved.
     */
    fun getLastCard(patternEntity: CardShort): Observable<Pair<String, BuilderObjectEntity>>
}
