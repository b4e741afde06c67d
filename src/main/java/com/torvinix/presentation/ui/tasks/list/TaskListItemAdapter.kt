/*
 * Shows task list entries as cards in a delegate-driven list. The base adapter picks this delegate
 * when the item at a position is a TaskListElement, inflates the card layout and calls onBind.
 * Clicks on a card go into a relay that observers read through action.
 */
package com.torvinix.presentation.ui.tasks.list

import android.widget.TextView

import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.tasks.list.TaskListElement
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction

import io.reactivex.Observable
import kotlinx.android.synthetic.main.item_task_list_card.view.*

class TaskListItemAdapter : DelegateAdapter<TaskListElement>() {

    // Receives click events from every bound card. A PublishRelay sends only to observers already
    // subscribed at the time of the click, so earlier clicks are not replayed.
    private val taskPressed: PublishRelay<UserAction<TaskListElement>> = PublishRelay.create()

    override val action: Observable<UserAction<TaskListElement>>
        get() = taskPressed.hide()

    override fun getLayoutId() = R.layout.item_task_list_card

    override fun isForViewType(items: List<*>, position: Int): Boolean = items[position] is TaskListElement

    override fun onBind(item: TaskListElement, holder: DelegateViewHolder) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.itemTitle).text = item.type.name
            findViewById<TextView>(R.id.itemName).text = item.name
            findViewById<TextView>(R.id.imageView).text = resources.getString(R.string.completionPercent, item.progress)
            // Both buttons send the same ItemPressed event, so an observer cannot tell which one
            // was tapped.
            chooseButton.setOnClickListener {
                taskPressed.accept(UserAction.ItemPressed(item))
            }
            goToTask.setOnClickListener {
                taskPressed.accept(UserAction.ItemPressed(item))
            }
        }
    }
}
