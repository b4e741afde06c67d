package com.torvinix.presentation.utils.cce

import com.torvinix.presentation.ui.rooms.detail.cce.CCEView
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

// Selects the element, then clears the selection after [time] ms if it is still the selected one.
fun CCEView?.removeSelectPicking(handle: Int?, time: Long = 4000): Completable =
    Completable
        .fromAction { this?.selectElementByHandle(handle ?: 0) }
        .delay(time, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .doOnComplete {
            // Clears only if the selection has not moved on since, so a newer pick is not wiped by
            // an older timer; a null handle selected handle 0 at the start.
            if (this?.currentHandle == handle) {
                this?.selectElementByHandle(0)
            }
        }
