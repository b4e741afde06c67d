/*
 * Shows a mark header row in the rooms list by formatting the element's markName into the
 * R.string.markName resource. isForViewType claims every MarkNameListElement entry for this row
 * layout.
 */
package com.torvinix.presentation.ui.rooms.list

import com.torvinix.presentation.R
import com.torvinix.presentation.presention.rooms.list.MarkNameListElement
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import kotlinx.android.synthetic.main.item_mark_text_name_rooms_list.view.*

class MarkNameAdapter : DelegateAdapter<MarkNameListElement>() {

    override fun onBind(item: MarkNameListElement, holder: DelegateViewHolder) {
        with(holder.itemView) {
            markName.text = resources.getString(R.string.markName, item.markName)
        }
    }

    override fun getLayoutId(): Int = R.layout.item_mark_text_name_rooms_list

    override fun isForViewType(
            items: List<*>,
            position: Int
    ): Boolean = items[position] is MarkNameListElement
}
