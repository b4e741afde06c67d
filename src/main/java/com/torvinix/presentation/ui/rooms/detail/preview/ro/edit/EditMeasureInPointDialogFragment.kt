/*
 * Shows a dialog that cannot be cancelled and displays the latest measurement taken at a point:
 * its date, its executor, and a list of label and value rows chosen by the measurement type. The
 * fragment installs its own Toothpick bindings for the repositories, the data source, the
 * consumers and the presenter, and render receives EditMeasureInPointViewState. onCreateDialog
 * must run before render, because it inflates the view and builds the adapter that render writes
 * to. The panel inside the layout gets a closer callback that dismisses this dialog.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.edit

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureInPointViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.repository.EditMeasureRepository
import com.torvinix.domain.repository.MeasureChangedConsumer
import com.torvinix.domain.repository.MeasureEditedDataSource
import com.torvinix.domain.repository.NucluidVectorConsumer
import com.torvinix.domain.repository.PointMeasureRepository
import com.torvinix.data.service.preview.ro.EditMeasureRepositoryImpl
import com.torvinix.data.service.preview.ro.PointMeasureRepositoryImpl
import com.torvinix.data.toothpick.provider.DialogMeasureConsumerProvider
import com.torvinix.data.toothpick.provider.DialogMeasureDataSourceProvider
import com.torvinix.data.toothpick.provider.NucluidVectorConsumerProvider
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.roomReview.point.ro.edit.EditMeasureInPointPresenter
import com.torvinix.presentation.presention.roomReview.point.ro.edit.EditMeasureInPointView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.utils.DateFormatUtil
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import java.util.Date
import kotlinx.android.synthetic.main.fragment_edit_measure.view.*
import toothpick.Scope
import toothpick.config.Module

class EditMeasureInPointDialogFragment :
        MviBaseDialogFragment<EditMeasureInPointView, EditMeasureInPointPresenter>(), EditMeasureInPointView {

    override val layoutRes: Int = R.layout.fragment_edit_measure

    /**
     * The panel view uses this same name as its parent scope, so its child scope can resolve the
     * bindings installed here.
     */
    override val customFragmentScopeName = "measure_edit_scope"

    /**
     * Assigned only in onCreateDialog, so touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var inflatedView: View

    /**
     * Each row is a pair of a field label and the value text shown for it.
     */
    private lateinit var measureAdapter: CompositeDelegateAdapter<Pair<String, String>>

    /**
     * The presenter is bound as a singleton in installModules, so every lookup in this scope
     * returns the same instance.
     */
    override fun createPresenter(): EditMeasureInPointPresenter = scope.getInstance(EditMeasureInPointPresenter::class.java)

    /**
     * The base modules are installed first, and then this module adds the dialog-specific
     * bindings; the providers are marked providesSingleton, so each is asked for its instance only
     * once in this scope.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                bind(EditMeasureRepository::class.java).to(EditMeasureRepositoryImpl::class.java).singleton()
                bind(MeasureChangedConsumer::class.java).toProvider(DialogMeasureConsumerProvider::class.java).providesSingleton()
                bind(MeasureEditedDataSource::class.java).toProvider(DialogMeasureDataSourceProvider::class.java).providesSingleton()
                bind(PointMeasureRepository::class.java).to(PointMeasureRepositoryImpl::class.java).singleton()
                bind(NucluidVectorConsumer::class.java).toProvider(NucluidVectorConsumerProvider::class.java).providesSingleton()
                bind(EditMeasureInPointPresenter::class.java).singleton()
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(requireContext(), R.style.EditMeasureTheme)

        val inflater = requireActivity().layoutInflater
        // The view is inflated with a null root because the AlertDialog becomes its parent through
        // setView.
        inflatedView = inflater.inflate(layoutRes, null)
        dialogBuilder.setView(inflatedView)

        // A single MeasureAdapter delegate renders every row.
        measureAdapter = CompositeDelegateAdapter.Companion.Builder<Pair<String, String>>().run {
            add(MeasureAdapter())
            build()
        }

        inflatedView.measureRecycler.layoutManager = LinearLayoutManager(requireContext())
        inflatedView.measureRecycler.adapter = measureAdapter

        // The panel's cancel button and any close state from its presenter end here by dismissing
        // the dialog.
        inflatedView.panelContainer.closer = { dismiss() }

        // With cancelable set to false, the back key and outside taps leave the dialog open, so
        // the panel's closer is the only way out.
        return dialogBuilder
                .setCancelable(false)
                .create()
    }

    /**
     * The date is always rendered, but the rows change only when a last measure exists; with no
     * measure, the earlier rows stay in the list.
     */
    override fun render(state: EditMeasureInPointViewState) = withRender {
        renderDate(state.lastMeasure?.measureDate)
        if (state.lastMeasure != null) {
            renderMeasure(state.lastMeasure!!, state.measureType)
        }
    }

    /**
     * Each of the three known types produces three rows: the value, the relative fault, and the
     * absolute fault with its dimension. Any other type leaves the list unchanged.
     */
    private fun renderMeasure(measure: PointMeasure.MeasureInPoint, measureType: MeasureType) {

        inflatedView.executor_tv.text = getString(R.string.executor, measure.executor?.name)

        if (measureType is MeasureType.MedGammaMeasure) {
            val data = listOf(
                    getString(R.string.med_gamma_value_field) to measure.valueToString(measureType),
                    getString(R.string.fault_relative_field) to measure.medRelativeFaultToString(),
                    getString(R.string.fault_abs_field, getString(R.string.med_dimension)) to measure.medAbsFaultToString()
            )
            fillRecycler(data)
        } else if (measureType is MeasureType.DensityOfFluxBetaParticleMeasure) {
            val data = listOf(
                    getString(R.string.beta_value_field) to measure.valueToString(measureType),
                    getString(R.string.fault_relative_field) to measure.betaRelativeFaultToString(),
                    getString(R.string.fault_abs_field, getString(R.string.alpha_beta_dimension)) to measure.betaAbsFaultToString()
            )
            fillRecycler(data)
        } else if (measureType is MeasureType.DensityOfFluxAlphaParticleMeasure) {
            val data = listOf(
                    getString(R.string.alpha_value_field) to measure.valueToString(measureType),
                    getString(R.string.fault_relative_field) to measure.alphaRelativeFaultToString(),
                    getString(R.string.fault_abs_field, getString(R.string.alpha_beta_dimension)) to measure.alphaAbsFaultToString()
            )
            fillRecycler(data)
        }
    }

    /**
     * A null value becomes an empty string, so ("label" to null) is shown as ("label" to "").
     */
    private fun fillRecycler(data: List<Pair<String, String?>>) {
        measureAdapter.replaceData(data.map { (name, value) -> name to (value ?: "") })
    }

    /**
     * A null date means no measure exists, so the not-found text replaces the formatted time.
     */
    private fun renderDate(it: Date?) {
        if (it == null) {
            inflatedView.lastEditTime.text = getString(R.string.measure_not_found)
        } else inflatedView.lastEditTime.text = getString(R.string.measure_time_caps, DateFormatUtil.format(it))
    }

    companion object {
        /**
         * The parent scope name is stored in the arguments under "parent_scope_name", and a null
         * argument falls back to "data module scope".
         */
        fun newInstance(parentScope: String? = null): EditMeasureInPointDialogFragment {
            val fragment = EditMeasureInPointDialogFragment()

            val bundle = Bundle()
            bundle.putString("parent_scope_name", parentScope ?: "data module scope")
            fragment.arguments = bundle

            return fragment
        }
    }
}
