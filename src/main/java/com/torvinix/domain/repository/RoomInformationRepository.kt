/*
 * Loads the room and its execution card, checks the card in general and against the current
 * execution as one-shot Singles, and closes the PREO task.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.rooms.detail.Room
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Data of the room information screen.
 */
interface RoomInformationRepository {
    fun closePreoTask(): Completable

    fun hasChanges(): Observable<Boolean>

    fun userExecuteIOTask(): Observable<Boolean>

    /**
     * The card of the current issue execution.
     */
    fun getCard(): Observable<CardShort>

    fun cardGenerallyCorrect(card: CardShort): Single<Boolean>

    /**
     * Returns a Single, while the RoomCardRepository checks return Observables.
     */
    fun cardCorrectForExecution(card: CardShort): Single<Boolean>

    fun getRoom(roomId: String): Observable<Room>
}
