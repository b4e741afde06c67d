/*
 * Extends Mosby's MVI presenter so subclasses can pair each intent value with the latest view
 * state and keep side subscriptions until the presenter is destroyed. lastState takes the first
 * value of viewStateObservable, and the switchMapWithLastState forms and withLastState are built
 * on it. Because they use switchMap, a new value cancels the work still running for the previous
 * one. Disposables handed to bind collect in one CompositeDisposable, which unbindIntents clears
 * before Mosby's own teardown.
 */
package com.torvinix.presentation.presention.base

import com.hannesdorfmann.mosby3.mvi.MviBasePresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Mosby MVI presenter with the helpers every presenter of the app uses: subscriptions tied to the
 * presenter's lifetime and access to the latest rendered view state.
 */
abstract class BaseMviPresenter<V : MvpView, VS> : MviBasePresenter<V, VS>() {

    /**
     * Cleared, not disposed, in unbindIntents, so the container stays usable if intents are bound
     * again later.
     */
    private val disposables = CompositeDisposable()

    /**
     * The view state at the moment of subscription: one value, then completes. Before the first
     * state is rendered it waits for that state.
     */
    protected val lastState: Observable<VS>
        get() = viewStateObservable.take(1)

    /**
     * Keeps the subscription alive until the presenter is destroyed (Mosby calls unbindIntents
     * only then, not on every view detach).
     */
    protected fun bind(disposable: Disposable) {
        // The container is only ever cleared and never disposed, so add keeps accepting
        // disposables after unbindIntents.
        disposables.add(disposable)
    }

    /**
     * The JvmName gives this extension a distinct JVM name. Without it, both bind functions would
     * compile to bind(Disposable) and clash.
     */
    @JvmName("bindDisposable")
    protected fun Disposable.bind() = bind(this)

    /**
     * Like switchMap, but the mapper also reads the view state current when the value arrives;
     * the state is the receiver of the block.
     */
    protected fun <T, R> Observable<T>.switchMapWithLastState(
        mapper: VS.(T) -> ObservableSource<out R>
    ): Observable<R> = switchMap { value -> lastState.switchMap { state -> state.mapper(value) } }

    /**
     * Two-parameter form, (state, value). It has a wider receiver than the receiver-block form so
     * both can be called as obs.switchMapWithLastState { ... }: the compiler picks the form by the
     * number of lambda parameters.
     */
    protected fun <T, R> ObservableSource<T>.switchMapWithLastState(
        mapper: (VS, T) -> ObservableSource<out R>
    ): Observable<R> = Observable.wrap(this)
        .switchMap { value -> lastState.switchMap { state -> mapper(state, value) } }

    /**
     * Call form with the source as first argument: switchMapWithLastState(intent(...)) { state, value -> }.
     */
    @JvmName("switchMapSourceWithLastState")
    protected fun <T, R> switchMapWithLastState(
        source: Observable<T>,
        mapper: (VS, T) -> ObservableSource<out R>
    ): Observable<R> = source.switchMap { value -> lastState.switchMap { state -> mapper(state, value) } }

    /**
     * Runs the block once with the current view state as receiver.
     */
    protected fun <R> withLastState(block: VS.() -> ObservableSource<out R>): Observable<R> =
        lastState.switchMap { state -> state.block() }

    /**
     * Receiver form of Mosby's subscribeViewState.
     */
    protected fun Observable<VS>.subscribeViewState(consumer: (V, VS) -> Unit) =
        subscribeViewState(this) { view, state -> consumer(view, state) }

    /**
     * Clears the presenter's own subscriptions first, so none of them outlive Mosby's unbinding of
     * the intent and state streams.
     */
    override fun unbindIntents() {
        disposables.clear()
        super.unbindIntents()
    }
}
