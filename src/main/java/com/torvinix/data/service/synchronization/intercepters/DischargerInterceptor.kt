/*
 * Routes each synchronized object, by its entity id, to the interceptor for that kind of entity,
 * and passes any other object through unchanged as a Single.
 */
package com.torvinix.data.service.synchronization.intercepters

import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.NUCLUID_VECTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID

import io.reactivex.Single

import javax.inject.Inject

class DischargerInterceptor @Inject constructor(
    private val pointRoInterceptor: PointRoDischargeInterceptor,
    private val pointIoInterceptor: PointIoInterceptor,
    private val folderInterceptor: FolderInterceptor,
    private val issueCompletionInterceptor: IssueCompletionInterceptor,
    private val taskDataInterceptor: TaskDataInterceptor,
    private val nucluidVectorInterceptor: NucluidVectorInterceptor
) {

    /**
     * The when branches are checked in order, so an id equal to one of the three single constants
     * is handled there even if it also appears in a companion entityIdList. An id in no branch
     * emits the original object.
     */
    fun interceptObject(obj: ObjectInfo) = Single.just(obj)
        .flatMap { objectInfo ->
            when (objectInfo.entity.id) {
                RO_POINT_ENTITY_UUID -> pointRoInterceptor.interceptPoint(objectInfo)
                IO_POINT_ENTITY_UUID -> pointIoInterceptor.interceptPoint(objectInfo)
                NUCLUID_VECTOR_ENTITY_UUID -> nucluidVectorInterceptor.interceptNucluidVector(objectInfo)
                in FolderInterceptor.entityIdList -> folderInterceptor.interceptFolder(objectInfo)
                in IssueCompletionInterceptor.entityIdList -> issueCompletionInterceptor.interceptIssueCompletion(
                    objectInfo
                )
                in TaskDataInterceptor.entityIdList -> taskDataInterceptor.interceptData(objectInfo)
                else -> Single.just(objectInfo)
            }
        }
}
