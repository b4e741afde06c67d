/*
 * Shows the details of one room in an MVI style. Each view intent is turned into a stream of
 * partial state changes, mostly from the interactor, and these streams are merged into one shared
 * stream. A reducer folds that stream into a view state that is rendered. A second subscriber on
 * the same stream runs the side effects: messages, the progress indicator, error logging and
 * navigation. Because of share(), both subscribers use one upstream subscription, so each
 * interactor call runs once per intent rather than once per subscriber. The attribute rows come
 * from the loaded room, with count labels chosen by the room filter's issue types.
 */
package com.torvinix.presentation.presention.rooms.description

import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.common.AttributeElement
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.interactor.rooms.RoomInformationInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.replaceDotsToCommas
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.Screens
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject
import ru.terrakok.cicerone.Router
import timber.log.Timber

class RoomInformationPresenter @Inject constructor(
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager,
    private val interactor: RoomInformationInteractor,
    private val router: Router,
    @RoomInfoQualifier private val roomInfo: RoomInfo,
    private val issueExecutionProvider: IssueExecutionProvider
) :
    BaseMviPresenter<com.torvinix.presentation.presention.rooms.description.RoomInformationView, com.torvinix.domain.entity.rooms.detail.RoomInformationViewState>() {

    /**
     * Pure fold of each partial state onto the previous view state. RoomLoaded replaces the room
     * and rebuilds its attribute rows. The side-effect kinds return the state unchanged because
     * subscribeActions handles them.
     */
    private val stateReducer = BiFunction { state: com.torvinix.domain.entity.rooms.detail.RoomInformationViewState, changes: com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState ->
        when (changes) {
            is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.RoomLoaded -> state.copy(
                room = changes.room,
                attributes = getAttributeList(changes.room)
            )

            is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.PhotosLoaded -> state.copy(photos = changes.photos)

            is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.PhotoDeleted -> {
                // Photos are matched by id, and only the first photo equal to the match is
                // removed. An unknown id returns the same state, which distinctUntilChanged then
                // drops without a render.
                val photo = state.photos.firstOrNull { it.id == changes.photoId }
                if (photo != null) {
                    state.copy(photos = state.photos.minus(photo))
                } else {
                    state
                }
            }
            is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.CardNotCorrect, is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.Error, is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.Loading, is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.AddIoDataScreenOpened -> state

            // Setting closed lets the view end the flow from render.
            com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.CloseFlow -> state.copy(closed = true)

            is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.HasUnsavedChanges -> state.copy(hasUnsavedChanges = changes.flag)
            is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.CanAddIoData -> state.copy(canAddIoData = true)
        }
    }

    /**
     * The initial state takes the injected room info and reads the issue execution value once,
     * when binding.
     */
    override fun bindIntents() {
        val initialState =
            com.torvinix.domain.entity.rooms.detail.RoomInformationViewState(
                roomInfo = roomInfo,
                issueExecution = issueExecutionProvider.getValue()
            )
        // The same shared actions stream feeds both the side-effect subscriber and the state
        // reducer.
        val actions = getActions()
        subscribeActions(actions)
        // scan emits the initial state first, then one reduced state per action.
        // distinctUntilChanged skips renders for equal states, such as those that follow Loading
        // or Error.
        val viewState = actions
            .scan(initialState, stateReducer)
            .distinctUntilChanged()
        subscribeViewState(viewState, RoomInformationView::render)
    }

    /**
     * Runs one-off effects that do not belong in the view state. Partial state kinds not listed in
     * this when statement are ignored here.
     */
    private fun subscribeActions(actions: Observable<com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState>) {
        bind(actions.subscribe { action ->
            when (action) {
                is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.CardNotCorrect -> {
                    // The two card types give different messages. NotCorrectForSurveyType reuses
                    // the same text that handleError shows.
                    when (action.type) {
                        is com.torvinix.domain.entity.rooms.detail.NotCorrectCardType.GenerallyIncorrect -> systemMessage.send(
                            resourceManager.getString(R.string.format_generally_incorrect)
                        )
                        is com.torvinix.domain.entity.rooms.detail.NotCorrectCardType.NotCorrectForSurveyType -> systemMessage.send(
                            resourceManager.getString(R.string.couldNotGetDataRoom)
                        )
                    }
                }
                is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.Error -> handleError(
                    action.error
                )
                is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.Loading -> systemMessage.showProgress(
                    action.loading
                )
                is com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.AddIoDataScreenOpened -> router.navigateTo(Screens.RoomCardsScreen)
            }
        })

        // Preview failure messages come from the view and are forwarded unchanged, without passing
        // through the reducer.
        bind(intent(RoomInformationView::notifyCantShowPreview).subscribe { message ->
            systemMessage.send(message)
        })
    }

    /**
     * Each intent is switchMapped into an interactor stream. A new emission of the same intent
     * disposes the previous inner stream, so a second photoAdded cancels a reload that has not
     * finished. Initial load, photo added and resume all run the same init for this room.
     */
    private fun getActions(): Observable<com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState> {
        val loadAction = intent(RoomInformationView::initialLoad)
            .switchMap { interactor.init(roomInfo.uuid) }
        val photoAddedAction = intent(RoomInformationView::photoAdded)
            .switchMap { interactor.init(roomInfo.uuid) }
        val deletePhotoAction = intent(RoomInformationView::deletePhotoIntent)
            .switchMap { interactor.deletePhoto(it) }
        // Unlike the other actions, this one is not triggered by an intent and starts as soon as
        // the merged stream is subscribed.
        val hasChanges = interactor.hasChanges()
        val closeAndChangeStatusAction = intent(RoomInformationView::closeAndSavePreo)
            .switchMap { interactor.closePreoTask() }
        val resumeActions = intent(RoomInformationView::resumeIntent)
            .switchMap { interactor.init(roomInfo.uuid) }
        val addIoDataActon = intent(RoomInformationView::addIoDataClick)
            .switchMap {
                // The issue execution value is read again on every click, not taken from the
                // state. If it is non-empty, the IO data goes to the issue through the interactor.
                // Otherwise AddIoDataScreenOpened is emitted, and subscribeActions turns it into
                // navigation to RoomCardsScreen.
                if (issueExecutionProvider.getValue().notEmpty()) {
                    interactor.addIoDataToIssue()
                } else {
                    Observable.just(com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState.AddIoDataScreenOpened)
                }
            }

        // share() multicasts the merged stream, so interactor side effects such as deletePhoto or
        // closePreoTask are not run twice.
        return Observable.merge(
            listOf(
                loadAction,
                photoAddedAction,
                deletePhotoAction,
                addIoDataActon,
                hasChanges,
                closeAndChangeStatusAction,
                resumeActions
            )
        ).share()
    }

    /**
     * Hides the progress indicator first, because the error may end a load that turned it on. Then
     * it shows a generic message and logs the throwable.
     */
    private fun handleError(error: Throwable) {
        systemMessage.showProgress(false)
        systemMessage.send(resourceManager.getString(R.string.couldNotGetDataRoom))
        Timber.e(error)
    }

    /**
     * Builds the display rows in a fixed order. Seven measurement rows come first, with area,
     * walls area, volume and perimeter passed through replaceDotsToCommas. Five count rows follow,
     * whose labels depend on the issue types.
     */
    private fun getAttributeList(room: com.torvinix.domain.entity.rooms.detail.Room): List<AttributeElement<out Any>> {
        val attrs = mutableListOf<AttributeElement<out Any>>()

        attrs.add(
            AttributeElement(
                resourceManager.getString(R.string.roomAttributeBuilding),
                room.buildingName
            )
        )
        attrs.add(
            AttributeElement(
                resourceManager.getString(R.string.roomAttributeMarkName),
                room.markName
            )
        )
        attrs.add(
            AttributeElement(
                resourceManager.getString(R.string.roomAttributeZoning),
                room.zoning
            )
        )
        attrs.add(
            AttributeElement(
                resourceManager.getString(R.string.roomAttributeSquare),
                room.square.replaceDotsToCommas()
            )
        )
        attrs.add(
            AttributeElement(
                resourceManager.getString(R.string.roomAttributeWallsSquare),
                room.wallsSquare.replaceDotsToCommas()
            )
        )
        attrs.add(
            AttributeElement(
                resourceManager.getString(R.string.roomAttributeVolume),
                room.volume.replaceDotsToCommas()
            )
        )
        attrs.add(
            AttributeElement(
                resourceManager.getString(R.string.roomAttributePerimeter),
                room.perimeter.replaceDotsToCommas()
            )
        )

        // all on an empty issueTypes list returns true, so a filter with no issue types gets the
        // IO labels. A list with both IO and RO types fails this check.
        val isIoType = room.filterType.issueTypes.all { it == ISSUE_IO_ENTITY_UUID }
        if (isIoType) {
            attrs.add(
                AttributeElement(
                    resourceManager.getString(R.string.roomAttributePointsNumberIO),
                    room.pointsNumber
                )
            )
            attrs.add(
                AttributeElement(
                    resourceManager.getString(R.string.roomAttributeIssuesNumberIO),
                    room.issuesNumber
                )
            )
            attrs.add(
                AttributeElement(
                    resourceManager.getString(R.string.roomAttributeCompletedIssuesNumberIO),
                    room.completedIssuesNumber
                )
            )
            attrs.add(
                AttributeElement(
                    resourceManager.getString(R.string.roomAttributeNotApprovedIssuesNumberIO),
                    room.notApprovedIssuesNumber
                )
            )
            attrs.add(
                AttributeElement(
                    resourceManager.getString(R.string.roomAttributeCompletedPercentIO),
                    room.completedPercent
                )
            )
        } else {
            // This check is reached only when the types are not all IO. A list made up only of RO
            // types selects the RO labels.
            val isRoType =
                room.filterType.issueTypes.all { it == ISSUE_RO_ENTITY_UUID }
            if (isRoType) {
                attrs.add(
                    AttributeElement(
                        resourceManager.getString(R.string.roomAttributePointsNumberRO),
                        room.pointsNumber
                    )
                )
                attrs.add(
                    AttributeElement(
                        resourceManager.getString(R.string.roomAttributeIssuesNumberRO),
                        room.issuesNumber
                    )
                )
                attrs.add(
                    AttributeElement(
                        resourceManager.getString(R.string.roomAttributeCompletedIssuesNumberRO),
                        room.completedIssuesNumber
                    )
                )
                attrs.add(
                    AttributeElement(
                        resourceManager.getString(R.string.roomAttributeNotApprovedIssuesNumberRO),
                        room.notApprovedIssuesNumber
                    )
                )
                attrs.add(
                    AttributeElement(
                        resourceManager.getString(R.string.roomAttributeCompletedPercentRO),
                        room.completedPercent
                    )
                )
            } else {
                // Generic labels are used for mixed types, such as one IO and one RO type, and for
                // any other type.
                attrs.add(
                    AttributeElement(
                        resourceManager.getString(R.string.roomAttributePointsNumber),
                        room.pointsNumber
                    )
                )
                attrs.add(
                    AttributeElement(
                        resourceManager.getString(R.string.roomAttributeIssuesNumber),
                        room.issuesNumber
                    )
                )
                attrs.add(
                    AttributeElement(
                        resourceManager.getString(R.string.roomAttributeCompletedIssuesNumber),
                        room.completedIssuesNumber
                    )
                )
                attrs.add(
                    AttributeElement(
                        resourceManager.getString(R.string.roomAttributeNotApprovedIssuesNumber),
                        room.notApprovedIssuesNumber
                    )
                )
                attrs.add(
                    AttributeElement(
                        resourceManager.getString(R.string.roomAttributeCompletedPercent),
                        room.completedPercent
                    )
                )
            }
        }

        return attrs
    }
}
