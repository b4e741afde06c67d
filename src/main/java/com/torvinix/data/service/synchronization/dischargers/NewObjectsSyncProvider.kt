/*
 * Finds objects created locally, attaches each one's pattern data, passes each through the
 * discharger interceptor and keeps only those the repository reports as still needing discharge.
 * Objects whose parent is in the same batch are deferred to a recursive pass. As a result, parents
 * come before their children in the returned list.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.models.LocalCreatedObject
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.models.searchModels.withPatternData
import com.torvinix.data.service.synchronization.intercepters.DischargerInterceptor
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.repository.synchronization.ObjectDischargeRepository
import io.reactivex.Flowable
import io.reactivex.Single
import javax.inject.Inject

class NewObjectsSyncProvider @Inject constructor(
        private val objectDao: ObjectDao,
        private val patternDao: PatternDao,
        private val objectDatabaseMapper: DatabaseObjectMapper,
        private val interceptor: DischargerInterceptor,
        private val repository: ObjectDischargeRepository
) {

    // TODO: Handle failure in intercepted
    fun findActuallyCreatedObjectsAndResolveConflicts(): Single<List<LocalCreatedObject.NewObject>> {
        return getCreatedObjectsWithPattern()
                .flatMap { createdObjects -> interceptObjects(createdObjects) }
    }

    private fun getCreatedObjectsWithPattern(): Single<List<ObjectInfo>> {
        // flatMapSingle merges the per-object pattern lookups, so the list built by toList need
        // not keep the DAO's order.
        return objectDao.getCreatedObjects()
                .flattenAsFlowable { it }
                // Can have at most one pattern, but then it should be loaded
                .flatMapSingle { objectWithAttributeAndPattern ->
                    patternDao.findModelWithAttributeById(objectWithAttributeAndPattern.objectEntity.entityId)
                            .map { pattern ->
                                objectDatabaseMapper.toObjectInfo(objectWithAttributeAndPattern)
                                        .withPatternData(pattern)
                            }
                }
                .toList()
    }

    private fun interceptObjects(createdObjects: List<ObjectInfo>): Single<List<LocalCreatedObject.NewObject>> {
        // Both lists are local to one call, and the stream below fills postponed while it runs.
        val postponed = mutableListOf<ObjectInfo>()
        // Example: A (parent outside the batch), B (parent A) and C (parent B). Pass 1 keeps A and
        // postpones B and C. Pass 2, over {B, C}, keeps B and postpones C. Pass 3 keeps C, giving
        // A, B, C.
        val possibleParentIds = createdObjects.map { it.id }.toMutableList()
        return Flowable.fromIterable(createdObjects)
                // Objects whose parent is created in the same batch are handled in a later pass
                .doOnNext { objectInfo ->
                    if (objectInfo.parentId in possibleParentIds) {
                        postponed.add(objectInfo)
                    }
                }
                .filter { objectInfo -> objectInfo.parentId !in possibleParentIds }
                .flatMapSingle { objectInfo ->
                    interceptor.interceptObject(objectInfo)
                }
                .filter { intercepted ->
                    repository.stillNeedsToDischarge(intercepted)
                }
                .map { intercepted ->
                    LocalCreatedObject.NewObject(intercepted)
                }
                .toList()
                .flatMap { newObjects ->
                    if (postponed.isEmpty()) {
                        Single.just<List<LocalCreatedObject.NewObject>>(newObjects)
                    } else {
                        // The recursive pass checks parents only against the postponed objects,
                        // and its results are appended after this pass's results.
                        interceptObjects(postponed)
                                .map { postponedIntercepted ->
                                    newObjects + postponedIntercepted
                                }
                    }
                }
    }
}
