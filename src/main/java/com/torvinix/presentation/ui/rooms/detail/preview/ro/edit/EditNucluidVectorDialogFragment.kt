/*
 * A dialog for building a list of nucluids with contribution percentages: the user searches the
 * nucluids not yet added, picks one, adds it, edits or removes added rows, then saves or cancels.
 * Each user action is exposed as an Observable intent for the presenter, and the presenter's
 * EditNucluidViewState comes back through render, which updates the text, lists and buttons.
 * onCreateDialog must run first, because it inflates the view and builds both adapters that every
 * intent and render call reads. Search and percentage events that arrive while isRender() is true
 * are dropped.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.edit

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.widget.queryTextChanges
import com.jakewharton.rxbinding3.view.clicks
import com.torvinix.data.extension.defaultIfEmpty
import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid.EditNucluidViewState
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.toStringWithCommas
import com.torvinix.presentation.presention.roomReview.point.ro.edit.EditNucluidVectorPresenter
import com.torvinix.presentation.presention.roomReview.point.ro.edit.EditNucluidVectorView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.NucluidListAdapter
import com.torvinix.presentation.ui.rooms.detail.preview.ro.VectorNucluidAdapter
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.deletedItems
import com.torvinix.presentation.utils.delegate.pressedItems

import com.torvinix.data.service.preview.ro.EditNucluidRepositoryImpl
import com.torvinix.domain.repository.EditNucluidRepository

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import toothpick.Scope
import toothpick.config.Module

/**
 * Implements the view side of the presenter contract, so the presenter both reads its intents and
 * pushes state into render.
 */
