/*
 * Queues this tablet for synchronization on the server and reports its place in the queue.
 * startPending finds the tablet object by its system id and adds a pending sync record to the
 * devices journal. Every five seconds it then counts the other sync records that entered a
 * pending, loading, discharging or roll-back status earlier, folding each count into a
 * PendingStatus published on pendingStatusSubject. The session ends once the count reaches zero or
 * a cancel is handled; a cancel also deletes the journal item. pendingStatusSubject, previousTime
 * and cancelSubject are shared across calls, so pendingChanges must be called after startPending
 * to see that session.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.R
import com.torvinix.data.extension.withSideEffect
import com.torvinix.data.models.NewObject
import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Condition
import com.torvinix.data.models.apiRequestModels.Filter
import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.EntityInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.DATE_TIME_OF_PENDING_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_ID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_SYNC_JOURNAL_LOG_RECORDS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICES_JOURNAL_OBJECT_UUID
import com.torvinix.data.service.uuids.DISCHARGING_TO_SERVER_OBJECT_UUID
import com.torvinix.data.service.uuids.LOADING_ON_DEVICE_OBJECT_UUID
import com.torvinix.data.service.uuids.PENDING_OBJECT_UUID
import com.torvinix.data.service.uuids.ROLL_BACK_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.SYNC_ALLOWED_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SYNC_RECORD_ENTITY_UUID
import com.torvinix.data.service.uuids.SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TABLET_ENTITY_UUID
import com.torvinix.data.service.uuids.YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.SysId
import com.torvinix.domain.entity.synchronization.PendingEvent
import com.torvinix.domain.entity.synchronization.SyncParams
import com.torvinix.domain.entity.synchronization.SynchronizationStatus.PendingStatus

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlin.random.Random

import org.joda.time.DateTime

import timber.log.Timber

/**
 * Numeric codes for ApiSearchFilter filters and conditions. The filters below pass the same values
 * as literals, for example 5 as in ENTITY_FILTER and 12 as in CONTAINS_OBJECT.
 */
const val ATTRIBUTE_TYPE_CONDITION = 1
const val EQUALS = 1
const val LESS = 4
const val ENTITY_FILTER = 5
const val CONTAINS_OBJECT = 12
const val NOT_CONTAINS_OBJECT = 13
const val ID_CONDITION = 15

const val TEST_TIMEOUT = 60
const val DELAY = 5000L

