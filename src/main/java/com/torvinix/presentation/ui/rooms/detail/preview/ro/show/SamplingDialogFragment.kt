/*
 * Shows a read-only dialog with the details of a sampling measurement. onCreate injects
 * measureProvider through Toothpick, and this must happen before onCreateDialog reads
 * measureProvider.measure, because the field is lateinit. onCreateDialog inflates the layout and
 * wires a RecyclerView to a CompositeDelegateAdapter of label/value pairs drawn by MeasureAdapter.
 * It fills the list, date and executor texts only when the measure is a SamplingMeasure.
 * newInstance is the factory that puts a parent scope name into the fragment arguments.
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
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.toFullStringWithCommas
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.edit.MeasureAdapter
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter

import java.text.SimpleDateFormat

import javax.inject.Inject

import toothpick.Toothpick

class SamplingDialogFragment : MviBaseDialogFragment<StubView, StubPresenter>() {

    override fun createPresenter(): StubPresenter  = StubPresenter()


    override val layoutRes = R.layout.fragment_sampling_view

    @Inject
    lateinit var measureProvider: MeasureProvider
    /**
     * The inflated view is kept as a field so that renderSampling can reach the date and executor
     * TextViews after onCreateDialog inflates it. It is inflated without a parent because
     * AlertDialog hosts it through setView.
     */
    private lateinit var inflatedView : View

    private lateinit var samplingAdapter: CompositeDelegateAdapter<Pair<String, String>>
    /**
     * Formats measureDate as hours:minutes followed by day.month.year, using the default locale
     * because none is passed.
     */
    private val timeFormatter = SimpleDateFormat("HH:mm dd.MM.yyyy")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Toothpick.inject(this,scope)
    }

    override fun onCreateDialog(
        savedInstanceState: Bundle?
    ): Dialog {
        inflatedView = requireActivity().layoutInflater.inflate(layoutRes, null)

        samplingAdapter = CompositeDelegateAdapter.Companion.Builder<Pair<String, String>>()
            .add(MeasureAdapter())
            .build()

        inflatedView.findViewById<RecyclerView>(R.id.samplingRecycler).layoutManager = LinearLayoutManager(requireContext())
        inflatedView.findViewById<RecyclerView>(R.id.samplingRecycler).adapter = samplingAdapter

        val pointMeasure = measureProvider.measure

        // Any other measure type still opens the dialog, but with an empty list and the date and
        // executor texts as the layout defines them.
        if (pointMeasure is PointMeasure.SamplingMeasure) renderSampling(pointMeasure)
        inflatedView.findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }

        return AlertDialog.Builder(requireContext(), R.style.EditMeasureTheme)
            .setView(inflatedView)
            .setCancelable(false)
            .create()
    }

    private fun renderSampling(samplingMeasure: PointMeasure.SamplingMeasure) {
        // A null sampling code is shown as "-", so the value cell of the first row is never empty.
        val sampleCode = samplingMeasure.samplingCode ?: "-"
        samplingAdapter.replaceData(
            listOf(
                getString(R.string.sample_code_text_not_editable) to sampleCode,
                getString(R.string.pollution_depth_text_not_editable) to samplingMeasure.pollutionDepth.toFullStringWithCommas()
            )
        )
        // Date and executor are both optional, and each text is written only when its value is
        // non-null; otherwise the layout's text stays.
        samplingMeasure.measureDate?.let { date ->
            inflatedView.findViewById<TextView>(R.id.lastEditTime).text = getString(R.string.last_sampling_time, timeFormatter.format(date))
        }
        samplingMeasure.executor?.let { executor ->
            inflatedView.findViewById<TextView>(R.id.executor_tv).text = getString(R.string.executor, executor.name)
        }
    }

    companion object {
        fun newInstance(parentScope: String? = null): SamplingDialogFragment {
            return SamplingDialogFragment().apply {
                arguments = Bundle().apply {
                    // A null parentScope is replaced with a fixed default name, so the stored
                    // argument is never null.
                    putString("parent_scope_name", parentScope ?: "data module scope")
                }
            }
        }
    }
}
