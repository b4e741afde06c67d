/*
 * Contract for a sync-progress view: one cancel intent stream plus rendering of
 * SyncProcessViewState.
 */
package com.torvinix.presentation.presention.auth

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.synchronization.SyncProcessViewState
import io.reactivex.Observable

interface SyncProcessView: MvpView {
    fun cancelIntent(): Observable<Unit>
    fun render(state: SyncProcessViewState)
}
