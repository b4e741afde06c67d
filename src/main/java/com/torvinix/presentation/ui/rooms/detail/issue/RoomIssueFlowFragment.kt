/*
 * Hosts a room's issue screen. It renders IssueFlowViewState from IssueFlowPresenter, places an
 * issue list and an issue detail child fragment, and opens the remark and close-confirmation
 * dialogs. User actions reach the presenter as Observables: completeButton clicks, remark-dialog
 * dismissals and agreement to close, with the last two pushed through private relays. Each render
 * stores state.hasChanges in needToAprooveToClose, which onBackPressed later reads to decide
 * whether to ask before closing. installModules binds objects into the scope, including two named
 * LoadingNotifier instances built over this fragment's own relays, so code resolving them from
 * that scope shares the same instances.
 */
package com.torvinix.presentation.ui.rooms.detail.issue

import android.app.AlertDialog
import android.os.Bundle
import android.view.View

import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.room.IssueExistsAction
import com.torvinix.data.service.room.issues.IssueFlowRepositoryImpl
import com.torvinix.data.toothpick.qualifier.DetailsLoading
import com.torvinix.data.toothpick.qualifier.IssuesExistenceQualifier
import com.torvinix.data.toothpick.qualifier.ListLoading
import com.torvinix.data.toothpick.qualifier.PreoTaskStatusQualifier
import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.entity.rooms.detail.issue.IssueAction
import com.torvinix.domain.entity.rooms.detail.issue.IssueFlowViewState
import com.torvinix.domain.entity.rooms.detail.issue.IssueFragmentType
import com.torvinix.domain.entity.rooms.detail.issue.ScrollToEvent
import com.torvinix.domain.repository.issues.IssueFlowRepository
import com.torvinix.domain.repository.issues.PreoTaskStatus
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.bindNewsWithName
import com.torvinix.presentation.extension.rxOnClickListener
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.rooms.description.issue.flow.IssueFlowPresenter
import com.torvinix.presentation.presention.rooms.description.issue.flow.IssueFlowView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.rooms.detail.cce.CloseDialogFragment
import com.torvinix.presentation.ui.rooms.detail.issue.detailed.IssueDetailedFragment
import com.torvinix.presentation.ui.rooms.detail.issue.list.IssueListFragment
import com.torvinix.presentation.ui.rooms.detail.issue.remark.RemarkFragment

import io.reactivex.Observable

import kotlinx.android.synthetic.main.fragment_flow_room_issue.view.*

import toothpick.Scope
import toothpick.config.Module

