/*
 * Binds a LatestTask title row in R.layout.item_latest_task_title, showing the task's name and
 * type name. HomeFragment's composite adapter uses it for task entries in its mixed list, while
 * room entries go to RoomsListItemAdapter.
 */
package com.torvinix.presentation.ui.home

import android.widget.TextView
import com.torvinix.domain.entity.home.LatestTask
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.delegate.DelegateAdapter

class LatestTaskTitleAdapter : DelegateAdapter<LatestTask>() {

    override fun onBind(item: LatestTask, holder: DelegateAdapter.DelegateViewHolder) {

        holder.itemView.run {
            findViewById<TextView>(R.id.taskName).text = item.name
            findViewById<TextView>(R.id.taskTypeName).text = item.typeName
        }
    }

    override fun getLayoutId(): Int = R.layout.item_latest_task_title

    /**
     * Claims only LatestTask items. Null or any other type is left to other delegates.
     */
    override fun isForViewType(items: List<*>, position: Int): Boolean =
        items[position] is LatestTask

}
