/*
 * Repository behind point search in one room: it loads the room's points with their measure type,
 * default fault and latest measure, works out which kind of point the user may add, and deletes
 * points. Reads go through ObjectDao on the io scheduler, and the public results are delivered on
 * the ui scheduler. Loading runs in this order: survey filter type, then the point objects linked
 * to the injected room, then EditablePoint mapping, then measure type and fault, then the latest
 * matching measure, then an issue-context flag taken from the current issue's point collections.
 * Adding permission comes from the first source that gives a definite answer: the current issue,
 * the room's task, the survey filter, then the user's access lists.
 */
package com.torvinix.data.service.preview

import com.torvinix.data.extension.filterPointType
import com.torvinix.data.service.preview.mapper.CommonMeasureMapper
import com.torvinix.data.service.preview.mapper.EditablePointMapper
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.uuids.ALPHA_OBJECT_UUID
import com.torvinix.data.service.uuids.BETA_OBJECT_UUID
import com.torvinix.data.service.uuids.GAMMA_OBJECT_UUID
import com.torvinix.data.service.uuids.IO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_ALPHA_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_BETA_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_GAMMA_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_SAMPLE_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_SWAB_OBJECT_UUID
import com.torvinix.data.service.uuids.RESULTS_OF_SAMPLE_TAKING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_RESULTS_FORMAT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SAMPLE_OBJECT_UUID
import com.torvinix.data.service.uuids.SWAB_OBJECT_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointViewState
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.repository.EditPointRepository
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.repository.SearchPointRepository
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

import timber.log.Timber

/**
 * The injected RoomInfo fixes the room for the whole instance: its uuid picks which points load,
 * and its taskId feeds the permission check.
 */
