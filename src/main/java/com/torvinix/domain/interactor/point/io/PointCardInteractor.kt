/*
 * Decides which card and pattern a point uses and reports each step as PointCardPartialState. init
 * first tries a card and pattern taken from the current execution. Only if that yields nothing
 * does it load every point card and pick the first one. For any chosen card, checkCard runs first;
 * when the card passes, its pattern and its last card are loaded together.
 */
package com.torvinix.domain.interactor.point.io

import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.rooms.PointCardPartialState
import com.torvinix.domain.entity.rooms.detail.NotCorrectCardType
import com.torvinix.domain.entity.rooms.detail.room3d.ResultOwner
import com.torvinix.domain.repository.RoomCardRepository
import com.torvinix.domain.repository.points.LastCardRepository

import io.reactivex.Observable

import javax.inject.Inject

class PointCardInteractor @Inject constructor(
    private val repository: RoomCardRepository,
    private val lastCardRepository: LastCardRepository
) {

    fun init(): Observable<PointCardPartialState> {
        // switchIfEmpty falls back to the full card list only when the execution source completes
        // without emitting.
        return getPatternFromExecution()
            .switchIfEmpty(getAllCards())
    }

    fun getLastCard(card: CardShort): Observable<PointCardPartialState> {
        // The pair's first and second values become the LastCardLoaded fields, and a source that
        // completes empty gives LastCardNotFound instead.
        return lastCardRepository.getLastCard(card)
            .map {
                PointCardPartialState.LastCardLoaded(
                    it.first,
                    it.second
                ).partial()
            }
            .defaultIfEmpty(PointCardPartialState.LastCardNotFound)
    }

    private fun getAllCards(): Observable<PointCardPartialState> {
        return repository.getCardList(ResultOwner.Point)
            .flatMap {
                if (it.isNotEmpty()) {
                    Observable.just(PointCardPartialState.CardsLoaded(it).partial())
                        .concatWith(getPatternOfCard(it.first()))
                } else Observable.just(PointCardPartialState.CardsNotFound as PointCardPartialState)
            }
    }

    private fun checkCard(card: CardShort): Observable<PointCardPartialState> {
        // Zip pairs the two checks, and a general failure wins over a data failure. For example,
        // true and false give CardNotCorrect(NotCorrectForSurveyType) followed by
        // PatternInitialized. True and true give an empty stream, which lets the callers'
        // switchIfEmpty load the pattern.
        return Observable.zip(
            repository.cardGenerallyCorrect(card),
            repository.cardCorrectForData(card, ResultOwner.Point),
            { cardGenerallyCorrect, cardCorrectForData ->
                when {
                    !cardGenerallyCorrect -> Observable.just(
                        PointCardPartialState.CardNotCorrect(
                            NotCorrectCardType.GenerallyIncorrect
                        ) as PointCardPartialState,
                        PointCardPartialState.PatternInitialized as PointCardPartialState
                    )
                    !cardCorrectForData -> Observable.just(
                        PointCardPartialState.CardNotCorrect(
                            NotCorrectCardType.NotCorrectForSurveyType
                        ) as PointCardPartialState,
                        PointCardPartialState.PatternInitialized as PointCardPartialState
                    )
                    else -> Observable.empty<PointCardPartialState>()
                }
            }
        ).flatMap { it }
    }

    fun getPatternOfCard(card: CardShort): Observable<PointCardPartialState> {
        // mergeWith runs both loads at once, so pattern items and last-card items may interleave
        // in any order.
        return checkCard(card).switchIfEmpty(
            getCardPattern(card).mergeWith(getLastCard(card))
        )
    }

    private fun getCardPattern(card: CardShort): Observable<PointCardPartialState> {
        return repository.getPatternOfCard(card)
            .flatMap {
                Observable.just(
                    PointCardPartialState.PatternLoaded(card, it) as PointCardPartialState,
                    PointCardPartialState.PatternInitialized as PointCardPartialState
                )
            }
    }

    private fun getPatternFromExecution(): Observable<PointCardPartialState> {
        // Follows the same check-then-load path as getPatternOfCard, but the pattern comes from
        // the execution instead of a fresh repository lookup.
        return repository.getPatternFromExecution()
            .flatMap { (card, pattern) ->
                checkCard(card).switchIfEmpty(
                    Observable.just(
                        PointCardPartialState.PatternLoaded(card, pattern) as PointCardPartialState,
                        PointCardPartialState.PatternInitialized
                    ).mergeWith(getLastCard(card))
                )
            }
    }
}
