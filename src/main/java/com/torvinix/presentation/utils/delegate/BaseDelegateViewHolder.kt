/*
 * Binds an item by handing the item view and the item to a listener.
 */
package com.torvinix.presentation.utils.delegate

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseDelegateViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {

    /**
     * Must be assigned before bind is called, or access throws.
     */
    lateinit var listener: (View, Any) -> Unit

    fun bind(item: Any) {
        listener(itemView, item)
    }
}
