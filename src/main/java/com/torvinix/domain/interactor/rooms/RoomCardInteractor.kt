/*
 * Chooses, checks, loads and saves the data card of a room. init either opens the card set by the
 * current execution or lists the room cards. getPattern and getLastCard load a chosen card's
 * pattern and its last saved data. saveAttributes and editLastCard act on what the screen state
 * holds. Every path to a pattern passes through checkCard, and its empty result is what lets
 * loading continue through switchIfEmpty.
 */
package com.torvinix.domain.interactor.rooms

import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.CardData
import com.torvinix.domain.entity.rooms.RoomCardPartialState
import com.torvinix.domain.entity.rooms.RoomCardViewState
import com.torvinix.domain.entity.rooms.detail.NotCorrectCardType
import com.torvinix.domain.entity.rooms.detail.room3d.ResultOwner
import com.torvinix.domain.repository.RoomCardRepository
import com.torvinix.domain.repository.points.LastCardRepository

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

class RoomCardInteractor @Inject constructor(
    private val repository: RoomCardRepository,
    private val lastCardRepository: LastCardRepository
) {

    /**
     * The card set by the current execution is opened at once; without one, the cards of rooms
     * are listed for the user to choose from.
     */
    fun init(): Observable<RoomCardPartialState> {
        // The card list is loaded only when getPatternFromExecution emits nothing. If the
        // execution card is rejected, the screen gets CardNotCorrect and no list.
        return repository.getPatternFromExecution()
            .flatMap { (card, pattern) ->
                checkCard(card).switchIfEmpty(
                    Observable.just(
                        RoomCardPartialState.PatternLoaded(card, pattern, fromExecution = true),
                        RoomCardPartialState.PatternInitialized.partial()
                    )
                )
            }
            .switchIfEmpty(
                repository.getCardList(ResultOwner.Room)
                    .map { RoomCardPartialState.CardsLoaded(it).partial() }
            )
    }

    /**
     * Selects [card]; a card unfit for rooms or for the survey gives CardNotCorrect, otherwise its
     * pattern and its last saved data are loaded.
     */
    fun getPattern(card: CardShort): Observable<RoomCardPartialState> {
        // CardSelected is emitted first, followed by either CardNotCorrect or the pattern states
        // merged with a last-card state. Because of mergeWith, LastCardLoaded or LastCardNotFound
        // may arrive before or after PatternLoaded.
        return checkCard(card)
            .switchIfEmpty(
                repository.getPatternOfCard(card)
                    .flatMap {
                        Observable.just(
                            RoomCardPartialState.PatternLoaded(card, it, fromExecution = false),
                            RoomCardPartialState.PatternInitialized.partial()
                        )
                    }
                    .mergeWith(getLastCard(card))
            )
            .startWith(RoomCardPartialState.CardSelected(card))
    }

    /**
     * defaultIfEmpty turns an empty repository result into LastCardNotFound, so a card without
     * last data still yields one last-card state.
     */
    fun getLastCard(card: CardShort): Observable<RoomCardPartialState> {
        return lastCardRepository.getLastCard(card)
            .map { (date, data) -> RoomCardPartialState.LastCardLoaded(date, data).partial() }
            .defaultIfEmpty(RoomCardPartialState.LastCardNotFound)
    }

    /**
     * Nothing is saved, and nothing emitted, while no card or pattern is chosen.
     */
    fun saveAttributes(
        card: CardShort?,
        pattern: PatternEntity?,
        attributes: Map<String, BuilderValue>
    ): Observable<RoomCardPartialState> {
        // A null card or pattern returns an empty stream at once, without calling the repository.
        if (card == null || pattern == null) return Observable.empty()
        // StartSave comes first. CardSaved follows only a completed save; a failure ends the
        // stream without it.
        return repository.saveCard(card, pattern, attributes)
            .andThen(Observable.just(RoomCardPartialState.CardSaved.partial()))
            .startWith(RoomCardPartialState.StartSave)
    }

    /**
     * Opens the last saved data of the chosen card for editing; the survey data that holds it is
     * the owner of the result. Nothing is emitted without a chosen card or last data.
     */
    fun editLastCard(state: RoomCardViewState): Observable<RoomCardPartialState> {
        // Both lastCard and selectedCard must be set; if either is missing, an empty stream is
        // returned. take(1) uses only the first survey data id the repository emits.
        val lastCard = state.lastCard ?: return Observable.empty()
        val card = state.selectedCard ?: return Observable.empty()
        return repository.getSurveyDataIdByCardDataId(lastCard.id)
            .take(1)
            .map { RoomCardPartialState.LastCardDataEdit(CardData(state.lastCardDate, lastCard, card, it)).partial() }
    }

    /**
     * Emits CardNotCorrect when the card fails a check, the general check first; emits nothing for
     * a correct card.
     */
    private fun checkCard(card: CardShort): Observable<RoomCardPartialState> {
        // zip pairs the first value of each check, so both checks are requested even when the
        // general one fails. For example, false and false gives only GenerallyIncorrect, because
        // the general case is tested first.
        return Observable.zip(
            repository.cardGenerallyCorrect(card),
            repository.cardCorrectForData(card, ResultOwner.Room),
            BiFunction { generallyCorrect: Boolean, correctForData: Boolean ->
                when {
                    !generallyCorrect -> Observable.just(
                        RoomCardPartialState.CardNotCorrect(NotCorrectCardType.GenerallyIncorrect).partial()
                    )
                    !correctForData -> Observable.just(
                        RoomCardPartialState.CardNotCorrect(NotCorrectCardType.NotCorrectForSurveyType).partial()
                    )
                    else -> Observable.empty<RoomCardPartialState>()
                }
            }
        ).flatMap { it }
    }
}
