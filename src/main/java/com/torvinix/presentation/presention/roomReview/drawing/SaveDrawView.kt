/*
 * Contract for the save-drawing screen: render consumes each reduced state, and the four intent
 * streams supply comment text, cancel and save signals, and the chosen survey option.
 */
package com.torvinix.presentation.presention.roomReview.drawing

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.drawing.SaveDrawViewState
import com.torvinix.domain.repository.SurveyChoice

import io.reactivex.Observable

import kotlin.Unit

interface SaveDrawView : MvpView {

    fun render(state: SaveDrawViewState)

    fun commentChangeIntent(): Observable<String>

    fun cancelIntent(): Observable<Unit>

    fun saveIntent(): Observable<Unit>

    fun changeSurveyChoiceIntent() : Observable<SurveyChoice>
}