class RoomIssueFlowFragment :
    MviBaseFragment<IssueFlowView, IssueFlowPresenter>(), IssueFlowView {
    /**
     * Fed by the remark dialog's dismiss callback and read by the presenter through
     * dialogClossedIntent.
     */
    private val dialogCloseRelay = PublishRelay.create<Unit>()
    /**
     * Fed only by the positive button of the close-confirmation AlertDialog and exposed through
     * closeAgreementIntent.
     */
    private val closeAndChangePreoStatusRelay = PublishRelay.create<Unit>()
    /**
     * Starts true, so a back press before the first render asks for confirmation; each render
     * overwrites it with state.hasChanges.
     */
    private var needToAprooveToClose = true
    /**
     * Owned here, but other code reaches it only through the LoadingNotifier bound under the
     * DetailsLoading name in installModules.
     */
    private val detailsLoadingRelay =
        PublishRelay.create<Pair<Boolean, IssueFragmentType>>()
    /**
     * Like detailsLoadingRelay, but wrapped by the LoadingNotifier bound under the ListLoading
     * name.
     */
    private val listLoadingRelay =
        PublishRelay.create<Pair<Boolean, IssueFragmentType>>()


    override fun createPresenter(): IssueFlowPresenter {
        return scope.getInstance(IssueFlowPresenter::class.java)
    }

    /**
     * hide() returns a view of the relay, so subscribers can observe dismissals but cannot push
     * into the relay themselves.
     */
    override fun dialogClossedIntent(): Observable<Unit> {
        return dialogCloseRelay.hide()
    }

    override fun closeAgreementIntent(): Observable<Unit> {
        return closeAndChangePreoStatusRelay.hide()
    }


    override val layoutRes: Int get() {
        return R.layout.fragment_flow_room_issue
    }


    /**
     * Applies the whole state on every call; the closed check runs last, after all views and
     * needToAprooveToClose have been updated from the same state.
     */
    override fun render(state: IssueFlowViewState) {
        setupVisibility(state.issuesExist)
        // Runs again on every render, so the close button's click handler works with the
        // issueExecution of the latest state.
        setupBackButton(state.issueExecution)
        renderRoomPanel(state)
        // INVISIBLE rather than GONE keeps the badge's space in the layout; with remarksCount 0
        // the badge is hidden, though its text is still set to "0" below.
        requireView().remarkCount
            .setVisibility(
                if (state.remarksCount > 0)
                    View.VISIBLE
                else
                    View.INVISIBLE
            )
        requireView().remarkCount
            .setText(state.remarksCount.toString())
        // The label depends only on preoStatus: COMPLETED shows continue_survey_text, and any
        // other status shows complete_task_text.
        requireView().completeButton.text = if (state.preoStatus == PreoTaskStatus.COMPLETED)
            getString(R.string.continue_survey_text) else
            getString(R.string.complete_task_text)
        val preoTaskGroup = requireView().preoTaskGroup
        preoTaskGroup.visible = state.editMode
        // The latest state's hasChanges decides whether onBackPressed shows the close confirmation
        // or lets the back press through.
        needToAprooveToClose = state.hasChanges
        // A state with closed set leaves the screen through the activity's back handling.
        if (state.closed) {
            requireActivity().onBackPressed()
        }
    }


    /**
     * true means issues exist, so the empty hint and its logo are both hidden; false shows both.
     */
    private fun setupVisibility(visible: Boolean) {
        val doesNotHaveIssuesHint = requireView().doesNotHaveIssuesHint
        doesNotHaveIssuesHint.visible = !visible
        val logoImageIssuesFragment = requireView().logoImageIssuesFragment
        logoImageIssuesFragment.visible = !visible
    }


    private fun renderRoomPanel(state: IssueFlowViewState) {
        val room = state.room
        requireView().nameTitleRoom.text = room.name
        // editMode takes priority over isTaskExecuting: a state with both set to true still shows
        // you_can_edit_issues_text.
        requireView().titleDescription.text = if (state.editMode) {
            getString(R.string.you_can_edit_issues_text)
        } else if (state.isTaskExecuting) {
            resources.getString(
                R.string.description_help_title_with_execution
            )
        } else {
            resources.getString(R.string.description_help_title)
        }
        requireView().categoryDetailsTitleRoom.text =
            getString(R.string.category_room, room.categoryName)
        requireView().numberDetailsTitleRoom.text =
            getString(R.string.number_room_title, room.number)
    }


    /**
     * requireView() throws when no view exists, so this must be called after the layout is
     * created.
     */
    override fun changePreoStatus(): Observable<Unit> {
        return requireView().completeButton
            .clicks()
            .uiDebounce(100L)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupFragments skips all work when the child fragments are already present, so calling
        // it on every view creation does not duplicate them.
        setupFragments()
        requireView().remarksButton
            .setOnClickListener {
                openRemarksFragment()
            }
    }


    /**
     * The tag lookup stops a second remark dialog from opening while one is already attached to
     * the activity's fragment manager.
     */
    private fun openRemarksFragment() {
        val remarksDialogFragment =
            requireActivity().supportFragmentManager.findFragmentByTag(
                "add_nucluid_dialog"
            )
        if (remarksDialogFragment == null) {
            val remarkFragment =
                RemarkFragment.newInstance(scope.name.toString())
            // Dismissing the remark dialog emits into dialogCloseRelay, which the presenter
            // observes through dialogClossedIntent.
            remarkFragment.setDismissCallBack {
                dialogCloseRelay.accept(Unit)
            }
            remarkFragment.show(
                requireActivity().supportFragmentManager,
                "add_nucluid_dialog"
            )
            // show() only schedules the transaction; running it now attaches the dialog at once,
            // so a quick second tap finds it by tag and does not open a duplicate.
            requireActivity().supportFragmentManager.executePendingTransactions()
        }
    }


    /**
     * An empty issue execution closes the screen straight away; otherwise the user must confirm in
     * CloseDialogFragment, which receives the issue name.
     */
    private fun setupBackButton(issue: IssueExecutionShort) {
        requireView().closeButtonRoom.rxOnClickListener(100L) {
            if (issue.isEmpty()) {
                requireActivity().onBackPressed()
            } else {
                renderConfirmationDialog(
                    issue.name
                )
            }
        }.bind()
    }


    /**
     * Shown from onBackPressed. Only the positive button emits into closeAndChangePreoStatusRelay;
     * the negative button just dismisses the dialog without emitting.
     */
    private fun renderCloseConfirmationDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.preo_wasnt_closed_dialog_title))
            .setMessage(
                getString(R.string.preo_close_dialog_description)
            )
            .setPositiveButton(R.string.close_room_text) { _, _ ->
                closeAndChangePreoStatusRelay.accept(Unit)
            }
            .setNegativeButton(
                R.string.cancel_text_preo_survey
            ) { _, _ ->

            }
            .create()
            .show()
    }


    /**
     * Uses the same tag guard and immediate transaction execution as openRemarksFragment, keyed by
     * CLOSE_DIALOG_TAG.
     */
    fun renderConfirmationDialog(issueName: String) {
        val dialogFragment =
            requireActivity().supportFragmentManager.findFragmentByTag(
                CLOSE_DIALOG_TAG
            )
        if (dialogFragment == null) {
            val dialog = CloseDialogFragment.newInstance(issueName)
            dialog
                .response()
                .subscribe {
                    // Only a true response leaves the screen; a false response keeps it open.
                    if (it) {
                        requireActivity().onBackPressed()
                    }
                }
                .bind()
            dialog.show(requireActivity().supportFragmentManager, CLOSE_DIALOG_TAG)
            requireActivity().supportFragmentManager.executePendingTransactions()
        }
    }


    /**
     * Both lookups use childFragmentManager, so children restored along with this fragment are
     * found by tag and are not added again.
     */
    private fun setupFragments() {
        val listFragment = childFragmentManager
            ?.findFragmentByTag(
                ISSUE_LIST_FRAGMENT_TAG
            )
        val detailedFragment = childFragmentManager
            ?.findFragmentByTag(
                ISSUE_DETAILED_FRAGMENT_TAG
            )
        // Children are added only when neither tag is found; if just one of them exists, nothing
        // is added.
        if (listFragment == null && detailedFragment == null) {
            val listRoomTasksFragment = IssueListFragment()
            val detailedTaskFragment = IssueDetailedFragment()
            listRoomTasksFragment.setParentScopeOwner(this)
            detailedTaskFragment.setParentScopeOwner(this)
            // Both replaces go into one transaction, so the list and the detail fragment are
            // attached together.
            childFragmentManager
                .beginTransaction()
                .replace(
                    R.id.roomTaskListDetailedFragmentContainer,
                    listRoomTasksFragment,
                    ISSUE_LIST_FRAGMENT_TAG
                )
                .replace(
                    R.id.taskDetailedContainer,
                    detailedTaskFragment,
                    ISSUE_DETAILED_FRAGMENT_TAG
                )
                .commit()
        }
    }


    override fun installModules(scope: Scope) {
        // Each toInstance binding hands the same object to every injection of that type from this
        // scope.
        scope.installModules(object : Module() {
            init {
                bind(IssueAction::class.java)
                    .toInstance(
                        IssueAction()
                    )
                bind(ScrollToEvent::class.java)
                    .toInstance(
                        ScrollToEvent()
                    )
                bind(IssueExistsAction::class.java)
                    .toInstance(
                        IssueExistsAction()
                    )
                // singleton() keeps one IssueFlowRepositoryImpl for the lifetime of this scope.
                bind(IssueFlowRepository::class.java)
                    .to(
                        IssueFlowRepositoryImpl::class.java
                    )
                    .singleton()
                bindNewsWithName<PreoTaskStatus>(
                    PreoTaskStatusQualifier::class
                        .java
                        .name
                )
                bindNewsWithName<Boolean>(
                    IssuesExistenceQualifier::class
                        .java
                        .name
                )
                // The two LoadingNotifier bindings of the same class are told apart only by the
                // DetailsLoading and ListLoading names, so injecting one needs the matching
                // qualifier.
                bind(LoadingNotifier::class.java)
                    .withName(DetailsLoading::class.java)
                    .toInstance(
                        LoadingNotifier(
                            detailsLoadingRelay
                        )
                    )
                bind(LoadingNotifier::class.java)
                    .withName(ListLoading::class.java)
                    .toInstance(
                        LoadingNotifier(
                            listLoadingRelay
                        )
                    )
            }
        })
    }


    // Unsaved changes require confirmation before the screen may close
    override fun onBackPressed(): Boolean {
        // Returning true reports the back press as handled while the confirmation dialog is shown;
        // false leaves the back press to the caller.
        return if (needToAprooveToClose) {
            renderCloseConfirmationDialog()
            return true
        } else {
            false
        }
    }

    /**
     * These tags must stay unique within their fragment manager, because lookups by these strings
     * decide whether a fragment or dialog is added.
     */
    companion object {
        const val CLOSE_DIALOG_TAG = "close dialog tag"
        const val ISSUE_LIST_FRAGMENT_TAG = "issue list fragment tag"
        const val ISSUE_DETAILED_FRAGMENT_TAG = "issue detailed fragment tag"
    }
}
