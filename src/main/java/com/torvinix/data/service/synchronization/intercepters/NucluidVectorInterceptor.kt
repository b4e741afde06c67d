/*
 * Derives an object's name from its nuclide composition and saves it. The method reads the
 * object's composition collection and loads each referenced component object. Each component
 * becomes a nuclide name and percent, and the list is sorted by percent from highest to lowest and
 * joined into one string. That string is written to the database as the object's name and returned
 * on a copy of the object.
 */
package com.torvinix.data.service.synchronization.intercepters

import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.service.uuids.ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RADIO_NUCLUID_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.valueModelRef
import com.torvinix.data.storage.database.entity.valueNumberFloat
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo

import io.reactivex.Single

import javax.inject.Inject

class NucluidVectorInterceptor @Inject constructor(
    private val objectDao: ObjectDao
) {

    private data class Vector(val name: String, val percent: Float) {
        /**
         * Example: name "X" with percent 12.5 renders as "X (12,5%); ", so each entry carries its
         * own trailing separator.
         */
        override fun toString() = "$name (${percent.toString().replace('.', ',')}%); "
    }

    // Builds the object name from its nuclide composition, sorted by contribution, and stores it
    fun interceptNucluidVector(obj: ObjectInfo): Single<ObjectInfo> = Single.defer {
        // Runs inside defer, so the database is read only on subscription. A missing composition
        // attribute gives an empty list, which gives an empty name. flatMap may reorder
        // components, but the later sort by percent fixes the order.
        objectDao
            .getObjectWithAttributesWithCollectionsById(obj.id)
            .map { it.attrById(ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID)?.collection.orEmpty() }
            .flattenAsObservable { it }
            .flatMap { objectDao.getObjectWithAttributesById(it.refId).toObservable() }
            .toList()
            .map { it.map { it.toVector() } }
            .map { it.sortedByDescending { it.percent }.toSimpleString() }
            .doOnSuccess { objectDao.updateName(obj.id, it) }
            .map { obj.copy(name = it) }
    }

    private fun ObjectWithAttributeInfo.toVector() = Vector(
        name = attrById(RADIO_NUCLUID_ATTRIBUTE_UUID).valueModelRef().name,
        percent = attrById(PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID).valueNumberFloat()
    )

    /**
     * Joins each element's toString with nothing in between, so the result keeps the last entry's
     * trailing "; ".
     */
    private fun <T> List<T>.toSimpleString() = fold("") { acc, x -> "$acc$x" }
}
