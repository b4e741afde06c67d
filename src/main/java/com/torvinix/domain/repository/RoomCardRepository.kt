/*
 * Lists cards for a result owner, checks them for validity in general and for given data, loads
 * their patterns, and saves a card with its pattern and filled-in values.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.detail.room3d.ResultOwner
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Data cards (result formats) and their patterns.
 */
interface RoomCardRepository {
    fun getSurveyDataIdByCardDataId(id: String): Observable<String>

    fun cardGenerallyCorrect(card: CardShort): Observable<Boolean>

    /**
     * Unlike cardGenerallyCorrect, this check depends on which ResultOwner the data belongs to.
     */
    fun cardCorrectForData(card: CardShort, resultOwner: ResultOwner): Observable<Boolean>

    /**
     * attributes maps String keys to BuilderValue entries. The card, its pattern and these values
     * are saved in one call that reports only completion.
     */
    fun saveCard(
        card: CardShort,
        pattern: PatternEntity,
        attributes: Map<String, BuilderValue>
    ): Completable

    fun getCardList(resultOwner: ResultOwner): Observable<List<CardShort>>

    /**
     * The card set by the current execution with its pattern; empty when there is none.
     */
    fun getPatternFromExecution(): Observable<Pair<CardShort, PatternEntity>>

    fun getPatternOfCard(card: CardShort): Observable<PatternEntity>
}
