/*
 * Declares what the add-photo view must do: render AddPhotoViewState and emit comment text, survey
 * choice, cancel and save events, which AddPhotoPresenter consumes.
 */
package com.torvinix.presentation.presention.rooms

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.photo.AddPhotoViewState
import com.torvinix.domain.repository.SurveyChoice
import io.reactivex.Observable

interface AddPhotoView : MvpView {

    fun render(state: AddPhotoViewState)

    fun commentChangeIntent(): Observable<String>

    fun cancelIntent(): Observable<Unit>

    fun saveIntent(): Observable<Unit>

    fun changeSurveyChoiceIntent(): Observable<SurveyChoice>
}
