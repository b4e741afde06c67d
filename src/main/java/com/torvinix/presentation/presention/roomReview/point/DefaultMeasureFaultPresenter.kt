/*
 * Drives a screen that edits default measurement faults for three measure types (MED, ALPHA,
 * BETTA) in an MVI loop. Each view intent becomes partial states, mostly through the interactor,
 * and they are merged into one shared stream. That stream is folded by reduceState into the state
 * the view renders. It is also watched separately so that a save notifies other listeners through
 * the injected notifier. The reducer only copies the previous state, so each partial state changes
 * just the fields its branch names.
 */
package com.torvinix.presentation.presention.roomReview.point

import com.torvinix.data.toothpick.qualifier.DefaultFaultChanged
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.points.DefaultMeasureFaultPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.DefaultMeasureFaultViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.RoundDefaultFault
import com.torvinix.domain.interactor.point.DefaultMeasureFaultInteractor
import com.torvinix.presentation.presention.base.BaseMviPresenter
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class DefaultMeasureFaultPresenter @Inject constructor(
    private val interactor: DefaultMeasureFaultInteractor,
    @DefaultFaultChanged private val faultChangedNotifier: ConsumerWrapper<Unit>,
) : BaseMviPresenter<DefaultMeasureFaultView, DefaultMeasureFaultViewState>() {

    private val stateReducer = BiFunction { state: DefaultMeasureFaultViewState, it: DefaultMeasureFaultPartialState ->
        reduceState(state, it)
    }

    override fun bindIntents() {

        // share lets the news and view-state subscriptions use a single subscription to the merged
        // stream; without it each would subscribe separately and every interactor call would run
        // once per subscriber.
        val actions = getActions().share()

        subscribeNews(actions)

        // scan first emits the empty default state, then each state built by reducing the previous
        // state with the next partial state.
        subscribeViewState(
            actions
                .scan(DefaultMeasureFaultViewState(), stateReducer),
            DefaultMeasureFaultView::render,

            )
    }

    private fun subscribeNews(actions: Observable<DefaultMeasureFaultPartialState>) {
        bind(
            actions.switchMapWithLastState {
                // fromCallable runs publishNews only when the inner stream is subscribed, keeping
                // the side effect inside the stream; the empty subscribe discards the result and
                // bind ties the subscription to the presenter.
                Observable.fromCallable {
                    publishNews(it)
                }
            }.subscribe()
        )
    }

    private fun publishNews(action: DefaultMeasureFaultPartialState) {
        // Only a Saved state notifies; every other partial state is ignored here.
        if (action is DefaultMeasureFaultPartialState.Saved) {
            faultChangedNotifier.accept(Unit)
        }
    }

    private fun getActions(): Observable<DefaultMeasureFaultPartialState> {

        // switchMap drops the results of an earlier init call when init fires again, while the
        // other intents use flatMap so overlapping results are all kept.
        val initActions = intent(DefaultMeasureFaultView::initIntent).switchMap {
            interactor.init()
        }


        val alphaFaultChangedIntent =
            intent(DefaultMeasureFaultView::defaultAlphaFaultIntent).flatMap {
                interactor.alphaFaultChanged(it)
            }

        val medFaultChangedIntent = intent(DefaultMeasureFaultView::defaultMedFaultIntent).flatMap {
            interactor.medFaultChanged(it)
        }

        val bettaFaultChangedIntent =
            intent(DefaultMeasureFaultView::defaultBettaFaultIntent).flatMap {
                interactor.bettaFaultChanged(it)
            }

        val alphaFaultEnabledIntent =
            intent(DefaultMeasureFaultView::defaultAlphaFaultEnabledIntent).flatMap {
                interactor.alphaFaultEnabled(it)
            }

        val medFaultEnabledIntent =
            intent(DefaultMeasureFaultView::defaultMedFaultEnabledIntent).flatMap {
                interactor.medFaultEnabled(it)
            }

        val bettaFaultEnabledIntent =
            intent(DefaultMeasureFaultView::defaultBettaFaultEnabledIntent).flatMap {
                interactor.bettaFaultEnabled(it)
            }

        // Cancel needs no interactor work and maps straight to Cancelled.
        val cancelIntent =
            intent(DefaultMeasureFaultView::cancel).map { DefaultMeasureFaultPartialState.Cancelled }

        val saveIntent = intent(DefaultMeasureFaultView::save).flatMap {
            interactor.save()
        }

        val finalSaveIntent = intent(DefaultMeasureFaultView::finalSaveIntent).flatMap {
            interactor.saveNewFault(it)
        }

        return Observable.merge(
            listOf(
                initActions,
                alphaFaultChangedIntent,
                medFaultChangedIntent,
                bettaFaultChangedIntent,
                alphaFaultEnabledIntent,
                medFaultEnabledIntent,
                bettaFaultEnabledIntent,
                cancelIntent,
                saveIntent,
                finalSaveIntent,
            )
        )
    }

    private fun reduceState(
        oldState: DefaultMeasureFaultViewState,
        it: DefaultMeasureFaultPartialState
    ) = when (it) {
        is DefaultMeasureFaultPartialState.Changed -> isMeasureChanged(
            oldState, it.measureType, true
        )

        is DefaultMeasureFaultPartialState.NotChanged -> isMeasureChanged(
            oldState, it.measureType, false
        )

        // Cancelled and Saved both clear any pending rounding prompts as well as setting their
        // flag.
        DefaultMeasureFaultPartialState.Cancelled -> oldState.copy(
            cancelled = true,
            roundFaultList = emptyList()
        )

        DefaultMeasureFaultPartialState.Saved -> oldState.copy(
            saved = true,
            roundFaultList = emptyList()
        )

        is DefaultMeasureFaultPartialState.AskToRound -> {
            // Each non-null pair becomes a RoundDefaultFault tagged with its type; e.g. with only
            // alphaFault and bettaFault set the list holds two entries, ALPHA then BETTA, since
            // the order is always med, alpha, betta with nulls dropped.
            val medFault = it.medFault?.run {
                RoundDefaultFault(
                    first, second, MeasureType.MED
                )
            }

            val alphaFault = it.alphaFault?.run {
                RoundDefaultFault(
                    first, second, MeasureType.ALPHA
                )
            }

            val bettaFault = it.bettaFault?.run {
                RoundDefaultFault(
                    first, second, MeasureType.BETTA
                )
            }
            // The new list replaces any earlier one instead of adding to it.
            oldState.copy(
                roundFaultList = listOfNotNull(medFault, alphaFault, bettaFault)
            )
        }

        is DefaultMeasureFaultPartialState.SavedDefaultMeasureFault -> oldState.copy(
            defaultAlphaFault = Pair(it.alpha.isEnabled, it.alpha.fault),
            defaultMedFault = Pair(it.med.isEnabled, it.med.fault),
            defaultBettaFault = Pair(it.betta.isEnabled, it.betta.fault),
            isInit = true,
        )
    }

    /**
     * Sets only the flag of the given measure type and clears isInit, so a state loaded by
     * SavedDefaultMeasureFault stops counting as freshly initialised once any measure reports a
     * change.
     */
    private fun isMeasureChanged(
        oldState: DefaultMeasureFaultViewState,
        measureType: MeasureType,
        value: Boolean
    ) = when (measureType) {
        MeasureType.MED -> oldState.copy(isInit = false, medChanged = value)
        MeasureType.ALPHA -> oldState.copy(isInit = false, alphaChanged = value)
        MeasureType.BETTA -> oldState.copy(isInit = false, bettaChanged = value)
    }
}
