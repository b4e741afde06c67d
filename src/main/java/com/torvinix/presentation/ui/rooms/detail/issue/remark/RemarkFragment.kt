/*
 * Shows a dialog that lists an issue's remarks and edits the selected one, in MVI style. User
 * actions are exposed as Observables that the presenter consumes, and the presenter sends back a
 * RemarkViewState that render applies to the views. Delete, cancel and save first pass through a
 * confirmation dialog, which feeds the matching relay only when the user confirms. Every way of
 * selecting a remark goes through selectionRelay: a list press, the prev/next arrows, and the
 * default pick made in render. The adapter is built in onAttach, the view is inflated in
 * onCreateDialog, and the listeners are wired in onViewCreated.
 */
package com.torvinix.presentation.ui.rooms.detail.issue.remark

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.textChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.issue.remark.Remark
import com.torvinix.domain.entity.rooms.detail.issue.remark.RemarkViewState
import com.torvinix.domain.repository.issues.RemarkRepository
import com.torvinix.data.service.room.issues.RemarkRepositoryImpl
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.setTextIfNotEqualWithSelectionUpdate
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiThrottleFirst
import com.torvinix.presentation.presention.rooms.description.issue.remark.RemarkPresenter
import com.torvinix.presentation.presention.rooms.description.issue.remark.RemarkView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.pressedItems
import io.reactivex.Observable
import toothpick.Scope
import toothpick.config.Module

class RemarkFragment : MviBaseDialogFragment<RemarkView, RemarkPresenter>(), RemarkView {
    override val layoutRes = R.layout.fragment_remark

    override fun createPresenter(): RemarkPresenter {
        return scope.getInstance(RemarkPresenter::class.java)
    }

    /**
     * skipInitialValue drops the text the field already holds at subscription. The filter drops
     * changes made while isRender() is true, which is when render writes text inside withRender,
     * so only typed edits reach the presenter.
     */
    override fun remarkTextChangesIntent(): Observable<String> {
        return inflatedView
            .findViewById<TextInputEditText>(R.id.textRemarkEdit)
            .textChanges()
            .skipInitialValue()
            .filter { !isRender() }
            .map { it.toString() }
    }

    override fun createNewIntent(): Observable<Unit> {
        return inflatedView.findViewById<TextView>(R.id.newRemark).clicks()
    }

    /**
     * These relays never terminate. hide() hands out a plain Observable, so only this fragment can
     * push values. Each relay is fed only from the positive button of showCommentaryDialog.
     */
    private val deleteRelay = PublishRelay.create<Unit>()
    override fun deleteRemark(): Observable<Unit> = deleteRelay.hide()

    private val closeRelay = PublishRelay.create<Unit>()
    override fun closeRemarkIntent(): Observable<Unit> = closeRelay.hide()

    private val saveRelay = PublishRelay.create<Unit>()
    override fun saveRemarkIntent(): Observable<Unit> = saveRelay.hide()

    /**
     * Fed by list presses (onAttach), the arrow buttons (setListeners) and defaultSelect.
     */
    private val selectionRelay = PublishRelay.create<Remark>()

    // Switching to another remark is ignored while the current one is being edited
    override fun selectRemarkIntent(): Observable<Remark> {
        return selectionRelay
            .hide()
            .filter { !remarkEdited }
    }

    /**
     * Assigned in onCreateDialog. Calling render or any intent method before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var inflatedView: View

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        // Binds RemarkRepository to RemarkRepositoryImpl as a singleton, so anything resolved from
        // this scope receives one shared instance.
        scope.installModules(object : Module() {
            init {
                bind(RemarkRepository::class.java).to(RemarkRepositoryImpl::class.java)
                    .singleton()
            }
        })
    }

    /**
     * Mirrors state.showClose. While it is true, selectRemarkIntent drops every selection.
     */
    private var remarkEdited = false

    override fun render(state: RemarkViewState) {
        // Set before defaultSelect runs, so a selection fired later in this same render is
        // filtered against the new state.
        remarkEdited = state.showClose
        inflatedView.findViewById<TextView>(R.id.newRemark).visible = state.editMode
        // While loading, the list and the editor keep their previous contents, but the buttons
        // below are still updated.
        if (!state.loading) {
            renderRemarksList(state)
            renderCurrentRemark(state)
        }
        inflatedView.findViewById<TextView>(R.id.saveButtonRemarks).visible = state.showSave
        inflatedView.findViewById<TextView>(R.id.cancelButtonRemarks).visible = state.showClose
        // Exactly one of cancel and close is visible. When showClose is true, cancel (which asks
        // for confirmation) replaces the plain close button.
        inflatedView.findViewById<TextView>(R.id.closeButtonRemarks).visible = !state.showClose
        defaultSelect(state)
    }

    private fun defaultSelect(state: RemarkViewState) {
        // Example: remarks [A, B] with no current remark emits A synchronously from inside render,
        // unless remarkEdited blocks it. An empty list emits nothing.
        if (state.currentRemarkState == null && state.remarks.isNotEmpty()) {
            selectionRelay.accept(state.remarks.first())
        }
    }

