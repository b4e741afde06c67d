/*
 * Binds one room card in a list. It fills in the number, category, name and a task-counter line,
 * and reports taps on the detail button as ItemPressed actions. The counter's wording depends
 * first on the item's isPreo flag, then on the task types of the optional global filter passed to
 * the constructor.
 */
package com.torvinix.presentation.ui.rooms.list

import android.widget.TextView
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import io.reactivex.Observable
import kotlinx.android.synthetic.main.item_room_list_card.view.*

class RoomsListItemAdapter(private val globalFilterType: GlobalFilterType? = null) : DelegateAdapter<RoomListElement>() {
    // Carries taps from every bound card to whoever subscribes to action. A PublishRelay replays
    // nothing, so taps made before a subscription are lost.
    private val roomPressed = PublishRelay.create<UserAction<RoomListElement>>()

    // hide() exposes only the Observable side, so callers can listen for taps but cannot push
    // actions themselves.
    override val action: Observable<UserAction<RoomListElement>> get() {
        return roomPressed.hide()
    }

    override fun onBind(item: RoomListElement, holder: DelegateAdapter.DelegateViewHolder) {
        holder.itemView.apply {
            roomNumber.text = resources.getString(R.string.roomNumber, item.number)
            roomCategory.text = item.category
            roomTaskCounter.text = when {
                // This check comes first. For isPreo items the counter shows a completed or
                // not-completed message instead of counts, whatever the filter: 3 of 3 gives
                // completedIssue, and 2 of 3 gives notCompletedIssue.
                item.isPreo -> {
                    if (item.issuesCompleted == item.issuesTotal) resources.getString(R.string.completedIssue) else resources.getString(R.string.notCompletedIssue)
                }
                globalFilterType != null -> {
                    when {
                        // all() is true when every type in the filter equals IO_TASK_ENTITY_UUID.
                        // It is also true for an empty types list, so an empty filter selects the
                        // IO wording.
                        globalFilterType.types.all { typeUuid ->
                            typeUuid == IO_TASK_ENTITY_UUID
                        } -> {
                            resources.getString(
                                R.string.roomTasksIOCount,
                                item.issuesCompleted, item.issuesTotal
                            )
                        }
                        // Reached only if some type differs from the IO one. A list mixing IO and
                        // RO types fails both checks and falls through to the generic count.
                        globalFilterType.types.all { typeUuid -> typeUuid== RO_TASK_ENTITY_UUID } -> {
                            resources.getString(
                                R.string.roomTasksROCount,
                                item.issuesCompleted, item.issuesTotal
                            )
                        }
                        else -> {
                            resources.getString(
                                R.string.roomTasksCount,
                                item.issuesCompleted, item.issuesTotal
                            )
                        }
                    }
                }
                else -> {
                    // With no filter, the generic completed/total string is used, the same one as
                    // in the mixed-type case.
                    resources.getString(
                        R.string.roomTasksCount,
                        item.issuesCompleted, item.issuesTotal
                    )
                }
            }

            roomName.text = item.name

            // The listener is replaced on each bind, so a recycled view reports the item it was
            // most recently bound to.
            detailRoomButton.setOnClickListener {
                roomPressed.accept(UserAction.ItemPressed(item))
            }

        }
    }

    // Claims any position whose element is a RoomListElement, which lets the host adapter route
    // that element to this delegate.
    override fun isForViewType(items: List<*>, position: Int): Boolean =
        items[position] is RoomListElement

    override fun getLayoutId(): Int = R.layout.item_room_list_card
}
