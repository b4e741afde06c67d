/*
 * Shows one point measurement read-only in a dialog. onCreate injects the two providers through
 * Toothpick. DialogFragment calls onCreateDialog after that, and it builds the view, attaches a
 * list of label/value rows, picks a theme from the measure type and renders the provider's
 * measure. renderMeasure writes the executor and time texts, then picks three rows by measure type
 * and passes them to fillRecycler, which blanks null values.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.show

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.service.preview.provider.MeasureProvider
import com.torvinix.data.service.preview.provider.MeasureTypeProvider
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.edit.MeasureAdapter
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import java.text.SimpleDateFormat
import javax.inject.Inject
import toothpick.Toothpick

class MeasureInPointDialogFragment : MviBaseDialogFragment<StubView, StubPresenter>() {

    override val layoutRes: Int = R.layout.fragment_measure_view

    /**
     * Pattern prints hours:minutes, then day.month and a four-digit year, zero-padded, using the
     * device's default locale.
     */
    private val timeFormatter = SimpleDateFormat("HH:mm dd.MM.yyyy")

    override fun createPresenter(): StubPresenter = StubPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateDialog reads measureProvider; otherwise the lateinit fields are
        // still unset when accessed.
        Toothpick.inject(this, scope)
    }

    private lateinit var inflatedView: View

    @Inject
    lateinit var measureProvider: MeasureProvider

    @Inject
    lateinit var measureTypeProvider: MeasureTypeProvider

    /**
     * Each row is a label paired with a value; the adapter is rebuilt on every onCreateDialog and
     * only filled through fillRecycler.
     */
    private lateinit var measureAdapter: CompositeDelegateAdapter<Pair<String, String>>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        // Inflated with no parent because the AlertDialog hosts it through setView; it is kept in
        // a field so renderMeasure can find its text views.
        inflatedView = inflater.inflate(layoutRes, null)

        measureAdapter = CompositeDelegateAdapter.Companion.Builder<Pair<String, String>>()
            .add(MeasureAdapter())
            .build()

        inflatedView.findViewById<RecyclerView>(R.id.measureRecycler).layoutManager =
            LinearLayoutManager(requireContext())
        inflatedView.findViewById<RecyclerView>(R.id.measureRecycler).adapter = measureAdapter

        // Any value other than a MeasureInPoint leaves the list empty and the texts as the layout
        // defines them.
        val v = measureProvider.measure

        if (v is PointMeasure.MeasureInPoint)
            renderMeasure(v, measureTypeProvider.measureType)

        // MedGamma measurements get their own theme; every other type, alpha and beta flux
        // included, uses EditMeasureTheme.
        val theme = when (measureTypeProvider.measureType) {
            is MeasureType.MedGammaMeasure -> R.style.MedGammaViewDialogTheme
            else -> R.style.EditMeasureTheme
        }

        inflatedView.findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }

        return AlertDialog.Builder(requireContext(), theme)
            .setView(inflatedView)
            .setCancelable(false)
            .create()
    }

    private fun renderMeasure(measure: PointMeasure.MeasureInPoint, measureType: MeasureType) {
        // A missing executor or name is still handed to the format string, as a null argument.
        inflatedView.findViewById<TextView>(R.id.executor_tv).text = getString(
            R.string.executor, measure.executor?.name
        )

        // With no date, the time field keeps its layout text.
        measure.measureDate?.let {
            inflatedView.findViewById<TextView>(R.id.lastEditTime).text =
                getString(R.string.measure_time_caps, timeFormatter.format(it))
        }

        // Each listed type yields three rows: the value, the relative fault, and the absolute
        // fault labelled with its unit. Alpha and beta share one unit string, and any other type
        // fills no rows.
        when (measureType) {

            is MeasureType.MedGammaMeasure -> fillRecycler(listOf(
                getString(R.string.med_gamma_value_field) to measure.valueToString(measureType),
                getString(R.string.fault_relative_field) to measure.medRelativeFaultToString(),
                getString(R.string.fault_abs_field, getString(R.string.med_dimension)) to measure.medAbsFaultToString()
            ))

            is MeasureType.DensityOfFluxBetaParticleMeasure -> fillRecycler(listOf(
                getString(R.string.beta_value_field) to measure.valueToString(measureType),
                getString(R.string.fault_relative_field) to measure.betaRelativeFaultToString(),
                getString(R.string.fault_abs_field, getString(R.string.alpha_beta_dimension)) to measure.betaAbsFaultToString()
            ))

            is MeasureType.DensityOfFluxAlphaParticleMeasure -> fillRecycler(listOf(
                getString(R.string.alpha_value_field) to measure.valueToString(measureType),
                getString(R.string.fault_relative_field) to measure.alphaRelativeFaultToString(),
                getString(R.string.fault_abs_field, getString(R.string.alpha_beta_dimension)) to measure.alphaAbsFaultToString(),
            ))
        }
    }

    /**
     * Null values become empty strings, e.g. (label, null) becomes (label, ""), so the adapter
     * only gets non-null pairs.
     */
    private fun fillRecycler(items: List<Pair<String, String?>>) {
        measureAdapter.replaceData(items.map { (name, value) -> name to (value ?: "") })
    }

    companion object {
        /**
         * The parent scope name goes under "parent_scope_name", or "data module scope" when none
         * is given.
         */
        fun newInstance(parentScope: String? = null): MeasureInPointDialogFragment {
            return MeasureInPointDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(
                        "parent_scope_name",
                        parentScope ?: "data module scope"
                    )
                }
            }
        }
    }
}
