/*
 * Turns drawing-save repository calls into SaveDrawPartialState streams: saving emits DrawSaved
 * once the add finishes, and the survey check emits a state only when a choice is needed.
 */
package com.torvinix.domain.interactor.rooms

import com.torvinix.domain.entity.rooms.detail.drawing.SaveDrawPartialState
import com.torvinix.domain.repository.SaveDrawRepository
import com.torvinix.domain.repository.SurveyChoice

import io.reactivex.Observable

import javax.inject.Inject

class SaveDrawInteractor @Inject constructor(
    private val repository: SaveDrawRepository
) {

    fun saveDraw(comment: String, selectedSurvey: SurveyChoice?): Observable<SaveDrawPartialState> {
        return repository.addDraw(comment, selectedSurvey)
            .andThen(Observable.just(SaveDrawPartialState.DrawSaved.partial()))
    }

    /**
     * A false answer emits nothing, so the stream ends with no state.
     */
    fun needChooseSurvey(): Observable<SaveDrawPartialState> {
        return repository.needChooseSurvey()
            .filter { it }
            .map { SaveDrawPartialState.NeedChooseSurvey }
    }

}
