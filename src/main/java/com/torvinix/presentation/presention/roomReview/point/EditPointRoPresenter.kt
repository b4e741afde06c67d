/*
 * Runs the edit screen for a point's measure value and fault. Intents from the view become
 * interactor save calls, and the partial states these return join one shared stream. The reducer
 * folds that stream into the view state the view renders, and saved and error outcomes also post a
 * message. The round prompt flags in that state go back into each save call, so a prompt the user
 * has already answered is not asked again.
 */
package com.torvinix.presentation.presention.roomReview.point

import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.FaultQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.RelayWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.ValidationResult
import com.torvinix.domain.entity.rooms.detail.room3d.points.editStates.EditPointPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editStates.EditPointViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editStates.ValueType
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType
import com.torvinix.domain.interactor.point.EditPointInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.Screens

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

import ru.terrakok.cicerone.Router

class EditPointRoPresenter @Inject constructor(
    private val interactor: EditPointInteractor,
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager,
    @FaultQualifier private val changeMeasureRelay: RelayWrapper<PointMeasure.MeasureInPoint>,
    private val router: Router
) : BaseMviPresenter<EditPointView, EditPointViewState>(){

    /**
     * Each partial state changes only a few fields. Error and ResetValidation turn both round
     * prompts back on and hide the prompt. A round result turns off the prompt for its kind, shows
     * the prompt with roundTo and stores the measure and value type. Only the absolute fault case
     * stores numberCount; a relative one keeps the old count.
     */
    private val stateReducer = BiFunction { oldState: EditPointViewState, action: EditPointPartialState ->
        when(action) {
            is EditPointPartialState.PointSaved -> oldState.copy(needSave = false)
            is EditPointPartialState.ResetValidation -> oldState.copy(
                askToRoundFault = true, askToRoundValue = true, askToRound = false)
            is EditPointPartialState.NeedToSave -> oldState.copy(needSave = action.save, roundTo = null)
            is EditPointPartialState.Error -> oldState.copy(
                askToRoundFault = true, askToRoundValue = true, askToRound = false)
            is EditPointPartialState.RoundValue -> oldState.copy(
                askToRoundValue = false, askToRound = true, roundTo = action.roundValue,
                measureInPoint = action.measureInPoint, type = ValueType.MEASURE_VALUE)
            is EditPointPartialState.RoundAbsFault -> oldState.copy(
                askToRoundFault = false, askToRound = true, roundTo = action.roundValue,
                measureInPoint = action.measureInPoint, type = ValueType.FAULT,
                faultType = FaultType.ABSOLUTE, numberCount = action.numberCount)
            is EditPointPartialState.RoundRelativeFault -> oldState.copy(
                askToRoundFault = false, askToRound = true, roundTo = action.roundValue,
                measureInPoint = action.measureInPoint, type = ValueType.FAULT,
                faultType = FaultType.RELATIVE)
        }
    }

    override fun bindIntents() {
        subscribeEvents()
        // The actions getter builds a new chain on every read, so it is read once and shared.
        // Without share, the messages and the reducer would each subscribe, and every intent would
        // reach the interactor twice.
        val actions = actions.share()
        subscribeActions(actions)
        // scan emits the default EditPointViewState first, so the view renders it before any
        // action arrives.
        subscribeViewState(actions.scan(EditPointViewState(), stateReducer), EditPointView::render)
    }

    private fun subscribeEvents() {
        // Sends the measure from the latest state to the relay; nothing is sent while that measure
        // is null.
        intent(EditPointView::changeFaultValue)
            .flatMap { lastState }
            .subscribe { it.measureInPoint?.let(changeMeasureRelay.wrappedRelay::accept) }
            .bind()

        intent(EditPointView::tabChangedIntent)
            .distinctUntilChanged()
            .subscribe {
                if (it is PointTab.EditCommonDataPointTab)
                    router.newRootScreen(Screens.EditCommonPointScreen)
                else if (it is PointTab.EditRoDataTab)
                    router.newRootScreen(Screens.EditRoDataScreen)
            }
            .bind()

        intent(EditPointView::cancelAgreement)
            .subscribe { interactor.finishEditPoint() }
            .bind()
    }

    private fun subscribeActions(actions: Observable<EditPointPartialState>) {
        actions.ofType(EditPointPartialState.PointSaved::class.java)
            .subscribe {
                systemMessage.send(resourceManager.getString(R.string.measures_saved))
                interactor.finishEditPoint()
            }
            .bind()
        actions.ofType(EditPointPartialState.Error::class.java)
            .subscribe {
                // when is used as an expression with no else, so a new ValidationResult.Error
                // subtype must get its message here or the code stops compiling.
                systemMessage.send(
                    when(it.errorResult) {
                        is ValidationResult.Error.EmptyValue ->
                            resourceManager.getString(R.string.enter_value)
                        is ValidationResult.Error.EmptyAll ->
                            resourceManager.getString(R.string.enter_value_and_fault)
                        is ValidationResult.Error.EmptyFault ->
                            resourceManager.getString(R.string.enter_fault)
                        is ValidationResult.Error.FaultCantBeZero ->
                            resourceManager.getString(R.string.fault_cant_be_zero)
                    }
                )
            }
            .bind()
    }

    private val actions: Observable<EditPointPartialState>
        get() {
            // The lambda runs with the last state as receiver, so the save gets the current round
            // prompt flags.
            val saveAction = intent(EditPointView::savePointIntent)
                .switchMapWithLastState {
                    interactor.savePoint(askToRoundFault, askToRoundValue)
                }
                .share()

            // A changed fault is saved again without asking to round the fault
            val someValueChange = intent(EditPointView::changeFaultValue)
                .flatMap { lastState.map { s -> s to it } }
                .flatMap { (s, valueType) ->
                    if (valueType == ValueType.FAULT) interactor.savePoint(false, s.askToRoundValue)
                    else interactor.savePoint(s.askToRoundFault, s.askToRoundValue)
                }

            // Consecutive equal states from the interactor are dropped.
            val pointEditedActions = interactor.pointEdited()
                .distinctUntilChanged()

            // Becomes ResetValidation, which turns both round prompts back on.
            val resetValidationAction = intent(EditPointView::resetValidation)
                .switchMapWithLastState { Observable.just(EditPointPartialState.ResetValidation) }

            return Observable.merge(
                pointEditedActions,
                saveAction,
                someValueChange,
                resetValidationAction
            )
        }

}
