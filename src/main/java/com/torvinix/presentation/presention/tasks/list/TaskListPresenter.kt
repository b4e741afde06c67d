/*
 * Turns the task list screen's intents into one shared stream of partial states, which feeds two
 * subscribers. One subscriber runs side effects: it toggles progress, navigates to a task's
 * description and reports load errors. The other folds each partial state into a TaskListViewState
 * through the reducer and renders only states that differ from the previous one. Filter, type,
 * equipment and search selections are combined, so any change to them starts a new task load.
 */
package com.torvinix.presentation.presention.tasks.list

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.entity.tasks.list.TaskFilter
import com.torvinix.domain.entity.tasks.list.TaskListViewState
import com.torvinix.domain.entity.tasks.list.TasksPartialState
import com.torvinix.domain.interactor.tasks.TaskListInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

import timber.log.Timber

class TaskListPresenter @Inject constructor(
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager,
    private val interactor: TaskListInteractor,
    private val relay: NavigationActionRelay
) : BaseMviPresenter<TaskListView, TaskListViewState>() {

    /**
     * Loading, Task and Error fall to the else branch and leave the state unchanged, because
     * subscribeActions handles them.
     */
    private val stateReducer = BiFunction { oldState: TaskListViewState, partialState: TasksPartialState ->
        when (partialState) {
            is TasksPartialState.Tasks -> oldState.copy(tasks = partialState.tasks)
            is TasksPartialState.Equipments -> oldState.copy(equipments = partialState.equipments)
            is TasksPartialState.Types -> oldState.copy(types = ArrayList(partialState.types))
            is TasksPartialState.ReloadedTask -> {
                // Swap in the reloaded task where the uuid matches
                val newTasks = oldState.tasks.map {
                    // Example: tasks A, B, C and a reloaded B' with B's uuid become A, B', C; if
                    // no uuid matches, the contents stay the same.
                    if (it.uuid == partialState.task.uuid) partialState.task else it
                }
                oldState.copy(tasks = newTasks)
            }
            is TasksPartialState.TaskTypePreselected -> oldState.copy(chosenType = partialState.globalFilterType)
            else -> oldState
        }
    }

    override fun bindIntents() {
        val initialState = TaskListViewState()
        // share() gives subscribeActions and the scan below one upstream subscription, so
        // interactor calls run once, not once per subscriber.
        val actions = getActions().share()

        subscribeActions(actions)

        val viewState = actions
            .scan(initialState, stateReducer)
            .distinctUntilChanged()

        subscribeViewState(viewState, TaskListView::render)
    }

    private fun subscribeActions(actions: Observable<TasksPartialState>) {
        val disposable = actions.subscribe {
            when (it) {
                is TasksPartialState.Loading -> systemMessage.showProgress(it.loading)
                is TasksPartialState.Task -> relay.pushAction(NavigationAction.TaskDescription(it.task.taskInfo))
                is TasksPartialState.Error -> handleError(it.error)
            }
        }
        bind(disposable)
    }

    /**
     * Any failure hides progress, shows the resource message and logs the throwable.
     */
    private fun handleError(error: Throwable) {
        systemMessage.showProgress(false)
        systemMessage.send(resourceManager.getString(R.string.couldNotGetTasks))
        Timber.e(error)
    }

    private fun getActions(): Observable<TasksPartialState> {
        data class SearchCondition(
            val filter: TaskFilter.FilterType,
            val type: GlobalFilterType,
            val equipments: EquipmentType,
            val search: String
        )

        val initialLoadIntent = intent(TaskListView::initialLoad).flatMap { interactor.init() }
        val searchIntent = intent(TaskListView::searchTask).distinctUntilChanged()
        // Shared because both httpTypeIntent and the combineLatest below subscribe to it; picking
        // the same type again is ignored.
        val typeIntent = intent(TaskListView::typeChosen).map { it.globalFilterType }.distinctUntilChanged().share()
        val httpTypeIntent = typeIntent.switchMap { interactor.typeChanged(it) }
        val equipmentIntent = intent(TaskListView::equipmentChosen).distinctUntilChanged()
        val filterIntent = intent(TaskListView::filterTasks).distinctUntilChanged()
        val reloadProgressIntent = intent(TaskListView::reloadTaskProgress).switchMap { interactor.reloadTaskProgress(it) }

        // combineLatest emits nothing until all four intents have emitted once, so no tasks load
        // before filter, type, equipment and search each have a value.
        val taskComposition = Observable.combineLatest(
            filterIntent, typeIntent, equipmentIntent, searchIntent
        ) { filter, type, equipments, search ->
            SearchCondition(filter, type, equipments, search)
        }
        // The destructured fields go to loadTasks in the order type, equipments, search, filter,
        // which is not the order of SearchCondition.
        val loadTasksIntent = taskComposition.switchMapWithLastState { _, (filter, type, equipments, search) ->
            interactor.loadTasks(type, equipments, search, filter)
        }

        val taskClickedIntent = intent(TaskListView::taskChosen).map {
            TasksPartialState.Task(it)
        }

        return Observable.merge(listOf(
            initialLoadIntent, loadTasksIntent, taskClickedIntent, reloadProgressIntent, httpTypeIntent
        ))
    }
}
