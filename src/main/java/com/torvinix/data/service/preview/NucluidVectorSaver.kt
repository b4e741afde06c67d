/*
 * Keeps the nuclide vector attached to a point measure in step with the object store. A measure's
 * vector gets an id, is written as one vector object plus one element object per item linked by
 * collection rows, or is removed once it has no items. Only a PointMeasure.MeasureInPoint with a
 * non-null nucluidVector is acted on; every other measure passes through unchanged. The vector's
 * id is also the stored vector object's id, which the existence check and the delete both use, and
 * setNucluidVectorIdIfNotExists supplies that id for a vector that has none.
 */
package com.torvinix.data.service.preview

import com.torvinix.data.R
import com.torvinix.data.extension.defaultIfEmpty
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RADIO_NUCLUID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.NUCLUID_VECTOR_ELEMENT_ENTITY_UUID
import com.torvinix.data.service.uuids.NUCLUID_VECTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.NUCLUID_VECTOR_FOLDER_OBJECT_ID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.UUID
import javax.inject.Inject

class NucluidVectorSaver @Inject constructor(
    private val objectDao: ObjectDao,
    private val collectionDao: CollectionDao,
    private val resourceManager: ResourceManager
) {

    /**
     * Returns a copy whose vector id has gone through defaultIfEmpty with a freshly generated
     * random UUID as the fallback; a new UUID string is made on every call, even when the existing
     * id is kept.
     */
    fun setNucluidVectorIdIfNotExists(measure: PointMeasure): PointMeasure {
        return if (measure is PointMeasure.MeasureInPoint)
            measure.nucluidVector?.let { item ->
                measure.copy(
                    nucluidVector = item.copy(
                        id = item.id.defaultIfEmpty(UUID.randomUUID().toString())
                    )
                )
            } ?: measure
        else
            measure
    }

    fun deleteNucluidVectorFromMeasure(measure: PointMeasure): Completable {
        // Deletes by the vector's id through deleteByIdObjectCollectionOwner; with no in-point
        // measure or no vector there is nothing to delete, so an already completed Completable is
        // returned.
        return (measure as? PointMeasure.MeasureInPoint)
            ?.nucluidVector?.let { objectDao.deleteByIdObjectCollectionOwner(it.id) }
            ?: Completable.complete()
    }

    fun saveNucluidsVector(measure: PointMeasure): Observable<PointMeasure> {
        return if (measure is PointMeasure.MeasureInPoint)
            measure.nucluidVector?.let { vector ->
                when {
                    // objectDao.exists runs as soon as saveNucluidsVector is called, not when the
                    // result is subscribed to. An empty vector that is already stored is deleted
                    // and the measure is emitted with its vector cleared; an empty vector with no
                    // stored object falls to the else branch and is written as a vector object
                    // with no elements.
                    vector.items.isEmpty() && objectDao.exists(vector.id) -> {
                        deleteNucluidVectorFromMeasure(measure)
                            .andThen(
                                Observable.just<PointMeasure>(
                                    measure.copy(nucluidVector = null)
                                )
                            )
                    }
                    else -> Completable.fromCallable {
                        // The work inside fromCallable is deferred, so nothing is built or written
                        // until the Observable is subscribed. For example, a vector with 3 items
                        // writes 3 element objects, one vector object, one attribute row and 3
                        // collection rows, then emits the measure unchanged.
                        val nucluidVectorObject = newNucluidVectorObject(vector.id)
                        val elements = vector.items.createElements()
                        val collections = elements.toCollections(nucluidVectorObject.id)
                        objectDao.insertObjectsWithAttributes(elements)
                        objectDao.insert(nucluidVectorObject)
                        objectDao.insertAttributes(nucluidVectorObject.newCollectionsAttributeList())
                        // Collection rows go in last, after both the element objects and the
                        // vector object they reference have been inserted.
                        collectionDao.insertAll(collections)
                    }.andThen(Observable.just<PointMeasure>(measure))
                }
            } ?: Observable.just(measure)
        else
            Observable.just(measure)
    }

    // Attribute value types: 1 - number, 8 - model reference, 9 - model reference collection
    private fun List<VectorNucluidItem>.createElements(): List<ObjectWithAttributeInfo> {
        // Builds one element object per item, each with its own random id, carrying the nuclide as
        // a model reference and its percentage of activity as a number.
        return map {
            newNucluidElement().apply {
                setAttribute(RADIO_NUCLUID_ATTRIBUTE_UUID, 8, ModelRef(it.nucluid.id, it.nucluid.name, null))
                setAttribute(PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID, 1, it.nucluidPercentage)
            }
        }
    }

    private fun newNucluidElement(): ObjectWithAttributeInfo {
        val uuid = UUID.randomUUID().toString()
        val name = resourceManager.getString(R.string.nucluidVectorElementObjectEntityName)
        return ObjectWithAttributeInfo(
            ObjectEntity(
                uuid, name, null, NUCLUID_VECTOR_ELEMENT_ENTITY_UUID, null, true, true, false
            )
        ).apply {
            // Starts each element with an empty attribute list, which createElements then fills
            // through setAttribute.
            attributes = emptyList()
        }
    }

    private fun newNucluidVectorObject(uuid: String): ObjectEntity {
        val name = resourceManager.getString(R.string.nucluidVectorObjectEntityName)
        // Uses the caller's uuid rather than a new one, so a later exists check on the vector's id
        // finds this object. It also places NUCLUID_VECTOR_FOLDER_OBJECT_ID in the position where
        // the element objects pass null.
        return ObjectEntity(
            uuid, name, NUCLUID_VECTOR_FOLDER_OBJECT_ID, NUCLUID_VECTOR_ENTITY_UUID, null, false, true, false
        )
    }

    /**
     * Writes one type-9 attribute row on this vector object with an empty text value; the links to
     * the elements are held by the collection rows from toCollections, which use the same
     * attribute uuid.
     */
    private fun ObjectEntity.newCollectionsAttributeList()
        = listOf(
        AttributeInfoEntity(
            ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID, id, "", 9, updated = true
        )
    )

    private fun List<ObjectWithAttributeInfo>.toCollections(ownerId: String): List<CollectionItemEntity> {
        // Each element yields one collection row with its own random id, linking ownerId to that
        // element's object id; an empty list yields no rows.
        return map {
            CollectionItemEntity(
                UUID.randomUUID().toString(),
                ownerId,
                it.objectEntity.id,
                ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID,
                true
            )
        }
    }
}
