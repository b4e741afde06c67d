/*
 * Serves one room's screen, built around an injected `RoomInfo`. It relays issue execution changes
 * from the provider, and it records the opened room against its task for the current user and
 * survey type.
 */
package com.torvinix.data.service.room

import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.storage.database.dao.LatestTasksDao
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.RoomFlowRepository
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable

import javax.inject.Inject

class RoomFlowRepositoryImpl @Inject constructor(
        @RoomInfoQualifier private val room: RoomInfo,
        private val latestDao: LatestTasksDao,
        private val prefs: AppPrefsProvider,
        private val issueExecutionProvider: IssueExecutionProvider,
        private val schedulers: SchedulersProvider,
        private val surveyTypeFilterProvider: SurveyTypeFilterProvider,
) : RoomFlowRepository {

    /**
     * Read once at construction. Null means the room was opened without a task.
     */
    private val taskId = room.taskId // nullable

    override fun issueExecutionChanged(): Observable<IssueExecutionShort> {
        return issueExecutionProvider.issueExecutionChanges()
    }

    /**
     * When there is no task, this completes at once and writes nothing. The user id and the survey
     * type are read when this method is called, not on subscription. `blockingGet()` therefore
     * blocks the calling thread before `subscribeOn` takes effect.
     */
    override fun saveOpenedRoom(): Completable {
        return taskId?.let {
            latestDao.applyRoomWithTaskForUser(
                room.uuid,
                taskId,
                prefs.currentUser.id,
                surveyTypeFilterProvider.getType().blockingGet()
            ).subscribeOn(schedulers.io())
                .observeOn(schedulers.ui())
        } ?: Completable.complete()
    }
}
