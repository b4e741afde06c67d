/*
 * Synchronises locally stored media files with the file attributes held in the sync repository.
 * loadFiles reads the previous file snapshot and the current attribute list together and first
 * removes attribute rows for oversized files. It then downloads new, changed or missing files, and
 * only after that deletes local files that are no longer listed. fileProvider.deletePictures runs
 * only when the whole chain completes, so an error anywhere skips it.
 */
package com.torvinix.data.service.synchronization.loaders

import com.torvinix.data.models.MediaInfo
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.storage.database.dao.AttributeDao
import com.torvinix.data.storage.database.dao.FileDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.FileEntry
import com.torvinix.data.storage.database.repository.synchronization.DatabaseSyncObjectRepository
import com.torvinix.data.storage.database.repository.synchronization.FileProvider
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import javax.inject.Inject
import timber.log.Timber

/**
 * Size limit in bytes, 10485760; files at or above it are skipped unless their extension is json
 * or cci.
 */
const val MAX_SIZE = 1024 * 1024 * 10L // 10 Mb

class FilesLoader @Inject constructor(
    private val repository: DatabaseSyncObjectRepository,
    private val attributeDao: AttributeDao,
    private val fileProvider: FileProvider,
    private val fileDao: FileDao,
    private val api: ProtectedNetworkApi
) {

    fun loadFiles(): Completable {
        // defer builds the zip per subscription, so both lists are read fresh on each run.
        return Completable.defer {
            Single.zip(
                fileDao.getFiles(),
                repository.getFilesInfo(),
                { oldFiles, currentFiles ->
                    deleteBigFilesAttributesFromDb(currentFiles)
                    loadUpdatedFilesByList(oldFiles, currentFiles)
                    .andThen(deleteNotPresentFiles(oldFiles, currentFiles))
                }
            )
            .flatMapCompletable { it }
            .doOnComplete { fileProvider.deletePictures() }
        }
    }

    /** Delete information about big files from database  */
    private fun deleteBigFilesAttributesFromDb(files: List<AttributeInfoEntity>) {
        // This is the download size filter in reverse, so each attribute whose file will not be
        // downloaded is removed; a null valueFile throws here and errors the chain.
        val filesToDelete = files.filter {
            it.valueFile!!.size >= MAX_SIZE
                    && it.valueFile?.extension != "cci"
                    && it.valueFile?.extension != "json"
        }

        filesToDelete.forEach { attributeDao.deleteAttribute(it.objectId, it.attributeId) }
    }

    /**
     * Load files which are missed in the device
     * @param previousSnapshot snapshot of files before previous loading
     */
    private fun loadUpdatedFilesByList(previousSnapshot: List<FileEntry>, filesInfo: List<AttributeInfoEntity>): Completable {
        // If the snapshot holds duplicate ids, the first entry wins.
        val previousSnapshotMap = previousSnapshot.groupBy { it.id }.mapValues { it.value.first() }

        return Flowable.fromIterable(filesInfo)
            .map { it.valueFile!! }
            .filter { it.extension != "p3db" } // p3db - don't need
            .filter{ it.size < MAX_SIZE || listOf("json", "cci").contains(it.extension)}
            .filter { checkNeedDownload(previousSnapshotMap, it) }
            .flatMapCompletable { getFile(it) }
    }

    private fun checkNeedDownload(previousSnapshot: Map<String, FileEntry>, file: MediaInfo): Boolean {
        // A download is needed when the id is new or its stored hash differs (snapshot hash a,
        // server hash b). It is also needed when the hashes match but the file is not on disk.
        return previousSnapshot[file.id] == null
                || previousSnapshot[file.id]?.hash != file.hash || !fileProvider.fileExist(
            file.id,
            file.extension
        )
    }

    private fun deleteNotPresentFiles(
        previousSnapshot: List<FileEntry>,
        filesInfo: List<AttributeInfoEntity>
    ): Completable {
        // Keeps snapshot entries whose id matches no current attribute's file id; these are
        // deleted through fileProvider.
        val filesToDelete = previousSnapshot.filterNot { filesInfo.map { it?.valueFile!!.id }.contains(it.id) }

        return Flowable.fromIterable(filesToDelete).flatMapCompletable { file ->
            Completable.fromAction { fileProvider.deleteFile(file.id, file.extension) }
        }
    }

    /**
     * Load media file
     * @param fileInfo information about file
     * @param [depth] level of recursion
     */
    private fun getFile(fileInfo: MediaInfo, depth: Int = 0): Completable {
        return Completable.defer {
            api.getFile(fileInfo.id)
                .map {
                    Timber.e("save $fileInfo")
                    fileProvider.saveFile(it, fileInfo.id, fileInfo.extension, depth)
                }
                .flatMapCompletable {
                    // saveFile's result drives repetition: -1 ends the download, and any other
                    // value is passed back as depth for another request of the same file id.
                    if (it == -1) Completable.complete() else getFile(
                        fileInfo,
                        it
                    )
                }
        }
    }
}
