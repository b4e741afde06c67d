/*
 * Builds lists of IssueWithRefs from the local object database by joining three sources: issue
 * objects, issue execution results, and task-to-issue collection links. The unfiltered issue
 * objects and results are passed through the `cached` extension with two BehaviorSubjects, and
 * invalidateCache swaps in new ones. getIssuesForTask and getIssuesForRoom both go through
 * getIssues, which zips the sources, maps each issue, and then drops issues that
 * surveyTypeFilterProvider rejects. getFilteredIssues takes a separate uncached path that checks
 * entity ids against the current filter type. The preo methods map DAO rows directly.
 */
package com.torvinix.data.service.room.issues

import com.torvinix.data.extension.cached
import com.torvinix.data.service.tasks.PreoExecutionForCount
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ISSUES_OF_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOMS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.NOT_APPROVED_REWORK_OBJECT_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_OBJECT_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.rooms.list.IssueResult
import com.torvinix.domain.entity.rooms.list.IssueWithRefs
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import javax.inject.Inject

class IssueProvider @Inject constructor(
    private val objectDao: ObjectDao,
    private val collectionDao: CollectionDao,
    private val surveyTypeFilterProvider: SurveyTypeFilterProvider,
) {

    /**
     * These are var so invalidateCache can replace them, and only the unfiltered getIssues path
     * reads them.
     */
    private var issueCache: BehaviorSubject<List<ObjectWithAttributeInfo>> = BehaviorSubject.create()
    private var issueExecutionCache: BehaviorSubject<List<IssueResult>> = BehaviorSubject.create()

    fun getIssuesForPreoTask(taskId: String): Single<List<PreoExecutionForCount>> {
        return objectDao.getPreoIssuesExecutionsForTask(taskId)
            .map { list -> list.map { PreoExecutionForCount.fromObjectWithAttributes(it) } }
    }

    fun getPreoIssuesWithoutTask(): Single<List<PreoExecutionForCount>> {
        return objectDao.getPreoIssuesExecutionsWithoutTasks()
            .map { list -> list.map { PreoExecutionForCount.fromObjectWithAttributes(it) } }
    }

    /**
     * An empty taskId (the default) returns every accepted issue. Otherwise an issue is kept when
     * its tasks contain the id, so one linked to tasks [A, B] passes for "B".
     */
    fun getIssuesForTask(taskId: String = ""): Single<List<IssueWithRefs>> {
        return if (taskId.isEmpty()) getIssues()
        else getIssues().map { list -> list.filter { it.tasks.contains(taskId) } }
    }

    fun getIssuesForRoom(roomId: String = ""): Single<List<IssueWithRefs>> {
        return if (roomId.isEmpty()) getIssues()
        else getIssues().map { list -> list.filter { it.rooms.contains(roomId) } }
    }

    /**
     * The subjects are replaced, not cleared. getFilteredIssues never reads them and is
     * unaffected.
     */
    fun invalidateCache() {
        issueCache = BehaviorSubject.create()
        issueExecutionCache = BehaviorSubject.create()
    }

    /**
     * zip emits once all three sources succeed. flatMapMaybe keeps an issue only when filterIssues
     * yields true, and the order of the result may differ from the input if that check completes
     * asynchronously.
     */
    private fun getIssues(): Single<List<IssueWithRefs>> {
        return Single.zip(getAllIssuesObjectWithAttributeWithCollection(),
            getAllIssueResults(), getAllTaskIssueLinks(),
                { issues, results, links ->
                    issues.map { issueFromObjectWithCollections(it, links, results) }
                })
            .flattenAsObservable { it }
            .flatMapMaybe { issue ->
                surveyTypeFilterProvider.filterIssues(issue.issueEntityId)
                    .filter { it }
                    .map { issue }
            }
            .toList()
    }

    /**
     * Замечания, отфильтрованные по текущему глобальному типу фильтра
     */
    fun getFilteredIssues(): Single<List<IssueWithRefs>> {
        // Unlike getIssues, there is no per-issue filterIssues call and no caching here. Type
        // filtering happens inside the two Filtered sources, while the task links stay unfiltered.
        return Single.zip(getAllIssuesObjectWithAttributeWithCollectionFiltered(),
            getAllIssueResultsFiltered(), getAllTaskIssueLinks(),
                { issues, results, links ->
                    issues.map { issueFromObjectWithCollections(it, links, results) }
                })
    }

    /**
     * Each id is loaded separately, and flatMap merges the results, so order is not guaranteed.
     * The filter calls getType().blockingGet() once per object, and an object is kept only if its
     * entityId is in issueTypes.
     */
    private fun getAllIssuesObjectWithAttributeWithCollectionFiltered(): Single<List<ObjectWithAttributeInfo>> {
        return objectDao.getAllIssuesIds()
            .flattenAsFlowable { it }
            .flatMap { objectDao.getObjectWithAttributesWithCollectionsById(it).toFlowable() }
            .filter { surveyTypeFilterProvider.getType().blockingGet()
                    .issueTypes.contains(it.objectEntity.entityId) }
            .toList()
    }

    /**
     * Mirrors the issue filter, using executionTypes, and only the survivors are converted to
     * IssueResult.
     */
    private fun getAllIssueResultsFiltered(): Single<List<IssueResult>> {
        return objectDao.getAllIssueExecutions()
            .flattenAsFlowable { it }
            .filter { surveyTypeFilterProvider.getType().blockingGet()
                    .executionTypes.contains(it.objectEntity.entityId) }
            .map { issueExecutionFromObject(it) }
            .toList()
    }


    /**
     * Performs the same per-id load as the filtered variant, but with no type check, and the
     * resulting list goes through `cached` with issueCache.
     */
    private fun getAllIssuesObjectWithAttributeWithCollection(): Single<List<ObjectWithAttributeInfo>> =
        objectDao.getAllIssuesIds()
            .flattenAsFlowable { it }
            .flatMap { objectDao.getObjectWithAttributesWithCollectionsById(it).toFlowable() }
            .toList()
            .cached(issueCache)

    private fun getAllIssueResults(): Single<List<IssueResult>> =
        objectDao.getAllIssueExecutions()
            .flattenAsFlowable { it }
            .map { issueExecutionFromObject(it) }
            .toList()
            .cached(issueExecutionCache)

    /**
     * Each item links an owning object (objectId) to an issue (refId).
     * issueFromObjectWithCollections reads it that way to build the issue's task list.
     */
    private fun getAllTaskIssueLinks(): Single<List<CollectionItemEntity>> {
        val attrId = ISSUES_OF_SURVEY_ATTRIBUTE_UUID
        return collectionDao.getCollectionByAttributeId(attrId)
    }

    private fun issueExecutionFromObject(obj: ObjectWithAttributeInfo): IssueResult {
        // A missing room attribute yields an empty roomId rather than null.
        val roomId = obj.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId ?: ""
        val issueId = obj.issueIdFromCompletion()

        val completedRef = obj.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId
        val confirmedRef = obj.attrById(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID)?.referencedObjectId
        // This is true unless the confirmation points at the not-approved object, so an absent
        // confirmation (null) counts as confirmed.
        val confirmed = confirmedRef != NOT_APPROVED_REWORK_OBJECT_UUID
        // Either of the two status objects counts as executor completion, while null or any other
        // reference gives false.
        val executorCompleted = completedRef == COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
                || completedRef == WILL_NOT_WORK_OBJECT_UUID
        return IssueResult(
            roomId = roomId,
            issueId = issueId,
            confirmed = confirmed,
            executorCompleted = executorCompleted,
        )
    }

    private fun issueFromObjectWithCollections(
        obj: ObjectWithAttributeInfo,
        taskLinks: List<CollectionItemEntity>,
        completions: List<IssueResult>,
    ): IssueWithRefs {

        // Room ids come from the rooms collection, skipping items marked deletedOnServer. The list
        // is empty when the attribute or its collection is missing.
        val rooms = obj.attrById(ROOMS_ATTRIBUTE_UUID)
            ?.collection
            ?.filter { !it.deletedOnServer }
            ?.map { it.refId } ?: emptyList()
        // Links (T1→I1), (T2→I1) and (T3→I2) give issue I1 the tasks [T1, T2].
        val tasks = taskLinks
            .filter { it.refId == obj.objectEntity.id }
            .map { it.objectId }
        // Results are matched on the issueId that issueExecutionFromObject took from
        // issueIdFromCompletion.
        val results = completions
            .filter { it.issueId == obj.objectEntity.id }
        return IssueWithRefs(
            uuid = obj.objectEntity.id,
            issueEntityId = obj.objectEntity.entityId,
            rooms = rooms,
            tasks = tasks,
            results = results,
        )
    }
}
