/*
 * Builds the home screen's data from the local database for the current user. It produces task
 * counts (total, completed, overdue) and a list of recent tasks, each with per-room progress.
 * Statistics stream the user's tasks and filter them by access list and state. Each task is paired
 * with its progress and classified, then the results are counted. Recent tasks combine each task
 * object with its rooms; issues are counted per room in one of two ways, chosen by the task's
 * entity id. Both queries work on the io scheduler and deliver on the ui scheduler.
 */
package com.torvinix.data.service.home

import com.torvinix.data.service.room.RoomConverter
import com.torvinix.data.service.room.issues.IssueProvider
import com.torvinix.data.service.tasks.TaskConverter
import com.torvinix.data.service.tasks.TaskProgressCounter
import com.torvinix.data.service.uuids.STATE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PLANNED_DATE_OF_END_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COMPLETED_OBJECT_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.storage.database.dao.LatestTasksDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.relations.RoomAndTaskType
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.home.HomeViewState
import com.torvinix.domain.entity.home.LatestTask
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.entity.tasks.list.TaskListElement
import com.torvinix.domain.repository.HomeRepository
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import javax.inject.Inject

import org.joda.time.DateTime

/**
 * Every query reads prefs.currentUser when the stream is built, so a current user must be set
 * before any of these methods is called.
 */