class SearchPointRepositoryImpl @Inject constructor(
    private val objectDao: ObjectDao,
    private val schedulers: SchedulersProvider,
    private val issueExecutionProvider: IssueExecutionProvider,
    private val prefs: AppPrefsProvider,
    @RoomInfoQualifier
    private val room: RoomInfo,
    private val surveyTypeFilterProvider: SurveyTypeFilterProvider,
    private val pointMapper: EditablePointMapper,
    private val resourceRepository: ResourceRepository,
    private val editPointRepository: EditPointRepository,
    private val measureMapper: CommonMeasureMapper
) : SearchPointRepository {

    /**
     * The point row and the attributes referencing it are removed only after its collection
     * children have been deleted; if that first step fails, the action never runs and the point
     * stays.
     */
    override fun deletePoint(pointId: String): Completable =
        objectDao.deleteCollectionObjectChildren(pointId)
            .andThen(Completable.fromAction {
                objectDao.deleteById(pointId)
                objectDao.deleteAttributesReferencedTo(pointId)
            })
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    /**
     * Any filter with more than one type asks the user to choose, whichever types they are. A
     * single IO type gives ADD_IO and a single RO type gives ADD_RO. An empty set, or one
     * unrelated type, gives CAN_NOT_ADD.
     */
    private fun pointAddingPermissionFromFilter(): Observable<SearchPointViewState.PointAddingPermission> {
        return surveyTypeFilterProvider.getType().map {
            when {
                it.types.size > 1 -> SearchPointViewState.PointAddingPermission.CHOOSE_WHAT_TO_ADD
                it.types.contains(IO_TASK_ENTITY_UUID) -> SearchPointViewState.PointAddingPermission.ADD_IO
                it.types.contains(RO_TASK_ENTITY_UUID) -> SearchPointViewState.PointAddingPermission.ADD_RO
                else -> SearchPointViewState.PointAddingPermission.CAN_NOT_ADD
            }
        }.toObservable()
    }

    /**
     * Each stage is subscribed only when the one before it completes without emitting. With no
     * current issue, the issue stage is empty and the task decides first.
     */
    override fun pointAddingPermission(): Observable<SearchPointViewState.PointAddingPermission> {
        val taskId = room.taskId
        // An empty execution value means there is no issue to consult, so null is passed and the
        // issue stage is skipped.
        val issueId = if (issueExecutionProvider.value.isEmpty()) null
        else issueExecutionProvider.value.issueId
        return getAddingPermissionFromIssue(issueId)
            .switchIfEmpty(getAddingPermissionFromTask(taskId))
            .switchIfEmpty(pointAddingPermissionFromFilter())
            .switchIfEmpty(getAddingPermissionFromUserPermissions())
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    /**
     * Here accessRS stands for RO adding and accessES for IO adding. For example, a user with
     * entries in both lists gets CHOOSE_WHAT_TO_ADD, and one with neither gets CAN_NOT_ADD.
     */
    private fun getAddingPermissionFromUserPermissions(): Observable<SearchPointViewState.PointAddingPermission> {
        val isAddingRoAllowed = prefs.currentUser.accessRS.isNotEmpty()
        val isAddingIoAllowed = prefs.currentUser.accessES.isNotEmpty()

        val ans = when {
            isAddingIoAllowed && isAddingRoAllowed -> SearchPointViewState.PointAddingPermission.CHOOSE_WHAT_TO_ADD
            isAddingIoAllowed -> SearchPointViewState.PointAddingPermission.ADD_IO
            isAddingRoAllowed -> SearchPointViewState.PointAddingPermission.ADD_RO
            else -> SearchPointViewState.PointAddingPermission.CAN_NOT_ADD
        }

        return Observable.just(ans)
    }

    /**
     * A null taskId yields an empty stream, so the next source in the chain decides.
     */
    private fun getAddingPermissionFromTask(taskId: String?): Observable<SearchPointViewState.PointAddingPermission> =
        taskId?.let {
            objectDao.getObjectById(taskId)
                .map { it.entityId }
                .map(::addingPermissionFromTaskEntityId)
                .toObservable()
                .filter { it != SearchPointViewState.PointAddingPermission.CHOOSE_WHAT_TO_ADD }
        } ?: Observable.empty()

    private fun addingPermissionFromTaskEntityId(entityId: String): SearchPointViewState.PointAddingPermission {
        return when (entityId) {
            RO_TASK_ENTITY_UUID -> SearchPointViewState.PointAddingPermission.ADD_RO
            IO_TASK_ENTITY_UUID -> SearchPointViewState.PointAddingPermission.ADD_IO
            else -> SearchPointViewState.PointAddingPermission.CHOOSE_WHAT_TO_ADD
        }
    }

    /**
     * Works like the task stage but matches issue entity types. An issue that is neither RO nor IO
     * emits nothing and defers to the task.
     */
    private fun getAddingPermissionFromIssue(issueId: String?): Observable<SearchPointViewState.PointAddingPermission> =
        issueId?.let {
            objectDao.getObjectById(issueId)
                .map { it.entityId }
                .map(::addingPermissionFromIssueEntityId)
                .toObservable()
                .filter { it != SearchPointViewState.PointAddingPermission.CHOOSE_WHAT_TO_ADD }
        } ?: Observable.empty()

    private fun addingPermissionFromIssueEntityId(entityId: String): SearchPointViewState.PointAddingPermission {
        return when (entityId) {
            ISSUE_RO_ENTITY_UUID -> SearchPointViewState.PointAddingPermission.ADD_RO
            ISSUE_IO_ENTITY_UUID -> SearchPointViewState.PointAddingPermission.ADD_IO
            else -> SearchPointViewState.PointAddingPermission.CHOOSE_WHAT_TO_ADD
        }
    }

    /**
     * Inner flatMap results may interleave, so the collected list need not keep the order the DAO
     * returned. The issue-context step then tags the whole collected list at once.
     */
    override fun loadPoints(): Observable<List<EditablePoint>> {
        return surveyTypeFilterProvider.getType()
            .flatMap { getPointObjects(it) }
            .flattenAsObservable { it }
            .flatMap {
                pointMapper.toEditablePoint(it)
                    .flatMapObservable { setMeasureType(it) }
                    .flatMap { setLastMeasure(it) }
            }
            .toList()
            .flatMap { points ->
                Timber.e(points.size.toString())
                // This uses the execution issueId even when no issue is active. If the lookup
                // fails, the whole emission becomes an empty list.
                loadSubTaskExecutionPointsIds(issueExecutionProvider.value.issueId, points)
            }
            .toObservable()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }


    /**
     * Only the three radiation measure types get a lastMeasure looked up; Swab, Sampling and
     * NotSelected points pass through unchanged.
     */
    private fun setLastMeasure(point: EditablePoint): Observable<EditablePoint> {
        if (point.createdOnDevice) Timber.e(point.id)
        return when (point.preferredMeasureType) {
            is MeasureType.MedGammaMeasure, is MeasureType.DensityOfFluxAlphaParticleMeasure, is MeasureType.DensityOfFluxBetaParticleMeasure -> {
                getLastMeasureOfType(point.preferredMeasureType, point.id)
                    .map { measure -> point.copy(lastMeasure = measure) }
            }
            else -> Observable.just(point)
        }
    }


    /**
     * Reads the point's result collection for this type and keeps entries that match the type's
     * predicate and have a date. It then takes the newest one. For example, matching entries dated
     * day 10 and day 12 give the day-12 measure. With no match it returns EmptyMeasure rather than
     * completing empty, so the point still reaches the list.
     */
    private fun getLastMeasureOfType(
        measureType: MeasureType,
        pointId: String
    ): Observable<PointMeasure> =
        objectDao.getCollectionObjects(pointId, collectionIdForMeasureType(measureType))
            .toObservable()
            .map { list -> list.map { measureMapper.toMeasure(it) } }
            .map { list ->
                list.filter {
                    measureType.filterPredicate(it)
                            && it.measureDate != null
                }.maxByOrNull { it.measureDate!! } ?: PointMeasure.EmptyMeasure
            }
            .doOnError(Timber::e)
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    /**
     * NotSelected shares the radiation collection, so every branch returns a collection id.
     */
    private fun collectionIdForMeasureType(measureType: MeasureType): String =
        when (measureType) {
            is MeasureType.MedGammaMeasure, is MeasureType.DensityOfFluxAlphaParticleMeasure, is MeasureType.DensityOfFluxBetaParticleMeasure ->
                RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
            is MeasureType.Swab -> RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID
            is MeasureType.Sampling -> RESULTS_OF_SAMPLE_TAKING_ATTRIBUTE_UUID
            MeasureType.NotSelected -> RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
        }


    /**
     * The repository's last-used measure type wins when it is set. When it is NotSelected, the
     * type comes from the point's planned measure uuid instead. Both branches rebuild from the
     * original point, so the fault is applied once, for the type finally chosen.
     */
    private fun setMeasureType(point: EditablePoint): Observable<EditablePoint> {
        return editPointRepository.getLastMeasureType()
            .flatMap { Observable.just(point.setDefaultFault(it)) }
            .flatMap {
                if (it.preferredMeasureType is MeasureType.NotSelected) {
                    Observable.just(point.setDefaultFault(fromMeasureInPlan(point.measureTypeInPlan.uuid)))
                } else Observable.just(point.setDefaultFault(it.preferredMeasureType!!))
            }
    }

    /**
     * With no active issue, the point gets NotSelected. Otherwise the issue's results-format
     * attribute decides the type. This is separate from the plan-based choice that setMeasureType
     * uses.
     */
    private fun fromIssueMeasureType(point: EditablePoint): Observable<EditablePoint> {
        return if (issueExecutionProvider.value.isEmpty()) Observable.just(point.setDefaultFault(
            MeasureType.NotSelected
        ))
        else
            objectDao.getObjectWithAttributesById(issueExecutionProvider.value.issueId)
                .map(::measureTypeFromObjectWithAttributes)
                .map { point.setDefaultFault(it) }
                .toObservable()
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.ui())
    }

    private fun fromMeasureInPlan(measureInPlanUuid: String): MeasureType {
        return toSealedClass(measureInPlanUuid)
    }

    /**
     * A missing attribute, a null reference or an empty reference all give NotSelected.
     */
    private fun measureTypeFromObjectWithAttributes(issue: ObjectWithAttributeInfo): MeasureType {
        val measureUuid =
            issue.attrById(RO_RESULTS_FORMAT_ATTRIBUTE_UUID)?.referencedObjectId
        return if (measureUuid.isNullOrEmpty()) MeasureType.NotSelected
        else issueEntityIdToSealedClass(measureUuid)
    }

    /**
     * This matches the POINT_* object ids, which an issue's results-format attribute references.
     * toSealedClass below matches the plain object ids used by a point's plan. Any other id gives
     * NotSelected.
     */
    private fun issueEntityIdToSealedClass(uuid: String?): MeasureType {
        return when (uuid) {
            POINT_ALPHA_OBJECT_UUID -> MeasureType.DensityOfFluxAlphaParticleMeasure(
                resourceRepository.getAlphaParticlesMeasureName()
            )
            POINT_BETA_OBJECT_UUID -> MeasureType.DensityOfFluxBetaParticleMeasure(
                resourceRepository.getBetaParticlesMeasureName()
            )
            POINT_GAMMA_OBJECT_UUID -> MeasureType.MedGammaMeasure(resourceRepository.getMedGammaMeasureName())
            POINT_SWAB_OBJECT_UUID -> MeasureType.Swab(resourceRepository.getSwabMeasureName())
            POINT_SAMPLE_OBJECT_UUID -> MeasureType.Sampling(resourceRepository.getSamplingMeasureName())
            else -> MeasureType.NotSelected
        }
    }

    /**
     * Display names come from resourceRepository at mapping time, so each call builds a fresh
     * MeasureType carrying the current name.
     */
    private fun toSealedClass(uuid: String): MeasureType {
        return when (uuid) {
            ALPHA_OBJECT_UUID -> MeasureType.DensityOfFluxAlphaParticleMeasure(
                resourceRepository.getAlphaParticlesMeasureName()
            )
            BETA_OBJECT_UUID -> MeasureType.DensityOfFluxBetaParticleMeasure(
                resourceRepository.getBetaParticlesMeasureName()
            )
            GAMMA_OBJECT_UUID -> MeasureType.MedGammaMeasure(resourceRepository.getMedGammaMeasureName())
            SWAB_OBJECT_UUID -> MeasureType.Swab(resourceRepository.getSwabMeasureName())
            SAMPLE_OBJECT_UUID -> MeasureType.Sampling(resourceRepository.getSamplingMeasureName())
            else -> MeasureType.NotSelected
        }
    }

    /**
     * The RO and IO point collections of the issue are merged into one list of referenced ids.
     * Each point is then marked in context when its id appears in that list.
     */
    private fun loadSubTaskExecutionPointsIds(
        issueId: String,
        points: List<EditablePoint>
    ): Single<List<EditablePoint>> {
        return objectDao
            .getCollectionByObjectIdAndAttributeId(
                objectKey = issueId,
                attributeKey = RO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID
            )
            .mergeWith(
                objectDao.getCollectionByObjectIdAndAttributeId(
                    objectKey = issueId,
                    attributeKey = IO_POINTS_FOR_SURVEY_ATTRIBUTE_UUID
                )
            )
            .toList()
            .map { it.flatten() }
            .map { it.map { it.refId } }
            .map { ids ->
                val hasCreatedOnDevice = points.any { it.createdOnDevice }
                Timber.e(hasCreatedOnDevice.toString())
                // onEach sets the flag on the same point instances and returns that same list, so
                // no copies are made.
                points.onEach { point -> point.isInIssueContext = ids.contains(point.id) }
            }
            .onErrorReturn {
                Timber.e(it)
                emptyList()
            }
            .subscribeOn(schedulers.io())
    }


    /**
     * Selects objects of the point entity types allowed by the filter whose room attribute
     * references this room's uuid.
     */
    private fun getPointObjects(filterType: GlobalFilterType): Single<List<ObjectWithAttributeInfo>> =
        objectDao.getObjectsOfTypeListReferencedTo(
            entityIds = filterType.filterPointType(),
            attrRefIds = listOf(ROOM_ATTRIBUTE_UUID),
            referencedIds = listOf(room.uuid),
        )

    /**
     * For alpha, beta and MED gamma types, the matching preference default replaces the fault only
     * when that type's fault flag is on. Otherwise the point keeps its existing fault. Each branch
     * returns a copy, and the receiver is left unchanged.
     */
    private fun EditablePoint.setDefaultFault(measureType: MeasureType): EditablePoint {
        return when (measureType) {
            is MeasureType.DensityOfFluxAlphaParticleMeasure -> {
                if (prefs.alphaFaultEnabled) copy(
                    fault = prefs.defaultAlphaFault,
                    preferredMeasureType = measureType
                )
                else copy(preferredMeasureType = measureType)
            }
            is MeasureType.DensityOfFluxBetaParticleMeasure -> {
                if (prefs.bettaFaultEnabled) copy(
                    fault = prefs.defaultBettaFault,
                    preferredMeasureType = measureType
                )
                else copy(preferredMeasureType = measureType)
            }
            is MeasureType.MedGammaMeasure -> {
                if (prefs.medFaultEnabled) copy(
                    fault = prefs.defaultMedFault,
                    preferredMeasureType = measureType
                )
                else copy(preferredMeasureType = measureType)
            }

            // Sampling, Swab and NotSelected never change the fault; only the preferred type is
            // set.
            MeasureType.NotSelected, is MeasureType.Sampling, is MeasureType.Swab -> copy(
                preferredMeasureType = measureType
            )
        }
    }
}
