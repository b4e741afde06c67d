/*
 * Answers questions about result cards and saves filled cards, reading result-format objects
 * through ObjectDao and patterns through PatternDao. Public methods do their database work on the
 * io scheduler and deliver on the ui scheduler, while the private helpers leave scheduling to
 * their callers. getPatternFromExecution links the current issue execution to its result-format
 * card, then passes it through getPatternOfCard to get a pattern whose attributes carry constraint
 * objects from getConstraintsForAttributes. saveCard first gets or creates the IO survey data
 * object and hands its id to CardSaver.
 */
package com.torvinix.data.service.room.cards

import com.torvinix.data.models.SurveyType
import com.torvinix.data.service.ConstraintRepository
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.room.SurveyDataProvider
import com.torvinix.data.service.uuids.COLLECTIONS_OF_OBJECTS_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_RESULTS_FORMAT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_DATA_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.RESULT_FORMAT_ENTITY_UUID
import com.torvinix.data.storage.database.PatternEntityMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase
import com.torvinix.data.storage.database.entity.stringValue
import com.torvinix.data.storage.database.entity.valueModelRef
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.ShortObjectEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.entity.rooms.detail.room3d.ResultOwner
import com.torvinix.domain.repository.RoomCardRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import timber.log.Timber
import javax.inject.Inject

