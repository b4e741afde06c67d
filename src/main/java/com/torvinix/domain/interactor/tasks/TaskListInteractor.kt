/*
 * Builds the task list screen's partial-state streams from a task repository and a survey type
 * filter provider. init merges equipment, available types and the stored selected type into one
 * stream, and typeChanged stores a new type in the provider. loadTasks fetches tasks for a type,
 * equipment and search, narrows them by a filter relative to the current user, sorts them and
 * drops undefined states.
 */
package com.torvinix.domain.interactor.tasks

import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.entity.tasks.list.TaskFilter.FilterType
import com.torvinix.domain.entity.tasks.list.TaskListElement
import com.torvinix.domain.entity.tasks.list.TasksPartialState
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.repository.TaskListRepository

import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

/**
 * Reads the current user id afresh on every access, so filter calls getCurrentUserId once for each
 * task it checks.
 */
private val TaskListRepository.currentUserId: String
    get() = getCurrentUserId()

class TaskListInteractor @Inject constructor
    (private val repository: TaskListRepository, private val surveyTypeFilterProvider: SurveyTypeFilterProvider) {

    // The provider is updated when this method is called, not when the returned stream is
    // subscribed.
    fun typeChanged(type: GlobalFilterType): Observable<TasksPartialState> {
        surveyTypeFilterProvider.setType(type)
        return Observable.just(TasksPartialState.TaskTypePreselected(type))
    }

    fun reloadTaskProgress(task: TaskListElement): Observable<TasksPartialState> {
        return repository.reloadTaskProgress(task)
            .map<TasksPartialState> { TasksPartialState.ReloadedTask(it).partial() }
            .startWith(TasksPartialState.Loading(true))
            .onErrorReturn { TasksPartialState.Error(it) }
            .concatWith(Single.just(TasksPartialState.Loading(false)))
    }

    /**
     * Returns the list of the [TaskListElement] according to the [type],
     * the [equipment] and the [search],
     * filters them by the [filterType] and sorts by the state, then by the name.
     */
    fun loadTasks(
        type: GlobalFilterType,
        equipment: EquipmentType,
        search: String = "",
        filterType: FilterType = FilterType.ALL
    ): Observable<TasksPartialState> {
        // Sorting by name and then by state relies on sortedBy being stable, so the list ends
        // ordered by state value with names ascending within each state. For example,
        // (B,1),(A,2),(C,1) becomes (B,1),(C,1),(A,2). NOT_DEFINED and NOT_GIVEN tasks are removed
        // after filtering, whatever filterType is.
        return repository.getTasksList(type.types, search, equipment)
            .map { filter(it, filterType) }
            .map { it.sortedBy { task -> task.name }.sortedBy { task -> task.state.value } }
            .map { it.filterNot { task -> task.state == TaskListElement.Completion.NOT_DEFINED } }
            .map { it.filterNot { task -> task.state == TaskListElement.Completion.NOT_GIVEN } }
            .map<TasksPartialState> { TasksPartialState.Tasks(it).partial() }
            .startWith(TasksPartialState.Loading(true))
            .onErrorReturn { TasksPartialState.Error(it) }
            .concatWith(Single.just(TasksPartialState.Loading(false)))

    }

    private fun loadTypes(): Observable<TasksPartialState> {
        return surveyTypeFilterProvider.getAllTypes().toObservable()
            .map<TasksPartialState> { TasksPartialState.Types(it).partial() }
    }

    fun init(): Observable<TasksPartialState> {
        // An error from any of the three sources ends the merged stream with a single Error item.
        // No Loading(false) is appended here, and items arrive in whatever order the sources
        // produce them.
        return Observable.merge(loadEquipment(), loadTypes(), loadSelectedType())
            .startWith(TasksPartialState.Loading(true))
            .onErrorReturn { TasksPartialState.Error(it) }
    }

    private fun loadSelectedType(): Observable<TasksPartialState> {
        return surveyTypeFilterProvider.getType().toObservable()
            .map<TasksPartialState> { TasksPartialState.TaskTypePreselected(it) }
    }

    private fun loadEquipment(): Observable<TasksPartialState> {
        return repository.loadEquipments()
            .map<TasksPartialState> { TasksPartialState.Equipments(it).partial() }
    }

    private fun filter(tasks: List<TaskListElement>, condition: FilterType) =
        when (condition) {
            FilterType.ALL -> tasks.filter { repository.currentUserId in it.executors }
            FilterType.NOT_COMPLETED -> tasks.filter {
                it.state != TaskListElement.Completion.COMPLETED
                        && it.progress != 100
                        && repository.currentUserId in it.executors
            }
            // Keeps a task only if it is COMPLETED or at progress 100 and the current user is an
            // executor. For example, an IN_WORK task at progress 100 assigned to the user is kept.
            FilterType.COMPLETED -> tasks.filterNot {
                (it.state != TaskListElement.Completion.COMPLETED
                        && it.progress != 100) || repository.currentUserId !in it.executors
            }
            FilterType.IN_WORK -> tasks.filter {
                it.state == TaskListElement.Completion.IN_WORK
                        && it.progress != 100
                        && repository.currentUserId in it.executors
            }

            // Keeps tasks with endedByPlan set that are neither COMPLETED nor at progress 100.
            FilterType.DELAYS -> tasks.filter {
                it.endedByPlan && it.state != TaskListElement.Completion.COMPLETED && it.progress != 100
                        && repository.currentUserId in it.executors
            }
            // The only branch that keeps tasks the current user is not an executor of.
            FilterType.ANOTHER_WORKER -> tasks.filter { repository.currentUserId !in it.executors }
        }

}
