/*
 * Maps the photo repository's calls to states of the add-photo screen. One stream tells whether a
 * survey must be chosen; the other saves the photo and reports success. selectedSurvey passes
 * unchanged to the repository, where null means no choice was needed.
 */
package com.torvinix.domain.interactor.rooms

import com.torvinix.domain.entity.rooms.detail.photo.AddPhotoPartialState
import com.torvinix.domain.repository.AddPhotoRepository
import com.torvinix.domain.repository.SurveyChoice

import io.reactivex.Observable

import javax.inject.Inject

class AddPhotoInteractor @Inject constructor(
    private val repository: AddPhotoRepository
) {

    /**
     * PhotoSaved follows only a completed save; errors propagate without it.
     */
    fun addPhoto(comment: String, selectedSurvey: SurveyChoice?): Observable<AddPhotoPartialState> {
        return repository.addPhoto(comment, selectedSurvey)
            .andThen(Observable.just(AddPhotoPartialState.PhotoSaved.partial()))
    }

    /**
     * Emits NeedChooseSurvey only when the repository reports true; false produces nothing.
     */
    fun needChooseSurvey(): Observable<AddPhotoPartialState> {
        return repository.needChooseSurvey()
            .filter { it }
            .map { AddPhotoPartialState.NeedChooseSurvey.partial() }
    }
}
