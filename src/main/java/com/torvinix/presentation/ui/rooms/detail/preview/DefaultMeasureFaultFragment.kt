/*
 * Shows a non-cancellable dialog for editing three default measurement faults (med, alpha, betta),
 * each with an on/off switch and a relative value field, as the view side of an MVI presenter.
 * Each intent method turns a widget's events into an observable that the presenter consumes, and
 * the presenter returns state through render. render fills the widgets, enables saving, dismisses
 * the dialog, and may raise a rounding confirmation whose answer returns through finalSaveIntent.
 * inflatedView is set in onCreateDialog, and every intent method and render dereference it, so
 * they must run after that.
 */
package com.torvinix.presentation.ui.rooms.detail.preview

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.checkedChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.preview.DefaultMeasureFaultRepositoryImpl
import com.torvinix.domain.entity.rooms.detail.room3d.points.DefaultMeasureFaultViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.MeasureType
import com.torvinix.domain.repository.DefaultMeasureFaultRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.doubleTextChanges
import com.torvinix.presentation.extension.replaceDotsToCommas
import com.torvinix.presentation.presention.roomReview.point.DefaultMeasureFaultPresenter
import com.torvinix.presentation.presention.roomReview.point.DefaultMeasureFaultView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_default_measure_fault.view.*
import toothpick.Scope
import toothpick.config.Module

