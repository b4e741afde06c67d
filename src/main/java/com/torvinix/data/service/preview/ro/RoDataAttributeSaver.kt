/*
 * Keeps a room survey object's summary attributes in step with the point measures that point to it
 * through the room-survey attribute. Both public entry points reload every such measure of the
 * three point entity types, pair each one with the object that owns it in a collection, and
 * rebuild the whole attribute set from that list before writing it through ObjectDao. Adding a
 * measure first appends its executor and, for in-point readings, its isotope vector id to the room
 * object's collections. For each of the three readings, a median, a mean, a maximum with its point
 * and a count are written, along with swab and sampling counts and a timestamp.
 */
package com.torvinix.data.service.preview.ro

import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.preview.mapper.CommonMeasureMapper
import com.torvinix.data.service.uuids.COUNT_OF_ALPHA_FLOW_DENSITY_MEASUREMENTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COUNT_OF_BETA_FLOW_DENSITY_MEASUREMENTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COUNT_OF_MED_GAMMA_EMITTING_MEASUREMENTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_UNTIL_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ELEMENTS_OF_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTORS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MAX_ALPHA_FLOW_DENSITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MAX_ALPHA_FLOW_DENSITY_IN_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MAX_BETA_FLOW_DENSITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MAX_BETA_FLOW_DENSITY_IN_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MAX_MED_GAMMA_EMITTING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MAX_MED_GAMMA_IN_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MEDIAN_ALPHA_FLOW_DENSITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MEDIAN_BETA_FLOW_DENSITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MEDIAN_MED_GAMMA_EMITTING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MEDIUM_ALPHA_FLOW_DENSITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MEDIUM_BETA_FLOW_DENSITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MEDIUM_MED_GAMMA_EMITTING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_MEASURE_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_SAMPLING_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_SWAB_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SAMPLING_COUNT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SWAB_COUNT_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.relations.createAttribute
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import org.joda.time.DateTime
import javax.inject.Inject

/**
 * Holds no state besides the injected DAO, repository and mapper, so each recompute works only
 * from what is stored when the returned stream is subscribed.
 */
