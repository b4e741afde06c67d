/*
 * Loads every collection listed in the repository's collection descriptors: each descriptor's
 * object and attribute ids drive one API request, and each response is saved back together with
 * that descriptor.
 */
package com.torvinix.data.service.synchronization.loaders

import com.torvinix.data.models.searchModels.CollectionInfo
import com.torvinix.data.models.searchModels.CollectionListResponse
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import io.reactivex.Completable
import io.reactivex.Flowable
import javax.inject.Inject

/**
 * Загрузка элементов коллекции
 */
class CollectionsLoader @Inject constructor(
        private val api: ProtectedNetworkApi,
        private val repository: CollectionRepository
) {
    fun loadCollections(): Completable = Completable.defer {
        repository.getCollectionsInfoList().flatMapCompletable { getCollectionsByList(it) }
    }

    private fun getCollectionsByList(list: List<CollectionInfo>): Completable {
        // Requests run concurrently with no concurrency limit, so save order is not fixed. An
        // empty list completes at once, and the first failure cancels the remaining requests.
        return Flowable.fromIterable(list).flatMapCompletable { collectionInfoObject ->
            getCollection(collectionInfoObject)
        }
    }

    /**
     * Deferred so the API request is built only when subscribed, and again on each resubscription.
     */
    private fun getCollection(info: CollectionInfo): Completable = Completable.defer {
        api.getCollection(objectId = info.objectId, attributeId = info.attributeId)
                .flatMapCompletable { response: CollectionListResponse ->
                    repository.saveCollectionsList(response, info)
                }
    }
}
