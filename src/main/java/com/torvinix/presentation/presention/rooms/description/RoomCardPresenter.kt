/*
 * Runs the room card screen as an MVI loop. mapIntentsToActions merges interactor init, card
 * selection, attribute edits, saving, last-card editing and resume into one shared stream of
 * partial states. That one stream feeds two consumers. The reducer folds it into states, which are
 * rendered after repeats are dropped. subscribeActions performs side effects such as system
 * messages, the progress indicator and navigation. Save, last-card edit and resume read the most
 * recent reduced state.
 */
package com.torvinix.presentation.presention.rooms.description

import com.torvinix.data.service.room.cards.CardDataProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.RoomCardPartialState
import com.torvinix.domain.entity.rooms.RoomCardViewState
import com.torvinix.domain.entity.rooms.detail.NotCorrectCardType
import com.torvinix.domain.interactor.rooms.RoomCardInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.presention.rooms.RoomCardView
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.Screens
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject
import ru.terrakok.cicerone.Router

class RoomCardPresenter @Inject constructor(
    private val interactor: RoomCardInteractor,
    private val cardDataProvider: CardDataProvider,
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager,
    private val router: Router
) : BaseMviPresenter<RoomCardView, RoomCardViewState>() {
    /**
     * A pure fold with no side effects. StartSave, CardSaved and LastCardDataEdit return oldState
     * unchanged, because their work happens in subscribeActions.
     */
    private val stateReducer =
        BiFunction<RoomCardViewState, RoomCardPartialState, RoomCardViewState> { oldState, action ->
            when (action) {
                is RoomCardPartialState.AttributeChanged -> {
                    // Map plus Pair gives a new map with that key set, so editing the same
                    // attribute twice keeps only the latest value. canSave is then recomputed over
                    // the whole merged map.
                    val newAttributes =
                        oldState.attributeMap + action.attribute
                    oldState.copy(
                        attributeMap = newAttributes,
                        canSave = canSave(newAttributes)
                    )
                }
                is RoomCardPartialState.CardNotCorrect -> {
                    // Drops the current pattern and flags patternChanged. The user-facing message
                    // for this case is sent from subscribeActions, not here.
                    oldState.copy(
                        cardPattern = null,
                        patternChanged = true
                    )
                }
                is RoomCardPartialState.CardsLoaded -> {
                    oldState.copy(
                        cards = action.cards,
                        withoutConcreteCard = true
                    )
                }
                is RoomCardPartialState.StartSave -> {
                    oldState
                }
                is RoomCardPartialState.CardSaved -> {
                    oldState
                }
                is RoomCardPartialState.CardSelected -> {
                    oldState.copy(selectedCard = action.card)
                }
                is RoomCardPartialState.LastCardDataEdit -> oldState
                is RoomCardPartialState.LastCardLoaded -> {
                    oldState.copy(
                        lastCard = action.card,
                        lastCardDate = action.date
                    )
                }
                is RoomCardPartialState.LastCardNotFound -> {
                    oldState.copy(
                        lastCard = null,
                        lastCardDate = ""
                    )
                }
                is RoomCardPartialState.PatternInitialized -> {
                    // Sets canSave to false directly. PatternLoaded differs: there
                    // canSave(emptyMap()) yields true.
                    oldState.copy(
                        attributeMap = emptyMap(),
                        canSave = false,
                        patternChanged = false
                    )
                }
                is RoomCardPartialState.PatternLoaded -> {
                    // canSave(emptyMap()) returns true at the empty-map check, so a freshly loaded
                    // pattern is savable before any attribute is entered.
                    oldState.copy(
                        patternChanged = true,
                        selectedCard = action.card,
                        cardPattern = action.patternEntity,
                        attributeMap = emptyMap(),
                        canSave = canSave(emptyMap())
                    )
                }
            }
        }

    override fun bindIntents() {
        // The stream is built once and shared, so the side-effect subscriber and the state scan
        // use one upstream subscription instead of each subscribing to the interactor sources.
        val actions = mapIntentsToActions()
        subscribeActions(actions)

        // distinctUntilChanged drops a state equal to the one before it. Actions that return
        // oldState itself, such as StartSave, therefore cause no new render.
        subscribeViewState(
            actions.scan(
                RoomCardViewState(), stateReducer
            ).distinctUntilChanged(),
            RoomCardView::render
        )

    }

    private fun subscribeActions(actions: Observable<RoomCardPartialState>) {
        bind(
            actions.subscribe {
                // Only side effects happen here; no state changes. The message text depends on
                // which NotCorrectCardType subtype arrives.
                if (it is RoomCardPartialState.CardNotCorrect) {
                    when (it.type) {
                        is NotCorrectCardType.NotCorrectForSurveyType -> {
                            systemMessage.send(resourceManager.getString(R.string.format_incorrect_in_task_context))
                        }
                        is NotCorrectCardType.GenerallyIncorrect -> {
                            systemMessage.send(resourceManager.getString(R.string.format_incorrect_text))
                        }
                    }
                } else if (it is RoomCardPartialState.LastCardDataEdit) {
                    // cardData is stored before navigateTo is called, so it is already in
                    // cardDataProvider when EditRoomCardScreen is opened.
                    cardDataProvider.cardData = it.cardData
                    router.navigateTo(Screens.EditRoomCardScreen)
                } else if (it is RoomCardPartialState.StartSave) {
                    // Progress is switched on at StartSave and switched off at CardSaved.
                    // router.exit() then leaves the screen.
                    systemMessage.showProgress(true)
                } else if (it is RoomCardPartialState.CardSaved) {
                    systemMessage.showProgress(false)
                    router.exit()
                }
            }
        )
    }

    private fun mapIntentsToActions(): Observable<RoomCardPartialState> {
        val changeAttribute = intent(RoomCardView::attributesChangedIntent)
            .map { RoomCardPartialState.AttributeChanged(it) }

        // distinctUntilChanged ignores picking the same card twice in a row. switchMap drops a
        // pattern load that is still running when a different card is picked.
        val selectCardAction = intent(RoomCardView::selectCardIntent)
            .distinctUntilChanged()
            .switchMap {
                interactor.getPattern(it)
            }

        // init is shared because two paths subscribe to it: the merge and lastCardLoad. Without
        // share, each of them would subscribe to interactor.init() separately.
        val initAction = interactor.init()
            .share()

        // Only PatternLoaded emissions from init load the last card. A card the user picks later
        // goes through selectCardAction, which does not feed this path.
        val lastCardLoad = initAction
            .ofType(RoomCardPartialState.PatternLoaded::class.java)
            .switchMap { interactor.getLastCard(it.card) }

        // The selected card, pattern and attribute map come from the state passed in as lastState.
        // They are the values already reduced from earlier intents, not anything carried by the
        // save click.
        val saveAction: Observable<RoomCardPartialState> = switchMapWithLastState(
            intent(RoomCardView::saveCard)
        ) { lastState, _ ->
            interactor.saveAttributes(
                lastState.selectedCard,
                lastState.cardPattern,
                lastState.attributeMap
            )
        }

        // editLastCard receives the whole latest state rather than single fields.
        val editLastCardDataActions =
            switchMapWithLastState(intent(RoomCardView::lastCardEditIntent)) { lastState, _ ->
                interactor.editLastCard(lastState)
            }

        // On resume, the last card is reloaded for the selected card. If no card is selected, the
        // stream emits LastCardNotFound.partial() instead of calling the interactor.
        val resumeActions = switchMapWithLastState(
            intent(RoomCardView::resumeIntent)
        ) { lastState, _ ->
            lastState.selectedCard?.run { interactor.getLastCard(this) }
                ?: Observable.just(RoomCardPartialState.LastCardNotFound.partial())
        }

        return Observable.merge(
            listOf(
                initAction,
                lastCardLoad,
                changeAttribute,
                selectCardAction,
                saveAction,
                editLastCardDataActions,
                resumeActions
            )
        ).share()
    }

    // A non-empty map needs at least one filled attribute and all attributes valid
    private fun canSave(attributeMap: Map<String, BuilderValue>): Boolean {
        // An empty map is savable, which is why PatternLoaded with emptyMap() yields canSave true.
        if (attributeMap.isEmpty()) return true
        // Example with two values: one filled and valid plus one empty and valid gives true. If
        // both are empty, the first check fails. If either has isValid false, the second check
        // fails. Both failing cases return false.
        if (!attributeMap.values.any { !it.isEmpty } || !attributeMap.values.all { it.isValid }) return false
        return true
    }
}
