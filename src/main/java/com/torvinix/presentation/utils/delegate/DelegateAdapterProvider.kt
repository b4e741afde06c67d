/*
 * Contract for one item type in a delegated RecyclerView adapter: isForViewType selects the
 * delegate for a position, which then creates, binds and recycles holders and exposes user
 * actions.
 */
package com.torvinix.presentation.utils.delegate

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable

interface DelegateAdapterProvider<VH : RecyclerView.ViewHolder, T> {

    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    fun onBindViewHolder(holder: VH, items: List<T>, position: Int)

    fun onRecycled(holder: VH)

    fun isForViewType(items: List<*>, position: Int): Boolean

    val action: Observable<UserAction<T>>

    var notifyItemChanged: ((Int) -> Unit)?
}
