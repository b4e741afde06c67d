/*
 * Contract the drawing presenter binds to: it renders each state and emits a Boolean for added
 * drawings.
 */
package com.torvinix.presentation.presention.roomReview.drawing

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.drawing.DrawingViewState

import io.reactivex.Observable

interface DrawingView : MvpView {

    fun render(state: DrawingViewState)

    fun drawAdded(): Observable<Boolean>
}