class HomeRepositoryImpl @Inject constructor(
  private val scheduler: SchedulersProvider,
  private val objectDao: ObjectDao,
  private val resourceManager: ResourceManager,
  private val prefs: AppPrefsProvider,
  private val latestDao: LatestTasksDao,
  private val issueProvider: IssueProvider,
  private val progressCounter: TaskProgressCounter,
  private val surveyTypeFilterProvider: SurveyTypeFilterProvider
) : HomeRepository {

  override fun getTasksStatistics(): Observable<HomeViewState.TasksStatistics> {
    // Holds the two flags for one task. A task that is both completed and past its end date counts
    // only as completed.
    data class TaskStatistic(val completed: Boolean, val overdue: Boolean)

    // Tasks outside the user's access list, or whose state is NOT_DEFINED or NOT_GIVEN, are
    // dropped before counting, so they are not part of the total.
    return objectDao.getAllUserTasks(prefs.currentUser.id)
      .flattenAsFlowable { it }
      .filter { prefs.currentUser.accessList.contains(it.objectEntity.entityId) }
      .filter { TaskConverter.state(it) != TaskListElement.Completion.NOT_DEFINED }
      .filter { TaskConverter.state(it) != TaskListElement.Completion.NOT_GIVEN }
      .flatMap {
        // A task is completed when its state attribute references COMPLETED_OBJECT_UUID or its
        // progress is exactly 100; a null progress is never 100. It is overdue when a planned end
        // date exists and lies before now. Example: one completed task, one unfinished task past
        // its date and one future task give TasksStatistics(3, 1, 1).
        convertWithProgress(it).toFlowable()
      }
      .map { (task, progress) ->
        TaskStatistic(
          task.attrById(STATE_ATTRIBUTE_UUID)?.referencedObjectId == COMPLETED_OBJECT_UUID || progress == 100,
          task.attrById(PLANNED_DATE_OF_END_ATTRIBUTE_UUID)?.valueDate != null &&
              DateTime.parse(task.attrById(PLANNED_DATE_OF_END_ATTRIBUTE_UUID)?.valueDate).isBeforeNow
        )
      }
      .toList()
      .map { list ->
        HomeViewState.TasksStatistics(
          list.size,
          list.filter(TaskStatistic::completed).size,
          list.filter { !it.completed && it.overdue }.size
        )
      }
      .toObservable()
      .subscribeOn(scheduler.io())
      .observeOn(scheduler.ui())
  }

  /**
   * The filter type is stored only when the returned Completable is subscribed.
   */
  override fun changeGlobalFilter(globalFilterType: GlobalFilterType): Completable {
    return Completable.fromAction { surveyTypeFilterProvider.setType(globalFilterType) }
  }

  /**
   * flatMap merges the inner streams, so the order of the resulting list can differ from the order
   * the DAO returned.
   */
  override fun getTasks(): Observable<List<LatestTask>> = latestDao.getTasksWithRoomsForUser(prefs.currentUser.id)
    .flattenAsObservable { it }
    .flatMap { getLatestTasks(it.taskId, it.roomsAndTaskType) }
    .toList()
    .toObservable()
    .subscribeOn(scheduler.io())
    .observeOn(scheduler.ui())

  /**
   * Pairs the task with its progress, which may be null.
   */
  private fun convertWithProgress(obj: ObjectWithAttributeInfo): Single<Pair<ObjectWithAttributeInfo, Int?>> {
    return progressCounter.getTaskProgress(obj.objectEntity.id, obj.objectEntity.entityId).map {
      obj to it
    }
  }

  /**
   * zip emits only once both the task object and its room list have arrived. Each room takes its
   * globalFilterType from the entry with the same room id. If no entry matches, first throws and
   * the Single fails.
   */
  private fun getLatestTasks(taskId: String, roomIdsAndTaskType: List<RoomAndTaskType>): Observable<LatestTask> {
    val objectById: Single<ObjectEntity> = objectDao.getObjectById(taskId)
    val roomIds = roomIdsAndTaskType.map { it.roomId }
    return Single.zip(objectById, getRoomsByTaskConsideringTaskType(taskId, roomIds), { task, roomsList ->
      roomsList.map { room ->
        room.globalFilterType = roomIdsAndTaskType.first { it.roomId == room.uuid }.globalFilterType
      }

      // The type label comes from the task's entity id, not from its name.
      LatestTask(task.id, task.name, getTypeName(task.entityId), roomsList)
    }).toObservable()
  }

  /**
   * Preliminary-survey tasks are counted per room as a single item; every other type counts its
   * issues. The issue cache is invalidated on each subscription, so issues are read afresh every
   * time.
   */
  private fun getRoomsByTaskConsideringTaskType(taskId: String, roomIds: List<String>): Single<List<RoomListElement>> {
    return objectDao.getObjectById(taskId).flatMap {
      if (it.entityId == PREO_TASK_ENTITY_UUID) getRoomsByBuildingAndSearchForPreo(taskId, roomIds)
      else getRoomsByBuildingAndSearchIoRo(taskId, roomIds)
    }.doOnSubscribe { issueProvider.invalidateCache() }
  }

  /**
   * For each room, total is the set of issues that list the room, and completed is the subset done
   * for that room. Example: 4 issues list the room and 3 are completed there, giving 3 of 4.
   */
  private fun getRoomsByBuildingAndSearchIoRo(taskId: String, roomIds: List<String>): Single<List<RoomListElement>> {
    return getRoomObjectsForTask(roomIds).zipWith(issueProvider.getIssuesForTask(taskId),
        BiFunction { rooms, issues ->
          rooms.map { room ->
            issues
                .filter { it.rooms.contains(room.objectEntity.id) }
                .let { total -> total to total.filter { it.completedForRoom(room.objectEntity.id) } }
                .let { (total, completed) ->
                  RoomConverter.roomInfoFromObject(
                      obj = room,
                      completed = completed.size,
                      total = total.size,
                      taskId = taskId
                  )
                }
          }
        }
    )
  }

  /**
   * Completed counts issues whose roomId matches and whose showCompleted flag is set. Example: one
   * such issue gives 1 of 1, and the room is marked isPreo.
   */
  private fun getRoomsByBuildingAndSearchForPreo(taskId: String, roomIds: List<String>): Single<List<RoomListElement>> {
    return getRoomObjectsForTask(roomIds).zipWith(issueProvider.getIssuesForPreoTask(taskId),
        BiFunction { rooms, issues ->
          rooms.map { roomObj ->
            val completed = issues
                .filter { issue -> issue.roomId == roomObj.objectEntity.id }
                .filter { it.showCompleted }

            // A preliminary survey room always counts as a single item
            RoomConverter.roomInfoFromObject(roomObj, completed.size, 1, taskId)
                .copy(isPreo = true)
          }
        }
    )
  }

  /**
   * Loads each room with its attributes. An empty id list gives an empty list. Because of flatMap,
   * the result may not follow the order of the input ids.
   */
  private fun getRoomObjectsForTask(rooms: List<String>) = Single.just(rooms)
      .flattenAsObservable { it }
      .flatMap {
        objectDao.getObjectWithAttributesById(it).toObservable()
      }.toList()

  /**
   * Any entity id other than IO or RO, including the preliminary-survey one, gets the preliminary
   * survey label.
   */
  private fun getTypeName(entityId: String): String = when {
    entityId == IO_TASK_ENTITY_UUID -> resourceManager.getString(com.torvinix.data.R.string.engineerSurveyUserName)
    entityId == RO_TASK_ENTITY_UUID -> resourceManager.getString(com.torvinix.data.R.string.radiationSurveyUserName)
    else -> {
      resourceManager.getString(com.torvinix.data.R.string.preliminarySurveyUserName)
    }
  }
}
