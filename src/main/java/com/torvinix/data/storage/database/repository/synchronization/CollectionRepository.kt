/*
 * Keeps local collection links between objects and the objects they reference in step with the
 * server, working through the object, collection and attribute DAOs. Local edits go through
 * insertToCollection, which flags rows as updated, and getUpdatedCollectionsList reads them back.
 * getCollectionsInfoList says which collections exist, and saveCollectionsList stores fetched
 * items. The reactive methods do their DAO work only when subscribed.
 */
package com.torvinix.data.storage.database.repository.synchronization

import com.torvinix.data.extension.alsoPrintDebug
import com.torvinix.data.models.searchModels.CollectionInfo
import com.torvinix.data.models.searchModels.CollectionListResponse
import com.torvinix.data.storage.database.dao.AttributeDao
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.relations.CollectionWithPattern
import io.reactivex.Completable
import io.reactivex.Single
import java.util.UUID
import javax.inject.Inject

class CollectionRepository @Inject constructor(
    private val objectDao: ObjectDao,
    private val collectionDao: CollectionDao,
    private val attributeDao: AttributeDao
) {

    /**
     * Runs synchronously on the calling thread. The attribute row is created first so the item has
     * an attribute of the given type to belong to; an existing attribute is left as it is, name
     * and type included.
     */
    fun insertToCollection(objectId: String, attributeId: String, type: Int, refId: String) {
        val attribute = objectDao.getAttributeInfoSync(objectId, attributeId)
        if (attribute == null) {
            val collectionAttribute = AttributeInfoEntity(
                attributeId = attributeId,
                objectId = objectId,
                name = "",
                type = type,
                updated = true
            )
            objectDao.insertAttribute(collectionAttribute)
        }
        // The insert is skipped when the same object, attribute and reference are already linked,
        // so calling twice adds only one item.
        if (collectionDao.getItemCount(objectId, attributeId, refId) == 0) {
            val newItem = CollectionItemEntity(UUID.randomUUID().toString(), objectId, refId, attributeId, true, false)
            collectionDao.insert(newItem)
        }
    }

    fun getUpdatedCollectionsList(): Single<List<CollectionWithPattern>> = collectionDao
        .getUpdatedCollectionsWithType()
        .map { it.distinctBy { e -> listOf(e.item.attributeId, e.item.refId, e.item.objectId) } }

    fun getCollectionsInfoList(): Single<List<CollectionInfo>> =
        objectDao.getCollectionsInfo()
            .map { CollectionInfo.fromAttributeList(it) }

    fun saveCollectionsList(collection: CollectionListResponse, info: CollectionInfo): Completable =
        Single.just(collection)
            .map { it.result }
            .map { list ->
                list.map {
                    CollectionItemEntity(it.id, info.objectId, it.objectInfo.id, info.attributeId)
                }
            }
            .map { list -> list.filter { checkAndDeleteCollectionAttributeIfNeeded(it) } }
            .map { collectionDao.insertAll(it) }
            .ignoreElement()

    private fun checkAndDeleteCollectionAttributeIfNeeded(collection: CollectionItemEntity): Boolean {
        val canSave = objectDao.exists(collection.refId)
        if (!canSave) {
            collection.alsoPrintDebug(
                "Load collection blocked referenced ${collection.refId} does not exist"
            )
            attributeDao.deleteAttribute(collection.objectId, collection.attributeId)
        }
        return canSave
    }
}
