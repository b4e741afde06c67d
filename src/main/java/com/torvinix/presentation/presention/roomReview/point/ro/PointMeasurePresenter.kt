/*
 * Drives a point-measurement screen with a one-way state loop. Each user intent from
 * PointMeasureView, measure changes pushed through an injected relay, and nucluid updates from the
 * interactor all become streams of PointMeasurePartialState values. getActions merges these
 * streams. bindIntents folds them with scan through stateReducer onto the previous
 * PointMeasureViewState and hands each result to the view's render. Most field edits copy the
 * current state's measure, replace one value parsed from text and send the copy to the interactor,
 * whose partial states come back through the reducer. Relative-fault defaults from the app
 * preferences are applied only when the initial measure arrives.
 */
package com.torvinix.presentation.presention.roomReview.point.ro

import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.FaultQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.RelayWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.points.NucluidVector
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.PointMeasurePartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.PointMeasureViewState
import com.torvinix.domain.interactor.point.ro.PointMeasureInteractor
import com.torvinix.presentation.extension.toDoubleOrNull
import com.torvinix.presentation.presention.base.BaseMviPresenter
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

/**
 * The qualified relay carries measure changes that start outside this view. The interactor turns
 * measures into partial states. The preferences supply the default relative faults applied on
 * first load.
 */
