/*
 * Builds the table linking object uuids to element ids. It searches models with a fixed filter,
 * gathers every returned id into one list, and sends that list to getLinks in a single request.
 */
package com.torvinix.data.service.synchronization.loaders

import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Condition
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.storage.database.dao.MapUuidToIdDao
import com.torvinix.data.storage.database.entity.ObjectIdToElementIdRelationEntity
import io.reactivex.Completable
import javax.inject.Inject

const val ENTITY_ID_FILTER_TYPE = 5

class MapElementLoader @Inject constructor(
    private val api: ProtectedNetworkApi,
    private val mapUuidToIdDao: MapUuidToIdDao
) {
    val filter = ApiSearchFilter(
        conditions = listOf(Condition(0, null, 7, 0, null, null, null, 11))
    )

    fun mapLoadPairObjectIdToElementId(): Completable {
        return api.searchModels(filter)
            .flattenAsFlowable { it }
            .flatMapIterable { it.ids }
            .toList()
            .flatMap { api.getLinks(it) }
            .map { links ->
                links.filter { info -> info.links.isNotEmpty() }
            }
            .map { links ->
                links.map { ObjectIdToElementIdRelationEntity(objectUuid = it.links.first().id, elementId = it.id) }
            }
            .doOnSuccess { mapUuidToIdDao.insertAll(it) }
            .ignoreElement()
    }
}
