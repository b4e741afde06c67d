/*
 * Runs the add-photo screen as an MVI loop. View intents and the interactor's survey-choice check
 * become AddPhotoPartialState actions, which are merged into one stream. The shared stateReducer
 * folds that stream into AddPhotoViewState, and each result is passed to the view's render. Saving
 * reads the comment and survey choice from the latest folded state, not from the save click.
 */
package com.torvinix.presentation.presention.rooms

import com.torvinix.domain.entity.rooms.detail.photo.AddPhotoPartialState
import com.torvinix.domain.entity.rooms.detail.photo.AddPhotoViewState
import com.torvinix.domain.interactor.rooms.AddPhotoInteractor
import com.torvinix.presentation.presention.base.BaseMviPresenter
import io.reactivex.Observable
import javax.inject.Inject

class AddPhotoPresenter @Inject constructor(
    private val interactor: AddPhotoInteractor
) : BaseMviPresenter<AddPhotoView, AddPhotoViewState>() {

    override fun bindIntents() {

        val viewState: AddPhotoViewState = AddPhotoViewState()

        val commentChangedAction: Observable<AddPhotoPartialState> = intent(
            AddPhotoView::commentChangeIntent
        ).map<AddPhotoPartialState>(AddPhotoPartialState::CommentChanged).share()

        val cancelAction: Observable<AddPhotoPartialState> = intent(
            AddPhotoView::cancelIntent
        ).map { AddPhotoPartialState.Cancelled }

        val changeChoice: Observable<AddPhotoPartialState> = intent(
            AddPhotoView::changeSurveyChoiceIntent
        ).map(AddPhotoPartialState::SurveyChoiceChanged)

        // The save click's payload is ignored. addPhoto receives the comment and surveyChoice from
        // the state passed in as lastState, so it gets every comment and choice change already
        // reduced.
        val saveAction: Observable<AddPhotoPartialState> = switchMapWithLastState(
            intent(AddPhotoView::saveIntent)
        ) { lastState, _ ->
            interactor.addPhoto(lastState.comment, lastState.surveyChoice)
        }

        // No view event triggers this stream; its emissions enter the merge like the intents do.
        val needChoiceAction: Observable<AddPhotoPartialState> = interactor.needChooseSurvey()

        val allActions: Observable<AddPhotoPartialState> = Observable.merge(
            listOf(
                commentChangedAction,
                cancelAction,
                saveAction,
                needChoiceAction,
                changeChoice
            )
        )

        // scan emits the seed viewState first and then one folded state per action, so the view
        // renders once before any action arrives.
        subscribeViewState(allActions.scan(viewState, stateReducer), AddPhotoView::render)
    }
}
