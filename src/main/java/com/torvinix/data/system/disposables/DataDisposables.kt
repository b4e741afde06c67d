/*
 * Collects Rx subscriptions in one lazily created CompositeDisposable; clear disposes every bound
 * subscription but keeps the container usable for later binds.
 */
package com.torvinix.data.system.disposables

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class DataDisposables : DisposablesProvider {
    override val compositeDisposable: CompositeDisposable by lazy {CompositeDisposable()}

    override fun clear() = compositeDisposable.clear()
    override fun Disposable.bind() { compositeDisposable.add(this) }
}
