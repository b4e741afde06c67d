/*
 * Drives the point card screen in an MVI style. View intents become one shared stream of partial
 * states. A scan reduces that stream into view states that are rendered. A side subscription shows
 * error messages for incorrect cards, and each rendered state that has a card and a pattern is
 * published as edit news. The firstTime flag decides whether the initial data load runs and
 * whether the first state is a fresh one or is taken from the existing view state.
 */
package com.torvinix.presentation.presention.roomReview.point.io

import com.torvinix.data.service.room.cards.CardDataProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.EditCardNewsQualifier
import com.torvinix.data.toothpick.qualifier.PointId
import com.torvinix.domain.entity.rooms.CardData
import com.torvinix.domain.entity.rooms.PointCardPartialState
import com.torvinix.domain.entity.rooms.PointCardViewState
import com.torvinix.domain.entity.rooms.detail.NotCorrectCardType
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditCardNews
import com.torvinix.domain.interactor.point.io.PointCardInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject
import timber.log.Timber

class PointCardPresenter @Inject constructor(
    @EditCardNewsQualifier private val newsConsumer: ConsumerWrapper<EditCardNews>,
    @PointId private val pointId: String,
    private val resourceManager: ResourceManager,
    private val systemMessage: SystemMessage,
    private val interactor: PointCardInteractor,
    private val lastCardDataProvider: CardDataProvider
) : BaseMviPresenter<PointCardView, PointCardViewState>() {

    private var firstTime = true

    override fun bindIntents() {
        // The provider is given the point id before any action can store card data on it.
        lastCardDataProvider.pointId = pointId
        // On a rebind this blocks for the first value of viewStateObservable and uses it as the
        // seed, so restored fields carry over instead of being reset.
        val initialState = if (firstTime) PointCardViewState() else viewStateObservable.take(1).blockingLast()
        val actions = mapIntentsToActions()

        subscribeActions(actions)

        subscribeNews(actions)

        // scan emits the seed first and then one reduced state per action.
        val state = actions.scan(initialState, stateReducer)

        subscribeViewState(state, PointCardView::render)
    }

    private fun subscribeNews(actions: Observable<PointCardPartialState>) {
        // withLatestFrom drops view states until actions has emitted at least once; each later
        // state is passed to publishNews, and the action itself is ignored.
        bind(viewStateObservable.withLatestFrom(actions) { oldState, _ ->
            publishNews(oldState)
        }.subscribe())
    }

    private fun publishNews(state: PointCardViewState) {
        // News is sent only when both a selected card and its pattern are present; otherwise
        // nothing is published.
        val card = state.selectedCard ?: return
        val pattern = state.cardPattern ?: return
        newsConsumer.accept(EditCardNews.CardChanged(card, state.attributeMap, pattern))
    }

    private fun subscribeActions(actions: Observable<PointCardPartialState>) {
        bind(
            actions.subscribe {
                // Only CardNotCorrect produces a user message here; every action, including this
                // one, still reaches the reducer through its own subscription.
                if (it is PointCardPartialState.CardNotCorrect) {
                    when (it.type) {
                        is NotCorrectCardType.GenerallyIncorrect -> {
                            systemMessage.send(resourceManager.getString(R.string.format_incorrect_text))
                        }
                        is NotCorrectCardType.NotCorrectForSurveyType -> {
                            systemMessage.send(resourceManager.getString(R.string.format_incorrect_in_task_context))
                        }
                    }
                }
            }
        )
    }

    private fun mapIntentsToActions(): Observable<PointCardPartialState> {
        // The interactor's init runs until it has completed once, so a rebind does not reload data
        // over the restored state, and a view left before the card loaded loads it again.
        val initAction = if (firstTime) interactor.init().doOnComplete { firstTime = false } else Observable.empty()
        val cardAttributesChanges =
            intent(PointCardView::attributesChangedIntent).map { PointCardPartialState.AttributeChanged(it) }
        val editLastCardActions =
            intent(PointCardView::lastCardEditIntent).switchMap { lastState }.doOnNext { provideCardData(it) }
                .map { PointCardPartialState.ShowDialog(true) }
        val editLastCardResponseActions = intent(PointCardView::lastCardChanged).flatMap {
            if (it) {
                // true means the last card was changed, so the dialog is hidden and the last card
                // is loaded again; false only hides the dialog.
                loadCardAndHideDialog()
            } else {
                Observable.just(PointCardPartialState.ShowDialog(false))
            }
        }

        val cardSelectionChanges =
            intent(PointCardView::selectCardIntent).distinctUntilChanged().skip(1).switchMap {
                interactor.getPatternOfCard(it)
            }

        return Observable.merge(
            listOf(
                initAction, cardAttributesChanges, cardSelectionChanges, editLastCardActions,
                editLastCardResponseActions
            )
        )
            .share()
    }

    private fun provideCardData(it: PointCardViewState) {
        val cardShort = it.selectedCard
        val lastCard = it.lastCard
        // Both the selected and the last card are needed to build CardData; otherwise only an
        // error is logged, and the dialog is still shown by the caller's map.
        if (cardShort != null && lastCard != null) {
            lastCardDataProvider.cardData = CardData(it.lastCardDate, lastCard, cardShort, pointId)
        } else {
            Timber.e("Something went wrong on try to edit last card")
        }
    }

    private fun loadCardAndHideDialog(): Observable<PointCardPartialState> = withLastState {
        // Hiding the dialog is emitted first; the last-card load is merged in only when a card is
        // selected, otherwise only the hide is emitted.
        Observable.just<PointCardPartialState>(PointCardPartialState.ShowDialog(false))
            .mergeWith(
                selectedCard?.let { short ->
                    interactor.getLastCard(short)
                } ?: Observable.empty()
            )
    }

    private val stateReducer =
        BiFunction<PointCardViewState, PointCardPartialState, PointCardViewState> { oldState, action ->
            when (action) {
                is PointCardPartialState.CardNotCorrect -> {
                    // An incorrect card clears the pattern but keeps patternChanged true so the
                    // render can react.
                    oldState.copy(cardPattern = null, patternChanged = true)
                }
                is PointCardPartialState.PatternLoaded -> {
                    oldState.copy(
                        selectedCard = action.card, cardPattern = action.patternEntity,
                        patternChanged = true
                    )
                }
                is PointCardPartialState.ShowDialog -> {
                    oldState.copy(showEditCardDialog = action.show)
                }
                is PointCardPartialState.PatternInitialized -> {
                    // Attributes are cleared whenever a pattern has been initialized, so values
                    // from the previous pattern are not carried over.
                    oldState.copy(patternChanged = false, attributeMap = mapOf())
                }
                is PointCardPartialState.AttributeChanged -> {
                    // Adding the pair replaces any earlier value with the same key.
                    oldState.copy(attributeMap = oldState.attributeMap + action.attribute)
                }
                is PointCardPartialState.CardsNotFound -> {
                    oldState.copy(cards = listOf())
                }
                is PointCardPartialState.CardsLoaded -> {
                    oldState.copy(cards = action.cards, withoutConcreteCard = true)
                }
                is PointCardPartialState.LastCardLoaded -> {
                    oldState.copy(lastCard = action.card, lastCardDate = action.date)
                }
                is PointCardPartialState.LastCardNotFound -> {
                    oldState.copy(lastCard = null, lastCardDate = "")
                }
            }
        }
}
