/*
 * Contract for owning subscriptions: implementers register each Disposable through bind and
 * release them together with clear.
 */
package com.torvinix.data.system.disposables

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

interface DisposablesProvider {
    val compositeDisposable: CompositeDisposable

    fun clear()
    fun Disposable.bind()
}