class DefaultMeasureFaultFragment : MviBaseDialogFragment<DefaultMeasureFaultView, DefaultMeasureFaultPresenter>(),
    DefaultMeasureFaultView {

    override val layoutRes = R.layout.fragment_default_measure_fault

    /**
     * Carries the user's yes or no answer from the rounding confirmation built in render;
     * PublishRelay emits only to current subscribers and never terminates.
     */
    private val saveValueRelay: PublishRelay<Boolean> = PublishRelay.create()

    override fun createPresenter(): DefaultMeasureFaultPresenter =
        scope.getInstance(DefaultMeasureFaultPresenter::class.java)

    /**
     * hide() exposes the relay as a plain Observable, so subscribers cannot push values into it.
     */
    override fun finalSaveIntent(): Observable<Boolean> =
        saveValueRelay.hide()

    /**
     * The base modules are installed first, then the repository is bound as a singleton in this
     * scope, so the presenter from createPresenter can be given DefaultMeasureFaultRepositoryImpl.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                bind(DefaultMeasureFaultRepository::class.java)
                    .to(DefaultMeasureFaultRepositoryImpl::class.java)
                    .singleton()
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because the AlertDialog hosts the view; it is kept in
        // inflatedView for the intent methods and render.
        inflatedView = requireActivity().layoutInflater.inflate(layoutRes, null)
        return AlertDialog.Builder(requireContext(), R.style.DefaultMeasureFaultDialogTheme)
            .setView(inflatedView)
            .setCancelable(false)
            .create()
    }

    /**
     * skipInitialValue drops the text present on subscription, and the filter drops every change
     * while isRender() returns true.
     */
    override fun defaultMedFaultIntent(): Observable<String> =
        inflatedView.medGammaRadiationFaultRelative.doubleTextChanges()
            .skipInitialValue()
            .filter { !isRender() }
            .map { it.toString() }

    override fun defaultAlphaFaultIntent(): Observable<String> =
        inflatedView.alphaRadiationFaultRelative.doubleTextChanges()
            .skipInitialValue()
            .filter { !isRender() }
            .map { it.toString() }

    override fun defaultBettaFaultIntent(): Observable<String> =
        inflatedView.bettaRadiationFaultRelative.doubleTextChanges()
            .skipInitialValue()
            .filter { !isRender() }
            .map { it.toString() }

    /**
     * Unlike the text fields, switch changes are not filtered by isRender(), so the isChecked
     * assignments in render also emit here whenever they flip a switch.
     */
    override fun defaultMedFaultEnabledIntent(): Observable<Boolean> =
        inflatedView.switchButtonMed.checkedChanges().skipInitialValue()

    override fun defaultAlphaFaultEnabledIntent(): Observable<Boolean> =
        inflatedView.switchButtonAlpha.checkedChanges().skipInitialValue()

    override fun defaultBettaFaultEnabledIntent(): Observable<Boolean> =
        inflatedView.switchButtonBetta.checkedChanges().skipInitialValue()

    override fun save(): Observable<Unit> =
        inflatedView.saveButton.clicks()

    override fun cancel(): Observable<Unit> =
        inflatedView.cancelButton.clicks()

    override fun render(state: DefaultMeasureFaultViewState) {
        with (inflatedView) {
            // Save is enabled when at least one of the three faults is marked changed.
            saveButton.isEnabled = (state.medChanged || state.bettaChanged || state.alphaChanged)
            // Widgets are filled only on the init state, so later renders do not overwrite what
            // the user is editing.
            if (state.isInit) {
                switchButtonMed.isChecked = state.defaultMedFault.first
                switchButtonAlpha.isChecked = state.defaultAlphaFault.first
                switchButtonBetta.isChecked = state.defaultBettaFault.first
                // The stored values are shown with commas in place of dots.
                medGammaRadiationFaultRelative.setText(state.defaultMedFault.second.replaceDotsToCommas())
                alphaRadiationFaultRelative.setText(state.defaultAlphaFault.second.replaceDotsToCommas())
                bettaRadiationFaultRelative.setText(state.defaultBettaFault.second.replaceDotsToCommas())
            }
        }

        // Dismissal on cancel or save does not stop the rounding check below from running on the
        // same state.
        if (state.cancelled || state.saved) dialog?.dismiss()
        if (state.roundFaultList.isNotEmpty()) {
            // The dialog is hidden rather than dismissed, so the fragment stays alive while the
            // confirmation is answered.
            dialog?.hide()
            // The count picks the wording: with two entries the "many" title and message are used,
            // with each entry formatted and joined by a comma and newline; with one entry the
            // single message takes its type, first value and rounded value.
            val title = getString(if (state.roundFaultList.size > 1)
                R.string.default_measure_fault_round_many_title
            else
                R.string.default_measure_fault_round_one_title
            )

            val message = if (state.roundFaultList.size > 1) {
                val roundString = state.roundFaultList.joinToString(",\n") {
                    getString(
                        R.string.default_measure_fault_round_many_on,
                        it.firstValue,
                        it.roundValue,
                        getMeasureTypeString(it.measureType)
                    )
                }
                getString(R.string.default_measure_fault_round_many_message, roundString)
            } else getString(
                R.string.default_measure_fault_round_one_message,
                getMeasureTypeSingleString(state.roundFaultList.first().measureType),
                state.roundFaultList.first().firstValue,
                state.roundFaultList.first().roundValue
            )

            // Not cancellable, so the prompt closes only through a button: yes emits true and no
            // emits false on saveValueRelay.
            AlertDialog
                .Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    saveValueRelay.accept(true)
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.no) { dialog, _ ->
                    saveValueRelay.accept(false)
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
                .show()
        }

    }

    /**
     * Type wording for the single-entry message; getMeasureTypeString gives the wording used for
     * each line of the list message.
     */
    private fun getMeasureTypeSingleString(measureType: MeasureType) = when (measureType) {
        MeasureType.MED -> getString(R.string.default_measure_fault_med)
        MeasureType.ALPHA -> getString(R.string.default_measure_fault_alpha_round_one)
        MeasureType.BETTA -> getString(R.string.default_measure_fault_betta_round_one)
    }

    private fun getMeasureTypeString(measureType: MeasureType) = when (measureType) {
        MeasureType.MED -> getString(R.string.default_measure_fault_med_round)
        MeasureType.ALPHA -> getString(R.string.default_measure_fault_alpha_round)
        MeasureType.BETTA -> getString(R.string.default_measure_fault_betta_round)
    }

    companion object {
        fun newInstance(parentScope: String? = null): DefaultMeasureFaultFragment {
            val fragment = DefaultMeasureFaultFragment()
            val args = Bundle()
            // Without a parent scope name, "data module scope" is stored under the
            // "parent_scope_name" argument.
            args.putString("parent_scope_name", parentScope ?: "data module scope")
            fragment.arguments = args
            return fragment
        }
    }

    lateinit var inflatedView: View
}
