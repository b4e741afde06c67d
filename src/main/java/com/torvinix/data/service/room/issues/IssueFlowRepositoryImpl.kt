/*
 * Reports the issue-flow state of one room by delegating to the DAOs, the unsaved-changes holder,
 * the survey type filter, the task context and the preliminary task repository. The room is fixed
 * at injection through the qualified RoomInfo, so every room query is scoped to it. Each call
 * builds a fresh stream and the class keeps no state of its own. All streams deliver on the ui
 * scheduler, and all but hasChanges also subscribe on the io scheduler.
 */
package com.torvinix.data.service.room.issues

import com.torvinix.data.extension.sum
import com.torvinix.data.service.room.NotSavedChangesHolder
import com.torvinix.data.service.room.PreoTaskRepository
import com.torvinix.data.service.tasks.TaskContext
import com.torvinix.data.service.tasks.TaskType
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.PRELIMINARY_SURVEY_ENTITY_UUID
import com.torvinix.data.service.uuids.REMARKS_FOR_KIRO_ISSUES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.repository.issues.IssueFlowRepository
import com.torvinix.domain.repository.issues.PreoTaskStatus
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import javax.inject.Inject

internal class IssueFlowRepositoryImpl @Inject constructor(
        private val taskContext: TaskContext,
        private val objectDao: ObjectDao,
        private val schedulersProvider: SchedulersProvider,
        private val collectionDao: CollectionDao,
        private val notSavedChangesHolder: NotSavedChangesHolder,
        @RoomInfoQualifier private val roomInfo: RoomInfo,
        private val filterProvider: SurveyTypeFilterProvider,
        private val preoTaskRepository: PreoTaskRepository
) : IssueFlowRepository {

    /**
     * Only delivery is moved to the ui scheduler, so the upstream work runs on whatever thread the
     * holder emits from.
     */
    override fun hasChanges(): Observable<Boolean> = notSavedChangesHolder.hasChanges()
            .observeOn(schedulersProvider.ui())

    /**
     * Delegates to the preliminary task repository, which does the work on io, and delivers the
     * status on ui.
     */
    override fun getPreoTaskStatus(): Observable<PreoTaskStatus> = preoTaskRepository.getPreoTaskStatus()
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())


    override fun resumePreoTask(): Completable = preoTaskRepository.resumePreoTask()
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())

    /**
     * Finds every preliminary survey object whose room attribute references this room, counts the
     * remark references held by each one, and sums those counts into one value.
     */
    override fun getRemarksCount(): Observable<Int> = objectDao.getObjectsOfTypeListReferencedTo(
            listOf(PRELIMINARY_SURVEY_ENTITY_UUID),
            listOf(ROOM_ATTRIBUTE_UUID),
            listOf(roomInfo.uuid))
            .flattenAsObservable { it }
            .flatMapSingle {
                // The per-survey counts may finish in any order, which is harmless because only
                // their sum is kept.
                collectionDao.countRefs(it.objectEntity.id, REMARKS_FOR_KIRO_ISSUES_ATTRIBUTE_UUID)
            }.sum()
            .toObservable()
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())


    /**
     * Delegates closing to the preliminary task repository, running on io and completing on ui.
     */
    override fun closePreoTask(): Completable = preoTaskRepository.closePreoTask()
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())

    /**
     * Emits true at once when the selected survey types include the preliminary task entity, and
     * the task context is then not consulted. Otherwise the filter leaves the stream empty, and
     * the answer becomes whether the current task type is PREO. For example, types without that
     * entity and a PREO task type give true.
     */
    override fun userExecutePreoTask(): Observable<Boolean> = filterProvider.getType()
            .map { it.types.contains(PREO_TASK_ENTITY_UUID) }
            .filter { it }
            .switchIfEmpty(taskContext.getTaskType()
                    .map { it == TaskType.PREO })
            .toObservable()
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
}
