/*
 * Drives save-drawing state from view intents and interactor results. Comment edits, survey choice
 * changes, cancel and save each become a partial state. The interactor's survey check and save
 * result join them in one merged stream, which a reducer folds into SaveDrawViewState for render.
 */
package com.torvinix.presentation.presention.roomReview.drawing

import com.torvinix.domain.entity.rooms.detail.drawing.SaveDrawPartialState
import com.torvinix.domain.entity.rooms.detail.drawing.SaveDrawViewState
import com.torvinix.domain.interactor.rooms.SaveDrawInteractor
import com.torvinix.domain.repository.SurveyChoice
import com.torvinix.presentation.presention.base.BaseMviPresenter

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

class SaveDrawPresenter @Inject constructor(
    private val interactor: SaveDrawInteractor
) : BaseMviPresenter<SaveDrawView, SaveDrawViewState>() {

    override fun bindIntents() {
        val initialState = SaveDrawViewState()

        val commentChangedActions = intent(SaveDrawView::commentChangeIntent)
            .map(SaveDrawPartialState::CommentChanged)

        val cancelledActions = intent(SaveDrawView::cancelIntent)
            .map { SaveDrawPartialState.Cancelled }

        // The save request uses the comment and survey choice of the latest state
        val saveActions = intent(SaveDrawView::saveIntent).switchMapWithLastState {
            interactor.saveDraw(
                comment, surveyChoice
            )
        }

        val changeAction = intent(SaveDrawView::changeSurveyChoiceIntent)
            .map(SaveDrawPartialState::SurveyChoiceChanged)

        // Subscribed with the intents through the merge. A NeedChooseSurvey result from it sets
        // the default survey choice.
        val initAction = interactor.needChooseSurvey()

        val actions = listOf(
            commentChangedActions,
            cancelledActions,
            saveActions,
            initAction,
            changeAction
        )

        val intents = Observable.merge(actions)

        // This stream has no distinctUntilChanged, so every action produces a render, even a
        // repeated identical comment.
        val state = intents.scan(initialState, stateReducer)

        subscribeViewState(state, SaveDrawView::render)
    }

    /**
     * Cancelled and DrawSaved set flags that no action clears, so once true they stay true for the
     * life of this stream.
     */
    private val stateReducer = BiFunction { state: SaveDrawViewState, partialState: SaveDrawPartialState ->
        when (partialState) {
            is SaveDrawPartialState.DrawSaved -> state.copy(drawSaved = true)
            is SaveDrawPartialState.CommentChanged -> state.copy(comment = partialState.comment)
            is SaveDrawPartialState.Cancelled -> state.copy(cancelled = true)
            // NeedChooseSurvey is matched by equality, not by type. It forces surveyChoice to RO,
            // so if it arrives after a SurveyChoiceChanged it overwrites the user's pick, and any
            // later change overrides it again.
            SaveDrawPartialState.NeedChooseSurvey -> state.copy(
                needChooseSurvey = true,
                surveyChoice = SurveyChoice.RO
            )
            is SaveDrawPartialState.SurveyChoiceChanged -> state.copy(surveyChoice = partialState.choice)
        }
    }
}
