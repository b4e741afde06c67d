/*
 * Contract for storing a filled card against an IO point that is still being created. It also
 * checks whether the current execution's card can be used for points.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Saves the data card of an IO point.
 */
interface AddPointCardDataRepository {
    /**
     * Takes the chosen card, its pattern and the attribute values keyed by String, tied to the new
     * point.
     */
    fun saveCard(
        card: CardShort,
        pattern: PatternEntity,
        attributes: Map<String, BuilderValue>,
        point: PointIoCreation
    ): Completable

    /**
     * False when the user is not executing an IO task; otherwise true unless the card of the
     * current execution does not fit points.
     */
    fun checkPointCard(): Observable<Boolean>
}