class RoDataAttributeSaver @Inject constructor(
    private val objectDao: ObjectDao,
    private val collectionRepository: CollectionRepository,
    private val measureMapper: CommonMeasureMapper,
) {

    /**
     * insertToCollection is called for the executor and vector as soon as this method runs, before
     * any subscription, while the reload and attribute write run only when the returned Observable
     * is subscribed.
     */
    fun addMeasureToRoData(
        measure: PointMeasure,
        roomRoData: ObjectWithAttributeInfo,
    ): Observable<PointMeasure> {
        addExecutorToRoData(measure, roomRoData)
        addVectorToRoData(measure, roomRoData)
        // The computed list is dropped here and the incoming measure is re-emitted unchanged;
        // because computePrimaryData writes in doAfterSuccess, the subscriber receives the measure
        // and completion before insertAttributes is called.
        return computePrimaryData(roomRoData)
            .map { measure }
            .toObservable()
    }

    /**
     * defer makes the measure query run on each subscription rather than at call time, so the
     * statistics reflect only the measures still stored then.
     */
    fun recomputeRoDataAfterDelete(roomRoData: ObjectWithAttributeInfo): Completable =
        Completable.defer {
            getAllMeasures(roomRoData.objectEntity.id)
                .doAfterSuccess { measures ->
                    // An empty measure list is written too, so after the last measure is deleted
                    // the statistics are cleared and the counts are 0.
                    objectDao.insertAttributes(getAttributesToSave(measures, roomRoData))
                }.ignoreElement()
        }

    /**
     * Builds the full set from one snapshot of measures: the three reading blocks first, then swab
     * count, sampling count and timestamp. Example: two swabs, one sampling and three in-point
     * measures give a swab count of 2.0 and a sampling count of 1.0, whatever readings the
     * in-point measures carry.
     */
    private fun getAttributesToSave(
        measures: List<Pair<Point, PointMeasure>>,
        roomRoData: ObjectWithAttributeInfo
    ): List<AttributeInfoEntity> {
        val attributes = ArrayList<AttributeInfoEntity>()
        // Each compute function returns an empty list when none of its values are present and
        // none were counted before; a parameter whose counted readings are all gone clears its
        // statistics and counts 0.
        val measureInPointAttributes = computeMedGammaData(measures, roomRoData) +
                computeDensityOfFluxBetaParticleData(measures, roomRoData) +
                computeDensityOfFluxAlphaParticleData(measures, roomRoData)
        attributes += measureInPointAttributes
        attributes += roomRoData
            .createAttribute(SWAB_COUNT_ATTRIBUTE_UUID, 1)
            .setValue(measures.count { it.second is PointMeasure.SwabMeasure }.toDouble())
        attributes += roomRoData
            .createAttribute(SAMPLING_COUNT_ATTRIBUTE_UUID, 1)
            .setValue(measures.count { it.second is PointMeasure.SamplingMeasure }.toDouble())
        // Records when the recompute ran, in the JVM default zone and formatted without offset or
        // fractional seconds.
        attributes += roomRoData
            .createAttribute(DATE_TIME_UNTIL_ATTRIBUTE_UUID, 5)
            .setValue(DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"))
        return attributes
    }

    private fun addVectorToRoData(
        measure: PointMeasure,
        roomRoData: ObjectWithAttributeInfo,
    ) {
        // Only in-point measures carry an isotope vector; a null vector or one with an empty id
        // adds nothing.
        if (measure is PointMeasure.MeasureInPoint) {
            measure.nucluidVector?.let {
                if (it.id.isNotEmpty()) {
                    collectionRepository.insertToCollection(
                        roomRoData.objectEntity.id,
                        ELEMENTS_OF_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID,
                        10,
                        it.id,
                    )
                }
            }
        }
    }

    private fun addExecutorToRoData(
        measure: PointMeasure,
        roomRoData: ObjectWithAttributeInfo,
    ) {
        // Taken from any measure subtype; a measure with no executor leaves the executor
        // collection unchanged.
        measure.executor?.let {
            collectionRepository.insertToCollection(
                roomRoData.objectEntity.id,
                EXECUTORS_ATTRIBUTE_UUID,
                10,
                it.id,
            )
        }
    }

    /**
     * insertAttributes receives exactly the list that map built, and the same list is passed
     * downstream.
     */
    private fun computePrimaryData(roomRoData: ObjectWithAttributeInfo): Single<List<AttributeInfoEntity>> =
        getAllMeasures(roomRoData.objectEntity.id)
            .map { getAttributesToSave(it, roomRoData) }
            .doAfterSuccess { objectDao.insertAttributes(it) }

    /**
     * Callers must pass a non-empty list: with size 0 the even branch would read index -1 and
     * throw, so each compute function checks isNotEmpty first.
     */
    private fun getMedian(list: List<Double>): Double {
        val sortedList = list.sorted()
        // Odd size: [5.0, 1.0, 3.0] sorts to [1.0, 3.0, 5.0] and index 3 / 2 = 1 gives 3.0. Even
        // size: [4.0, 1.0, 3.0, 2.0] sorts to [1.0, 2.0, 3.0, 4.0] and indices 1 and 2 average to
        // 2.5.
        if (list.size % 2 == 1) {
            return sortedList[sortedList.size / 2]
        }
        return (sortedList[sortedList.size / 2 - 1] + sortedList[sortedList.size / 2]) * 0.5
    }

    private fun computeDensityOfFluxAlphaParticleData(
        measures: List<Pair<Point, PointMeasure>>,
        roomRoData: ObjectWithAttributeInfo
    ): List<AttributeInfoEntity> {
        // Swab and sampling measures never contribute, and an in-point measure with a null alpha
        // value is skipped, so the count below counts readings, not measures.
        val alphaDensityList = measures.map { it.second }
            .filterIsInstance<PointMeasure.MeasureInPoint>()
            .mapNotNull { it.densityOfFluxAlphaParticle }

        return mutableListOf<AttributeInfoEntity>().apply {
            if (alphaDensityList.isNotEmpty()) {
                val medianAlphaDensity = getMedian(alphaDensityList)
                add(
                    roomRoData.createAttribute(MEDIAN_ALPHA_FLOW_DENSITY_ATTRIBUTE_UUID, 1)
                        .setValue(medianAlphaDensity)
                )
                // The arithmetic mean, stored under the MEDIUM key: [1.0, 2.0, 6.0] gives 9.0 / 3
                // = 3.0; size is at least 1 here, so there is no division by zero.
                val middleAlphaDensity =
                    alphaDensityList.sum().div(alphaDensityList.size)
                add(
                    roomRoData.createAttribute(MEDIUM_ALPHA_FLOW_DENSITY_ATTRIBUTE_UUID, 1)
                        .setValue(middleAlphaDensity)
                )
                // maxByParam applies the same filter, so it finds a candidate whenever this branch
                // runs; the in-point attribute stores the owning point's id and name as a
                // ModelRef.
                maxByParam(measures) { it.densityOfFluxAlphaParticle }?.let {
                    add(
                        roomRoData.createAttribute(MAX_ALPHA_FLOW_DENSITY_ATTRIBUTE_UUID, 1)
                            .setValue(it.second.densityOfFluxAlphaParticle)
                    )
                    add(
                        roomRoData.createAttribute(MAX_ALPHA_FLOW_DENSITY_IN_POINT_ATTRIBUTE_UUID, 8)
                            .setValue(ModelRef(it.first.id, it.first.name, null))
                    )
                }
                add(
                    roomRoData.createAttribute(COUNT_OF_ALPHA_FLOW_DENSITY_MEASUREMENTS_ATTRIBUTE_UUID, 1)
                        .setValue(alphaDensityList.size.toDouble())
                )
            } else if ((roomRoData.attrById(COUNT_OF_ALPHA_FLOW_DENSITY_MEASUREMENTS_ATTRIBUTE_UUID)?.valueNumber ?: 0.0) > 0.0) {
                // The previous count comes from roomRoData as the caller loaded it, so it reflects
                // the attributes before this recompute; the statistic and point attributes are
                // added without setValue, replacing earlier values, and the count is written as
                // 0.0.
                listOf(MEDIAN_ALPHA_FLOW_DENSITY_ATTRIBUTE_UUID, MEDIUM_ALPHA_FLOW_DENSITY_ATTRIBUTE_UUID, MAX_ALPHA_FLOW_DENSITY_ATTRIBUTE_UUID)
                    .forEach { add(roomRoData.createAttribute(it, 1)) }
                add(roomRoData.createAttribute(MAX_ALPHA_FLOW_DENSITY_IN_POINT_ATTRIBUTE_UUID, 8))
                add(roomRoData.createAttribute(COUNT_OF_ALPHA_FLOW_DENSITY_MEASUREMENTS_ATTRIBUTE_UUID, 1).setValue(0.0))
            }
        }
    }

    /**
     * Same steps and branches as the alpha block, applied to densityOfFluxBetaParticle and the
     * beta attribute keys.
     */
    private fun computeDensityOfFluxBetaParticleData(
        measures: List<Pair<Point, PointMeasure>>,
        roomRoData: ObjectWithAttributeInfo
    ): List<AttributeInfoEntity> {
        val betaDensityList = measures.map { it.second }
            .filterIsInstance<PointMeasure.MeasureInPoint>()
            .mapNotNull { it.densityOfFluxBetaParticle }

        return mutableListOf<AttributeInfoEntity>().apply {
            if (betaDensityList.isNotEmpty()) {
                val medianBetaDensity = getMedian(betaDensityList)
                add(
                    roomRoData.createAttribute(MEDIAN_BETA_FLOW_DENSITY_ATTRIBUTE_UUID, 1)
                        .setValue(medianBetaDensity)
                )
                val middleBetaDensity =
                    betaDensityList.sum().div(betaDensityList.size)
                add(
                    roomRoData.createAttribute(MEDIUM_BETA_FLOW_DENSITY_ATTRIBUTE_UUID, 1)
                        .setValue(middleBetaDensity)
                )
                maxByParam(measures) { it.densityOfFluxBetaParticle }?.let {
                    add(
                        roomRoData.createAttribute(MAX_BETA_FLOW_DENSITY_ATTRIBUTE_UUID, 1)
                            .setValue(it.second.densityOfFluxBetaParticle)
                    )
                    add(
                        roomRoData.createAttribute(MAX_BETA_FLOW_DENSITY_IN_POINT_ATTRIBUTE_UUID, 8)
                            .setValue(ModelRef(it.first.id, it.first.name, null))
                    )
                }
                add(
                    roomRoData.createAttribute(COUNT_OF_BETA_FLOW_DENSITY_MEASUREMENTS_ATTRIBUTE_UUID, 1)
                        .setValue(betaDensityList.size.toDouble())
                )
            } else if ((roomRoData.attrById(COUNT_OF_BETA_FLOW_DENSITY_MEASUREMENTS_ATTRIBUTE_UUID)?.valueNumber ?: 0.0) > 0.0) {
                // Entered only when no beta value remains but the stored beta count was above
                // zero.
                listOf(MEDIAN_BETA_FLOW_DENSITY_ATTRIBUTE_UUID, MEDIUM_BETA_FLOW_DENSITY_ATTRIBUTE_UUID, MAX_BETA_FLOW_DENSITY_ATTRIBUTE_UUID)
                    .forEach { add(roomRoData.createAttribute(it, 1)) }
                add(roomRoData.createAttribute(MAX_BETA_FLOW_DENSITY_IN_POINT_ATTRIBUTE_UUID, 8))
                add(roomRoData.createAttribute(COUNT_OF_BETA_FLOW_DENSITY_MEASUREMENTS_ATTRIBUTE_UUID, 1).setValue(0.0))
            }
        }
    }

    /**
     * Same steps and branches as the alpha block, applied to medGamma and the gamma attribute
     * keys.
     */
    private fun computeMedGammaData(
        measures: List<Pair<Point, PointMeasure>>,
        roomRoData: ObjectWithAttributeInfo
    ): List<AttributeInfoEntity> {
        val medGammaList = measures.map { it.second }
            .filterIsInstance<PointMeasure.MeasureInPoint>()
            .mapNotNull { it.medGamma }

        return mutableListOf<AttributeInfoEntity>().apply {
            if (medGammaList.isNotEmpty()) {
                val medianMED = getMedian(medGammaList)
                add(
                    roomRoData.createAttribute(MEDIAN_MED_GAMMA_EMITTING_ATTRIBUTE_UUID, 1)
                        .setValue(medianMED)
                )
                val middleMED =
                    medGammaList.sum().div(medGammaList.size)
                add(
                    roomRoData.createAttribute(MEDIUM_MED_GAMMA_EMITTING_ATTRIBUTE_UUID, 1)
                        .setValue(middleMED)
                )
                maxByParam(measures) { it.medGamma }?.let {
                    add(
                        roomRoData.createAttribute(MAX_MED_GAMMA_EMITTING_ATTRIBUTE_UUID, 1)
                            .setValue(it.second.medGamma)
                    )
                    add(
                        roomRoData.createAttribute(MAX_MED_GAMMA_IN_POINT_ATTRIBUTE_UUID, 8)
                            .setValue(ModelRef(it.first.id, it.first.name, null))
                    )
                }
                add(
                    roomRoData.createAttribute(COUNT_OF_MED_GAMMA_EMITTING_MEASUREMENTS_ATTRIBUTE_UUID, 1)
                        .setValue(medGammaList.size.toDouble())
                )
            } else if ((roomRoData.attrById(COUNT_OF_MED_GAMMA_EMITTING_MEASUREMENTS_ATTRIBUTE_UUID)?.valueNumber ?: 0.0) > 0.0) {
                // Entered only when no gamma value remains but the stored gamma count was above
                // zero.
                listOf(MEDIAN_MED_GAMMA_EMITTING_ATTRIBUTE_UUID, MEDIUM_MED_GAMMA_EMITTING_ATTRIBUTE_UUID, MAX_MED_GAMMA_EMITTING_ATTRIBUTE_UUID)
                    .forEach { add(roomRoData.createAttribute(it, 1)) }
                add(roomRoData.createAttribute(MAX_MED_GAMMA_IN_POINT_ATTRIBUTE_UUID, 8))
                add(roomRoData.createAttribute(COUNT_OF_MED_GAMMA_EMITTING_MEASUREMENTS_ATTRIBUTE_UUID, 1).setValue(0.0))
            }
        }
    }

    /**
     * Returns null when no in-point measure has a value for param; on a tie maxByOrNull keeps the
     * first maximal pair in list order. The !! cannot throw, since the filter kept only pairs
     * whose value is non-null.
     */
    private fun maxByParam(
        measures: List<Pair<Point, PointMeasure>>,
        param: (PointMeasure.MeasureInPoint) -> Double?
    ): Pair<Point, PointMeasure.MeasureInPoint>? = measures
        .filter { it.second is PointMeasure.MeasureInPoint && param(it.second as PointMeasure.MeasureInPoint) != null }
        .map { Pair(it.first, it.second as PointMeasure.MeasureInPoint) }
        .maxByOrNull { param(it.second)!! }

    /**
     * Each stored object is converted by the mapper, then flatMap pairs it with its owning point
     * and toList gathers the pairs; median, mean and counts don't depend on the resulting order,
     * only the maximum's tie-break does.
     */
    private fun getAllMeasures(roomRoDataId: String): Single<List<Pair<Point, PointMeasure>>> =
        Single.defer {
            measuresReferencedTo(roomRoDataId)
                .map { it.map(measureMapper::toMeasure) }
                .flattenAsObservable { it }
                .flatMap(::withPoints)
                .toList()
        }

    /**
     * Finds objects of the measure, swab and sampling entity types whose room-survey attribute
     * references refId; defer delays the DAO call until subscription.
     */
    fun measuresReferencedTo(refId: String): Single<List<ObjectWithAttributeInfo>> =
        Single.defer {
            objectDao.getObjectsOfTypeListReferencedTo(
                entityIds = listOf(
                    POINT_MEASURE_ENTITY_UUID,
                    POINT_SWAB_ENTITY_UUID,
                    POINT_SAMPLING_ENTITY_UUID,
                ),
                attrRefIds = listOf(ROOM_SURVEY_ATTRIBUTE_UUID),
                referencedIds = listOf(refId)
            )
        }

    /**
     * Identity of the object that owns a measure in a collection, kept so a maximum can be stored
     * as a reference to its point.
     */
    data class Point(val id: String, val name: String)

    /**
     * Looks up the collection owner by the measure's id and emits it paired with the unchanged
     * measure.
     */
    private fun withPoints(pointMeasure: PointMeasure): Observable<Pair<Point, PointMeasure>> =
        objectDao.getCollectionObjectOwner(pointMeasure.id)
            .map { Pair(Point(it.id, it.name), pointMeasure) }
            .toObservable()
}
