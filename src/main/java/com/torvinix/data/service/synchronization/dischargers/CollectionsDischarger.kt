/*
 * Sends locally updated collection entries to the server in two passes. The first pass handles
 * collections that embed objects and the second handles collections that hold references. Each
 * pass re-reads the repository's updated list and filters it by attribute type. For an embedded
 * object, its file attributes are uploaded and the local files removed before
 * SingleObjectDischarger sends the object. Errors on reference entries are swallowed.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.data.storage.database.repository.synchronization.FileProvider
import io.reactivex.Completable
import io.reactivex.Observable
import javax.inject.Inject
import timber.log.Timber

class CollectionsDischarger @Inject constructor(
    private val repository: CollectionRepository,
    private val objectDao: ObjectDao,
    private val objectDischarger: SingleObjectDischarger,
    private val mapper: DatabaseObjectMapper,
    private val fileProvider: FileProvider,
    private val api: ProtectedNetworkApi,
) {

    /**
     * Deferred so that both repository reads happen at subscription time. Because of andThen, the
     * reference pass starts only after the object pass completes.
     */
    fun dischargeUpdatedCollections(): Completable {
        return Completable.defer {
            dischargeObjectCollection()
                .andThen(dischargeRefCollection())
        }
    }

    // Collections whose attribute type is 9 hold embedded objects
    private fun dischargeObjectCollection(): Completable {
        return Completable.defer {
            // flatMapCompletable may run entries concurrently, and an error from any object entry
            // ends this pass because nothing here completes on errors.
            repository.getUpdatedCollectionsList().flattenAsFlowable { it }
                .filter { it.attribute.type == 9 }
                .flatMapCompletable { dischargeObjectCollection(it.item) }
        }
    }

    // Collections whose attribute type is 10 hold references
    private fun dischargeRefCollection(): Completable {
        return Completable.defer {
            repository.getUpdatedCollectionsList().flattenAsFlowable { it }
                .filter { it.attribute.type == 10 }
                .flatMapCompletable { dischargeRefCollection(it.item) }
        }
    }

    private fun dischargeRefCollection(collection: CollectionItemEntity): Completable {
        return Completable.defer {
            when {
                collection.deletedOnServer -> {
                    // A failed delete is dropped without logging, while a failed update below is
                    // logged before it is dropped.
                    api.deleteCollection(collection.objectId, collection.itemId).onErrorComplete()
                }
                else -> api.updateCollection(
                    collection.objectId,
                    collection.attributeId,
                    collection.refId
                ).doOnError { err -> Timber.e(err) }.onErrorComplete()
            }
        }
    }

    private fun dischargeObjectCollection(collection: CollectionItemEntity): Completable {
        return objectDao.getObjectWithAttributesById(collection.refId).flatMapCompletable { collectionItem ->
            // Attributes of type 7 carry files that must be uploaded first
            val fileAttributes = collectionItem.attributes.filter { t -> t.type == 7 && t.valueFile != null }
            // Upload results are gathered with toList, so the object is sent only after every file
            // upload succeeds, and one failed upload fails the entry.
            Observable.fromIterable(fileAttributes).flatMapSingle { fileAttribute ->
                    val file = fileAttribute.valueFile
                    // This check cannot fail because the filter above kept only non-null files. It
                    // also smart-casts file for the calls below.
                    require(file != null)
                    api.putFile(
                        fileProvider.getFile(
                            file.id,
                            file.extension,
                            file.mediaType,
                            file.name
                        )
                    ).doOnSuccess {
                        fileProvider.deleteFile(file.name, file.extension)
                        // The server's file replaces the local one in the attribute that
                        // collectionItem holds. The deferred toObjectInfo below therefore maps the
                        // uploaded values.
                        fileAttribute.valueFile = it
                    }
                }.toList().flatMapCompletable {

                    Completable.defer {
                        objectDischarger.dischargeCollectionObject(
                            mapper.toObjectInfo(collectionItem),
                            collection.objectId,
                            collection.attributeId
                        )
                    }
                }
        }
    }
}
