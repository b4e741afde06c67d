/*
 * Loads one task's details and turns them into a view state with a localized list of attributes.
 * bindIntents ties the view's initialLoad intent to the interactor's getTask stream. That one
 * stream feeds two consumers: a subscriber that shows progress and errors, and a scan that folds
 * partial states into the view state through stateReducer. Only a loaded task changes the state,
 * and the attribute labels come from resourceManager.
 */
package com.torvinix.presentation.presention.tasks.detail

import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.TaskInfoQualifier
import com.torvinix.domain.entity.common.AttributeElement
import com.torvinix.domain.entity.common.TaskInfo
import com.torvinix.domain.entity.tasks.detail.Task
import com.torvinix.domain.entity.tasks.detail.TaskInformationPartialState
import com.torvinix.domain.entity.tasks.detail.TaskInformationViewState
import com.torvinix.domain.interactor.tasks.TaskInformationInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.functions.BiFunction
import timber.log.Timber
import javax.inject.Inject

class TaskInformationPresenter @Inject constructor(
        private val systemMessage: SystemMessage,
        private val resourceManager: ResourceManager,
        private val interactor: TaskInformationInteractor,
        @TaskInfoQualifier private val taskInfo: TaskInfo
): BaseMviPresenter<TaskInformationView, TaskInformationViewState>() {

    /**
     * Only TaskLoaded replaces the task and rebuilds the attributes. Every other partial state
     * returns the previous state unchanged, because bindIntents handles loading and errors as side
     * effects.
     */
    private val stateReducer =
            BiFunction { viewState: TaskInformationViewState, lastState: TaskInformationPartialState ->
                when (lastState) {
                    is TaskInformationPartialState.TaskLoaded -> {
                        viewState.copy(
                                task = lastState.task,
                                attributes = attributeList(lastState.task)
                        )
                    }
                    else -> viewState
                }
            }

    override fun bindIntents() {

        // Seeded with taskInfo only, so scan emits this state first, before any load result
        // arrives.
        val initialState = TaskInformationViewState(
        taskInfo = taskInfo)

        // If initialLoad fires again, switchMap drops the getTask call still in flight. share lets
        // both subscribers below use one upstream call instead of each starting its own.
        val loadAction =
                intent(TaskInformationView::initialLoad)
                        .switchMap { interactor.getTask(
                                taskId = taskInfo.id,
                                taskClassId = taskInfo.taskClass.id
                        ) }
                        .share()

        val mainActionDisposable = loadAction
                .subscribe {
                    // This subscriber acts only on Error and Loading. Other partial states reach
                    // the view through the scan below.
                    if (it is TaskInformationPartialState.Error) handleError(it.error)
                    else if (it is TaskInformationPartialState.Loading) systemMessage.showProgress(it.loading)
                }

        bind(mainActionDisposable)

        // distinctUntilChanged skips render when the reducer returns an equal state, as it does
        // for Loading and Error.
        subscribeViewState(loadAction.scan(initialState, stateReducer)
                .distinctUntilChanged(), TaskInformationView::render)
    }

    /**
     * Always returns seven entries in a fixed order, with only the label of the rooms entry
     * varying.
     */
    private fun attributeList(task: Task): List<AttributeElement<out Any>> {
        val attributes = mutableListOf<AttributeElement<out Any>>()
        attributes.add(AttributeElement(
            name = resourceManager.getString(R.string.taskAttributeStartPlan),
            value = task.startDatePlan))
        attributes.add(AttributeElement(
            name = resourceManager.getString(R.string.taskAttributeEndPlan),
            value = task.endDatePlan))
        // all is true for an empty list, so a task with no issue types gets the IO label. A mix
        // such as [IO, RO] matches neither check and falls through to the generic rooms label.
        if (task.filterType.issueTypes.all { it == ISSUE_IO_ENTITY_UUID }) {
            attributes.add(AttributeElement(
                name = resourceManager.getString(R.string.taskAttributeRoomsNumberIO),
                value = task.roomsNumber))
        }
        else
            if (task.filterType.issueTypes.all { it == ISSUE_RO_ENTITY_UUID }) {
                attributes.add(AttributeElement(
                    name = resourceManager.getString(R.string.taskAttributeRoomsNumberRO),
                    value = task.roomsNumber))
            }
            else
                attributes.add(AttributeElement(
                    name = resourceManager.getString(R.string.taskAttributeRoomsNumber),
                    value = task.roomsNumber))

        attributes.add(AttributeElement(
            name = resourceManager.getString(R.string.taskAttributePointsNumber),
            value = task.pointsNumber))
        attributes.add(AttributeElement(
            name = resourceManager.getString(R.string.taskAttributePercentCompleted),
            value = task.completionPercent))
        attributes.add(AttributeElement(
            name = resourceManager.getString(R.string.taskAttributeEquipments),
            value = task.equipment))
        attributes.add(AttributeElement(
            name = resourceManager.getString(R.string.taskAttributeProtections),
            value = task.protection))
        return attributes
    }

    /**
     * Hides the progress indicator so it does not stay on after a failure, then shows a localized
     * message and logs the throwable.
     */
    private fun handleError(error: Throwable) {
        systemMessage.showProgress(false)
        systemMessage.send(resourceManager
                .getString(R.string.couldNotGetDataTask))
        Timber.e(error)
    }


}
