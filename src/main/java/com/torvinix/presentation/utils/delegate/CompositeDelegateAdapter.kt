/*
 * Builder collects the delegates in order, and build casts them all to one common type. The
 * constructor gives each delegate a notifyItemChanged that points back here and merges their
 * action streams. The item list lives only here: replaceData swaps it whole, and each delegate
 * call gets the whole list plus a position. The view type is a delegate's index, so
 * getItemViewType and the create and bind calls rely on the same unchanging delegate order.
 */
package com.torvinix.presentation.utils.delegate

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable

/**
 * RecyclerView adapter over one list of items, each shown by the first delegate whose
 * isForViewType accepts it; the view type is the delegate's index.
 */
class CompositeDelegateAdapter<T> private constructor(
    private val delegates: List<DelegateAdapterProvider<RecyclerView.ViewHolder, T>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<T>()

    /**
     * User actions of all delegates.
     */
    val actions: Observable<UserAction<T>> = Observable.merge(delegates.map { it.action })

    init {
        // Lets a delegate redraw a single row by position without holding this adapter.
        delegates.forEach { it.notifyItemChanged = { position -> notifyItemChanged(position) } }
    }

    fun replaceData(data: List<T>) {
        items.clear()
        items.addAll(data)
        // A full refresh runs even when data equals the old list; callers can check dataEquals
        // first to skip it.
        notifyDataSetChanged()
    }

    fun dataEquals(data: List<T>): Boolean = items == data

    fun getItemByPos(position: Int): T? = items.getOrNull(position)

    fun getItemOrNull(predicate: (T) -> Boolean): T? = items.firstOrNull(predicate)

    /**
     * -1 when no item matches.
     */
    fun getItemPosition(predicate: (T) -> Boolean): Int = items.indexOfFirst(predicate)

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // The first match wins: if two delegates accept the same item, the one added earlier shows
        // it. If none accepts, the check throws instead of returning -1 as a view type.
        val index = delegates.indexOfFirst { it.isForViewType(items, position) }
        check(index >= 0) { "No delegate for item ${items[position]} at $position" }
        return index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        delegates[viewType].onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegates[holder.itemViewType].onBindViewHolder(holder, items, position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // getOrNull skips a view type that indexes no delegate instead of throwing.
        delegates.getOrNull(holder.itemViewType)?.onRecycled(holder)
    }

    companion object {
        class Builder<T> {
            private val delegates = mutableListOf<DelegateAdapterProvider<*, out T>>()

            fun add(delegate: DelegateAdapterProvider<*, out T>): Builder<T> = apply { delegates.add(delegate) }

            /**
             * Each delegate only gets items it accepted in isForViewType and its own holders, so
             * it can be driven as a delegate of T.
             */
            @Suppress("UNCHECKED_CAST")
            fun build(): CompositeDelegateAdapter<T> =
                CompositeDelegateAdapter(delegates.map { it as DelegateAdapterProvider<RecyclerView.ViewHolder, T> })
        }
    }
}
