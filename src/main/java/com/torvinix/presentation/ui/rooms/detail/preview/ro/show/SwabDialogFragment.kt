/*
 * Shows a read-only dialog with the details of a swab measurement. Toothpick injects
 * measureProvider in onCreate, which must come before onCreateDialog reads
 * measureProvider.measure. onCreateDialog inflates fragment_swab_view and binds label/value pairs
 * to the swab RecyclerView through MeasureAdapter. It fills them only when the measure is a
 * SwabMeasure, and the cancel button dismisses the dialog. newInstance stores the parent scope
 * name in the arguments.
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
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.edit.MeasureAdapter
import com.torvinix.presentation.utils.DateFormatUtil
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter

import javax.inject.Inject

import toothpick.Toothpick

class SwabDialogFragment : MviBaseDialogFragment<StubView, StubPresenter>() {

    override fun createPresenter(): StubPresenter = StubPresenter()

    override val layoutRes: Int = R.layout.fragment_swab_view

    @Inject
    lateinit var measureProvider: MeasureProvider
    private lateinit var inflatedView: View

    private lateinit var swabAdapter: CompositeDelegateAdapter<Pair<String, String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Toothpick.inject(this,scope)
    }

    override fun onCreateDialog(
        savedInstanceState: Bundle?
    ): Dialog {
        inflatedView = requireActivity().layoutInflater.inflate(layoutRes, null)

        swabAdapter = CompositeDelegateAdapter.Companion.Builder<Pair<String, String>>()
            .add(MeasureAdapter())
            .build()

        inflatedView.findViewById<RecyclerView>(R.id.swabRecycler).layoutManager = LinearLayoutManager(requireContext())
        inflatedView.findViewById<RecyclerView>(R.id.swabRecycler).adapter = swabAdapter

        val pointMeasure = measureProvider.measure

        // For any other measure type, the dialog still opens, but with an empty list and the
        // layout's default date and executor texts.
        if (pointMeasure is PointMeasure.SwabMeasure) renderSwab(pointMeasure)
        inflatedView.findViewById<TextView>(R.id.cancelButton).setOnClickListener { dismiss() }

        return AlertDialog.Builder(requireContext(), R.style.EditMeasureTheme)
            .setView(inflatedView)
            .setCancelable(false)
            .create()
    }

    private fun renderSwab(measure: PointMeasure.SwabMeasure) {
        // swabCode holds the swab type's name and sampleCode holds the measure's swabCode. Each
        // falls back to "-" when null, so both rows always have a value cell.
        val swabCode = measure.swabType?.name ?: "-"
        val sampleCode = measure.swabCode ?: "-"
        swabAdapter.replaceData(
            listOf(
                getString(R.string.stab_type_label_text_not_editable) to swabCode,
                getString(R.string.sample_code_text_not_editable) to sampleCode
            )
        )
        // The date is formatted through DateFormatUtil. The date and executor lines are each
        // written only when non-null, and otherwise keep the layout's text.
        measure.measureDate?.let { date ->
            inflatedView.findViewById<TextView>(R.id.lastEditTime).text = getString(R.string.last_swab_time, DateFormatUtil.format(date))
        }
        measure.executor?.let { executor ->
            inflatedView.findViewById<TextView>(R.id.executor_tv).text = getString(R.string.executor, executor.name)
        }
    }

    companion object {
        fun newInstance(parentScope: String? = null): SwabDialogFragment {
            return SwabDialogFragment().apply {
                arguments = Bundle().apply {
                    // A null parentScope is replaced with a fixed default name, so the argument
                    // under parent_scope_name is never null.
                    putString("parent_scope_name", parentScope ?: "data module scope")
                }
            }
        }
    }
}
