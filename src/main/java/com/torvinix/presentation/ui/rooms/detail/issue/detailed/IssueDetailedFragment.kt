/*
 * Shows one issue's details and lets the user change its status with a radio group, asking for
 * confirmation before any change is sent. render stores the rendered status in filterStatus and
 * picks one of three layouts: no selected issue, an issue whose status is NONE, or a full issue.
 * Each layout toggles views and rewires the constraint layout. A radio change goes through
 * setStatusListener to a confirmation or commentary dialog, and statusRelay, exposed as
 * changeStatus, receives it only when the user saves; cancelling re-checks the previous status.
 */
package com.torvinix.presentation.ui.rooms.detail.issue.detailed

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView

import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding3.widget.checkedChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedViewState
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetalization
import com.torvinix.data.service.room.issues.IssueDetailedRepositoryImpl
import com.torvinix.data.service.room.issues.IssueExecutingRepositoryImpl
import com.torvinix.data.toothpick.qualifier.DefaultFaultChanged
import com.torvinix.domain.repository.issues.IssueDetailedRepository
import com.torvinix.domain.repository.issues.IssueExecutingRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.bindNewsWithName
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.rooms.description.issue.detail.IssueDetailedPresenter
import com.torvinix.presentation.presention.rooms.description.issue.detail.IssueDetailedView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.rooms.detail.preview.DefaultMeasureFaultFragment

import io.reactivex.Observable

import kotlinx.android.synthetic.main.fragment_detailed_issue.*

import toothpick.Scope
import toothpick.config.Module

class IssueDetailedFragment : MviBaseFragment<IssueDetailedView, IssueDetailedPresenter>(), IssueDetailedView {


    companion object {
        const val REMARKS_DIALOG_TAG = "add_nucluid_dialog"
    }

    /**
     * Carries the chosen status with its commentary, which is an empty string except on the
     * WILL_NOT_WORK path.
     */
    private val statusRelay = PublishRelay.create<Pair<IssueDetalization.IssueStatus, String>>()
    private val scrollRelay = PublishRelay.create<String>()
    /**
     * Last status received from render; radio events equal to it are dropped, so programmatic
     * re-checks do not open a dialog.
     */
    private var filterStatus: IssueDetalization.IssueStatus? = null

    override val layoutRes: Int = R.layout.fragment_detailed_issue

    override fun createPresenter(): IssueDetailedPresenter =
        scope.getInstance(IssueDetailedPresenter::class.java)


    override fun installModules(scope: Scope) {
        scope.installModules(object : Module() {
            init {
                bind(IssueExecutingRepository::class.java).to(IssueExecutingRepositoryImpl::class.java)
                    .singleton()
                bind(IssueDetailedRepository::class.java).to(IssueDetailedRepositoryImpl::class.java)
                    .singleton()
                bindNewsWithName<Unit>(DefaultFaultChanged::class.java.name)
            }
        })
    }

    /**
     * hide() stops subscribers from casting back to the relay and pushing values into it.
     */
    override fun changeStatus(): Observable<Pair<IssueDetalization.IssueStatus, String>> =
        statusRelay.hide()

    override fun startExecuting(): Observable<Unit> {
        return startExecutingIssueButton.clicks()
    }

    override fun requireScrollTo(): Observable<String> {
        return scrollRelay.hide()
    }

    private fun setStatusListener() {
        radioGroupIssue.checkedChanges()
            .skipInitialValue()
            .map {
                statusFromInt(it)
            }
            .filter {
                it != filterStatus
            }
            .subscribe {
                // Only WILL_NOT_WORK asks for a written commentary; the other statuses only ask
                // for confirmation.
                if (it == IssueDetalization.IssueStatus.WILL_NOT_WORK)
                    showCommentaryDialog(it)
                else
                    showAgreementForStatusChangeDialog(it)
            }.bind()
    }

