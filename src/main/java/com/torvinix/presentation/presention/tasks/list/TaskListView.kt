/*
 * Declares the intent streams that the task list screen gives to TaskListPresenter, plus the
 * render callback that receives each new view state.
 */
package com.torvinix.presentation.presention.tasks.list

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.entity.tasks.list.TaskFilter
import com.torvinix.domain.entity.tasks.list.TaskListElement
import com.torvinix.domain.entity.tasks.list.TaskListViewState
import com.torvinix.presentation.utils.GlobalFilterTypeWrapper

import io.reactivex.Observable

interface TaskListView : MvpView {

    /**
     * The default emits a single Unit and completes, so the presenter's init load runs once per
     * subscription unless an implementation overrides it.
     */
    fun initialLoad() : Observable<Unit> = Observable.just(Unit)

    fun typeChosen() : Observable<GlobalFilterTypeWrapper>

    fun equipmentChosen() : Observable<EquipmentType>

    fun taskChosen() : Observable<TaskListElement>

    fun searchTask() : Observable<String>

    fun reloadTaskProgress() : Observable<TaskListElement>

    fun filterTasks() : Observable<TaskFilter.FilterType>

    fun render(viewState: TaskListViewState)



}
