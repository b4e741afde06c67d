/*
 * Turns the repository's save and delete of card data into screen states. Both public methods pass
 * their Completable through one private wrapper, so saving and deleting look the same to the
 * screen.
 */
package com.torvinix.domain.interactor.card

import com.torvinix.domain.entity.rooms.CardData
import com.torvinix.domain.entity.rooms.EditCardPartialState
import com.torvinix.domain.repository.EditCardRepository

import io.reactivex.Completable
import io.reactivex.Observable

import javax.inject.Inject

class EditCardInteractor @Inject constructor(
    private val repository: EditCardRepository
) {

    /**
     * CardDataSaveStarted comes first; CardDataSaved follows only a completed save.
     */
    fun saveCardData(cardData: CardData): Observable<EditCardPartialState> =
        withSaveStates(repository.saveCardData(cardData))

    /**
     * Deleting reports the same states as saving, so the screen shows progress and then closes.
     */
    fun deleteCardData(cardDataId: String): Observable<EditCardPartialState> =
        withSaveStates(repository.deleteCardData(cardDataId))

    /**
     * startWith emits CardDataSaveStarted before the action is subscribed. An error from the
     * action ends the stream without CardDataSaved, and the error is not turned into a state here.
     */
    private fun withSaveStates(action: Completable): Observable<EditCardPartialState> =
        action.andThen(Observable.just<EditCardPartialState>(EditCardPartialState.CardDataSaved))
            .startWith(EditCardPartialState.CardDataSaveStarted)
}
