/*
 * Merges a folder being synchronized with a matching folder that already exists on the server
 * under the same parent. The local record supplies the parent id, and the server's children of
 * that parent are searched. On a match, the local folder takes the server id, and every attribute
 * reference and child parent id is moved to that id.
 */
package com.torvinix.data.service.synchronization.intercepters

import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.POINTS_RO_FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.RADIATION_IN_BUILDING_FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.RADIATION_IN_ROOM_FOLDER_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao

import io.reactivex.Completable
import io.reactivex.Single

import javax.inject.Inject

class FolderInterceptor @Inject constructor(
    private val objectDao: ObjectDao,
    private val api: ProtectedNetworkApi
) {

    /**
     * Deferred so the database lookup starts only on subscription. A folder with a null or empty
     * parentId has no siblings to match against, so it is returned unchanged.
     */
    fun interceptFolder(obj: ObjectInfo) = Single.defer {
        objectDao.getObjectById(obj.id).flatMap {
            if (it.parentId.isNullOrEmpty()) Single.just(obj)
            else folderHasParent(it.parentId!!, obj)
        }
    }

    private fun folderHasParent(parentId: String, folder: ObjectInfo) = api
        .getChildren(parentId)
        .flatMap { existList -> folderOrExistingCopyFromServer(folder, existList) }

    // A sibling on the server with the same entity and name is treated as the same folder
    private fun folderOrExistingCopyFromServer(folder: ObjectInfo, existList: List<ObjectInfo>) = existList
        .firstOrNull {
            it.entity.id == folder.entity.id && it.name == folder.name
        }
        .run {
            if (this == null) Single.just(folder) else modifyFolder(folder, this)
        }

    private fun modifyFolder(old: ObjectInfo, exists: ObjectInfo): Single<ObjectInfo> {
        // The local row takes the server id before references are rewritten. The emitted copy
        // keeps the local folder's other fields and swaps only the id.
        objectDao.updateIdAndMarkDischarged(old.id, exists.id)
        return changeRefs(old.id, exists.id)
            .toSingleDefault(old.copy(id = exists.id))
    }

    /**
     * Each attribute that references oldId gets a copy of its reference built with newId, and all
     * of them are saved back. Only then are children's parent ids moved.
     */
    private fun changeRefs(oldId: String, newId: String) = objectDao.getAttributesReferencedTo(oldId)
        .map { it.map { a -> a.also { a.setValue(a.valueModelRef?.copy(newId)) } } }
        .map { objectDao.insertAttributes(it) }
        .ignoreElement()
        .andThen(updateParentIds(oldId, newId))

    private fun updateParentIds(oldId: String, newId: String) = Completable.fromCallable {
        objectDao.updateParentId(oldId, newId)
    }

    companion object {
        val entityIdList = listOf(
            FOLDER_ENTITY_UUID,
            RADIATION_IN_BUILDING_FOLDER_ENTITY_UUID,
            RADIATION_IN_ROOM_FOLDER_ENTITY_UUID,
            POINTS_RO_FOLDER_ENTITY_UUID
        )
    }

}
