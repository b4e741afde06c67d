/*
 * Shows a point's nuclide vector read-only in a dialog. onCreate injects the providers through
 * Toothpick, and DialogFragment calls onCreateDialog after that. onCreateDialog inflates the
 * layout, attaches the nuclide list adapter and renders the value in measureProvider.nucluid.
 * renderMeasure sets the executor and title texts, fills the list from the vector's items and
 * shows the sum of their percentages, falling back to "0" when there are none.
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
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.toStringWithCommas
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import java.text.SimpleDateFormat
import javax.inject.Inject
import toothpick.Toothpick

class NucluidVectorDialogFragment : MviBaseDialogFragment<StubView, StubPresenter>() {

    override val layoutRes: Int = R.layout.fragment_nucluid_view

    private val timeFormatter = SimpleDateFormat("HH:mm dd.MM.yyyy")

    override fun createPresenter(): StubPresenter = StubPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateDialog reads measureProvider; otherwise the lateinit fields are
        // still unset.
        Toothpick.inject(this, scope)
    }

    private lateinit var inflatedView: View

    @Inject
    lateinit var measureProvider: MeasureProvider

    @Inject
    lateinit var measureTypeProvider: MeasureTypeProvider

    private lateinit var nucluidVectorListAdapter: CompositeDelegateAdapter<VectorNucluidItem>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        // No parent, because the AlertDialog hosts the view through setView; renderMeasure later
        // finds its text views through this field.
        inflatedView = inflater.inflate(layoutRes, null)

        nucluidVectorListAdapter = CompositeDelegateAdapter.Companion.Builder<VectorNucluidItem>()
            .add(NucluidVectorViewAdapter())
            .build()

        inflatedView.findViewById<RecyclerView>(R.id.nucluidRecycler).layoutManager =
            LinearLayoutManager(requireContext())

        inflatedView.findViewById<RecyclerView>(R.id.nucluidRecycler).adapter =
            nucluidVectorListAdapter

        // Reads the provider's nucluid slot, not measure; any other value leaves the list empty
        // and the texts as the layout defines them.
        val v = measureProvider.nucluid

        if (v is PointMeasure.MeasureInPoint) {
            renderMeasure(v)
        }

        // The theme is fixed and does not depend on the measure type.
        val theme = R.style.NucluidTheme

        inflatedView.findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }

        return AlertDialog.Builder(requireContext(), theme)
            .setView(inflatedView)
            .setCancelable(false)
            .create()
    }

    private fun renderMeasure(measure: PointMeasure.MeasureInPoint) {
        // A missing executor or name is still passed to the format string, as a null argument.
        inflatedView.findViewById<TextView>(R.id.executor_tv).text = getString(
            R.string.executor, measure.executor?.name
        )

        measure.measureDate?.let {
            // The measure time goes into the title string rather than a separate time label.
            inflatedView.findViewById<TextView>(R.id.lastEditTime).text =
                getString(R.string.nucluid_vector_title, timeFormatter.format(it))
        }

        // With no vector, the list is never filled. The total is the plain sum of every item's
        // nucluidPercentage (e.g. 30 and 70 give 100), formatted by toStringWithCommas.
        measure.nucluidVector?.let {
            fillRecycler(it.items)
            inflatedView.findViewById<TextView>(R.id.contributionPercentage).text =
                getString(
                    R.string.total_contribution_text,
                    it.items.sumOf { item ->
                        item.nucluidPercentage
                    }.toStringWithCommas()
                )
        }

        // No nuclides: the total contribution is shown as a plain zero
        if (measure.nucluidVector?.items.isNullOrEmpty()) {
            // Overwrites the sum written above and also covers a null vector, where that block
            // never ran.
            inflatedView.findViewById<TextView>(R.id.contributionPercentage).text =
                getString(R.string.total_contribution_text, "0")
        }
    }

    private fun fillRecycler(items: List<VectorNucluidItem>) {
        // Replaces the whole list with the items in the order given.
        nucluidVectorListAdapter.replaceData(items)
    }

    companion object {
        /**
         * Stores the parent scope name under "parent_scope_name", falling back to "data module
         * scope" when null.
         */
        fun newInstance(parentScope: String? = null): NucluidVectorDialogFragment {
            return NucluidVectorDialogFragment().apply {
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
