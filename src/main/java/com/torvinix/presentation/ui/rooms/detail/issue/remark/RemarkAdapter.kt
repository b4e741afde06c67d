/*
 * Binds Remark items into rows of a delegate-based list and colors each row by whether its id
 * equals the id returned by selectedId. Taps are published as ItemPressed actions through a relay.
 */
package com.torvinix.presentation.ui.rooms.detail.issue.remark

import android.widget.TextView
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.issue.remark.Remark
import com.torvinix.domain.even
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import io.reactivex.Observable
import kotlinx.android.synthetic.main.item_remark.view.*

class RemarkAdapter(
    private val selectedId: () -> String,
) : DelegateAdapter<Remark>() {
    override fun getLayoutId() =
        R.layout.item_remark

    // Observers get this relay only through action, and hide() stops them from pushing events into
    // it.
    private val actionsRelay = PublishRelay.create<UserAction<Remark>>()
    override val action: Observable<UserAction<Remark>>
        get() = actionsRelay.hide()

    override fun isForViewType(items: List<*>, position: Int): Boolean {
        return items[position] is Remark
    }

    override fun onBind(item: Remark, holder: DelegateViewHolder) {
        with(holder.itemView) {
            // Selection wins over striping, so a selected row at a position where even is true
            // still gets colorPrimary. selectedId is read only at bind time, so a new selection
            // appears only after rows rebind.
            val backgroundColor = when {
                item.id == selectedId() -> getColor(R.color.colorPrimary)
                holder.adapterPosition.even -> getColor(R.color.secondTableViewColor)
                else -> getColor(R.color.transparent)
            }
            val textColor = if (item.id == selectedId()) getColor(R.color.white) else getColor(
                R.color.attributeNameColor
            )

            setBackgroundColor(backgroundColor)
            creatorName.setTextColor(textColor)
            dateTimeRemark.setTextColor(textColor)
            commentTextRemark.setTextColor(textColor)


            creatorName.text = item.userName
            dateTimeRemark.text = item.dateTime
            commentTextRemark.text = item.text.trim()
            // The listener is replaced on every bind, so a recycled view reports the remark it
            // currently shows.
            setOnClickListener {
                actionsRelay.accept(
                    UserAction.ItemPressed(item)
                )
            }
        }
    }
}
