/*
 * Base for delegate adapters whose holders each carry their own disposables. Binding clears the
 * holder first and then hands the item to the subclass's onBind.
 */
package com.torvinix.presentation.utils.delegate

import android.view.View
import com.torvinix.data.system.disposables.DataDisposables
import com.torvinix.data.system.disposables.DisposablesProvider
import io.reactivex.Completable
import io.reactivex.Observable
import kotlinx.android.extensions.LayoutContainer

abstract class DelegateAdapter<T> : BaseDelegateAdapter<DelegateAdapter.DelegateViewHolder, T>() {

    final override fun onBindViewHolder(
        view: View,
        item: T,
        holder: DelegateViewHolder
    ) {
        // Runs before onBind, so whatever the holder kept for its previous item is dropped before
        // the new item binds.
        holder.clear()
        onBind(item, holder)
    }

    override fun createViewHolder(parent: View): DelegateViewHolder =
        DelegateViewHolder(parent)

    abstract fun onBind(item: T, holder: DelegateViewHolder)

    /**
     * By default this stream completes at once and never emits an action.
     */
    override val action: Observable<UserAction<T>> get() = Completable.complete().toObservable()

    /**
     * Gets its own DataDisposables instance, and containerView serves the LayoutContainer view
     * lookups.
     */
    class DelegateViewHolder(
        override val containerView: View
    ) : BaseDelegateViewHolder(containerView), LayoutContainer,
        DisposablesProvider by DataDisposables()
}