class RoomCardRepositoryImpl @Inject constructor(
    private val patternDao: PatternDao,
    private val executionProvider: IssueExecutionProvider,
    private val patternMapper: PatternEntityMapper,
    private val objectDao: ObjectDao,
    private val constraintRepository: ConstraintRepository,
    private val schedulers: SchedulersProvider,
    private val surveyDataProvider: SurveyDataProvider,
    private val cardSaver: CardSaver
) : RoomCardRepository {
    /**
     * The dao's Single of the owner object is mapped to its id and becomes a one-item Observable.
     */
    override fun getSurveyDataIdByCardDataId(id: String): Observable<String> =
        objectDao.getCollectionObjectOwner(id).map { it.id }.toObservable()
            .subscribeOn(schedulers.io()).observeOn(schedulers.ui())


    /**
     * Emits true when attributeExist counts more than zero for the card's collectionId; for
     * example, a count of 2 gives true and 0 gives false.
     */
    override fun cardGenerallyCorrect(card: CardShort) =
        patternDao.attributeExist(card.collectionId).map { it > 0 }.toObservable()
            .subscribeOn(schedulers.io()).observeOn(schedulers.ui())

    /**
     * Loads the pattern for the owner's entity id and emits true as soon as one attribute's
     * entityId equals the card's collectionId. It emits false when none match, including when the
     * attribute list is empty.
     */
    override fun cardCorrectForData(card: CardShort, resultOwner: ResultOwner) =
        patternDao.findModelWithAttributeById(getResultOwnerEntityId(resultOwner))
            .flattenAsFlowable { it.attributes }
            .any { it.entityId == card.collectionId }.toObservable()
            .subscribeOn(schedulers.io()).observeOn(schedulers.ui())

    /**
     * Completes when CardSaver's save completes, and errors from the survey lookup or from the
     * save pass through to the subscriber.
     */
    override fun saveCard(
        card: CardShort,
        pattern: PatternEntity,
        attributes: Map<String, BuilderValue>
    ) =
        surveyDataProvider.getOrCreateSurveyData(SurveyType.IOSurvey).flatMapCompletable {
            // Here it is the survey data from getOrCreateSurveyData, and its object id becomes the
            // owner id for the save.
            cardSaver.saveCard(
                card,
                pattern,
                filterAttributesForCard(pattern, attributes),
                it.objectEntity.id
            )
        }.subscribeOn(schedulers.io()).observeOn(schedulers.ui())

    /**
     * Keeps only entries whose key is in the pattern's attributeMap; for example, keys {a, b, x}
     * against pattern keys {a, b} leave {a, b}.
     */
    private fun filterAttributesForCard(
        pattern: PatternEntity,
        attributes: Map<String, BuilderValue>
    ): Map<String, BuilderValue> = attributes.filter { pattern.attributeMap.keys.contains(it.key) }

    /**
     * Point maps to the IO point entity id and Room maps to the IO data entity id. getCardList and
     * cardCorrectForData both compare against this value.
     */
    private fun getResultOwnerEntityId(resultOwner: ResultOwner): String = when (resultOwner) {
        is ResultOwner.Point -> IO_POINT_ENTITY_UUID
        is ResultOwner.Room -> IO_DATA_ENTITY_UUID
    }

    /**
     * Collects the matching result-format objects into one list, so when nothing matches the
     * subscriber gets an empty list rather than no emission.
     */
    override fun getCardList(resultOwner: ResultOwner): Observable<List<CardShort>> =
        objectDao.getObjectsWithAttributesByEntityId(RESULT_FORMAT_ENTITY_UUID)
            .flattenAsObservable { it }
            .filter {
                // A missing owner-class attribute gives null, which never equals the non-null id
                // from getResultOwnerEntityId, so that object is dropped.
                it.attrById(CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID)?.valueString == getResultOwnerEntityId(
                    resultOwner
                )
            }
            .map {
                // Fields in order are object id, name, the collection attribute string and the
                // owner-class attribute string; getCardShortById builds the same shape.
                CardShort(
                    it.objectEntity.id, it.objectEntity.name,
                    it.attrById(COLLECTIONS_OF_OBJECTS_RESULTS_ATTRIBUTE_UUID).stringValue(),
                    it.attrById(CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID).stringValue()
                )
            }.toList().toObservable()
            .subscribeOn(schedulers.io()).observeOn(schedulers.ui())

    /**
     * Only the first execution change is used, and it is dropped when the provider's value equals
     * the empty execution, so the stream can complete without emitting. Issues without a
     * results-format model ref are filtered out, and the ref's id is loaded as a card that is then
     * paired with its pattern.
     */
    override fun getPatternFromExecution() =
        executionProvider.issueExecutionChanges()
            .take(1)
            .filter { executionProvider.value != IssueExecutionShort.empty() }
            .observeOn(schedulers.io())
            .flatMapSingle {
                // The issue id comes from executionProvider.value at this point, not from the
                // emitted item.
                objectDao.getObjectWithAttributesById(executionProvider.value.issueId)
            }
            .filter { it.attrById(IO_RESULTS_FORMAT_ATTRIBUTE_UUID)?.valueModelRef != null }
            .map { it.attrById(IO_RESULTS_FORMAT_ATTRIBUTE_UUID).valueModelRef() }
            .flatMap {
                //here we want to get the card referenced by the model ref
                getCardShortById(it.id)
            }
            .flatMap { card -> getPatternOfCard(card).map { card to it } }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    /**
     * Builds a CardShort from the object with this id, without the owner filter that getCardList
     * applies.
     */
    private fun getCardShortById(id: String): Observable<CardShort> =
        objectDao.getObjectWithAttributesById(id)
            .map {
                CardShort(
                    it.objectEntity.id, it.objectEntity.name,
                    it.attrById(COLLECTIONS_OF_OBJECTS_RESULTS_ATTRIBUTE_UUID).stringValue(),
                    it.attrById(CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID).stringValue()
                )
            }.toObservable()

    /**
     * Waits for constraint objects for every attribute before mapping the pattern and that map
     * into a domain PatternEntity.
     */
    private fun getPatternWithId(id: String): Observable<PatternEntity> =
        patternDao.findModelWithAttributeById(id).flatMap { pattern ->
            getConstraintsForAttributes(pattern.attributes).map {
                patternMapper.toDomainEntity(
                    pattern,
                    it
                )
            }
        }.toObservable()


    /**
     * Emits nothing when getEntityIdOfData fails, because that helper turns errors into an empty
     * stream.
     */
    override fun getPatternOfCard(card: CardShort) =
        getEntityIdOfData(card).flatMap { getPatternWithId(it) }
            .subscribeOn(schedulers.io()).observeOn(schedulers.ui())


    /**
     * Takes the first type-1 constraint of the attribute keyed by collectionId and resultOwnerId,
     * and uses its entityId as the pattern id. Null constraints, no type-1 constraint or a null
     * entityId throw; the error is logged and replaced by an empty Observable.
     */
    private fun getEntityIdOfData(card: CardShort): Observable<String> =
        patternDao.findAttributeByEntityIdAndAttributeId(card.collectionId, card.resultOwnerId)
            .map { it.constraints?.first { c -> c.type == 1 }?.entityId!! }
            .toObservable().doOnError { Timber.e(it) }
            .onErrorResumeNext(Observable.empty())

    /**
     * Fetches constraints for every attribute concurrently and keys each id-and-name list by the
     * attribute's entityId. With duplicate entityIds the last result to arrive wins, an empty list
     * gives an empty map, and one failed request fails the whole Single.
     */
    private fun getConstraintsForAttributes(
        attributes: List<PatternAttributeDatabase>
    ): Single<Map<String, List<ShortObjectEntity>>> =
        Flowable.fromIterable(attributes)
            .flatMapSingle { attributePattern ->
                constraintRepository.getConstraintObjectsForAttribute(
                    attributePattern.entityId,
                    attributePattern.modelId
                )
                    .map { list -> list.map { ShortObjectEntity(it.id, it.name) } }
                    .map { constraintsObjects -> attributePattern.entityId to constraintsObjects }
            }
            .toMap({ it.first }, { it.second })


}
