/*
 * Builds the differences between local and server copies of changed objects that are not
 * collections. Changed attributes are read from ObjectDao, filtered, and grouped by object. For
 * each object, the local copy, the server copy and its pattern are loaded together and combined
 * into an ObjectDiff. The ObjectDiff pairs the server value with the local value of every changed
 * attribute. The finished list puts issue entities first, then tasks, then all other entities.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.models.ObjectDiff
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.EXECUTION_IO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_PREO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import io.reactivex.Single
import javax.inject.Inject
import retrofit2.HttpException

class ObjectsDiffsProvider @Inject constructor(
        private val objectDao: ObjectDao,
        private val mapper: DatabaseObjectMapper,
        private val api: ProtectedNetworkApi,
        private val patternDao: PatternDao
) {

    fun getSortedObjectsDiffs(): Single<List<ObjectDiff>> = Single.defer {
        objectDao.getAllChangedAttributesOfNotCollectionObjects()
                .map {
                    //skip attributes of types 10 and 9
                    it.filter {
                        // Attributes of type 9 or 10 never reach a diff, so an object whose only
                        // changes are of these types produces no ObjectDiff at all.
                        it.type !in listOf(10, 9)
                    }
                }
                .map {
                    //grouping by objects
                    it.groupBy { it.objectId }
                }
                .flattenAsFlowable { it.entries }
                .flatMapSingle {
                    val (objectId, changedAttributes) = it.key to it.value
                    // zip waits for all three sources, and if any one fails, for example on a
                    // server error other than 404, the whole result fails.
                    Single.zip(
                            getLocalObjectInfo(objectId),
                            getServerObjectInfo(objectId),
                            patternDao.findModelWithAttributeByObjectId(objectId),
                            { local, server, pattern ->
                                val attributes = changedAttributes.map {
                                    // The server value can be null, for instance after a 404 where
                                    // ObjectInfo.empty() is used; the local value is asserted to
                                    // be present.
                                    server.attributes[it.attributeId] to local.attributes[it.attributeId]!!
                                }
                                ObjectDiff(pattern, server, local, attributes)
                            }
                    )
                }
                .sorted(
                        //sort objects by class pattern
                        Comparator { o1, o2 ->
                            getOrderOfClass(o1.pattern.model.id).compareTo(getOrderOfClass(o2.pattern.model.id))
                        }
                )
                .toList()
    }

    private fun getLocalObjectInfo(objectId: String): Single<ObjectInfo> = objectDao
            .getObjectWithAttributesById(objectId)
            .map(mapper::toObjectInfo)

    private fun getServerObjectInfo(objectId: String): Single<ObjectInfo> =
            api.getObject(objectId)
                    .map {
                        mapper.run {
                            toObjectInfo(toObjectWithAttributes(it, null, false))
                        }
                    }
                    .onErrorResumeNext {
                        // A 404 is turned into ObjectInfo.empty() so the diff for that object is
                        // still built; every other error is passed on unchanged.
                        if (it is HttpException && it.code() == 404) {
                            Single.just(ObjectInfo.empty())
                        } else {
                            Single.error(it)
                        }
                    }

    /**
     * Lower numbers sort first: any of the three execution issue kinds gets 0, the three task
     * kinds get 1, and everything else gets 2. Diffs of equal rank keep the order in which they
     * were emitted.
     */
    private fun getOrderOfClass(entityId: String): Int {
        return when (entityId) {
            EXECUTION_IO_ISSUE_ENTITY_UUID, EXECUTION_RO_ISSUE_ENTITY_UUID, EXECUTION_PREO_ISSUE_ENTITY_UUID -> 0
            IO_TASK_ENTITY_UUID, RO_TASK_ENTITY_UUID, PREO_TASK_ENTITY_UUID -> 1
            else -> 2
        }
    }
}
