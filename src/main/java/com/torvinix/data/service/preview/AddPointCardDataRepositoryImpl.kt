/*
 * Saves a point's card and, when an execution is in progress, links the point to that execution,
 * then reports the point id to the measure-change consumer. It also decides whether a point card
 * check applies. That decision first asks whether the current room's task concerns IO work, or,
 * when there is no task, whether the survey type filter does. Only then does it ask the room card
 * repository about the execution's pattern. Both public calls run their work on the io scheduler
 * and deliver results on the ui scheduler.
 */
package com.torvinix.data.service.preview

import com.torvinix.data.extension.isNotEmpty
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.room.cards.CardSaver
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.SURVEY_PLACES_IN_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.data.toothpick.qualifier.MeasureChangesQualifier
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.ResultOwner
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.AddPointCardDataRepository
import com.torvinix.domain.repository.RoomCardRepository
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject

class AddPointCardDataRepositoryImpl @Inject constructor(
    private val cardSaver: CardSaver,
    private val objectDao: ObjectDao,
    private val executionProvider : IssueExecutionProvider,
    private val collectionRepository : CollectionRepository,
    private val roomCardRepository: RoomCardRepository,
    private val schedulers: SchedulersProvider,
    private val filter: SurveyTypeFilterProvider,
    @MeasureChangesQualifier private val measureChanges : ConsumerWrapper<String>,
    @RoomInfoQualifier private val roomInfo : RoomInfo
) : AddPointCardDataRepository {
    /**
     * The steps run strictly in order: the card is stored under the point's uuid, then the point
     * is added to the execution, and the consumer hears of the point only after both complete. An
     * error in either step skips the notification.
     */
    override fun saveCard(
        card: CardShort,
        pattern: PatternEntity,
        attributes: Map<String, BuilderValue>,
        point: PointIoCreation
    ): Completable =
        cardSaver
            .saveCard(
                card, pattern, attributes, point.uuid
            )
            .andThen(addPointToExecution(point.uuid))
            .doOnComplete {
                measureChanges.accept(point.uuid)
            }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())


    /**
     * fromAction defers reading the execution until subscription, so the check sees the execution
     * that is current when saveCard's chain reaches this step.
     */
    private fun addPointToExecution(id : String) : Completable = Completable.fromAction {
        // With no execution in progress, nothing is inserted and the Completable still completes,
        // so saving a card also works outside an execution.
        if (executionProvider.value.notEmpty()){
            collectionRepository.insertToCollection(
                executionProvider.value.id,
                SURVEY_PLACES_IN_ROOM_ATTRIBUTE_UUID,
                10,
                id
            )
        }
    }

    /**
     * For a null or empty task id, the answer is whether the survey type filter's types include
     * the IO task entity. Otherwise the task object is loaded, and the answer is true only when
     * its entity id is the IO task entity.
     */
    private fun isUserExecutingIO(taskId : String?) : Single<Boolean> = when {
        taskId.isNullOrEmpty() -> filter
            .getType()
            .map { it.types.contains(IO_TASK_ENTITY_UUID) }
        else -> objectDao
            .getObjectById(taskId)
            .filter { it.entityId == IO_TASK_ENTITY_UUID }
            .isNotEmpty()
    }

    /**
     * When the user is not doing IO work, filter drops the false value and defaultIfEmpty(false)
     * emits false instead. Otherwise each pattern from the execution is checked for point results,
     * and an execution that yields no pattern gives true. For example, a null taskId with no IO
     * entity among the filter types gives a single false.
     */
    override fun checkPointCard(): Observable<Boolean> =
        isUserExecutingIO(roomInfo.taskId)
            .filter { it }
            .flatMapObservable { _ ->
                roomCardRepository
                    .getPatternFromExecution()
                    .flatMap { (card, _) -> roomCardRepository.cardCorrectForData(card, ResultOwner.Point) }
                    .defaultIfEmpty(true)
            }
            .defaultIfEmpty(false)
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

}
