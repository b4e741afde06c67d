/*
 * Keeps the measure being edited in a relay that replays its latest value, and saves, deletes or
 * partly clears measures through the DAOs and measureSaver. Edits arrive through measureChanged,
 * and saveMeasure and getPointAndMeasureType read the latest edit from the relay. Deletions read
 * the measure from measureProvider and then recompute the room's RO data. Which fields are cleared
 * depends on the current type from measureTypeProvider. deleteMeasure, deleteMeasureValue and
 * saveMeasure run on the io scheduler and deliver on ui.
 */
package com.torvinix.data.service.preview.ro

import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.preview.provider.MeasureProvider
import com.torvinix.data.service.preview.provider.MeasureTypeProvider
import com.torvinix.data.service.preview.provider.RoomRoDataProvider
import com.torvinix.data.service.uuids.ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RADIO_NUCLUID_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.repository.EditMeasureRepository
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable

import javax.inject.Inject


class EditMeasureRepositoryImpl @Inject constructor(
    private val measureProvider: MeasureProvider,
    private val objectDao: ObjectDao,
    private val collectionDao: CollectionDao,
    private val schedulers: SchedulersProvider,
    private val roomRoDataProvider: RoomRoDataProvider,
    private val measureTypeProvider: MeasureTypeProvider,
    private val measureSaver: MeasureSaver,
    private val resourceRepository: ResourceRepository
) : EditMeasureRepository {

    /**
     * Starts empty and never completes or errors, so anything reading from it waits until the
     * first measure is accepted.
     */
    private val measureEditedRelay = BehaviorRelay.create<PointMeasure>()


    override fun measureChanges(): Observable<PointMeasure> {
        return measureEditedRelay.hide()
    }

    override fun measureChanged(measure: PointMeasure): Observable<PointMeasure> {
        return Observable.just(measure)
            .doOnNext {
                measureEditedRelay.accept(measure)
            }
    }


    /**
     * Observable.just reads measureProvider.measure when this method is called, not when the
     * result is subscribed.
     */
    override fun getInitMeasure(): Observable<PointMeasure> {
        return Observable.just(
            measureProvider.measure
        )
    }

    override fun getInitNucluid(): Observable<PointMeasure> {
        return Observable.just(
            measureProvider.nucluid
        )
    }

    override fun getLastMeasureOfType(measureType: MeasureType): Observable<PointMeasure> {
        return Observable.just(
            measureProvider.measure
        )
    }

    override fun getLastNucluidsOfType(measureType: MeasureType): Observable<List<PointMeasure>> {
        return Observable.empty()
    }

    override fun deleteMeasure(): Completable {
        // The object row is removed by the measure's id, then RO data is recomputed, then
        // listeners are notified. If either earlier step throws, completion is never reached and
        // no notification is sent.
        return getInitMeasure().doOnNext {
            objectDao.deleteById(it.id)
        }.ignoreElements()
            .andThen(
                recomputeRoData()
            ).doOnComplete {
                measureSaver.notifyMeasureChanged()
            }.subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    override fun deleteMeasureValue(): Completable {
        return Observable.just(
            measureProvider.measure
        ).filter {
            // Any other kind of measure is dropped here, so the Completable completes with nothing
            // saved or deleted.
            it is PointMeasure.MeasureInPoint
        }.flatMap { it ->
            val measure = it as PointMeasure.MeasureInPoint


            val nucluidVector = it.nucluidVector

            // Without a nuclide vector an empty list stands in, and because the copy below uses a
            // safe call, a null vector stays null in the result.
            val nvectorObservable = if (nucluidVector != null) {
                getIfPresentNucluidVector(nucluidVector.id)
            } else {
                null
            }
            (nvectorObservable ?: Observable.just(listOf())).map { vector ->
                measure.copy(
                    nucluidVector = measure.nucluidVector?.copy(
                        items = vector
                    )
                )
            }
        }.flatMapCompletable {

            // Each branch matches by equality against a type built with the localized name, so a
            // MedGammaMeasure matches only if its name equals getMedGammaMeasureName(). A type
            // that matches no branch keeps all its values but is still saved with the reloaded
            // vector.
            val copyWithRemoveFields = when (measureTypeProvider.measureType) {
                MeasureType.MedGammaMeasure(
                    resourceRepository.getMedGammaMeasureName()
                ) -> {
                    it.copy(

                        medGamma = null,
                        medGammaFaultRelative = null,
                        medGammaFaultAbs = null
                    )
                }
                MeasureType.DensityOfFluxAlphaParticleMeasure(
                    resourceRepository.getAlphaParticlesMeasureName()
                ) -> {
                    it.copy(

                        densityOfFluxAlphaParticle = null,
                        alphaFaultRelative = null,
                        alphaFaultAbs = null
                    )
                }
                MeasureType.DensityOfFluxBetaParticleMeasure(
                    resourceRepository.getBetaParticlesMeasureName()
                ) -> {
                    it.copy(
                        densityOfFluxBetaParticle = null,
                        betaFaultRelative = null,
                        betaFaultAbs = null
                    )
                }
                else -> it

            }
            // Once the cleared fields leave nothing to keep, the whole measure is deleted instead
            // of being saved with empty values, and the room's RO data is recomputed without it.
            if (copyWithRemoveFields.needToDelete) {
                measureSaver.deleteMeasure(copyWithRemoveFields).andThen(recomputeRoData())
            } else {
                measureSaver.saveMeasure(copyWithRemoveFields)
            }

        }.subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    /**
     * Deferring means recomputeRoDataAfterDelete is called only once the preceding delete has
     * completed and this is subscribed, not while the chain is being built.
     */
    private fun recomputeRoData(): Completable {
        return Completable.defer {
            roomRoDataProvider.recomputeRoDataAfterDelete()
        }
    }

    /**
     * Each composition element becomes an item only if it has both a nuclide reference and a
     * contribution percentage, and any other element is skipped. toList always emits one list,
     * which is empty when nothing qualifies.
     */
    private fun getIfPresentNucluidVector(nucluidVectorId: String): Observable<List<VectorNucluidItem>> {
        return objectDao.getCollectionObjects(
            objectId = nucluidVectorId,
            attributeId = ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
        ).flattenAsObservable { it.asIterable() }.flatMap {
            val nucluidAttribute = it.attrById(RADIO_NUCLUID_ATTRIBUTE_UUID)?.getValue<ModelRef>()
            val contributionAttribute =
                it.attrById(PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID)
                    ?.getValue<Double>()
            if (nucluidAttribute != null && contributionAttribute != null) {
                Observable.just(
                    VectorNucluidItem(
                        Nucluid(
                            nucluidAttribute.id,
                            nucluidAttribute.name
                        ),
                        contributionAttribute
                    )
                )
            } else {
                Observable.empty()
            }
        }.toList().toObservable()
    }

    /**
     * Deletion happens only for a MeasureInPoint whose vector id is non-null and non-empty. Every
     * other case completes at once. No scheduler is applied, so the work runs on the subscriber's
     * thread.
     */
    override fun deleteNucluidVectorIfPresent(): Completable {
        return getInitNucluid()
            .flatMapCompletable { pointMeasure ->
                (if (pointMeasure is PointMeasure.MeasureInPoint) {
                    pointMeasure.nucluidVector?.let {
                        if (it.id?.isNotEmpty() == true) {
                            deleteNucluidElements(it.id!!)
                        } else null
                    } ?: Completable.complete()
                } else {
                    Completable.complete()
                }) ?: Completable.complete()
            }
    }

    /**
     * Each referenced element object is deleted first. The vector object itself is deleted only
     * after all elements are gone, so if any element delete throws, the vector row stays.
     */
    private fun deleteNucluidElements(nucluidVectorId: String): Completable {
        return collectionDao.getCollectionByObjectIdAndAttributeId(
            objectKey = nucluidVectorId,
            attributeKey = ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
        ).flattenAsFlowable { it }
            .doOnNext {
                objectDao.deleteById(it.refId)
            }
            .ignoreElements()
            .doOnComplete {
                objectDao.deleteById(nucluidVectorId)
            }
    }

    override fun saveMeasure(): Completable {
        return measureChanges()
            .take(1)
            .flatMapCompletable {
                measureSaver.saveMeasure(it)
            }.subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    override fun getPointAndMeasureType(): Observable<Pair<PointMeasure, MeasureType?>> {
        return measureChanges()
            .hide()
            .take(1)
            .map {
                // The type is read when the measure arrives, not at call time, and may be null.
                it to measureTypeProvider.measureType
            }
    }


}
