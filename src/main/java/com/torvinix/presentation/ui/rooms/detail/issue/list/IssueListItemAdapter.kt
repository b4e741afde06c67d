/*
 * Binds Issue rows in a delegate list and turns taps into UserAction events. Each bind colours the
 * row from the selection and the position parity, marks the executing issue in bold, and picks a
 * label and status dot from exhaustive mappings. It then sets the click listeners again, so every
 * event carries the issue the row shows at that moment.
 */
package com.torvinix.presentation.ui.rooms.detail.issue.list

import android.graphics.Typeface
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.issue.Issue
import com.torvinix.domain.even
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import io.reactivex.Observable
import kotlinx.android.synthetic.main.item_issue.view.*

/**
 * Row of an issue of the room. The lambdas are read on every bind, so rows follow the latest
 * executing issue, selection and edit mode once rebound. In edit mode an issue can be deleted, and
 * an issue deleted during the current PREO task can be returned.
 */
class IssueListItemAdapter(
    private val executingIssueId: () -> String,
    private val selectedId: () -> String,
    private val editMode: () -> Boolean
) : DelegateAdapter<Issue>() {

    override fun getLayoutId() = R.layout.item_issue

    // Events from every row go through this one relay. Subscribers get it only through action,
    // which hides the relay so they cannot push events into it themselves.
    private val actionsRelay = PublishRelay.create<UserAction<Issue>>()

    override val action: Observable<UserAction<Issue>>
        get() = actionsRelay.hide()

    override fun isForViewType(items: List<*>, position: Int): Boolean {
        return items[position] is Issue
    }

    override fun onBind(item: Issue, holder: DelegateViewHolder) {
        with(holder.itemView) {
            // Selection is a uuid match against the id read at this bind, so after the selection
            // changes a row shows it only once it is bound again.
            val selected = item.uuid == selectedId()
            val backgroundColor = when {
                selected -> getColor(R.color.colorPrimary)
                // The selection colour takes precedence over the alternating stripe. Unselected
                // rows get the second table colour or transparent, depending on their adapter
                // position.
                holder.adapterPosition.even -> getColor(R.color.secondTableViewColor)
                else -> getColor(R.color.transparent)
            }
            setBackgroundColor(backgroundColor)
            // A selected row gets white text on the primary-colour background. All other rows use
            // the attribute name colour for both the name and the type.
            val textColor = if (selected) getColor(R.color.white) else getColor(R.color.attributeNameColor)
            issueName.setTextColor(textColor)
            issueType.setTextColor(textColor)

            issueName.text = item.name
            // The issue in execution stands out in bold.
            if (item.uuid == executingIssueId()) {
                issueName.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            } else {
                issueName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            }
            // This when is an expression covering every IssueType, so a new type does not compile
            // until it gets a label here. The status mapping below works the same way.
            issueType.text = context.getString(
                when (item.type) {
                    Issue.IssueType.IO -> R.string.io_issue_list_text
                    Issue.IssueType.RO -> R.string.ro_issue_list_text
                }
            )
            issueStatusIndicator.setBackgroundResource(
                when (item.status) {
                    Issue.IssueStatus.COMPLETED -> R.drawable.circle_measure_edited
                    Issue.IssueStatus.REJECTED -> R.drawable.circle_issue_rejected
                    Issue.IssueStatus.NONE -> R.drawable.circle_measure_not_edited
                }
            )
            // A deleted issue stays in the list, dimmed, until the PREO task is completed.
            alpha = if (item.deletedOnCurrentPreo) 0.5f else 1f

            // The mode is read once so both buttons agree. Outside edit mode neither button shows;
            // in edit mode exactly one does: delete for a live issue, return for one deleted
            // during the current task.
            val edit = editMode()
            deleteIssueButton.visible = edit && !item.deletedOnCurrentPreo
            returnIssueButton.visible = edit && item.deletedOnCurrentPreo

            // The listeners are replaced on every bind. A recycled row therefore never sends the
            // issue it showed before.
            setOnClickListener { actionsRelay.accept(UserAction.ItemPressed(item)) }
            deleteIssueButton.setOnClickListener { actionsRelay.accept(UserAction.ItemDeleted(item)) }
            returnIssueButton.setOnClickListener { actionsRelay.accept(UserAction.ItemReturned(item)) }
        }
    }
}