    private fun renderRemarksList(state: RemarkViewState) {
        // A new remark is placed at the top of the list while it is being written. The !! throws
        // if isNew() is true while currentRemarkState is null.
        val remarks = if (state.isNew())
            (listOf(state.currentRemarkState!!) + state.remarks)
        else state.remarks

        inflatedView.findViewById<Group>(R.id.remarksExistsGroup).visible = remarks.isNotEmpty()
        if (remarks.isEmpty()) {
            inflatedView.findViewById<TextView>(R.id.placeHolderRemark).visible = true
            inflatedView.findViewById<TextView>(R.id.placeHolderRemark).setText(
                if (state.editMode)
                    resources.getString(R.string.emptyRemarksListPlaceholderEditModeText)
                else
                    resources.getString(R.string.emptyRemarksListPlaceholderText)
            )
        } else {
            inflatedView.findViewById<TextView>(R.id.placeHolderRemark).visible = false
        }
        // Replaces the data only when its contents differ, so a render with the same list does not
        // reload every row.
        if (!remarksAdapter.dataEquals(remarks)) {
            remarksAdapter.replaceData(remarks)
        }
        // A null current remark maps to "", which matches no row. notifyDataSetChanged redraws the
        // rows because RemarkAdapter reads selectedId through the lambda given in onAttach.
        if (selectedId != (state.currentRemarkState?.id ?: "")) {
            selectedId = state.currentRemarkState?.id ?: ""
            remarksAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Read by the adapter's lambda and by the arrow handlers to find the current position.
     */
    var selectedId: String = ""

    private fun renderCurrentRemark(state: RemarkViewState) {
        if (state.isNew())
            renderCurrentRemarkNew(state)
        else
            renderCurrentRemarkOld(state)
        // Applied after either render path, so it overrides their title and hides the editor and
        // both arrows.
        if (state.notChosenRemark) {
            renderNotChosen()
        }
    }

    private fun renderNotChosen() {
        inflatedView.findViewById<TextView>(R.id.remarkDetailTitle).text =
            getString(R.string.remarkNotChosen)
        inflatedView.findViewById<TextInputLayout>(R.id.textRemarkLayout).visible = false
        inflatedView.findViewById<ImageButton>(R.id.buttonPrevRemark).visibility = View.INVISIBLE
        inflatedView.findViewById<ImageButton>(R.id.buttonNextRemark).visibility = View.INVISIBLE
    }

    private fun renderCurrentRemarkOld(state: RemarkViewState) {
        inflatedView.findViewById<TextInputLayout>(R.id.textRemarkLayout).visible = true
        state.currentRemarkState?.let { currentRemark ->
            inflatedView.findViewById<TextInputEditText>(R.id.textRemarkEdit).isEnabled =
                currentRemark.createdOnDevice && state.editMode
            inflatedView.findViewById<ImageButton>(R.id.deleteRemarkButton).visible = currentRemark.createdOnDevice && state.editMode
            inflatedView.findViewById<TextView>(R.id.remarkDetailTitle).text = getString(R.string.remarkTitleWithDate, currentRemark.dateTime)
            // Wrapped in withRender so remarkTextChangesIntent ignores this programmatic change.
            // Text that already matches is not reset.
            withRender {
                inflatedView.findViewById<TextInputEditText>(R.id.textRemarkEdit)
                    .setTextIfNotEqualWithSelectionUpdate(currentRemark.text)
            }
            // The hint is rebuilt on each render from the current text length, so it follows what
            // the user types.
            inflatedView.findViewById<TextInputLayout>(R.id.textRemarkLayout).hint =
                getString(R.string.hintRemarkTitle, currentRemark.text.length)
            // Arrows are hidden at the ends of the list and whenever showClose is true. Example:
            // with [A, B, C] and A current, prev is invisible and next is visible.
            if (state.getIdOfFirstRemark() != currentRemark.id && !state.showClose) {
                inflatedView.findViewById<ImageButton>(R.id.buttonPrevRemark).visibility = View.VISIBLE
            } else {
                inflatedView.findViewById<ImageButton>(R.id.buttonPrevRemark).visibility = View.INVISIBLE
            }
            if (state.getIdOfLastRemark() != currentRemark.id && !state.showClose) {
                inflatedView.findViewById<ImageButton>(R.id.buttonNextRemark).visibility = View.VISIBLE
            } else {
                inflatedView.findViewById<ImageButton>(R.id.buttonNextRemark).visibility = View.INVISIBLE
            }
        }
    }

    private fun renderCurrentRemarkNew(state: RemarkViewState) {
        // A new remark is always editable, cannot be deleted, and never shows the arrows.
        inflatedView.findViewById<ImageButton>(R.id.deleteRemarkButton).visible = false
        inflatedView.findViewById<TextInputEditText>(R.id.textRemarkEdit).isEnabled = true
        inflatedView.findViewById<TextInputLayout>(R.id.textRemarkLayout).visible = true
        state.currentRemarkState?.let { currentRemark ->
            inflatedView.findViewById<TextView>(R.id.remarkDetailTitle).text = getString(R.string.newRemarkTitle)
            withRender {
                inflatedView.findViewById<TextInputEditText>(R.id.textRemarkEdit)
                    .setTextIfNotEqualWithSelectionUpdate(currentRemark.text)
            }
            inflatedView.findViewById<TextInputLayout>(R.id.textRemarkLayout).hint =
                getString(R.string.hintRemarkTitle, currentRemark.text.length)
            inflatedView.findViewById<ImageButton>(R.id.buttonPrevRemark).visibility = View.INVISIBLE
            inflatedView.findViewById<ImageButton>(R.id.buttonNextRemark).visibility = View.INVISIBLE
        }
    }

    private lateinit var remarksAdapter: CompositeDelegateAdapter<Remark>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // remarksAdapter must already exist at this point; it is built in onAttach, which runs
        // before this method.
        inflatedView = requireActivity().layoutInflater.inflate(layoutRes, null)
        with(inflatedView.findViewById<RecyclerView>(R.id.remarksRecycler)) {
            layoutManager =
                LinearLayoutManager(requireContext())
            adapter = remarksAdapter
        }
        return AlertDialog
            .Builder(requireContext(), R.style.DialogTheme)
            .setView(inflatedView)
            .setCancelable(true)
            .create()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
    }

    private fun setListeners() {
        inflatedView.findViewById<ImageButton>(R.id.buttonPrevRemark).setOnClickListener {
            // Positions are adapter positions and include a prepended new remark. curPos > 0
            // requires a previous item and also rules out a negative result.
            val curPos: Int = remarksAdapter.getItemPosition { it.id == selectedId }
            if (curPos > 0) {
                val nextRemark = remarksAdapter.getItemByPos(curPos - 1)
                nextRemark?.let { selectionRelay.accept(it) }
            }
        }
        inflatedView.findViewById<ImageButton>(R.id.buttonNextRemark).setOnClickListener {
            val curPos: Int = remarksAdapter.getItemPosition { it.id == selectedId }
            // curPos + 1 < itemCount keeps the next index inside the adapter, for example stopping
            // at index 2 of 3.
            if (curPos >= 0 && curPos + 1 < remarksAdapter.itemCount) {
                val nextRemark = remarksAdapter.getItemByPos(curPos + 1)
                nextRemark?.let { selectionRelay.accept(it) }
            }
        }
        // uiThrottleFirst(300L) ignores further taps within 300 ms, so one burst of taps opens
        // only one confirmation.
        inflatedView.findViewById<ImageButton>(R.id.deleteRemarkButton).clicks()
            .uiThrottleFirst(300L)
            .subscribe {
                showCommentaryDialog(getString(R.string.verifyDeleting), deleteRelay)
            }
            .bind()

        inflatedView.findViewById<TextView>(R.id.cancelButtonRemarks).clicks()
            .uiThrottleFirst(300L)
            .subscribe {
                showCommentaryDialog(getString(R.string.verifyCanceling), closeRelay)
            }
            .bind()

        inflatedView.findViewById<TextView>(R.id.closeButtonRemarks).clicks()
            .uiThrottleFirst(300L)
            .subscribe {
                // Closes without confirmation. The allowing-state-loss variant avoids an exception
                // if the state has already been saved.
                dismissAllowingStateLoss()
            }
            .bind()

        inflatedView.findViewById<TextView>(R.id.saveButtonRemarks).clicks()
            .uiThrottleFirst(300L)
            .subscribe {
                showCommentaryDialog(getString(R.string.verifySaving), saveRelay)
            }
            .bind()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Built here because onCreateDialog attaches it to the RecyclerView. The lambda reads
        // selectedId each time it runs rather than capturing one value.
        remarksAdapter = CompositeDelegateAdapter.Companion.Builder<Remark>()
            .add(RemarkAdapter { selectedId })
            .build()
        // Pressed rows go into selectionRelay and are subject to the same remarkEdited filter as
        // every other selection.
        remarksAdapter
            .actions
            .pressedItems<Remark>()
            .subscribe { selectionRelay.accept(it) }
            .bind()
    }

    /**
     * Because setCancelable(false) is set, only the two buttons close the dialog. The relay emits
     * only on confirm, and the negative button does nothing.
     */
    private fun showCommentaryDialog(message: String, agreementRelay: PublishRelay<Unit>) {
        android.app.AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.agreementDialogTitle))
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.confirm)) { _, _ ->
                agreementRelay.accept(Unit)
            }
            .setNegativeButton(getString(R.string.cancelDialogButton)) { _, _ -> }
            .create()
            .show()
    }

    companion object {
        /**
         * A null parentScope falls back to the fixed name "data module scope", stored in the
         * arguments under "parent_scope_name".
         */
        fun newInstance(parentScope: String? = null): RemarkFragment {
            val args = Bundle().apply {
                putString(
                    "parent_scope_name",
                    parentScope ?: "data module scope"
                )
            }
            val fragment = RemarkFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
