/*
 * Defines the task detail screen's contract: a load intent that emits once by default, plus a
 * render callback.
 */
package com.torvinix.presentation.presention.tasks.detail

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.tasks.detail.TaskInformationViewState
import io.reactivex.Observable

interface TaskInformationView: MvpView {
    fun initialLoad(): Observable<Unit> = Observable.just(Unit)
    fun render(state: TaskInformationViewState)
}