class PointMeasurePresenter @Inject constructor(
    @FaultQualifier private val changeMeasureRelay: RelayWrapper<PointMeasure.MeasureInPoint>,
    private val interactor: PointMeasureInteractor,
    private val prefsProvider: AppPrefsProvider,
) : BaseMviPresenter<PointMeasureView, PointMeasureViewState>() {

    /**
     * Pure function from the previous state and one partial state to the next state. isInit is
     * true only after InitialMeasureLoaded, and isFromRounding is true only after
     * MeasureChangedFromRounding; every other measure change resets both to false.
     * NucluidVectorAdded leaves the state as it is, because getActions turns a new vector into a
     * changed measure before it reaches the reducer.
     */
    private val stateReducer =
        BiFunction { viewState: PointMeasureViewState, partialState: PointMeasurePartialState ->
            return@BiFunction when (partialState) {
                is PointMeasurePartialState.InitialMeasureLoaded -> viewState.copy(
                    measure = partialState.measure.withDefaultFault(),
                    isInit = true,
                    isFromRounding = false
                )

                is PointMeasurePartialState.MeasureChanged -> viewState.copy(
                    measure = partialState.measure,
                    isInit = false,
                    isFromRounding = false
                )

                is PointMeasurePartialState.MeasureChangedFromRounding -> viewState.copy(
                    measure = partialState.measure,
                    isInit = false,
                    isFromRounding = true
                )

                is PointMeasurePartialState.LastMeasureLoaded -> viewState.copy(lastMeasure = partialState.lastMeasure)

                is PointMeasurePartialState.LastNucluidLoaded -> viewState.copy(lastNucluid = partialState.lastNucluid)

                is PointMeasurePartialState.LastMeasureNotPresent -> viewState.copy(lastMeasure = null)

                is PointMeasurePartialState.LastNucluidNotPresent -> viewState.copy(lastNucluid = null)

                is PointMeasurePartialState.ShowAddNucluidDialog -> viewState.copy(
                    showDialog = partialState.show
                )

                is PointMeasurePartialState.NucluidVectorAdded -> viewState
                is PointMeasurePartialState.EditLastMeasure -> viewState.copy(
                    editLastMeasureOpen = partialState.showDialog
                )

                is PointMeasurePartialState.EditLastNucluid -> viewState.copy(
                    editLastNucluidOpen = partialState.showNucluidDialog
                )
                is PointMeasurePartialState.LastMeasureType -> viewState.copy(measureType = partialState.measureType)
            }
        }


    override fun bindIntents() {
        val initialState = PointMeasureViewState()
        val actions = getActions()
        // scan emits initialState first and then one new state per partial state. Each reduction
        // therefore starts from the state produced by the previous one, never from the initial one
        // again.
        val stateObservable = actions.scan(initialState, stateReducer)
        subscribeViewState(stateObservable, PointMeasureView::render)
    }

    // Fills the relative faults from the preferences; a disabled fault is cleared.
    private fun PointMeasure.MeasureInPoint.withDefaultFault(): PointMeasure.MeasureInPoint {
        // The fault value is null when the fault is disabled or no default is stored. An enabled
        // fault with a stored value such as "5" is parsed into the relative field.
        val alphaDefault =
            if (prefsProvider.alphaFaultEnabled) prefsProvider.defaultAlphaFault
                ?.toDoubleOrNull() else null
        val bettaDefault =
            if (prefsProvider.bettaFaultEnabled) prefsProvider.defaultBettaFault
                ?.toDoubleOrNull() else null
        val medDefault =
            if (prefsProvider.medFaultEnabled) prefsProvider.defaultMedFault
                ?.toDoubleOrNull() else null

        // Only the three relative faults are replaced; the absolute faults and all other fields of
        // the loaded measure are kept. A relative value already present in the loaded measure is
        // overwritten, including with null.
        return copy(
            alphaFaultRelative = alphaDefault,
            betaFaultRelative = bettaDefault,
            medGammaFaultRelative = medDefault,
        )
    }

    /**
     * Builds one stream per source of change and merges them. The reducer in bindIntents consumes
     * the merged stream in arrival order.
     */
    private fun getActions(): Observable<PointMeasurePartialState> {
        // switchMap drops any unfinished interactor work for an earlier relayed measure as soon as
        // a newer one arrives. Only the latest external change produces partial states.
        val externalChangesActions = changeMeasureRelay.wrappedRelay.switchMap {
            interactor.changeMeasureFromRounding(
                it
            )
        }
        // Text fields are mapped through switchMapWithLastState, whose lambda receives the current
        // view state with the typed text. A newer keystroke replaces the interactor call of an
        // older one. The three fault-type intents all write the same faultType field of the
        // measure. ABSOLUTE clears that channel's relative fault, and any other type clears its
        // absolute fault. Clicks on the last-edit times are dropped while lastMeasure or
        // lastNucluid is null. The hide intents emit the closing EditLast... state with startWith
        // before the reloaded value, so the dialog closes first.
        val list = listOf<Observable<PointMeasurePartialState>>(
            intent(PointMeasureView::initMeasure)
                .switchMap { interactor.initMeasure() },

            intent(PointMeasureView::gammaRadiationChange)
                .switchMapWithLastState { state: PointMeasureViewState, gammaRadiation: String ->
                    interactor.changeMeasure(
                        state.measure.copy(
                            medGamma = gammaRadiation.toDoubleOrNull()
                        )
                    )
                },

            intent(PointMeasureView::betaParticleChange)
                .switchMapWithLastState { state: PointMeasureViewState, betaParticle: String ->
                    interactor.changeMeasure(
                        state.measure.copy(
                            densityOfFluxBetaParticle = betaParticle.toDoubleOrNull()
                        )
                    )
                },

            intent(PointMeasureView::alphaParticleChange)
                .switchMapWithLastState { state: PointMeasureViewState, alphaParticle: String ->
                    interactor.changeMeasure(
                        state.measure.copy(densityOfFluxAlphaParticle = alphaParticle.toDoubleOrNull())
                    )
                },

            intent(PointMeasureView::addNucluid)
                .map { PointMeasurePartialState.ShowAddNucluidDialog(true) },

            interactor.nucluidChanged()
                .ofType(PointMeasurePartialState.NucluidVectorAdded::class.java)
                .withLatestFrom(
                    viewStateObservable,
                    BiFunction { vectorAction: PointMeasurePartialState.NucluidVectorAdded, state: PointMeasureViewState ->
                        val newVector = state.measure.nucluidVector?.copy(items = vectorAction.vector)
                            ?: NucluidVector(items = vectorAction.vector)
                        // An existing nucluidVector keeps its other fields and only gets the new
                        // items; with none present, a fresh NucluidVector is built from the items.
                        // Because withLatestFrom is used, a vector that arrives before
                        // viewStateObservable has emitted any state is dropped.
                        state.measure.copy(nucluidVector = newVector)
                    }
                ).switchMap { interactor.changeMeasure(it) },

            intent(PointMeasureView::hideDialogIntent)
                .map { PointMeasurePartialState.ShowAddNucluidDialog(false) },

            intent(PointMeasureView::lastEditTimeClicked)
                .flatMap { lastState }
                .filter { it.lastMeasure != null }
                .switchMap { interactor.changeLastMeasure() },

            intent(PointMeasureView::hideLastMeasureDialogIntent)
                .switchMap { interactor.getLastMeasure().startWith(PointMeasurePartialState.EditLastMeasure(false).partial()) },

            intent(PointMeasureView::gammaRadiationFaultAbsChange)
                .switchMapWithLastState { state: PointMeasureViewState, gammaRadiationFaultAbs: String ->
                    interactor.changeMeasure(
                        state.measure.copy(medGammaFaultAbs = gammaRadiationFaultAbs.toDoubleOrNull())
                    )
                },

            intent(PointMeasureView::betaParticleFaultAbsChange)
                .switchMapWithLastState { state: PointMeasureViewState, betaParticleFaultAbs: String ->
                    interactor.changeMeasure(
                        state.measure.copy(betaFaultAbs = betaParticleFaultAbs.toDoubleOrNull())
                    )
                },

            intent(PointMeasureView::alphaParticleFaultAbsChange)
                .switchMapWithLastState { state: PointMeasureViewState, alphaParticleFaultAbs: String ->
                    interactor.changeMeasure(
                        state.measure.copy(alphaFaultAbs = alphaParticleFaultAbs.toDoubleOrNull())
                    )
                },

            intent(PointMeasureView::gammaRadiationFaultRelativeChange)
                .switchMapWithLastState { state: PointMeasureViewState, gammaRadiationFaultRelative: String ->
                    interactor.changeMeasure(
                        state.measure.copy(medGammaFaultRelative = gammaRadiationFaultRelative.toDoubleOrNull())
                    )
                },

            intent(PointMeasureView::betaParticleFaultRelativeChange)
                .switchMapWithLastState { state: PointMeasureViewState, betaParticleFaultRelative: String ->
                    interactor.changeMeasure(
                        state.measure.copy(betaFaultRelative = betaParticleFaultRelative.toDoubleOrNull())
                    )
                },

            intent(PointMeasureView::alphaParticleFaultRelativeChange)
                .switchMapWithLastState { state: PointMeasureViewState, alphaParticleFaultRelative: String ->
                    interactor.changeMeasure(
                        state.measure.copy(alphaFaultRelative = alphaParticleFaultRelative.toDoubleOrNull())
                    )
                },

            // Switching to the absolute fault clears the relative one, and the other way round.
            intent(PointMeasureView::changeFaultTypeMedIntent)
                .switchMapWithLastState { state: PointMeasureViewState, faultType: FaultType ->
                    if (faultType == FaultType.ABSOLUTE) Observable.just(
                        PointMeasurePartialState.MeasureChanged(
                            state.measure.copy(
                                medGammaFaultRelative = null,
                                faultType = faultType
                            )
                        )
                    )
                    else Observable.just(
                        PointMeasurePartialState.MeasureChanged(
                            state.measure.copy(
                                medGammaFaultAbs = null,
                                faultType = faultType
                            )
                        )
                    )
                },

            intent(PointMeasureView::changeFaultTypeAlphaIntent)
                .switchMapWithLastState { state: PointMeasureViewState, faultType: FaultType ->
                    if (faultType == FaultType.ABSOLUTE) Observable.just(
                        PointMeasurePartialState.MeasureChanged(
                            state.measure.copy(
                                alphaFaultRelative = null,
                                faultType = faultType
                            )
                        )
                    )
                    else Observable.just(
                        PointMeasurePartialState.MeasureChanged(
                            state.measure.copy(
                                alphaFaultAbs = null,
                                faultType = faultType
                            )
                        )
                    )
                },

            intent(PointMeasureView::changeFaultTypeBetaIntent)
                .switchMapWithLastState { state: PointMeasureViewState, faultType: FaultType ->
                    if (faultType == FaultType.ABSOLUTE) Observable.just(
                        PointMeasurePartialState.MeasureChanged(
                            state.measure.copy(
                                betaFaultRelative = null,
                                faultType = faultType
                            )
                        )
                    )
                    else Observable.just(
                        PointMeasurePartialState.MeasureChanged(
                            state.measure.copy(
                                betaFaultAbs = null,
                                faultType = faultType
                            )
                        )
                    )
                },

            externalChangesActions,

            intent(PointMeasureView::lastNucluidEditTimeClicked)
                .flatMap { lastState }
                .filter { it.lastNucluid != null }
                .switchMap { interactor.changeLastNucluid() },

            intent(PointMeasureView::hideEditNucluidDialogIntent)
                .switchMap { interactor.getLastNucluid().startWith(PointMeasurePartialState.EditLastNucluid(false).partial()) },
        )

        // merge subscribes to every source at once and interleaves their emissions by time, so the
        // order of the list has no effect on the order of states. An error from any source ends
        // the merged stream.
        return Observable.merge(list)
    }
}
