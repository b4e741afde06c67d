/*
 * Stores an object under a chain of named folders, reusing a folder that already has that name
 * under each parent and creating any that are missing. saveObjectOnPath scans the segments into a
 * chain of Singles, where each step resolves the next folder id from the previous one. The last
 * Single yields the deepest folder id, which becomes the parentId of a copy of the object that
 * keeps the original attributes, and that copy is inserted. With an empty segment list, scan emits
 * only the seed, so the object is saved directly under startFolder.
 */
package com.torvinix.data.service.room.photo

import com.torvinix.data.service.uuids.FOLDER_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import java.util.UUID

import javax.inject.Inject

/**
 *
 * FolderSaver saves object in folders given by path segments, creating missing folders.
 *
 */
class FolderSaver @Inject constructor(private val objectDao: ObjectDao) {

    /**
     * Each step only wraps the previous Single, so no lookup runs until the final Single is
     * subscribed. Then the folders resolve in path order, for example "a" under start, then "b"
     * under the id of "a".
     */
    private val folderReducer = BiFunction<Single<String>, String, Single<String>> { parentId, name ->
        parentId.flatMap { getFolderId(it, name) }
    }

    /**
     * first of all, check for existence of folder structure, then save provided object at the end of generated structure.
     * @param segments - names of folders
     */
    fun saveObjectOnPath(startFolder: String, segments: List<String>, objectWithAttributeInfo: ObjectWithAttributeInfo): Single<ObjectWithAttributeInfo> =
        Observable.fromIterable(segments)
            .scan(Single.just(startFolder), folderReducer)
            .lastElement()
            .flatMapSingle { it }
            .map { objectWithAttributeInfo.copy(objectWithAttributeInfo.objectEntity.copy(parentId = it)).also { copy -> copy.attributes = objectWithAttributeInfo.attributes } }
            .doOnSuccess { objectDao.insertObjectWithAttributes(it) }

    /**
     * When several folders share the name under one parent, the first id returned is used. A new
     * folder is created only when the lookup list is empty.
     */
    private fun getFolderId(parentFolderId: String, folderName: String): Single<String> =
        objectDao.getObjectIdsForNameAndEntityAndParent(folderName, FOLDER_ENTITY_UUID, parentFolderId)
            .flattenAsFlowable { it }
            .firstElement()
            .switchIfEmpty(createFolder(folderName, parentFolderId))

    /**
     * fromCallable defers the insert, so passing this Single to switchIfEmpty creates nothing
     * unless it is actually switched to.
     */
    private fun createFolder(name: String, parentId: String): Single<String> =
        Single.fromCallable {
            // Each new folder gets a random UUID string as its id and is marked with created =
            // true.
            UUID.randomUUID().toString().let { id ->
                ObjectEntity(id, name, parentId, FOLDER_ENTITY_UUID, created = true).let {
                    objectDao.insert(it)
                    // The new id is returned so the next segment uses this folder as its parent.
                    it.id
                }
            }
        }

}
