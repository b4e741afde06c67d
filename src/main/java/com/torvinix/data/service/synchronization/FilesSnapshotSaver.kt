/*
 * Rebuilds the local file table from the repository's current files info. Each entry becomes a
 * FileEntry, and once all are collected the table is cleared and refilled in one action.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.storage.database.dao.FileDao
import com.torvinix.data.storage.database.entity.FileEntry
import com.torvinix.data.storage.database.repository.synchronization.DatabaseSyncObjectRepository
import io.reactivex.Completable
import javax.inject.Inject

class FilesSnapshotSaver @Inject constructor(
        private val repository: DatabaseSyncObjectRepository,
        private val fileDao: FileDao
) {

    fun makeFilesSnapshot(): Completable {
        return repository.getFilesInfo()
                .flattenAsFlowable { it }
                .map {
                    FileEntry(
                            it.valueFile!!.id,
                            it.valueFile!!.extension,
                            it.valueFile?.hash,
                            it.attributeId,
                            it.objectId,
                            it.valueFile!!.mediaType
                    )
                }
                .toList()
                .flatMapCompletable { filesInfo ->
                    Completable.fromAction {
                        // deleteAll runs before insertAll, so entries from the earlier snapshot
                        // are cleared before the new ones go in.
                        fileDao.deleteAll()
                        fileDao.insertAll(filesInfo)
                    }
                }
    }
}
