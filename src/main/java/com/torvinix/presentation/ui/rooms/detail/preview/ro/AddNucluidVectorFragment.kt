/*
 * A non-cancellable dialog where the user picks Nucluid entries from a searchable list, adds them
 * to a vector list with contribution percentages, and saves or cancels. User actions leave as
 * intent Observables built from view clicks, search text and the two list adapters' action
 * streams; the presenter answers through render() with an AddNucluidViewState. onCreateDialog must
 * run first, because it inflates the layout and builds the adapters that every intent method
 * reads. render() redraws from the state and closes the dialog once the state reports it
 * completed.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.queryTextChanges
import com.torvinix.data.extension.defaultIfEmpty
import com.torvinix.data.service.preview.ro.AddNucluidRepositoryImpl
import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid.AddNucluidViewState
import com.torvinix.domain.repository.AddNucluidRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.toStringWithCommas
import com.torvinix.presentation.presention.roomReview.point.ro.AddNucluidVectorPresenter
import com.torvinix.presentation.presention.roomReview.point.ro.AddNucluidVectorView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.deletedItems
import com.torvinix.presentation.utils.delegate.pressedItems
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_add_nucluid_vector.view.*
import toothpick.Scope
import toothpick.config.Module

class AddNucluidVectorFragment : MviBaseDialogFragment<AddNucluidVectorView, AddNucluidVectorPresenter>(),
    AddNucluidVectorView {

    companion object {
        /**
         * A null parentScope falls back to the fixed scope name, so the argument is always present
         * in the bundle.
         */
        fun newInstance(parentScope: String? = null) = AddNucluidVectorFragment().apply {
            arguments = Bundle().apply {
                putString("parent_scope_name", parentScope ?: "data module scope")
            }
        }
    }

    private lateinit var nucluidVectorListAdapter: CompositeDelegateAdapter<VectorNucluidItem>
    private lateinit var nucluidListAdapter: CompositeDelegateAdapter<Nucluid>
    lateinit var inflatedView: View

    override val layoutRes: Int = R.layout.fragment_add_nucluid_vector

    /**
     * Starts empty, which keeps addElementButton disabled until a render supplies a selected
     * Nucluid.
     */
    private var selectedNucluidId = ""

    override fun createPresenter(): AddNucluidVectorPresenter {
        return scope.getInstance(AddNucluidVectorPresenter::class.java)
    }

    /**
     * The base modules are installed first; the repository binding is then added as a singleton
     * inside this fragment's scope, so the presenter created from that scope gets
     * AddNucluidRepositoryImpl.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(
            object : Module() {
                init {

                    bind(AddNucluidRepository::class.java).to(AddNucluidRepositoryImpl::class.java).singleton()
                }
            }
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The parent is null because the AlertDialog supplies the container; inflatedView has to
        // be assigned before initRecyclers and all intent methods, which read it.
        inflatedView = requireActivity().layoutInflater.inflate(layoutRes, null)
        initRecyclers()

        // Hides the soft keyboard whenever the search field loses focus, including the clearFocus
        // calls made by the touch listeners below.
        inflatedView.searchView.setOnQueryTextFocusChangeListener { view, b ->
            if (!b) {
                val imm =
                    ContextCompat.getSystemService(
                        requireContext(),
                        InputMethodManager::class.java
                    )
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
        // Returns the result of requestFocus, so a touch on the container is consumed only when
        // the container actually takes focus away from the search field.
        inflatedView.fragment_container.setOnTouchListener { v, event ->
            inflatedView.searchView.clearFocus()
            v.requestFocus()
        }
        // Both list listeners return false so the RecyclerViews still handle their own scrolling
        // and item touches after focus is cleared.
        inflatedView.nucluidVectorList.setOnTouchListener { view, event ->
            inflatedView.searchView.clearFocus()
            inflatedView.nucluidVectorList.clearFocus()
            false
        }
        inflatedView.nucluidList.setOnTouchListener { view, event ->
            inflatedView.searchView.clearFocus()
            false
        }
        // setCancelable(false) blocks back-press and outside-touch dismissal; the dialog closes
        // only through dismissAllowingStateLoss in render.
        return AlertDialog.Builder(requireContext(), R.style.DialogTheme)
            .setView(inflatedView)
            .setCancelable(false)
            .create()
    }

    override fun selectNucluidIntent(): Observable<Nucluid> {
        return (nucluidListAdapter.actions
            .pressedItems())
    }

    override fun deleteNucluidIntent(): Observable<VectorNucluidItem> {
        return (nucluidVectorListAdapter.actions
            .pressedItems())
    }

    override fun nucluidContributionPercentChangeIntent(): Observable<VectorNucluidItem> {
        // Drops events emitted while a render is running and delivers the rest on the main thread.
        return nucluidVectorListAdapter.actions
            .deletedItems()
            .filter { !isRender() }
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun addNucluidIntent(): Observable<Unit> {
        return inflatedView.addElementButton.clicks()
    }

    override fun cancelIntent(): Observable<Unit> {
        return inflatedView.cancelButton.clicks()
    }

    override fun saveIntent(): Observable<Unit> {
        return inflatedView.saveButton.clicks()
    }

    /**
     * Filtering on isRender() keeps the setQuery call in renderSearch from being reported back as
     * a new user query.
     */
    override fun searchIntent(): Observable<String> = inflatedView.searchView.queryTextChanges()
        .filter { !isRender() }
        .map { it.toString() }

    private fun initRecyclers() {
        nucluidVectorListAdapter = CompositeDelegateAdapter.Companion.Builder<VectorNucluidItem>()
            .add(
                VectorNucluidAdapter {
                    // true when exactly one of the list and the container holds focus
                    (inflatedView.nucluidVectorList.hasFocus() && !inflatedView.fragment_container.hasFocus())
                            ||
                            (!inflatedView.nucluidVectorList.hasFocus() && inflatedView.fragment_container.hasFocus())
                }
            )
            .build()

        inflatedView.nucluidVectorList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        inflatedView.nucluidVectorList.adapter = nucluidVectorListAdapter

        nucluidListAdapter = CompositeDelegateAdapter.Companion.Builder<Nucluid>()
            .add(NucluidListAdapter(
                {
                    selectedNucluidId
                },
                {
                    // Clears focus from the search field, the vector list and the container so
                    // that no view keeps the keyboard or an edit active when this callback fires.
                    inflatedView.searchView.clearFocus()
                    inflatedView.nucluidVectorList.clearFocus()
                    inflatedView.fragment_container.clearFocus()
                }))
            .build()

        inflatedView.nucluidList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        inflatedView.nucluidList.adapter = nucluidListAdapter
    }

    override fun render(state: AddNucluidViewState) {
        withRender {
            renderTotalContribution(state)
            renderSearch(state)
            nucluidListAdapter.replaceData(state.filteredNotAddedNucluids)
            // The vector list is replaced only when its contents differ from the state, so
            // identical states do not rebind its rows.
            if (!nucluidVectorListAdapter.dataEquals(state.addedNucluid))
                nucluidVectorListAdapter.replaceData(state.addedNucluid)
            // Set before renderSaveButton, which reads it to enable addElementButton.
            selectedNucluidId = state.selectedNucluid?.id.defaultIfEmpty()
            if (state.completed) {
                dismissAllowingStateLoss()
            }
            renderSaveButton(state)
        }
    }

    private fun renderSearch(state: AddNucluidViewState) {
        // Comparing first avoids resetting the query text and resubmitting it on every render;
        // setQuery with submit true is only issued when the state's query differs.
        if (inflatedView.searchView.query.toString() != state.query) {
            inflatedView.searchView.setQuery(state.query, true)
        }
    }

    private fun renderTotalContribution(state: AddNucluidViewState) {
        // The formatted sum is inserted into the total_contribution_text string and shown in red
        // whenever the state reports that the sum is exceeded.
        inflatedView.totalContribution.text = resources.getString(R.string.total_contribution_text, state.sumOfContribution.toStringWithCommas())
        inflatedView.totalContribution.setTextColor(if (state.sumOfContributionExceeds) Color.RED else Color.BLACK)
    }

    private fun renderSaveButton(state: AddNucluidViewState) {
        // Save needs the sum within limit, a changed state and no added item at 0 percent; for
        // example, items at 40 and 0 leave it disabled. An empty added list passes the all()
        // check.
        inflatedView.saveButton.isEnabled = if (state.sumOfContributionExceeds.not() && state.changed) state.addedNucluid.all { it.nucluidPercentage.toDouble() != 0.0 } else false
        // Adding needs at least one candidate left in the filtered list and a non-empty selected
        // id.
        inflatedView.addElementButton.isEnabled = state.filteredNotAddedNucluids.isNotEmpty() && (selectedNucluidId.length > 0)
    }
}