class PendingService @Inject constructor(
        private val api: ProtectedNetworkApi,
        private val mapper: SyncRecordMapper,
        private val resourceManager: ResourceManager,
        @SysId private val tabletId: String
) {

    /**
     * This is reset when each session starts, so a session only adds the time between its own
     * events.
     */
    private var previousTime: Long? = null
    /**
     * Made anew by each startPending, so a session that ended (and completed its subject) does not
     * end the next one, and no status of an earlier session is replayed.
     */
    private var pendingStatusSubject = BehaviorSubject.create<PendingStatus>()
    /**
     * A PublishSubject keeps no value, so a cancelSync call made while no session is subscribed
     * has no effect on later sessions.
     */
    private val cancelSubject = PublishSubject.create<Unit>()
    /**
     * Each subscription, one per session through checkEvents, reacts to the first cancel signal
     * only. serialize lets cancelSync be called from any thread.
     */
    private val cancel = cancelSubject
            .serialize()
            .take(1)
            .observeOn(Schedulers.io())
            .flatMapCompletable {
                // Reads the status the current session last published. If none exists yet, there
                // is no journal item id, so nothing is deleted and PendingCanceled is still
                // emitted.
                val syncId = pendingStatusSubject.value?.syncParams?.syncId

                syncId?.let { value -> api.deleteCollection(DEVICES_JOURNAL_OBJECT_UUID, value).onErrorComplete() }
                        ?: Completable.complete()
            }
            .andThen(Observable.just<PendingEvent>(PendingEvent.PendingCanceled))


    /**
     * defer gives every session its own interval, which ticks at once and then every 5000 ms until
     * a cancel signal. Each tick takes the latest status from the current pendingStatusSubject
     * field, waiting if none was published yet. switchMap and switchMapSingle drop a count still
     * in flight when a newer tick arrives.
     */
    private val checks: Observable<PendingEvent> = Observable
            .defer {
                Observable
                        .interval(5000, TimeUnit.MILLISECONDS)
                        .startWith(0)
                        .observeOn(Schedulers.io())
                        .takeUntil(cancelSubject)
                        .switchMap {
                            // The statuses read here are the ones this session's own scan output
                            // feeds into the subject. So each query uses the server time as
                            // advanced by the previous count.
                            pendingStatusSubject
                                    .take(1)
                        }
                        .switchMapSingle { status ->
                            getCountBefore(status.syncParams.syncRecordId, status.syncParams.currentTimeOnServer, status.syncParams.syncStartTime)
                                    .map<PendingEvent> { PendingEvent.CountBeforeChanges(it) }
                        }
            }

    /**
     * A failure in findTabletObject, addToCollection or a count query reaches the subject as
     * onError and ends the session.
     */
    fun startPending() {
        pendingStatusSubject = BehaviorSubject.create()
        createSyncRecord()
                .flatMapObservable { syncParams ->
                    Observable.defer {
                        checkEvents(syncParams)
                    }
                }
                .takeUntil {
                    // takeUntil with a predicate emits the matching status before completing, so
                    // observers still see the final cancelled or zero-count status.
                    it.cancelled || it.tabletsBeforeCount == 0
                }
                .subscribeOn(Schedulers.io())
                .subscribe(pendingStatusSubject)
    }

    /**
     * Starts from PendingStatus(syncParams) and updates it per event. Worked example: counts
     * arriving at local times 1000 and 6000 ms add 0 and then 5000 ms to currentTimeOnServer, so
     * the server clock estimate advances by local elapsed time.
     */
    private fun checkEvents(syncParams: SyncParams): Observable<PendingStatus> {
        previousTime = null
        return Observable.merge(checks, cancel)
                .scan(PendingStatus(syncParams)) { oldStatus, event ->
                    when (event) {
                        is PendingEvent.PendingCanceled -> oldStatus.copy(cancelled = true)
                        is PendingEvent.CountBeforeChanges -> {
                            val currentTime = System.currentTimeMillis()
                            val needToAdd = previousTime?.let {
                                currentTime - it
                            } ?: 0L
                            previousTime = currentTime

                            oldStatus.copy(
                                    syncParams = oldStatus.syncParams.copy(
                                            currentTimeOnServer = oldStatus.syncParams.currentTimeOnServer.plusMillis(needToAdd.toInt())
                                    ),
                                    tabletsBeforeCount = event.count
                            )
                        }
                    }

                }
    }

    fun cancelSync() {
        cancelSubject.onNext(Unit)
    }

    /**
     * Counts the records the filter returns that were modified within a minute of serverTime and
     * whose mapped id differs from syncId. The checks stream passes syncRecordId as syncId, the
     * advanced currentTimeOnServer as serverTime, and syncStartTime as syncTime.
     */
    private fun getCountBefore(syncId: String, serverTime: DateTime, syncTime: DateTime): Single<Int> {
        val filters = generateSyncBeforeFilter(syncTime)
        return Single
                .defer {
                    api.searchObjects(filters)
                            .map { searchResult ->
                                val result = searchResult.result
                                        // only records modified within the last minute before the server time count
                                        .filter {
                                            // Example: with serverTime at 10:00:30, a record
                                            // modified at 09:59:45 gives 10:00:45, which is after,
                                            // so it counts. One modified at 09:59:20 gives
                                            // 10:00:20 and is dropped.
                                            DateTime.parse(it.objectInfo.modificationDate)
                                                    .plusSeconds(60).isAfter(serverTime)
                                        }
                                        .map { mapper.toRecord(it.objectInfo) }
                                        .filter { it.id != syncId }

                                Timber.e("PENDING QUEUE $result")
                                result.size
                            }
                }
    }


    /**
     * The parameter receives syncStartTime. Records of the sync record entity are kept when their
     * pending date-time is below that time (operator 4, as in LESS) and their status is one of
     * four status objects. That time is formatted without a zone offset. and() prepends the date
     * condition to the four status conditions, which the or calls place in one group.
     */
    private fun generateSyncBeforeFilter(serverTime: DateTime): ApiSearchFilter =
            ApiSearchFilter(
                    filters = listOf(Filter(5, SYNC_RECORD_ENTITY_UUID)),
                    conditions = Condition(
                            attribute = DATE_TIME_OF_PENDING_STATUS_ATTRIBUTE_UUID,
                            operator = 4,
                            type = 1,
                            value = serverTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")
                    ).and(
                            statusCondition(PENDING_OBJECT_UUID)
                                    .or(statusCondition(LOADING_ON_DEVICE_OBJECT_UUID))
                                    .or(statusCondition(DISCHARGING_TO_SERVER_OBJECT_UUID))
                                    .or(statusCondition(ROLL_BACK_STATUS_OBJECT_UUID))
                    )
            )

    /**
     * Prepends the receiver and sets logic 2 on the first condition of other only. With an empty
     * other, the result is just the receiver.
     */
    private fun Condition.and(other: List<Condition>): List<Condition> {
        return listOf(this) + other.mapIndexed { i, condition ->
            if (i == 0) {
                return@mapIndexed condition.copy(logic = 2)
            }
            condition
        }
    }

    /**
     * Both conditions get logic 1 and one shared group string built from Random.
     */
    private fun Condition.or(other: Condition): List<Condition> {
        val result = mutableListOf<Condition>()
        val index = "${Random(1000).nextInt()}"

        val first = this.copy(
                logic = 1,
                group = index
        )
        val second = other.copy(
                logic = 1,
                group = index
        )

        result.add(first)
        result.add(second)
        return result
    }

    /**
     * Every condition already in the list is moved, together with the added one, into a new shared
     * group. So chained or calls end with all conditions in the last group.
     */
    private fun List<Condition>.or(other: Condition): List<Condition> {
        val result = mutableListOf<Condition>()
        val index = "${Random(1000).nextInt()}"

        this.forEach {
            result.add(it.copy(
                    logic = 1,
                    group = index
            ))
        }
        val second = other.copy(
                logic = 1,
                group = index
        )

        result.add(second)
        return result
    }


    /**
     * Matches records whose sync status attribute (operator 12, as in CONTAINS_OBJECT) holds a
     * nested condition equal to statusId, of type 15 as in ID_CONDITION.
     */
    private fun statusCondition(statusId: String): Condition =
            Condition(
                    attribute = DEVICE_SYNC_STATUS_ATTRIBUTE_UUID,
                    operator = 12,
                    conditions = listOf(
                            Condition(
                                    operator = 1,
                                    type = 15,
                                    value = statusId
                            )
                    ),
                    type = 1
            )

    /**
     * syncId is the collection item id, which cancel passes to deleteCollection. syncRecordId is
     * the created object's id, skipped when counting. Both times start at the record's server
     * timestamp, so the clock estimate begins at record creation.
     */
    private fun createSyncRecord(): Single<SyncParams> {
        return findTabletObject()
                .flatMap { obj ->
                    api.addToCollection(
                            collectionObject = generatePendingSyncRecord(obj.name),
                            objectId = DEVICES_JOURNAL_OBJECT_UUID,
                            attributeId = DEVICE_SYNC_JOURNAL_LOG_RECORDS_ATTRIBUTE_UUID
                    )
                            .withSideEffect { createdRecord ->
                                updatePendingDateTime(createdRecord.objectInfo)
                            }
                            .map {
                                SyncParams(
                                        syncId = it.id,
                                        syncRecordId = it.objectInfo.id,
                                        currentTimeOnServer = DateTime.parse(it.objectInfo.timeStamp),
                                        syncStartTime = DateTime.parse(it.objectInfo.timeStamp)
                                )
                            }
                }
    }

    /**
     * singleOrError fails the session when no tablet, or more than one, matches tabletId.
     */
    private fun findTabletObject(): Single<ObjectInfo> {
        return api.searchObjects(
                ApiSearchFilter(
                        filters = listOf(Filter(5, TABLET_ENTITY_UUID)),
                        conditions = listOf(
                                Condition(
                                        attribute = SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID,
                                        operator = 1,
                                        type = 1,
                                        value = tabletId
                                )
                        )
                )
        )
                .flattenAsFlowable { it.result }
                .map { it.objectInfo }
                .singleOrError()
    }

    /**
     * Copies the record's own timeStamp into its pending date-time attribute.
     * generateSyncBeforeFilter compares that attribute against syncStartTime, which comes from the
     * same timestamp.
     */
    internal fun updatePendingDateTime(syncObject: ObjectInfo): Completable {
        return api.putAttributes(
                syncObject.id,
                listOf(
                        AttributeInfo(
                                DATE_TIME_OF_PENDING_STATUS_ATTRIBUTE_UUID,
                                "forvalidation",
                                5,
                                syncObject.timeStamp,
                                false
                        )
                )
        )
    }

    /**
     * The new record carries four attributes: the pending status with its name from resources,
     * tabletId, a sync-allowed reference, and the tablet name found by findTabletObject.
     */
    private fun generatePendingSyncRecord(tabletName: String) =
            NewObject(
                    "00000000-0000-0000-0000-000000000000",
                    "forvalidation",
                    EntityInfo(SYNC_RECORD_ENTITY_UUID, "forvalidation"),
                    mapOf<String, AttributeInfo>(
                            DEVICE_SYNC_STATUS_ATTRIBUTE_UUID to AttributeInfo(
                                    DEVICE_SYNC_STATUS_ATTRIBUTE_UUID,
                                    "forvalidation",
                                    8,
                                    ModelRef(PENDING_OBJECT_UUID, resourceManager.getString(R.string.awaitingStatus), emptyList()),
                                    false
                            ),
                            DEVICE_ID_ATTRIBUTE_UUID to AttributeInfo(
                                    DEVICE_ID_ATTRIBUTE_UUID,
                                    "forvalidation",
                                    2,
                                    tabletId,
                                    false
                            ),
                            SYNC_ALLOWED_ATTRIBUTE_UUID to AttributeInfo(
                                    SYNC_ALLOWED_ATTRIBUTE_UUID,
                                    "forvalidation",
                                    8,
                                    ModelRef(YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID, "forvalidation", emptyList()),
                                    false
                            ),
                            DEVICE_NAME_ATTRIBUTE_UUID to AttributeInfo(
                                    DEVICE_NAME_ATTRIBUTE_UUID,
                                    "forvalidation",
                                    2,
                                    tabletName,
                                    false
                            )
                    )
            )

    /**
     * serialize wraps the subject held at call time, and startPending replaces it. So a stream
     * obtained before startPending watches the previous subject. New subscribers get the latest
     * status replayed.
     */
    fun pendingChanges(): Observable<PendingStatus> = pendingStatusSubject.serialize()
}
