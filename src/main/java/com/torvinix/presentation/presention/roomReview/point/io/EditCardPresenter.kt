/*
 * Drives the card editing screen as an MVI loop. View intents become EditCardPartialState values,
 * and one shared stream of them is folded by stateReducer into EditCardViewState for rendering.
 * The same stream separately toggles the progress indicator. The starting state is built from the
 * card held by CardDataProvider, so that card must be set before bindIntents runs.
 */
package com.torvinix.presentation.presention.roomReview.point.io

import com.torvinix.data.service.room.cards.CardDataProvider
import com.torvinix.domain.entity.rooms.CardData
import com.torvinix.domain.entity.rooms.EditCardPartialState
import com.torvinix.domain.entity.rooms.EditCardViewState
import com.torvinix.domain.interactor.card.EditCardInteractor
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

class EditCardPresenter @Inject constructor(
    private val cardProvider: CardDataProvider,
    private val interactor: EditCardInteractor,
    private val systemMessage: SystemMessage
) : BaseMviPresenter<EditCardView, EditCardViewState>() {

    /**
     * This is a pure fold step. The when is used as a value, so every EditCardPartialState subtype
     * needs a branch here. A save start changes nothing in the state; it only shows the progress
     * indicator in subscribeActions.
     */
    private val stateReducer =
        BiFunction<EditCardViewState, EditCardPartialState, EditCardViewState> { oldState, action ->
            when (action) {

                is EditCardPartialState.CardDataSaveStarted -> {

                    oldState
                }
                is EditCardPartialState.CardDataSaved -> {

                    oldState.copy(changesSaved = true)
                }
                is EditCardPartialState.AttributeChanged -> {

                    // changedAttributes starts as the card's own attributes, so the state holds
                    // all of them plus each edit, not only the edited ones.
                    oldState.copy(changedAttributes = oldState.changedAttributes+action.attribute)
                }
            }
        }


    override fun bindIntents() {
        // Throws if the provider holds no card; there is no fallback state.
        val cardData = cardProvider.cardData!!
        val state = stateFromCard(cardData)

        val actions = getActions()

        subscribeActions(actions)

        // Because actions is shared, this fold and subscribeActions get the same emissions, and
        // the interactor calls run once.
        actions
            .scan(state, stateReducer)
            .subscribeViewState(EditCardView::render)
    }

    private fun subscribeActions(actions: Observable<EditCardPartialState>) {
        actions
            .subscribe {
                when (it) {
                    is EditCardPartialState.CardDataSaveStarted -> {
                        systemMessage.showProgress(true)
                    }
                    is EditCardPartialState.CardDataSaved -> {
                        systemMessage.showProgress(false)
                    }
                    else -> {}
                }

            }
            .bind()
    }

    private fun stateFromCard(cardData: CardData) =
            with(cardData) {
                // Edit mode is on only while the wrapped card data is not yet synchronized.
                EditCardViewState(
                        editMode = !cardData.cardData.synchronized,
                        resultOwnerId = resultOwnerId,
                        date = date,
                        builderObject = cardData.cardData,
                        changedAttributes = cardData.cardData.attributes,
                        cardShort = cardShort
                )
            }

    private fun getActions() : Observable<EditCardPartialState> {
        val primaryChange = intent(EditCardView::attributesChangedIntent)
                .map {
                    EditCardPartialState.AttributeChanged(it)
                }

        // With take(1), only the first save click counts and later clicks are ignored.
        val save = intent(EditCardView::saveCard)
                .take(1)
                .switchMapWithLastState {
                    interactor.saveCardData(cardData)
                }

        // There is no take(1), so every delete click runs, and a new click switches away from a
        // delete still in progress.
        val delete = intent(EditCardView::deleteCardIntent)
                .switchMapWithLastState {
                    interactor.deleteCardData(builderObject.id)
                }

        return Observable.merge(primaryChange, save, delete)
                .share()
    }
}
