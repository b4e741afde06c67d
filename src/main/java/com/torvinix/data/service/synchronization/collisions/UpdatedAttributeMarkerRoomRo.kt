/*
 * Resets the gamma-emitting isotope composition attribute on every locally stored room radiation
 * folder object, then saves the changed attribute rows back through ObjectDao.
 */
package com.torvinix.data.service.synchronization.collisions

import com.torvinix.data.extension.flattenMap
import com.torvinix.data.service.uuids.COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RADIATION_IN_ROOM_FOLDER_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao

import io.reactivex.Completable

import javax.inject.Inject

class UpdatedAttributeMarkerRoomRo @Inject constructor(private val objectDao: ObjectDao) {

    fun markAllRoomRoFolderNucluidAttributesUpdated(): Completable {

        return objectDao.getObjectsWithAttributesByEntityId(RADIATION_IN_ROOM_FOLDER_ENTITY_UUID)
            .flattenMap {
                // The attribute is set with 8 and a null value, then read back so that the updated
                // row can be saved.
                it.setAttribute(COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID, 8, null)
                it.attrById(COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID)
            }
            .doOnSuccess {
                // Objects without the attribute give null here and are skipped; the Completable
                // only reports success or error.
                objectDao.insertAttributes(it.filterNotNull())
            }
            .ignoreElement()
    }


}
