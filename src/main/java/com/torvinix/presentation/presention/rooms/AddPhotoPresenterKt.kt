/*
 * Folds each add-photo partial state into the previous view state. copy changes only the fields
 * that the action concerns. AddPhotoPresenter uses it as the scan reducer.
 */
package com.torvinix.presentation.presention.rooms

import com.torvinix.domain.entity.rooms.detail.photo.AddPhotoPartialState
import com.torvinix.domain.entity.rooms.detail.photo.AddPhotoViewState
import com.torvinix.domain.repository.SurveyChoice
import io.reactivex.functions.BiFunction

internal val stateReducer = BiFunction<AddPhotoViewState, AddPhotoPartialState, AddPhotoViewState> { oldState, action ->
    when (action) {
        is AddPhotoPartialState.Cancelled -> oldState.copy(cancelled = true)
        is AddPhotoPartialState.CommentChanged -> oldState.copy(comment = action.comment)
        is AddPhotoPartialState.PhotoSaved -> oldState.copy(photoSaved = true)
        is AddPhotoPartialState.SurveyChoiceChanged -> oldState.copy(
            surveyChoice = action.choice
        )
        // NeedChooseSurvey also sets surveyChoice to SurveyChoice.RO, so a choice reduced before
        // this action is overwritten. A later SurveyChoiceChanged can replace it again.
        AddPhotoPartialState.NeedChooseSurvey -> {
            oldState.copy(
                surveyChoice = SurveyChoice.RO,
                needChooseSurvey = true
            )
        }
    }
}
