/*
 * Declares the intents the issue list screen sends to its presenter, plus the render call that
 * receives each reduced state.
 */
package com.torvinix.presentation.presention.rooms.description.issue.list

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.issue.Issue
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueFilter
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListViewState
import com.torvinix.domain.entity.tasks.list.EquipmentType
import io.reactivex.Observable

interface IssueListView : MvpView {
    /**
     * Emits once by default, so equipment loads once per binding unless an implementation
     * overrides this.
     */
    fun initialLoad(): Observable<Unit> = Observable.just(Unit)
    fun filterChanged(): Observable<IssueFilter.FilterType>
    fun filterPREOChanged(): Observable<IssueFilter.FilterType>
    fun equipmentChosen(): Observable<EquipmentType>
    fun issueReturnIntent(): Observable<String>
    fun issueChosen(): Observable<Issue>
    fun deleteIssueIntent(): Observable<(String)>
    fun render(state: IssueListViewState)
}
