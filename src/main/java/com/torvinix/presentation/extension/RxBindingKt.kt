/*
 * Extensions turning Rx streams and view events into subscriptions. The subscribeBy helpers wrap
 * subscribe and supply default Timber or stub callbacks. The view helpers debounce events, deliver
 * them on the main thread and return the Disposable, which the caller must dispose.
 */
package com.torvinix.presentation.extension

import android.annotation.SuppressLint
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * The defaults come from StubKt: completion is ignored, and errors are logged with a fixed
 * message.
 */
fun Completable.subscribeBy(
    onComplete: () -> Unit = onCompleteStub,
    onError: (Throwable) -> Unit = onErrorStub
): Disposable =
    this.subscribe(onComplete, onError)

fun <T : Any> Single<T>.subscribeBy(
    onComplete: (T) -> Unit = { response -> Timber.d(response.toString()) },
    onError: (Throwable) -> Unit = { e -> Timber.e(e) }): Disposable {
    return this.subscribe({ onComplete(it) }, { onError(it) })
}

fun <T : Any> Observable<T>.subscribeBy(
    onNext: (T) -> Unit,
    onError: (Throwable) -> Unit = { e -> Timber.e(e) }
): Disposable {
    return this.subscribe({ onNext(it) }, { onError(it) })
}

/**
 * The listener is set on subscribe. It returns true only for Done, so other IME actions keep their
 * default handling. The stream never completes.
 */
fun EditText.onImeActionDoneClicks(): Observable<Unit> {
    return Observable.create { emitter ->
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                emitter.onNext(Unit)
                true
            } else {
                false
            }
        }
    }
}

@SuppressLint("CheckResult")
fun TextView.rxTextChanges(onEdit: (message : String) -> Unit): Disposable =
    RxTextView.textChanges(this)
        .skipInitialValue()
        .debounce(300, TimeUnit.MILLISECONDS)
        .map { it.toString() }
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(onNext = { onEdit(it) })

@SuppressLint("CheckResult")
fun View.rxOnClickListener(delay: Long = 300, onClick: () -> Unit): Disposable {

    return RxView.clicks(this)
        .debounce(delay, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(onNext = { onClick() })
}
