/*
 * Runs a tabbed point-editing screen on an MVI presenter. User actions (save, confirmed cancel,
 * rounding choices, tab switches) become intent streams, either relays exposed as plain
 * Observables or view bindings. render maps each view state back onto the save button's
 * visibility, the behaviour of the cancel button and an optional rounding prompt. The fragment
 * binds the measure-type provider and the edit-point repository in its own scope before the
 * presenter is taken from that scope. A rounding request opens one non-cancelable dialog whose
 * three buttons feed three different intents.
 */
package com.torvinix.presentation.ui.rooms.detail.preview

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding3.material.selections
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.preview.EditPointRepositoryImpl
import com.torvinix.data.service.preview.provider.MeasureTypeProvider
import com.torvinix.domain.entity.rooms.detail.room3d.points.editStates.EditPointViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editStates.ValueType
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType
import com.torvinix.domain.repository.EditPointRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.roomReview.point.EditPointRoPresenter
import com.torvinix.presentation.presention.roomReview.point.EditPointView
import com.torvinix.presentation.presention.roomReview.point.PointTab
import com.torvinix.presentation.ui.base.MviBaseFlowFragment
import io.reactivex.Observable
import timber.log.Timber
import toothpick.Scope
import toothpick.config.Module

class EditPointRoFragment : MviBaseFlowFragment<EditPointView, EditPointRoPresenter>(), EditPointView {

    override fun getNavHostId() = R.id.pointEditNavHostFragment

    override val layoutRes = R.layout.fragment_edit_point_ro

    /**
     * Non-null only while a rounding prompt is open, so repeated renders that still ask to round
     * do not stack dialogs; every dialog button clears it so a later request can show a new
     * prompt.
     */
    private var askToRoundDialog: AlertDialog? = null

    /**
     * PublishRelay replays nothing, so events emitted before the presenter subscribes are dropped.
     */
    private val cancelAgreementRelay = PublishRelay.create<Unit>()
    private val saveButtonRelay = PublishRelay.create<Unit>()
    private val resetValidation = PublishRelay.create<Unit>()

    /**
     * Carries the ValueType the user agreed to round.
     */
    private val changeFaultOrValue = PublishRelay.create<ValueType>()

    /**
     * hide() hands the presenter a read-only Observable, so only this fragment can push into the
     * relays.
     */
    override fun cancelAgreement(): Observable<Unit> = cancelAgreementRelay.hide()
    override fun savePointIntent(): Observable<Unit> = saveButtonRelay.hide()
    override fun resetValidation(): Observable<Unit> = resetValidation.hide()
    override fun changeFaultValue(): Observable<ValueType> = changeFaultOrValue.hide()

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(
            object : Module() {
                init {
                    bind(MeasureTypeProvider::class.java).singleton()
                    // Singletons within this fragment's scope, so the presenter and anything else
                    // resolved from the scope share one repository instance.
                    bind(EditPointRepository::class.java).to(EditPointRepositoryImpl::class.java).singleton()
                }
            }
        )
    }

    /**
     * Relies on installModules having already bound the repository and provider the presenter
     * depends on.
     */
    override fun createPresenter(): EditPointRoPresenter = scope.getInstance(EditPointRoPresenter::class.java)

    /**
     * Position 0 maps to the common-data tab and any other position to the Ro data tab; nothing is
     * skipped here, so whatever the binding emits first also reaches the presenter.
     */
    override fun tabChangedIntent(): Observable<PointTab> =
        requireView().findViewById<TabLayout>(R.id.tabs).selections().map {
            if (it.position == 0) PointTab.EditCommonDataPointTab else PointTab.EditRoDataTab
        }

    override fun render(state: EditPointViewState) {
        // The cancel listener is rebuilt on every render, so the latest needSave decides whether
        // cancel asks for confirmation: with needSave true the user must confirm closing.
        requireView().findViewById<TextView>(R.id.saveButton).visible = state.needSave
        setCancelListener(!state.needSave)

        val roundTo = state.roundTo
        val type = state.type

        // All three must hold, e.g. roundTo "1.25" with type FAULT and askToRound true prompts,
        // while a null type shows nothing.
        if (roundTo != null && type != null && state.askToRound) {
            askToRound(roundTo, type, state.faultType, state.numberCount)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Opens the screen on the second tab (position 1); invalidate and requestLayout force the
        // tab strip to redraw the new selection.
        requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(1)?.select()
        requireView().findViewById<TabLayout>(R.id.tabs).invalidate()
        requireView().findViewById<TabLayout>(R.id.tabs).requestLayout()
        // Set once here, unlike the cancel listener which render replaces.
        setSaveListener()

    }

    /**
     * Message choice: a non-FAULT type uses the generic text; for FAULT, RELATIVE uses the "more
     * than two" text, and ABSOLUTE uses "more than one" only when numberCount is 2, so ABSOLUTE
     * with numberCount 3 or null gets "more than two".
     */
    private fun askToRound(roundedValue: String, type: ValueType, faultType: FaultType?, numberCount: Int?) {
        if (askToRoundDialog == null) {

            val message = if (type == ValueType.FAULT) {
                when (faultType) {
                    FaultType.RELATIVE -> {
                        getString(R.string.can_round_fault_more_than_two, roundedValue)
                    }
                    FaultType.ABSOLUTE -> {
                        if (numberCount == 2) {
                            getString(R.string.can_round_fault_more_than_one, roundedValue)
                        } else {
                            getString(R.string.can_round_fault_more_than_two, roundedValue)
                        }
                    }
                    else -> {
                        // A null faultType (or any other FaultType) is logged as an error and
                        // falls back to the generic rounding message.
                        Timber.e("UNCOVERED CASE")
                        getString(R.string.can_round_value, roundedValue)
                    }
                }
            } else {
                getString(R.string.can_round_value, roundedValue)
            }
            askToRoundDialog = AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.yes) { _, _ ->
                    askToRoundDialog = null
                    // Yes passes the value type to the presenter through changeFaultValue().
                    changeFaultOrValue.accept(type)
                }
                .setNegativeButton(R.string.no) { _, _ ->
                    askToRoundDialog = null
                    // No emits the same intent as the save button.
                    saveButtonRelay.accept(Unit)
                }
                .setNeutralButton(R.string.cancel_text) { _, _ ->
                    askToRoundDialog = null
                    // Cancel sends neither save nor rounding, only a validation reset.
                    resetValidation.accept(Unit)
                }
                .setCancelable(false)
                .create()

            // The dialog is not cancelable, so it closes only through one of the three buttons,
            // each of which clears the guard field.
            askToRoundDialog?.show()
        }
    }

    /**
     * When justExit is true the close intent fires at once; otherwise a dialog must be confirmed
     * with yes, and no only dismisses it.
     */
    private fun setCancelListener(justExit: Boolean) {
        requireView().findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            if (justExit) {
                cancelAgreementRelay.accept(Unit)
            } else {
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.areYouSureToClose))
                    .setPositiveButton(R.string.yes) { _, _ ->
                        cancelAgreementRelay.accept(Unit)
                    }
                    .setNegativeButton(R.string.no) { _, _ ->
                    }
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }
    }

    private fun setSaveListener() {
        // Shares saveButtonRelay with the rounding dialog's No button, so the presenter cannot
        // tell the two apart.
        requireView().findViewById<TextView>(R.id.saveButton).setOnClickListener {
            saveButtonRelay.accept(Unit)
        }
    }
}
