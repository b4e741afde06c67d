/*
 * Uploads locally created objects in rounds until none are left. Each round checks whether any
 * created object is still not discharged, loads the created objects, and drops those whose parent
 * is already created. It hands each remaining object to SingleObjectDischarger. When a round
 * finishes, uploadCreatedObjects runs again, so the chain completes only once
 * hasNotDischargedCreated emits false.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.storage.database.repository.synchronization.ObjectDischargeRepository
import io.reactivex.Completable
import io.reactivex.Single
import javax.inject.Inject

class ObjectDischarger @Inject constructor(
        private val repository: ObjectDischargeRepository,
        private val singleObjectDischarger: SingleObjectDischarger
) {

    fun uploadCreatedObjects(): Completable = Completable.defer {

        repository.hasNotDischargedCreated()
                .flatMapCompletable {
                    if (!it) {
                        Completable.complete()
                    } else discharge()

                }
    }

    /**
     * After this batch completes, the check is repeated, and a fresh getCreatedObjects call picks
     * up whatever is still pending.
     */
    private fun discharge(): Completable = Completable.defer {
        repository.getCreatedObjects()
                .flatMapCompletable {
                    dischargeObjects(it)
                }
                .andThen(uploadCreatedObjects())
    }


    private fun dischargeObjects(objects: List<ObjectInfo>): Completable = Completable.defer {
        Single.just(objects)
                //filters all nested objects if there parent was already created it will be created during parent creation.
                .map {
                    it.filter {
                        val parentId = it.parentId
                        parentId == null || !repository.hasCreatedParent(parentId)
                    }
                }
                .flattenAsFlowable { it }
                .flatMapCompletable {
                    upload(it)
                }
    }

    private fun upload(objectInfo: ObjectInfo): Completable
            = Completable.defer { singleObjectDischarger.dischargeObject(objectInfo) }
}
