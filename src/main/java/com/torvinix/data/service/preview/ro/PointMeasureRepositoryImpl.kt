/*
 * Serves point measures for the repository: it takes the last, initial or latest-dated nuclide
 * measure from the edit data source, fills each measure's nuclide vector with composition items
 * read through the object DAO, and delivers results on the UI scheduler. Composition items come
 * from zipping the vector's collection of nuclide id and percentage pairs with the gamma-emitting
 * nuclides whose half-life reaches two years, so only nuclides found in both survive. A behaviour
 * relay keeps the most recently saved nuclide vector for later subscribers. The edit methods copy
 * the loaded measure or nuclide into the measure provider and then complete.
 */
package com.torvinix.data.service.preview.ro

import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.data.service.preview.provider.MeasureProvider
import com.torvinix.data.service.preview.provider.MeasureTypeProvider
import com.torvinix.data.service.uuids.ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.HALF_LIFE_DAYS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.HALF_LIFE_HOURS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.HALF_LIFE_YEARS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.NUCLUID_GAMMA_EMITTING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RADIO_NUCLUID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.NUCLUID_ENTITY_UUID
import com.torvinix.data.service.uuids.YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.exception.AttributeTypeCastException
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.NucluidVector
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure.MeasureInPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.repository.MeasureChangedConsumer
import com.torvinix.domain.repository.MeasureEditedDataSource
import com.torvinix.domain.repository.PointMeasureRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class PointMeasureRepositoryImpl @Inject constructor(
    private val measureChangedConsumer: MeasureChangedConsumer,
    private val measureEditedDataSource: MeasureEditedDataSource,
    private val measureProvider: MeasureProvider,
    private val schedulersProvider: SchedulersProvider,
    private val objectDao: ObjectDao,
    private val measureTypeProvider: MeasureTypeProvider
) : PointMeasureRepository {

    /**
     * Starts empty, so isNucluidChanged is false until the first save; afterwards each new
     * subscriber to nucluidChanged receives the latest saved vector at once.
     */
    private val nucluidSaved: BehaviorRelay<NucluidVector> = BehaviorRelay.create()

    override fun saveNucluidVector(vector: NucluidVector) {
        nucluidSaved.accept(vector)
    }

    override fun isNucluidChanged(): Boolean = nucluidSaved.hasValue()

    override fun nucluidChanged(): Observable<NucluidVector> = nucluidSaved

    /**
     * The measure type is read from the provider when this method is called, and emissions that
     * are not MeasureInPoint are dropped before their vectors are loaded.
     */
    override fun getLastMeasure(): Observable<MeasureInPoint> =
        measureEditedDataSource.getLastMeasureOfType(measureTypeProvider.measureType)
            .ofType(MeasureInPoint::class.java)
            .flatMap { fetchNucluidVectorElements(it) }
            .observeOn(schedulersProvider.ui())

    /**
     * Gathers every loaded measure of the type, keeps those with a non-empty item list and a date,
     * and emits the one with the largest timestamp, so dates of 1000 ms and 2000 ms yield the 2000
     * ms measure. toList waits for the source to complete, and if nothing qualifies the result
     * completes without emitting.
     */
    override fun getLastNucluid(): Observable<MeasureInPoint> =
        measureEditedDataSource.getLastNucluidsOfType(measureTypeProvider.measureType)
            .flatMapIterable { it.filterIsInstance<MeasureInPoint>() }
            .flatMap { fetchNucluidVectorElements(it) }
            .toList()
            .map { data -> data.filter { it.nucluidVector?.items?.isNotEmpty() == true && it.measureDate != null } }
            .filter { it.isNotEmpty() }
            .map { data -> data.maxByOrNull { it.measureDate!!.time }!! }
            .toObservable()
            .observeOn(schedulersProvider.ui())

    override fun getInitMeasure(): Observable<MeasureInPoint> =
        measureEditedDataSource.getInitMeasure()
            .ofType(MeasureInPoint::class.java)
            .flatMap { fetchNucluidVectorElements(it) }
            .observeOn(schedulersProvider.ui())

    /**
     * A measure with no vector or an empty vector id passes through unchanged; otherwise the
     * result is a copy holding the loaded items.
     */
    private fun fetchNucluidVectorElements(measure: MeasureInPoint): Observable<MeasureInPoint> {
        val nucluidVector = measure.nucluidVector
        return when {
            nucluidVector == null || nucluidVector.id.isEmpty() -> Observable.just(measure)
            else -> loadNucluidVectorElements(nucluidVector.id)
                .map {
                    measure.copy(
                        nucluidVector = nucluidVector.copy(
                            items = it
                        )
                    )
                }
        }
    }

    /**
     * Items keep the order of getAllNucluids, not of the collection, and collection entries whose
     * nuclide was filtered out there are dropped. The non-null assertion holds because the filter
     * kept only ids present in the pair list; with duplicate ids the first pair's percentage is
     * used.
     */
    private fun loadNucluidVectorElements(id: String): Observable<List<VectorNucluidItem>> = Single.zip(
        getNucluidIdsAndPercentsCollection(id),
        getAllNucluids(),
        BiFunction { idAndPercent, allNucluids ->
            allNucluids
                .filter { nucluid -> idAndPercent.map { it.first }.contains(nucluid.id) }
                .map {
                    VectorNucluidItem(
                        nucluid = it,
                        nucluidPercentage = idAndPercent.firstOrNull { pair -> pair.first == it.id }!!.second
                    )
                }
        }
    )
        .toObservable()
        .subscribeOn(schedulersProvider.io())
        .observeOn(schedulersProvider.ui())

    /**
     * A null half-life counts as false, so a missing value never meets the threshold.
     */
    private fun Double?.moreThanOrEqual(value: Int) = this?.let { it >= value } == true

    /**
     * Each collection object yields at most one id and percentage pair; an object lacking either
     * attribute is skipped instead of failing the list.
     */
    private fun getNucluidIdsAndPercentsCollection(id: String): Single<List<Pair<String, Double>>> = objectDao.getCollectionObjects(
        id,
        ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
    )
        .flattenAsObservable { it }
        .flatMap { item ->
            val nucluid = item.attrById(RADIO_NUCLUID_ATTRIBUTE_UUID)?.let {
                // Picks the value field by the attribute's type code and casts it to a nullable
                // ModelRef. A value of any other class, including the empty string for unknown
                // codes, raises ClassCastException, rethrown as AttributeTypeCastException, which
                // fails the whole Single.
                try {
                    when (it.type) {
                        1 -> it.valueNumber
                        2 -> it.valueString
                        3 -> it.valueDate
                        4 -> it.valueTime
                        5 -> it.valueDateTime
                        6 -> it.valueText
                        7 -> it.valueFile
                        8 -> it.valueModelRef
                        9 -> it.collection
                        10 -> it.collection
                        else -> ""
                    } as ModelRef?
                } catch (e: ClassCastException) {
                    throw AttributeTypeCastException()
                }
            }
            // Same dispatch as above, but the chosen value must be a Double or null to pass the
            // cast.
            val percent = item.attrById(PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID)?.let {
                try {
                    when (it.type) {
                        1 -> it.valueNumber
                        2 -> it.valueString
                        3 -> it.valueDate
                        4 -> it.valueTime
                        5 -> it.valueDateTime
                        6 -> it.valueText
                        7 -> it.valueFile
                        8 -> it.valueModelRef
                        9 -> it.collection
                        10 -> it.collection
                        else -> ""
                    } as Double?
                } catch (e: ClassCastException) {
                    throw AttributeTypeCastException()
                }
            }

            // The pair uses the id of the referenced nuclide object, which is what
            // loadNucluidVectorElements matches against.
            if (nucluid == null || percent == null) Observable.empty()
            else Observable.just(nucluid.id to percent)
        }
        .toList()

    /**
     * Every object of the nuclide entity is mapped before filtering. The thresholds are 2 years,
     * 730 days or 17,520 hours, and any one field suffices, so 700 days with 2.5 years still
     * qualifies.
     */
    private fun getAllNucluids(): Single<List<Nucluid>> = objectDao.getObjectsWithAttributesByEntityId(NUCLUID_ENTITY_UUID)
        .map { entities -> entities.map { toNucluid(it) } }
        .map {
            // Only gamma-emitting nuclides with a half-life of at least two years
            it.filter { nucluid ->
                nucluid.isGammaEmitting == true &&
                    (nucluid.halfLifeYears.moreThanOrEqual(2) ||
                        nucluid.halfLifeDays.moreThanOrEqual(365 * 2) ||
                        nucluid.halfLifeHours.moreThanOrEqual(365 * 2 * 24))
            }
        }

    /**
     * Half-life fields stay null when their attribute is missing, and isGammaEmitting is true only
     * when the attribute references that exact object id, so a missing attribute gives false.
     */
    private fun toNucluid(objectEntity: ObjectWithAttributeInfo): Nucluid = Nucluid(
        id = objectEntity.objectEntity.id,
        name = objectEntity.objectEntity.name,
        halfLifeDays = objectEntity.attrById(HALF_LIFE_DAYS_ATTRIBUTE_UUID)?.valueNumber,
        halfLifeHours = objectEntity.attrById(HALF_LIFE_HOURS_ATTRIBUTE_UUID)?.valueNumber,
        halfLifeYears = objectEntity.attrById(HALF_LIFE_YEARS_ATTRIBUTE_UUID)?.valueNumber,
        isGammaEmitting = objectEntity.attrById(NUCLUID_GAMMA_EMITTING_ATTRIBUTE_UUID)?.referencedObjectId == YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID
    )

    /**
     * Emits the provider's current type once, read when this method is called.
     */
    override fun getLastMeasureType(): Observable<MeasureType> = Observable.just(measureTypeProvider.measureType)

    /**
     * Passes the measure to the consumer and keeps only MeasureInPoint results.
     */
    override fun changeMeasure(newMeasure: MeasureInPoint): Observable<MeasureInPoint> =
        measureChangedConsumer.measureChanged(newMeasure)
            .ofType(MeasureInPoint::class.java)

    /**
     * Stores each emitted measure in the provider as a side effect and completes when
     * getLastMeasure does; errors pass through.
     */
    override fun editLastMeasure(): Completable =
        getLastMeasure()
            .doOnNext { measureProvider.measure = it }
            .ignoreElements()

    /**
     * If no dated measure with items exists, nothing is emitted and the provider's nucluid is left
     * as it was.
     */
    override fun editLastNucluid(): Completable =
        getLastNucluid()
            .doOnNext { measureProvider.nucluid = it }
            .ignoreElements()
}
