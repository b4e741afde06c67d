/*
 * Queries collectionItem rows, which link an object and attribute pair to a refId. It gives counts
 * for existence checks, distinct refIds, lookups by attribute or by object and attribute, and the
 * rows flagged updated = 1. Count methods returning Int run synchronously on the calling thread,
 * while Single methods run when subscribed.
 */
package com.torvinix.data.storage.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.relations.CollectionWithPattern
import io.reactivex.Single

@Dao
interface CollectionDao : BaseDao<CollectionItemEntity> {
    /**
     * Returns 0 or more. A result above 0 means that exact object, attribute and refId link
     * already exists.
     */
    @Query("SELECT COUNT(1) FROM collectionItem  where objectId = :objectId and attributeId = :attributeId and refId = :refId")
    fun getItemCount(objectId: String, attributeId: String, refId: String): Int

    /**
     * DISTINCT collapses duplicate links, so each refId appears once even if it was stored in
     * several rows.
     */
    @Query("SELECT distinct(refId) FROM collectionItem WHERE objectId = :objectId and attributeId = :attributeId")
    fun getRefIds(objectId: String, attributeId: String): Single<List<String>>

    @Query("SELECT * FROM collectionItem WHERE attributeId = :attrId")
    fun getCollectionByAttributeId(attrId: String): Single<List<CollectionItemEntity>>
    @Query("SELECT * FROM collectionItem WHERE objectId = :objectKey and attributeId = :attributeKey")
    fun getCollectionByObjectIdAndAttributeId(objectKey: String, attributeKey: String): Single<List<CollectionItemEntity>>

    /**
     * Room expands the list into one bound parameter per element. An empty list matches nothing
     * and yields 0.
     */
    @Query("SELECT COUNT(1) FROM collectionItem WHERE objectId in (:objectIdList) and attributeId = :attributeId and refId = :refId")
    fun itemsExistsInCollections(objectIdList: List<String>, attributeId: String, refId: String): Int

    /**
     * Counts every link row for the pair, so duplicate refIds are counted each time they appear.
     */
    @Query("SELECT count(1) FROM collectionItem  where objectId = :objectId and attributeId = :attributeId")
    fun countRefs(objectId: String, attributeId: String): Single<Int>

    /**
     * Returns only the rows flagged as locally changed.
     */
    @Query("SELECT * FROM collectionItem WHERE updated = 1")
    fun getUpdatedCollections(): Single<List<CollectionItemEntity>>

    /**
     * Transaction keeps the updated collection rows and their related attribute patterns read as
     * one consistent snapshot.
     */
    @Transaction
    @Query("SELECT * FROM collectionItem WHERE updated = 1")
    fun getUpdatedCollectionsWithType(): Single<List<CollectionWithPattern>>
}
