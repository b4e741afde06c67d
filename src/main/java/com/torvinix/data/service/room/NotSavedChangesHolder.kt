/*
 * Tracks unsaved edits to a room: issue ids marked deleted and a remarks list compared with its
 * first-seen baseline. Each mutation recomputes a hasChanges flag held in a behavior relay.
 * Deletions are also pushed as single ids through a publish relay.
 */
package com.torvinix.data.service.room

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.issue.remark.Remark

import io.reactivex.Observable

import javax.inject.Inject

class NotSavedChangesHolder @Inject constructor() {

    private val innerDeletedItemSet = mutableSetOf<String>()
    /**
     * Null means no baseline yet; while null, only deleted issues can count as changes.
     */
    private var initialRemarksList: List<Remark>? = null
    private var currentRemarksList = listOf<Remark>()

    /**
     * Read-only view over the same mutable set, so it reflects later deletions and returns.
     */
    val deletedIssues: Set<String> = innerDeletedItemSet

    private val deletedIssuesRelay = PublishRelay.create<String>()
    private val hasChangesRelay = BehaviorRelay.createDefault(false)

    /**
     * serialize allows accept calls from several threads to reach subscribers in order.
     */
    fun hasChanges(): Observable<Boolean> = hasChangesRelay.serialize().hide()

    private fun notifyChanges() {
        // Example: no deletions, baseline [a], current [a, b] → true; after returnIssue of all ids
        // and current back to [a] → false.
        hasChangesRelay.accept(innerDeletedItemSet.isNotEmpty() or (initialRemarksList?.let {
            it != currentRemarksList
        } ?: false))
    }

    fun clearChanges() {
        innerDeletedItemSet.clear()
        // The baseline becomes an empty list, not null, so later putRemarksListInitial calls will
        // not replace it.
        initialRemarksList = listOf()
        currentRemarksList = listOf()
        notifyChanges()
    }

    fun deleteIssue(issueId: String) {
        // A repeated id leaves the set unchanged, but the relay still emits it again.
        innerDeletedItemSet.add(issueId)
        deletedIssuesRelay.accept(issueId)
        notifyChanges()
    }

    fun returnIssue(issueId: String) {
        innerDeletedItemSet.remove(issueId)
        notifyChanges()
    }

    //Init collection
    fun putRemarksListInitial(remarks: List<Remark>) {
        // Only the first call sets the baseline; later calls are ignored until the baseline is
        // reset to null, which this class never does.
        if (initialRemarksList == null) initialRemarksList = remarks
    }

    //put current collection
    fun putRemarksList(remarks: List<Remark>) {
        currentRemarksList = remarks
        notifyChanges()
    }

    fun deleteItemNotifications(): Observable<String> = deletedIssuesRelay.hide()
}
