/*
 * Shows a building header row in the rooms list: the item's name is formatted into the
 * R.string.buildingName resource and set as the row's text, and the row is chosen for any list
 * entry that is a BuildingRoomsListItem.
 */
package com.torvinix.presentation.ui.rooms.list

import com.torvinix.domain.entity.rooms.list.BuildingRoomsListItem
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import kotlinx.android.synthetic.main.item_buidling_text_name_rooms_list.view.*

class BuildingNameAdapter : DelegateAdapter<BuildingRoomsListItem>() {

    override fun onBind(item: BuildingRoomsListItem, holder: DelegateViewHolder) {
        with(holder.itemView) {
            buildingName.text = resources.getString(R.string.buildingName, item.name)
        }
    }

    override fun getLayoutId(): Int = R.layout.item_buidling_text_name_rooms_list

    // The row type is picked only by a runtime type check on the entry at this position, so every
    // BuildingRoomsListItem in the list gets this layout.
    override fun isForViewType(
            items: List<*>,
            position: Int
    ): Boolean = items[position] is BuildingRoomsListItem
}