    private fun showAgreementForStatusChangeDialog(status: IssueDetalization.IssueStatus) {
        val dialogBuilder = AlertDialog.Builder(requireContext())
        // Not cancelable, so the dialog closes only through one of its buttons, and each button
        // either emits or restores the radio state.
        dialogBuilder.setTitle(getString(R.string.agreementDialogTitle))
            .setMessage(getString(R.string.pleaseApproveStatusChange))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.saveButtonDialog)) { _, _ ->
                statusRelay.accept(Pair(status, ""))
            }
            .setNegativeButton(getString(R.string.cancelDialogButton)) { _, _ ->
                filterStatus?.let { setStatus(it) }
            }
            .create()
            .show()
    }

    private fun showCommentaryDialog(status: IssueDetalization.IssueStatus) {
        val dialogBuilder = AlertDialog.Builder(requireContext())

        val alertDialog = dialogBuilder.setTitle(getString(R.string.comment_to_forbid_done))
            .setMessage(getString(R.string.pleaseEnterCommentary))
            .setCancelable(false)
            .setView(R.layout.dialog_will_not_work_commentary)
            .setPositiveButton(getString(R.string.saveButtonDialog)) { _, _ -> }
            .setNegativeButton(getString(R.string.cancelDialogButton)) { _, _ ->
                filterStatus?.let { setStatus(it) }
            }
            .create()

        // getButton gives the button only after the dialog is shown, so this call must come before
        // the listener is replaced.
        alertDialog.show()

        // The positive click is handled here so the entered commentary can be read from the dialog
        val b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        b.setOnClickListener {

            val inputText = alertDialog.findViewById<TextInputEditText>(
                R.id.dialogWillNotWorkCommentary
            ).text?.toString()

            // A null text becomes an empty commentary rather than skipping the emission.
            statusRelay.accept(Pair(status, inputText ?: ""))
            // The replacement listener does not close the dialog on its own, so it is closed here
            // after emitting.
            alertDialog.cancel()
        }

    }

    /**
     * Maps radio ids to statuses; any other id, such as -1 for a cleared group, throws
     * NotImplementedError.
     */
    private fun statusFromInt(radioButtonId: Int) = when (radioButtonId) {
        R.id.notStatusRadioButton -> IssueDetalization.IssueStatus.NEW
        R.id.forbidDoneRadioButton -> IssueDetalization.IssueStatus.WILL_NOT_WORK
        R.id.doneIssueRadioButton -> IssueDetalization.IssueStatus.COMPLETED
        else -> throw NotImplementedError("not implemented radiobutton")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The status listener is attached once per view, after the synthetic view references
        // exist.
        setStatusListener()
    }

    private fun setupMeasureFaultButton() {
        // Runs on every render where isRO is true, so the click listener is replaced each time,
        // and this file never hides the button again.
        setDefaultMeasureFault.run {
            visibility = View.VISIBLE
            setOnClickListener {
                // The dialog fragment gets this fragment's scope name as a string.
                DefaultMeasureFaultFragment.newInstance(scope.name.toString())
                    .show(requireActivity().supportFragmentManager, null)
                // Runs the pending show transaction at once instead of on a later frame.
                requireActivity().supportFragmentManager.executePendingTransactions()


            }
        }
    }

    override fun render(state: IssueDetailedViewState) {
        val issue = state.issue
        // Must be set before renderIssue, because renderFullIssue calls setStatus and the filter
        // compares against this value.
        filterStatus = issue?.status

        // Execution can start only while currentExecuting is empty.
        startExecutingIssueButton.isEnabled = state.currentExecuting.isEmpty()

        renderIssue(state.issue, state.issueExists, state.editMode)

        if (state.isRO) setupMeasureFaultButton()
    }

    private fun renderIssue(issue: IssueDetalization?, issuesExists: Boolean, editMode: Boolean) {

        // Each render returns the scroll position to the top.
        nestedScrollViewContainer.smoothScrollTo(0, 0)

        // When no issue exists, the whole container is hidden and nothing else is updated.
        if (!issuesExists) {
            constraintContainer.visible = false
            return
        }

        when {
            issue == null -> renderNonIssue()
            // Status NONE uses the new-issue layout, which hides the radio group and the
            // completion section.
            issue.status == IssueDetalization.IssueStatus.NONE -> renderNewIssue(issue, editMode)
            else -> renderFullIssue(issue, editMode)
        }
    }

    private fun renderFullIssue(issue: IssueDetalization, editMode: Boolean) {
        constraintContainer.visible = true

        issueDescriptionContainer.visible = true
        contentIssueFullNameView.text = issue.name
        descriptionIssueView.text = issue.description

        issueCompletionContainer.visible = true
        newIssueChosenHint.visible = false
        allertImageIssueDetalization.visible = false
        chooseIssueFromLeftHint.visible = false
        startExecutingIssueButton.visible = !editMode
        radioGroupIssue.visible = !editMode
        contentCommentForbidDoneView.text = issue.willNotWorkCommentary
        contentStatusApprovalView.text = issue.approval.getApprovalStatusName()
        contentCommentNotApprovedIssueView.text = issue.rejectedCommentary

        // Anchors the description's bottom to textView5, which the new-issue layout anchors to
        // alertHolder instead.
        setConstrains {
            it.connect(R.id.issueDescriptionContainer, ConstraintSet.BOTTOM, R.id.textView5, ConstraintSet.TOP)
        }

        // Syncs the radio group with the issue's status; the resulting change event equals
        // filterStatus and is filtered out.
        setStatus(issue.status)
    }

    /**
     * Covers all three approval values, each mapped to its own string resource.
     */
    private fun IssueDetalization.ApprovalStatus.getApprovalStatusName(): String {
        return when (this) {
            IssueDetalization.ApprovalStatus.NONE -> getString(R.string.issueApprovalStatusNone)
            IssueDetalization.ApprovalStatus.APPROVED -> getString(R.string.issueApprovalStatusApproved)
            IssueDetalization.ApprovalStatus.REJECTED -> getString(R.string.issueApprovalStatusRejected)
        }
    }

    /**
     * NONE and any other status leave the radio group as it is.
     */
    private fun setStatus(status: IssueDetalization.IssueStatus) {
        when (status) {
            IssueDetalization.IssueStatus.NEW -> radioGroupIssue.check(R.id.notStatusRadioButton)
            IssueDetalization.IssueStatus.WILL_NOT_WORK -> radioGroupIssue.check(R.id.forbidDoneRadioButton)
            IssueDetalization.IssueStatus.COMPLETED -> radioGroupIssue.check(R.id.doneIssueRadioButton)
            else -> Unit
        }
    }

    private fun renderNewIssue(issue: IssueDetalization, editMode: Boolean) {
        constraintContainer.visible = true

        issueDescriptionContainer.visible = true
        contentIssueFullNameView.text = issue.name
        descriptionIssueView.text = issue.description

        alertHolder.visible = true
        newIssueChosenHint.visible = true
        allertImageIssueDetalization.visible = true

        issueCompletionContainer.visible = false
        startExecutingIssueButton.visible = !editMode
        chooseIssueFromLeftHint.visible = false
        radioGroupIssue.visible = false

        setConstrains {
            // Places the description above alertHolder and clears alertHolder's top, undoing the
            // parent-top link that renderNonIssue adds.
            it.connect(R.id.issueDescriptionContainer, ConstraintSet.BOTTOM, R.id.alertHolder, ConstraintSet.TOP)
            it.clear(R.id.alertHolder, ConstraintSet.TOP)
        }
    }

    /**
     * Starts from a clone of the current constraints, so connections from earlier renders stay
     * unless the block overwrites or clears them; for example, alertHolder stays pinned to the
     * parent until renderNewIssue clears it.
     */
    private inline fun setConstrains(block: (ConstraintSet) -> Unit) {
        with(ConstraintSet()) {
            val layout = constraintContainer
            clone(layout)
            block(this)
            applyTo(layout)
        }
    }

    private fun renderNonIssue() {
        constraintContainer.visible = true

        alertHolder.visible = true
        allertImageIssueDetalization.visible = true
        chooseIssueFromLeftHint.visible = true

        issueDescriptionContainer.visible = false
        issueCompletionContainer.visible = false
        radioGroupIssue.visible = false
        startExecutingIssueButton.visible = false
        newIssueChosenHint.visible = false

        setConstrains {
            // With the description hidden, alertHolder is pinned to the top of the parent.
            it.connect(R.id.alertHolder, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        }
    }
}