class EditNucluidVectorDialogFragment :
    MviBaseDialogFragment<EditNucluidVectorView, EditNucluidVectorPresenter>(),
    EditNucluidVectorView {

    /**
     * Assigned in onCreateDialog. Every widget lookup goes through it, so touching it earlier
     * throws because it is lateinit.
     */
    lateinit var inflatedView: View

    private lateinit var nucluidListAdapter: CompositeDelegateAdapter<Nucluid>
    private lateinit var nucluidVectorListAdapter: CompositeDelegateAdapter<VectorNucluidItem>

    override val layoutRes = R.layout.fragment_add_nucluid_vector

    /**
     * Read through a lambda by NucluidListAdapter, so rows see the latest value after each render.
     * While it is empty, the add button stays disabled.
     */
    private var selectedNucluidId = ""

    /**
     * Binds the repository as a singleton in this dialog's scope, so the presenter taken from the
     * same scope in createPresenter receives EditNucluidRepositoryImpl.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(
            object : Module() {
                init {
                    bind(EditNucluidRepository::class.java).to(EditNucluidRepositoryImpl::class.java)
                        .singleton()
                }
            }
        )
    }

    override fun createPresenter(): EditNucluidVectorPresenter {
        return scope.getInstance(EditNucluidVectorPresenter::class.java)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val layoutInflater = requireActivity().layoutInflater

        // Inflated with no parent, because AlertDialog.Builder.setView attaches it later.
        inflatedView = layoutInflater.inflate(layoutRes, null)

        initRecyclers()

        // Hides the soft keyboard as soon as the search field loses focus.
        inflatedView.findViewById<SearchView>(R.id.searchView)
            .setOnQueryTextFocusChangeListener { view, isFocus ->
                if (!isFocus) {
                    ContextCompat.getSystemService(
                        requireContext(),
                        InputMethodManager::class.java
                    )?.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }

        // A touch on the container clears the search focus and moves focus to the container. It
        // returns the result of requestFocus, so a successful request consumes the touch. The
        // container's focus also feeds the VectorNucluidAdapter predicate.
        inflatedView.findViewById<ConstraintLayout>(R.id.fragment_container)
            .setOnTouchListener { view, motionEvent ->
                inflatedView.findViewById<SearchView>(R.id.searchView).clearFocus()
                view.requestFocus()
            }

        inflatedView.findViewById<RecyclerView>(R.id.nucluidVectorList)
            .setOnTouchListener { view, motionEvent ->
                inflatedView.findViewById<SearchView>(R.id.searchView).clearFocus()
                inflatedView.findViewById<RecyclerView>(R.id.nucluidVectorList).clearFocus()
                // Returning false leaves the touch to the RecyclerView, so scrolling and row
                // clicks keep working.
                false
            }

        inflatedView.findViewById<RecyclerView>(R.id.nucluidList)
            .setOnTouchListener { view, motionEvent ->
                inflatedView.findViewById<SearchView>(R.id.searchView).clearFocus()
                false
            }

        val builder = AlertDialog.Builder(requireContext(), R.style.DialogTheme)
        // Back presses and outside taps don't close the dialog. It closes from render once
        // state.completed is true.
        builder.setView(inflatedView).setCancelable(false)

        return builder.create()
    }


    override fun selectNucluidIntent(): Observable<Nucluid> {
        return nucluidListAdapter.actions
            .pressedItems()
    }

    override fun deleteNucluidIntent(): Observable<VectorNucluidItem> {
        return nucluidVectorListAdapter.actions
            .pressedItems()
    }

    /**
     * Takes the vector adapter's deletedItems stream, skips events raised during rendering, and
     * delivers them on the main thread.
     */
    override fun nucluidContributionPercentChangeIntent(): Observable<VectorNucluidItem> {
        return nucluidVectorListAdapter.actions
            .deletedItems()
            .filter { this.isRender().not() }
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun addNucluidIntent(): Observable<Unit> {
        return inflatedView.findViewById<TextView>(R.id.addElementButton).clicks()
    }

    override fun cancelIntent(): Observable<Unit> {
        return inflatedView.findViewById<TextView>(R.id.cancelButton).clicks()
    }

    override fun saveIntent(): Observable<Unit> {
        return inflatedView.findViewById<TextView>(R.id.saveButton).clicks()
    }

    /**
     * Query changes caused by renderSearch's setQuery are dropped while rendering; user typing is
     * mapped from CharSequence to String.
     */
    override fun searchIntent(): Observable<String> {
        return inflatedView.findViewById<SearchView>(R.id.searchView)
            .queryTextChanges()
            .filter { this.isRender().not() }
            .map { it.toString() }
    }

    private fun initRecyclers() {
        nucluidVectorListAdapter = CompositeDelegateAdapter.Companion.Builder<VectorNucluidItem>()
            // True when exactly one of the vector list and the container holds focus
            .add(VectorNucluidAdapter {
                // Worked cases: list focused and container not gives true; both focused gives
                // false; neither focused gives false.
                inflatedView.findViewById<RecyclerView>(R.id.nucluidVectorList).hasFocus()
                        && !inflatedView.findViewById<ConstraintLayout>(R.id.fragment_container).hasFocus()
                        ||
                        !inflatedView.findViewById<RecyclerView>(R.id.nucluidVectorList).hasFocus()
                        && inflatedView.findViewById<ConstraintLayout>(R.id.fragment_container).hasFocus()
            })
            .build()

        inflatedView.findViewById<RecyclerView>(R.id.nucluidVectorList).run {
            layoutManager = LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.VERTICAL, false
            )
            adapter = nucluidVectorListAdapter
        }

        nucluidListAdapter = CompositeDelegateAdapter.Companion.Builder<Nucluid>()
            .add(NucluidListAdapter({ selectedNucluidId }) {
                inflatedView.findViewById<SearchView>(R.id.searchView).clearFocus()
                inflatedView.findViewById<RecyclerView>(R.id.nucluidVectorList).clearFocus()
                inflatedView.findViewById<ConstraintLayout>(R.id.fragment_container).clearFocus()
            })
            .build()

        inflatedView.findViewById<RecyclerView>(R.id.nucluidList).run {
            layoutManager = LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.VERTICAL, false
            )
            adapter = nucluidListAdapter
        }

    }

    /**
     * Order matters: selectedNucluidId is updated before renderSaveButton, which reads it to
     * enable or disable the add button.
     */
    override fun render(state: EditNucluidViewState) = withRender {

        renderTotalContribution(state)

        renderSearch(state)

        nucluidListAdapter.replaceData(state.filteredNotAddedNucluids)
        // The added list is replaced only when its data differs, so rows already matching the
        // state are not rebuilt on every render.
        if (nucluidVectorListAdapter.dataEquals(state.addedNucluid).not()) {
            nucluidVectorListAdapter.replaceData(state.addedNucluid)
        }

        selectedNucluidId = state.selectedNucluid?.id.defaultIfEmpty()

        // Allows state loss so dismissal still succeeds after the fragment's state has been saved.
        // The rest of render still runs afterwards.
        if (state.completed) {
            dismissAllowingStateLoss()
        }

        renderSaveButton(state)

        state.executor?.let { executor ->
            inflatedView.findViewById<TextView>(R.id.executor_tv).text = getString(
                R.string.executor,
                executor.name
            )
        }
    }

    private fun renderSearch(state: EditNucluidViewState) {
        // Skips setQuery when the text already matches, so the field doesn't resubmit the same
        // query. The true argument submits the query.
        if (inflatedView.findViewById<SearchView>(R.id.searchView).query.toString() != state.query) {
            inflatedView.findViewById<SearchView>(R.id.searchView).setQuery(state.query, true)
        }
    }

    private fun renderTotalContribution(state: EditNucluidViewState) {
        inflatedView.findViewById<TextView>(R.id.totalContribution).text = resources.getString(
            R.string.total_contribution_text,
            state.sumOfContribution.toStringWithCommas()
        )

        // Red marks a total that exceeds the limit; otherwise the text is black.
        val color = if (state.sumOfContributionExceeds) {
            Color.RED
        } else {
            Color.BLACK
        }

        inflatedView.findViewById<TextView>(R.id.totalContribution).setTextColor(color)
    }

    private fun renderSaveButton(state: EditNucluidViewState) {
        // Save needs three things: a total within the limit, a change from the start, and every
        // added item above zero percent. For example, rows at 40 and 0 keep Save disabled until
        // the second row is set.
        inflatedView.findViewById<TextView>(R.id.saveButton).isEnabled =
            state.sumOfContributionExceeds.not() && state.changed &&
                    state.addedNucluid.all { it.nucluidPercentage.toDouble() != 0.0 }

        // Adding needs at least one candidate in the filtered list and a chosen nucluid.
        inflatedView.findViewById<TextView>(R.id.addElementButton).isEnabled =
            state.filteredNotAddedNucluids.isNotEmpty() && selectedNucluidId.isNotEmpty()
    }


    companion object {
        /**
         * Stores the parent scope name under "parent_scope_name". A null argument falls back to
         * "data module scope".
         */
        fun newInstance(parentScope: String? = null) =
            EditNucluidVectorDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("parent_scope_name", parentScope ?: "data module scope")
                }
            }
    }
}
