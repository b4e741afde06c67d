/*
 * Wraps a TextView's text changes as an RxBinding InitialValueObservable: subscribers get the
 * current text first, then each edit once the nested Listener has turned every dot into a comma.
 * subscribeListener only works on the main thread. It hands the Listener to the observer as its
 * disposable before attaching it as a TextWatcher, and disposing removes the watcher again. The
 * replacing flag is the only state, and it is shared between the outer call and the re-entered
 * afterTextChanged calls.
 */
package com.torvinix.presentation.utils

import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.jakewharton.rxbinding3.InitialValueObservable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable
import io.reactivex.disposables.Disposables

/**
 * Text changes of a decimal-number field. A typed dot is shown as a comma, the separator the app
 * renders numbers with (toStringWithCommas), so rendered and typed text compare equal; the text
 * is emitted after that fix.
 */
class TextViewDoubleTextChangesObservable(private val view: TextView) : InitialValueObservable<CharSequence>() {

    override val initialValue: CharSequence
        get() = view.text

    override fun subscribeListener(observer: Observer<in CharSequence>) {
        // Off the main thread the observer still gets onSubscribe first, as Rx requires, and then
        // the error; no watcher is attached.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            observer.onSubscribe(Disposables.empty())
            observer.onError(IllegalStateException("Expected to be called on the main thread"))
            return
        }
        val listener = Listener(view, observer)
        observer.onSubscribe(listener)
        view.addTextChangedListener(listener)
    }

    private class Listener(
        private val view: TextView,
        private val observer: Observer<in CharSequence>
    ) : MainThreadDisposable(), TextWatcher {

        private var replacing = false

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable) {
            // The replace below calls this watcher again; that nested call is skipped.
            if (replacing || isDisposed) return
            // One character at a time, so the length and the cursor stay where they were.
            replacing = true
            var dot = s.indexOf('.')
            while (dot >= 0) {
                s.replace(dot, dot + 1, ",")
                // The search resumes after the replaced character, which can no longer match; for
                // 1.2.3 the dots at indices 1 and 3 become commas in two passes, giving 1,2,3,
                // which is emitted once.
                dot = s.indexOf('.', dot + 1)
            }
            replacing = false
            observer.onNext(s)
        }

        override fun onDispose() {
            view.removeTextChangedListener(this)
        }
    }
}
