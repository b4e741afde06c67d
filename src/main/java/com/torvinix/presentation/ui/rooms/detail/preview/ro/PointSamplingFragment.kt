/*
 * Shows a point's sampling data: the pollution depth and sample code fields, a label with the last
 * sampling date, and a dialog for that last measure. The intent methods turn text edits, label
 * clicks and dialog dismissals into observables, and render() writes each incoming
 * PointSamplingViewState back into the views. Writes made by render() happen inside withRender,
 * and the text intents drop changes while isRender() is true, so the fragment's own writes do not
 * come back as user intents. installModules binds the repository into the fragment's scope, and
 * createPresenter resolves the presenter from that same scope.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro

import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.textChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.preview.ro.PointSamplingRepositoryImpl
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.sampling.PointSamplingViewState
import com.torvinix.domain.repository.PointSamplingRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.doubleTextChanges
import com.torvinix.presentation.extension.setTextIfNotEqual
import com.torvinix.presentation.presention.roomReview.point.ro.PointSamplingPresenter
import com.torvinix.presentation.presention.roomReview.point.ro.PointSamplingView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.edit.EditSamplingDialogFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.show.SamplingDialogFragment
import com.torvinix.presentation.utils.DateFormatUtil
import io.reactivex.Observable
import timber.log.Timber
import toothpick.Scope
import toothpick.config.Module

class PointSamplingFragment :
    MviBaseFragment<PointSamplingView, PointSamplingPresenter>(),
    PointSamplingView {

    override val layoutRes: Int = R.layout.point_sampling_fragment
    /**
     * Emits one Unit each time a shown dialog is dismissed; hideDialogIntent exposes it through
     * hide(), so subscribers can only observe and never push values.
     */
    private val dialogClosedRelay = PublishRelay.create<Unit>()

    override fun hideDialogIntent(): Observable<Unit> = dialogClosedRelay.hide()

    /**
     * Emits on each click of the label; renderLastSamplingDate enables this label only when a
     * measure date exists.
     */
    override fun lastEditTimeClicked(): Observable<Unit> =
        requireView().findViewById<TextView>(R.id.lastEditTime).clicks()

    override fun createPresenter(): PointSamplingPresenter =
        scope.getInstance(PointSamplingPresenter::class.java)

    /**
     * The singleton binding gives one PointSamplingRepositoryImpl instance per scope, shared by
     * everything resolved from it, including the presenter.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                bind(PointSamplingRepository::class.java)
                    .to(PointSamplingRepositoryImpl::class.java)
                    .singleton()
            }
        })
    }

    /**
     * skipInitialValue drops the value the binding emits on subscribe, so only later edits count
     * as intents.
     */
    override fun pollutionDepthChangeIntent(): Observable<String> =
        requireView().findViewById<TextInputEditText>(R.id.pollutionDepth)
            .doubleTextChanges()
            .skipInitialValue()
            // Ignore text set by render() itself
            .filter { !isRender() }
            .map { it.toString() }

    override fun codeChangeIntent(): Observable<String> =
        requireView().findViewById<TextInputEditText>(R.id.sampleCode)
            .textChanges()
            .skipInitialValue()
            // Ignore text set by render() itself
            .filter { !isRender() }
            .map { it.toString() }

    /**
     * A null sampling leaves both fields as they are. canEdit is true unless lastSampling is
     * non-null with synchronized == true; for example, a synced measure opens the read-only
     * SamplingDialogFragment and an unsynced one opens EditSamplingDialogFragment.
     */
    override fun render(state: PointSamplingViewState) {
        Timber.d(state.toString())
        withRender {
            renderLastSamplingDate(state.lastSampling)

            state.sampling?.let { renderSampling(it) }

            if (state.editLastMeasureOpen) {
                renderDialog(state.lastSampling?.synchronized != true)
            }
        }
    }

    private fun renderDialog(canEdit: Boolean) {
        val lastSwab = requireActivity().supportFragmentManager
            .findFragmentByTag(EDIT_SAMPLING_DIALOG_TAG)
        // render runs for every state while editLastMeasureOpen stays true, so the tag lookup
        // keeps a second dialog from being stacked on the first.
        if (lastSwab == null) {
            val fragment = if (!canEdit) {
                SamplingDialogFragment
                    .newInstance(scope.name.toString())
            } else {
                EditSamplingDialogFragment
                    .newInstance(scope.name.toString())
            }

            fragment.setDismissCallBack {
                dialogClosedRelay.accept(Unit)
            }

            fragment.show(
                requireActivity().supportFragmentManager,
                EDIT_SAMPLING_DIALOG_TAG
            )

            // Commits the show at once, so the next render's findFragmentByTag already sees the
            // dialog; without it, two quick states could both find null and show two dialogs.
            requireActivity().supportFragmentManager.executePendingTransactions()
        }
    }

    private fun renderSampling(sampling: PointMeasure.SamplingMeasure) {
        // toInt() drops the fraction, so a depth of 12.7 is shown as "12".
        sampling.pollutionDepth?.let { depth ->
            requireView().findViewById<TextInputEditText>(R.id.pollutionDepth).setTextIfNotEqual(depth.toInt().toString())
        }
        sampling.samplingCode?.let { code ->
            requireView().findViewById<TextInputEditText>(R.id.sampleCode).setTextIfNotEqual(code)
        }
    }

    private fun renderLastSamplingDate(lastSampling: PointMeasure.SamplingMeasure?) {
        val measureDate = lastSampling?.measureDate

        if (measureDate != null) {
            requireView().findViewById<TextView>(R.id.lastEditTime).apply {
                text = getString(
                    R.string.last_sampling_time,
                    DateFormatUtil.format(measureDate)
                )

                isEnabled = true
            }
        } else {
            requireView().findViewById<TextView>(R.id.lastEditTime).text = getString(
                R.string.sampling_not_found
            )
        }
    }

    companion object {
        const val EDIT_SAMPLING_DIALOG_TAG = "sampling_measure_dialog"
    }
}
