/*
 * Builds the task list screen data from the local database. Task objects are those whose entity is
 * a child of the KIRO task pattern; they are loaded once into a shared cache, then filtered per
 * request by selected entity types, case-insensitive name search and optional equipment. Each
 * surviving task gets a progress count and is converted to a TaskListElement, and the results are
 * sorted by name. Filter types come from the current user's access list, and equipment comes from
 * attribute constraints. Public streams subscribe on the io scheduler and deliver on the ui
 * scheduler.
 */
package com.torvinix.data.service.tasks

import com.torvinix.data.R
import com.torvinix.data.extension.cached
import com.torvinix.data.service.ConstraintRepository
import com.torvinix.data.service.room.issues.IssueProvider
import com.torvinix.data.service.uuids.EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ISSUES_OF_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTION_IO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_PREO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_PARENT_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.service.uuids.KIRO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.common.TaskClass
import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.entity.tasks.list.TaskListElement
import com.torvinix.domain.repository.TaskListRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.Locale
import javax.inject.Inject

class TaskListService @Inject constructor(
    private val scheduler: SchedulersProvider,
    private val objectDao: ObjectDao,
    private val collectionDao: CollectionDao,
    private val constraintRepository: ConstraintRepository,
    private val patternDao: PatternDao,
    private val resourceManager: ResourceManager,
    private val prefs: AppPrefsProvider,
    private val progressCounter: TaskProgressCounter,
    private val issueProvider: IssueProvider
) : TaskListRepository {

    /**
     * Receives the raw task objects through cached in getAllTasks, so every getTasksList call
     * shares one loaded list.
     */
    private val taskListCache = BehaviorSubject.create<List<ObjectWithAttributeInfo>>()
    private val taskClassListCache = BehaviorSubject.create<List<TaskClass>>()
    /**
     * fromUserPermissions offers an entry only when the user's access list contains all of that
     * entry's types; for example, holding the RO and IO task ids but not PREO yields the RO, IO
     * and IO-and-RO filters.
     */
    private val typesArray = arrayListOf(
        GlobalFilterType(
            R.string.preOSurvey, listOf(PREO_TASK_ENTITY_UUID),
            listOf(ISSUE_IO_ENTITY_UUID, ISSUE_RO_ENTITY_UUID), listOf(EXECUTION_PREO_ISSUE_ENTITY_UUID), PREO_TASK_ENTITY_UUID
        ),
        GlobalFilterType(
            R.string.roSurvey, listOf(RO_TASK_ENTITY_UUID),
            listOf(ISSUE_RO_ENTITY_UUID), listOf(EXECUTION_RO_ISSUE_ENTITY_UUID), RO_TASK_ENTITY_UUID
        ),
        GlobalFilterType(
            R.string.ioSurvey, listOf(IO_TASK_ENTITY_UUID),
            listOf(ISSUE_IO_ENTITY_UUID), listOf(EXECUTION_IO_ISSUE_ENTITY_UUID), IO_TASK_ENTITY_UUID
        ),
        GlobalFilterType(
            R.string.ioAndRoSurvey, listOf(RO_TASK_ENTITY_UUID, IO_TASK_ENTITY_UUID),
            listOf(ISSUE_IO_ENTITY_UUID, ISSUE_RO_ENTITY_UUID), listOf(EXECUTION_RO_ISSUE_ENTITY_UUID, EXECUTION_IO_ISSUE_ENTITY_UUID), ""
        )
    )

    /**
     * The issue cache is invalidated before recounting so progress is computed from fresh issue
     * data; only the progress field of the given task is replaced.
     */
    override fun reloadTaskProgress(task: TaskListElement): Observable<TaskListElement> {
        issueProvider.invalidateCache()
        return progressCounter.getTaskProgress(task.uuid, task.type.id)
            .map { task.copy(progress = it) }
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    override fun loadTypes(): Observable<List<GlobalFilterType>> {
        return getUserPermissions()
            .map { it.fromUserPermissions() }
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    /**
     * Equipment names are upper-cased with the default locale before sorting, so the order
     * compares the upper-cased names rather than the original casing.
     */
    override fun loadEquipments(): Observable<List<EquipmentType>> {
        return constraintRepository
            .getConstraintObjectsForAttribute(EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID, ISSUE_PARENT_ENTITY_UUID)
            .flattenAsObservable { it }
            .map {
                EquipmentType(
                    name = it.name.toUpperCase(Locale.getDefault()),
                    uuid = it.id
                )
            }
            .sorted { a, b -> compareValues(a.name, b.name) }
            .toList()
            .toObservable()
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    private fun List<String>.fromUserPermissions(): List<GlobalFilterType> {
        // Any entry with several types needs every one of them, so an empty access list produces
        // no filters at all.
        return typesArray.filter { this.containsAll(it.types) }
    }

    /**
     * Single.just reads prefs.currentUser when this method is called, not when the Single is
     * subscribed.
     */
    private fun getUserPermissions(): Single<List<String>> {
        return Single.just(prefs.currentUser.accessList)
    }

    override fun getCurrentUserId(): String {
        return prefs.currentUser.id
    }

    /**
     * Filtering and name sorting happen in getTasks before the state mapping below, so remapping
     * GIVEN does not change the order.
     */
    override fun getTasksList(types: List<String>, search: String, equipment: EquipmentType): Observable<List<TaskListElement>> = getTasks(types, search, equipment)
        .map { list ->
            list.map { element ->
                // Tasks in the "given" state are shown as being in work
                if (element.state == TaskListElement.Completion.GIVEN) {
                    element.copy(
                        state = TaskListElement.Completion.IN_WORK
                    )
                } else {
                    element
                }
            }
        }
        .toObservable()
        .subscribeOn(scheduler.io())
        .observeOn(scheduler.ui())

    private fun getTasks(types: List<String>, search: String, equipment: EquipmentType): Single<List<TaskListElement>> {
        return getAllTasks().flatMap { filterMapTaskList(it, types, search, equipment) }
    }

    /**
     * Only the first load hits the DAOs through loadTaskListFromDb; later calls reuse
     * taskListCache.
     */
    private fun getAllTasks(): Single<List<ObjectWithAttributeInfo>> {
        return loadTaskListFromDb()
            .cached(taskListCache)
    }

    /**
     * filterMapTaskList calls this once per task, so the cache keeps the pattern query from
     * repeating for every element.
     */
    private fun getTasksTypes(): Single<List<TaskClass>> {
        return patternDao.findChildrenOf(KIRO_TASK_ENTITY_UUID)
            .map { list -> list.map { TaskClass(it.id, it.name) } }
            .cached(taskClassListCache)
    }

    /**
     * Resolves pattern children to entity ids, then to object ids, and loads each object with its
     * attributes and collections; flatMap may emit them out of order, which the later name sort
     * makes harmless.
     */
    private fun loadTaskListFromDb(): Single<List<ObjectWithAttributeInfo>> {
        return patternDao.findChildrenOf(KIRO_TASK_ENTITY_UUID)
            .map { list -> list.map { it.id } }
            .flatMap { objectDao.getIdsByEntityIdsList(it) }
            .flattenAsObservable { it }
            .flatMap { objectDao.getObjectWithAttributesWithCollectionsById(it).toObservable() }
            .toList()
    }

    private fun filterMapTaskList(
        taskList: List<ObjectWithAttributeInfo>,
        selectedTypes: List<String>,
        search: String,
        equipment: EquipmentType
    ): Single<List<TaskListElement>> {

        // A search string is matched ignoring case, and an empty search keeps every task.
        // doOnSubscribe clears the progress cache before any counts are taken, so each
        // subscription recounts.
        return Flowable.fromIterable(taskList)
            .filter { selectedTypes.contains(it.objectEntity.entityId) }
            .filter { it.objectEntity.name.contains(search, true) }
            .filterByEquipment(equipment)
            .flatMapSingle { obj -> getTasksTypes().flatMap { classes -> obj.convertWithProgress(classes) } }
            .sorted { a, b -> compareValues(a.name, b.name) }
            .toList()
            .doOnSubscribe { progressCounter.invalidateCache() }
    }

    private fun Flowable<ObjectWithAttributeInfo>.filterByEquipment(equipment: EquipmentType): Flowable<ObjectWithAttributeInfo> {
        // An equipment with an empty uuid leaves the stream unfiltered.
        return if (equipment.uuid.isEmpty()) {
            this
        } else {
            this.filter { taskObject ->
                val obj = taskObject.attrById(ISSUES_OF_SURVEY_ATTRIBUTE_UUID)?.collection.orEmpty()

                // The DAO query runs synchronously inside the filter, on the thread the Flowable
                // is subscribed on, and returns how many matching items exist.
                val newSuccess = collectionDao.itemsExistsInCollections(
                    obj.map { it.refId },
                    EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID,
                    equipment.uuid
                )
                // The task is kept when any of its issues lists the equipment.
                newSuccess > 0
            }
        }
    }

    /**
     * The progress count is looked up by object id and entity id, then passed with the task
     * classes to TaskConverter.toTask.
     */
    private fun ObjectWithAttributeInfo.convertWithProgress(classes: List<TaskClass>): Single<TaskListElement> {
        return progressCounter.getTaskProgress(this.objectEntity.id, this.objectEntity.entityId)
            .map { givenCount ->
                TaskConverter.toTask(this, classes, givenCount)
            }
    }
}
