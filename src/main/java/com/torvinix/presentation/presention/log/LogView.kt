/*
 * This contract is what the log presenter binds to: three intent streams feed its actions, and
 * render receives each distinct reduced state.
 */
package com.torvinix.presentation.presention.log

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.common.OptionalCalendar
import com.torvinix.domain.entity.logs.LogViewState

import io.reactivex.Observable

interface LogView : MvpView {

    fun initIntent(): Observable<Unit>

    fun render(logState: LogViewState)

    fun changeDateAction(): Observable<OptionalCalendar>

    /**
     * The emitted string becomes the second argument of getLogsAfter, next to the selected
     * calendar.
     */
    fun deleteLogs(): Observable<String>
}
