/*
 * Base for one item type of CompositeDelegateAdapter: a subclass supplies a layout, a holder
 * factory and a typed bind. onCreateViewHolder inflates the layout, builds the holder and sets the
 * holder's listener to the typed bind. onBindViewHolder then only passes the raw item at the
 * position to holder.bind.
 */
package com.torvinix.presentation.utils.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * One item type of a CompositeDelegateAdapter: inflates getLayoutId(), makes the holder and binds
 * the item at a position through the holder's listener.
 */
abstract class BaseDelegateAdapter<VH : BaseDelegateViewHolder, T> : DelegateAdapterProvider<VH, T> {

    /**
     * Set by CompositeDelegateAdapter's init, so it is null until the delegate has been added to a
     * built adapter.
     */
    override var notifyItemChanged: ((Int) -> Unit)? = null

    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun createViewHolder(parent: View): VH

    abstract fun onBindViewHolder(view: View, item: T, holder: VH)

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(getLayoutId(), parent, false)
        val holder = createViewHolder(view)
        // The holder only knows Any; every item this delegate gets passed isForViewType.
        @Suppress("UNCHECKED_CAST")
        holder.listener = { itemView, item -> onBindViewHolder(itemView, item as T, holder) }
        return holder
    }

    final override fun onBindViewHolder(holder: VH, items: List<T>, position: Int) {
        holder.bind(items[position] as Any)
    }

    override fun onRecycled(holder: VH) {}
}
