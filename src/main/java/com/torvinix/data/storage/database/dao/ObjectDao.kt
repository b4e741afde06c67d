/*
 * Room data access for the objects table and the attribute_info and collectionItem rows tied to
 * it, returned as RxJava Singles and Completables or as blocking calls. Most methods are single
 * SQL statements. A few Kotlin methods chain them: one loads an object with its attributes and
 * then attaches collection items to each collection attribute, one resolves a collection's items
 * into full objects, and one deletes a collection owner after its collection objects. The counting
 * and listing queries combine the created, discharged, updated and isCollectionObject flags to
 * pick out rows made on the device or changed locally.
 */
package com.torvinix.data.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.torvinix.data.service.uuids.*
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

/**
 * Abstract so that Room generates the SQL methods while the Kotlin methods here compose them;
 * insert and insertAll come from BaseDao.
 */
@Dao
abstract class ObjectDao : BaseDao<ObjectEntity> {

    @Query("SELECT * FROM objects")
    abstract fun getObjects(): Single<List<ObjectEntity>>

    /**
     * A Room Single of one entity signals an error rather than null when no row matches, whereas
     * the List-returning queries emit an empty list.
     */
    @Query("SELECT * FROM objects WHERE id = (:key)")
    abstract fun getObjectById(key: String): Single<ObjectEntity>

    /**
     * Fails in the same way for an unknown id; otherwise it yields that object's entityId.
     */
    @Query("SELECT entityId FROM objects WHERE id = (:id) LIMIT 1")
    abstract fun getEntityId(id: String): Single<String>

    @Transaction
    @Query("SELECT * FROM objects WHERE id = (:key) LIMIT 1")
    abstract fun getObjectWithAttributesById(key: String): Single<ObjectWithAttributeInfo>

    /**
     * Loads one object with its attributes, then fills each attribute's collection field from
     * collectionItem. Attributes with no collection get null, because the map lookup misses.
     */
    fun getObjectWithAttributesWithCollectionsById(key: String): Single<ObjectWithAttributeInfo> {
        // subscribeOn(io) at the end of the chain moves the whole chain, including this first
        // query, onto the IO scheduler.
        return getObjectWithAttributesById(key)
            .flatMap { objectWithAttributeInfo ->
                Single.defer {
                    // The zip is built only after the object has loaded, since getCollectionsMap
                    // needs its attribute list. For example, attribute A of type 9 and attribute B
                    // of type 3 give the map {A: items}, so A gets its items and B's collection
                    // becomes null. The attributes are changed in place on the loaded object.
                    Single.zip<ObjectWithAttributeInfo, Map<String, List<CollectionItemEntity>>, ObjectWithAttributeInfo>(
                        Single.just(objectWithAttributeInfo),
                        getCollectionsMap(objectWithAttributeInfo.attributes),
                        BiFunction { objectEntity, collections ->
                            objectEntity.attributes.forEach { attributeInfo ->
                                attributeInfo.collection = collections[attributeInfo.attributeId]
                            }
                            objectEntity
                        }
                    )
                }
            }.subscribeOn(Schedulers.io())
    }

    /**
     * Queries collectionItem once for each attribute of type 9 or 10 and folds the results into
     * one map keyed by attributeId. flatMap merges the queries, so the order in which they finish
     * is not fixed, and if two attributes share an attributeId, the last to finish wins. With no
     * such attributes, reduce emits the empty seed map. Each step builds a new map with +, so the
     * seed is never changed.
     */
    private fun getCollectionsMap(attributes: List<AttributeInfoEntity>): Single<Map<String, List<CollectionItemEntity>>> {
        // attribute types 9 and 10 hold collections
        return Flowable.fromIterable(attributes.filter { it.type == 9 || it.type == 10 })
            .flatMap { attributeInfo ->
                getCollectionByObjectIdAndAttributeId(attributeInfo.objectId, attributeInfo.attributeId)
                    .map { attributeInfo.attributeId to it }
                    .toFlowable()
            }
            .reduce(hashMapOf<String, List<CollectionItemEntity>>() as Map<String, List<CollectionItemEntity>>,
                { mapObjectsOfAllLists, listWithAttribute ->
                    mapObjectsOfAllLists + listWithAttribute
                })

    }

    /**
     * Works in two steps: it reads the collectionItem rows of objectId's attribute attributeId,
     * then loads each referenced object with its attributes. An empty collection yields an empty
     * list.
     */
    fun getCollectionObjects(objectId: String, attributeId: String): Single<List<ObjectWithAttributeInfo>> {
        return getCollectionByObjectIdAndAttributeId(objectId, attributeId)
            .flatMap { collection -> getObjectsOfCollection(collection) }
    }

    /**
     * Runs one getObjectWithAttributesById per item refId. The results are merged, so the list
     * order need not follow the collection order. A refId with no object row makes that Single
     * fail, which fails the whole result. + returns a new list at each step, leaving the seed
     * untouched.
     */
    private fun getObjectsOfCollection(collection: List<CollectionItemEntity>): Single<List<ObjectWithAttributeInfo>> {
        return Flowable.fromIterable(collection)
            .flatMap { itemEntity ->
                getObjectWithAttributesById(itemEntity.refId)
                    .toFlowable()
            }
            .reduce(arrayListOf<ObjectWithAttributeInfo>(), { listOfObjects, objectInfo -> listOfObjects + objectInfo })
    }

    /**
     * Returns direct children only; grandchildren need another call with each child's id.
     */
    @Query("SELECT * FROM objects WHERE parentId = (:parentKey)")
    abstract fun getChildObjects(parentKey: String): Single<List<ObjectEntity>>

    @Transaction
    @Query("SELECT * FROM objects WHERE parentId = (:parentKey)")
    abstract fun getChildObjectsWithAttribute(parentKey: String): Single<List<ObjectWithAttributeInfo>>

    @Transaction
    @Query("SELECT * FROM objects WHERE entityId = (:key)")
    abstract fun getObjectsWithAttributesByEntityId(key: String): Single<List<ObjectWithAttributeInfo>>

    /**
     * The inner join keeps only objects that have at least one attribute_info row. DISTINCT
     * collapses the repeat rows the join makes for an object with many attributes.
     */
    @Query("SELECT DISTINCT objects.* FROM objects INNER JOIN attribute_info ON attribute_info.objectId = id WHERE entityId = :key")
    abstract fun getObjectsByEntityId(key: String): Single<List<ObjectEntity>>

    /**
     * Returns every object's row for one attribute definition.
     */
    @Query("SELECT * FROM attribute_info WHERE attributeId = :attrId")
    abstract fun getAttributes(
        attrId: String
    ):  Single<List<AttributeInfoEntity>>

    @Query("SELECT * FROM attribute_info WHERE objectId = :objectId")
    abstract fun getAttributesByObjectId(
        objectId: String
    ):  Single<List<AttributeInfoEntity>>

    /**
     * Room expands the list into IN (...); an empty list matches nothing.
     */
    @Query("SELECT id FROM objects WHERE entityId IN (:entityIds)")
    abstract fun getIdsByEntityIdsList(entityIds: List<String>): Single<List<String>>

    /**
     * With a single string, IN acts as equality, so this returns the same ids as
     * getObjectsIdsByEntityId.
     */
    @Query("SELECT id FROM objects WHERE entityId IN (:entityId)")
    abstract fun getIdsByEntityId(entityId: String): Single<List<String>>

    @Query("SELECT id FROM objects WHERE entityId = (:key)")
    abstract fun getObjectsIdsByEntityId(key: String): Single<List<String>>

    /**
     * Changes the row's primary key. Rows whose parentId is oldId keep it, and updateParentId
     * rewrites those; attribute_info rows keyed by objectId are not touched here.
     */
    @Query("UPDATE objects SET id = :newId, discharged = 1 WHERE id =:oldId")
    abstract fun updateIdAndMarkDischarged(oldId: String, newId: String)

    @Query("UPDATE objects SET parentId = :newId WHERE parentId = :oldId")
    abstract fun updateParentId(oldId: String, newId: String)

    @Query("UPDATE objects SET name = :newName WHERE id = :objId")
    abstract fun updateName(objId: String, newName: String)

    /**
     * Because of LIMIT 1, the list holds at most one id and is empty when nothing matches. The
     * parameter order is name, then entityId.
     */
    @Query("SELECT id FROM objects WHERE entityId = :entityId AND name = :name LIMIT 1")
    abstract fun getObjectIdsForNameAndEntity(name: String, entityId: String): Single<List<String>>

    @Query("SELECT id FROM objects WHERE entityId = :entityId AND name = :name AND parentId = :parentId LIMIT 1")
    abstract fun getObjectIdsForNameAndEntityAndParent(name: String, entityId: String, parentId: String): Single<List<String>>

    /**
     * 1 while the object is created on the device and not yet discharged, else 0. A plain
     * existence check should use exists() instead.
     */
    @Query("SELECT COUNT(id) FROM objects WHERE id = :key AND created = 1 AND discharged = 0")
    abstract fun isCreated(key: String): Int

    /**
     * COUNT always returns one row, so LIMIT 1 has no effect; the result is the number of rows
     * with this id.
     */
    @Query("SELECT COUNT(id) FROM objects WHERE id = :objectId LIMIT 1")
    abstract fun count(objectId: String): Int

    /**
     * True when at least one row has this id. This is a blocking query, and Room rejects blocking
     * queries on the main thread unless the database allows them.
     */
    fun exists(objectId: String): Boolean {
        return count(objectId) > 0
    }

    /**
     * This statement touches only the objects row, not attribute_info or collectionItem.
     */
    @Query("DELETE FROM objects WHERE id = (:key)")
    abstract fun deleteById(key: String)

    @Query("DELETE FROM objects")
    abstract fun deleteAllObjects()

    @Query("DELETE FROM attribute_info")
    abstract fun deleteAllAttributes()

    /**
     * Deletes every collection object held in key's collections, one by one, and only then deletes
     * key itself. Nothing here runs as a single transaction, so an error partway through leaves
     * the rows deleted so far gone.
     */
    fun deleteByIdObjectCollectionOwner(key: String): Completable {
        // findAllCollectionObjectsOfObject yields the ids, and doOnNext deletes each one as it
        // passes. toList waits for all of them before andThen deletes key. If key has no
        // collection objects, only key is deleted.
        return findAllCollectionObjectsOfObject(key)
            .flattenAsFlowable { list-> list }
            .doOnNext { deleteById(it) }
            .toList()
            .ignoreElement()
            .andThen(Completable.fromCallable {
                deleteById(key)
            })
    }

    /**
     * Removes the attribute rows of other objects that point at ref; those objects themselves
     * stay.
     */
    @Query("DELETE FROM attribute_info WHERE referencedObjectId = :ref")
    abstract fun deleteAttributesReferencedTo(ref: String)

    @Query("SELECT * FROM attribute_info where referencedObjectId = :ref")
    abstract fun getAttributesReferencedTo(ref: String): Single<List<AttributeInfoEntity>>

    /**
     * Returns the object whose collection holds id. With several owners, LIMIT 1 picks one without
     * a set order; with none, the Single fails.
     */
    @Query("SELECT * FROM objects WHERE id IN (SELECT objectId FROM collectionItem WHERE refId = :id) LIMIT 1")
    abstract fun getCollectionObjectOwner(id: String): Single<ObjectEntity>

    /**
     * A single-statement counterpart to the per-row deletion in deleteByIdObjectCollectionOwner.
     * Listed rows without isCollectionObject = 1 stay, and the owner id itself is kept.
     */
    @Query("DELETE FROM objects WHERE isCollectionObject = 1 AND id IN (SELECT refId FROM collectionItem WHERE objectId = :id)")
    abstract fun deleteCollectionObjectChildren(id: String): Completable

    /**
     * Selects the same rows as deleteCollectionObjectChildren but returns their ids.
     */
    @Query("SELECT id FROM objects WHERE isCollectionObject = 1 AND id IN (SELECT refId FROM collectionItem WHERE objectId = :key)")
    abstract fun findAllCollectionObjectsOfObject(key: String): Single<List<String>>

    /**
     * Kotlin fills in the default list at the call site; Room sees only the list that is passed.
     */
    @Query("SELECT id FROM objects WHERE entityId IN (:issueEntityIds)")
    abstract fun getAllIssuesIds(issueEntityIds: List<String> =
                                     listOf(ISSUE_IO_ENTITY_UUID, ISSUE_RO_ENTITY_UUID)): Single<List<String>>

    @Transaction
    @Query("SELECT * FROM objects WHERE entityId IN (:taskEntityIds)")
    abstract fun getAllTasks(taskEntityIds: List<String> =
                                      listOf(IO_TASK_ENTITY_UUID, RO_TASK_ENTITY_UUID, PREO_TASK_ENTITY_UUID)): Single<List<ObjectWithAttributeInfo>>

    @Transaction
    @Query("SELECT * FROM objects WHERE entityId IN (:issueExecutionEntityIds)")
    abstract fun getAllIssueExecutions(issueExecutionEntityIds: List<String> =
                                                listOf(EXECUTION_IO_ISSUE_ENTITY_UUID, EXECUTION_RO_ISSUE_ENTITY_UUID, EXECUTION_PREO_ISSUE_ENTITY_UUID)): Single<List<ObjectWithAttributeInfo>>

    /**
     * Counts room objects with local changes: an updated attribute of the room itself, or an
     * updated attribute of another object that references the room.
     */
    @Query("""SELECT COUNT(id) FROM objects WHERE entityId = :roomEntityId AND id IN (
                SELECT objectId FROM attribute_info WHERE updated = 1
                UNION SELECT referencedObjectId FROM attribute_info WHERE updated = 1)""")
    /**
     * Defaults to the room entity.
     */
    abstract fun getRoomsWithChanges(roomEntityId: String = ROOM_ENTITY_UUID): Single<Int>

    /**
     * Returns tasks whose collectionItem rows reference userId, that is, tasks that hold the user
     * in one of their collections.
     */
    @Transaction
    @Query("SELECT * FROM objects WHERE entityId IN (:taskEntityIds) AND id IN (SELECT objectId FROM collectionItem WHERE refId = :userId)")
    abstract fun getAllUserTasks(userId: String,
                                          taskEntityIds: List<String> =
                                              listOf(IO_TASK_ENTITY_UUID, RO_TASK_ENTITY_UUID, PREO_TASK_ENTITY_UUID)): Single<List<ObjectWithAttributeInfo>>

    /**
     *  found changedAttributes which marked as update, which objects marked as update only,
     *  that means that object of this attribute should be synchronized firstly
     **/
    @Transaction
    @Query("SELECT attribute_info.* FROM attribute_info INNER JOIN objects ON objects.id = attribute_info.objectId " +
                        "WHERE attribute_info.updated = 1 AND objects.created = 0")
    /**
     * Updated attribute values of objects that came from the server (not created on the device).
     */
    abstract fun getChangedAttributesOfOldObjects(): Single<List<AttributeInfoEntity>>

    /**
     *  found changedAttributes which marked as update, which objects marked as update only,
     *  that means that object of this attribute should be synchronized firstly
     **/
    @Transaction
    @Query("SELECT attribute_info.* FROM attribute_info INNER JOIN objects ON objects.id = attribute_info.objectId " +
                      "WHERE attribute_info.updated = 1 AND (objects.created = 0 OR objects.discharged = 1) AND objects.isCollectionObject = 0")
    /**
     * Also the attributes of objects created here once they are discharged (created bare); collection
     * objects are left out, as they are discharged with their collections.
     */
    abstract fun getAllChangedAttributesOfNotCollectionObjects(): Single<List<AttributeInfoEntity>>

    /**
     * Clears the updated flag of one attribute row, which removes it from
     * getChangedAttributesOfOldObjects and getAllChangedAttributesOfNotCollectionObjects.
     */
    @Transaction
    @Query("UPDATE attribute_info SET updated = 0 WHERE objectId = :objectId AND attributeId = :attributeId")
    abstract fun updateAttributeSync(objectId: String, attributeId: String)

    /**
     * Runs the same statement as updateAttributeSync.
     */
    @Transaction
    @Query("UPDATE attribute_info SET updated = 0 WHERE objectId = :objectId AND attributeId = :attributeId")
    abstract fun markAttributeNotForSync(objectId: String, attributeId: String)

    /**
     * Objects created on the device and not yet discharged; countCreatedNotDischarged below leaves
     * out the collection objects.
     */
    @Query("SELECT COUNT(*) FROM objects WHERE discharged = 0 AND created = 1")
    abstract fun countCreated(): Single<Int>

    @Query("SELECT COUNT(*) FROM objects WHERE created = 1 AND discharged = 0 AND isCollectionObject = 0")
    abstract fun countCreatedNotDischarged(): Single<Int>

    /**
     * Resets every object, so countCreated and getCreatedObjects again include every row marked
     * created.
     */
    @Query("UPDATE objects SET discharged = 0")
    abstract fun markAllObjectsNotDischarged()

    // Collection objects (remarks, measures, swabs, samples) are discharged with their collections.
    @Query("SELECT * FROM objects WHERE created = 1 AND discharged = 0 AND isCollectionObject = 0")
    abstract fun getCreatedObjects(): Single<List<ObjectWithAttributeInfo>>

    /**
     * Unlike getCreatedObjects, this keeps collection objects.
     */
    @Query("SELECT * FROM objects WHERE entityId IN (:entityIdList) AND created = 1 AND discharged = 0")
    abstract fun getCreatedObjectsByEntityId(entityIdList: List<String>): Single<MutableList<ObjectWithAttributeInfo>>

    /**
     * Returns objects of entityId that own at least one attribute pointing at referenceId; the IN
     * subquery lists each object once even when it has several such attributes.
     */
    @Query("SELECT * FROM objects WHERE entityId = :entityId AND id IN (SELECT objectId FROM attribute_info WHERE referencedObjectId = :referenceId)")
    abstract fun findObjectsWithEntityIdReferencedTo(entityId: String, referenceId: String): Single<List<ObjectWithAttributeInfo>>

    /**
     * Each list becomes an IN clause. An object qualifies when one of its attribute rows matches
     * all three lists at once.
     */
    @Query("""SELECT * FROM objects WHERE entityId IN (:entityIds) AND id IN (SELECT objectId FROM attribute_info WHERE attributeId IN (:attrRefIds) AND referencedObjectId IN (:referencedIds))""")
    abstract fun getObjectsOfTypeListReferencedTo(entityIds:List<String>, attrRefIds:List<String>, referencedIds:List<String>): Single<List<ObjectWithAttributeInfo>>

    /**
     * Counts link rows; 0 means objectId's attributeId does not point at refId.
     */
    @Query("""SELECT COUNT(*) FROM attribute_info WHERE attributeId = :attributeId AND objectId = :objectId AND referencedObjectId = :refId""")
    abstract fun countForAttributeIdObjectIdReferencedObjectId(attributeId: String, objectId: String, refId: String): Single<Int>

    /**
     * Returns one objectId per matching attribute row, so an object with several matching rows
     * appears more than once, unlike in getObjectsOfTypeListReferencedTo.
     */
    @Query("""SELECT objectId FROM attribute_info WHERE attributeId IN (:attrRefIds) AND referencedObjectId IN (:referencedIds) AND objectId IN (SELECT id FROM objects WHERE entityId IN (:entityIds))""")
    abstract fun getObjectsIdsOfTypeListReferencedTo(entityIds:List<String>, attrRefIds:List<String>, referencedIds:List<String>): Single<List<String>>

    /**
     * Moves all listed objects under parentId in one statement; an empty list updates nothing.
     */
    @Query("""UPDATE objects SET parentId = :parentId WHERE id IN (:childIds)""")
    abstract fun setParent(childIds:List<String>, parentId: String)

    /**
     * Blocking read of the attribute row for one object and attribute pair.
     */
    @Query("SELECT * FROM attribute_info WHERE objectId = :objectId AND attributeId = :attributeId LIMIT 1")
    abstract fun getAttributeInfoSync(objectId:String, attributeId: String): AttributeInfoEntity

    /**
     * Each row is one item of the collection held by objectKey's attribute attributeKey; refId
     * names the referenced object.
     */
    @Query("SELECT * FROM collectionItem WHERE objectId = :objectKey AND attributeId = :attributeKey")
    abstract fun getCollectionByObjectIdAndAttributeId(objectKey:String, attributeKey:String): Single<List<CollectionItemEntity>>

    /**
     * The inner join keeps only attribute rows whose object still exists in objects.
     */
    @Query("SELECT attribute_info.* FROM attribute_info " +
                "INNER JOIN objects ON attribute_info.objectId = objects.id " +
                "WHERE attribute_info.type = 7")
    abstract fun getFilesInfo(): Single<List<AttributeInfoEntity>>

    /**
     * REPLACE overwrites a row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAttribute(attribute: AttributeInfoEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAttributes(attributes: List<AttributeInfoEntity>)

    /**
     * Inserts the object row first and then its attributes, as two separate statements.
     */
    open fun insertObjectWithAttributes(objectWithAttributeInfo: ObjectWithAttributeInfo) {
        insert(objectWithAttributeInfo.objectEntity)
        insertAttributes(objectWithAttributeInfo.attributes)
    }

    open fun insertObjectsWithAttributes(objectsWithAttributeInfo: List<ObjectWithAttributeInfo>) {
        // fold gathers every object and all of their attributes into two lists, so each table gets
        // one bulk insert. The two ArrayLists are mutated and the same Pair is returned at each
        // step. Empty input inserts two empty lists.
        val (objectList, attributeList) = objectsWithAttributeInfo.fold(Pair(
            arrayListOf<ObjectEntity>(),
            arrayListOf<AttributeInfoEntity>()
        )) { accumulator, objectWithAttributeInfo ->
            accumulator.first.add(objectWithAttributeInfo.objectEntity)
            accumulator.second.addAll(objectWithAttributeInfo.attributes)
            return@fold accumulator
        }
        insertAll(objectList)
        insertAttributes(attributeList)
    }

    /**
     * Uses the same join filter as getFilesInfo, applied to the collection attribute types 9 and
     * 10.
     */
    @Query("SELECT attribute_info.* FROM attribute_info " +
            "INNER JOIN objects ON attribute_info.objectId = objects.id " +
            "WHERE attribute_info.type IN (9, 10)")
    abstract fun getCollectionsInfo(): Single<List<AttributeInfoEntity>>


    /**
     * The inner query narrows objects to entityId. The join with attribute_info rows whose
     * attributeId points at taskId keeps the matching executions, once per matching attribute row.
     * SELECT * also carries right_table's objectId column alongside the object columns.
     */
    @Transaction
    @Query("""SELECT * FROM
                (SELECT * from objects
                WHERE entityId = :entityId) AS executions
                    INNER JOIN (
                        SELECT attribute_info.objectId
                        FROM attribute_info
                        WHERE attribute_info.attributeId = :attributeId AND attribute_info.referencedObjectId IN (:taskId)) AS right_table
                    ON executions.id = right_table.objectId
        """)
    abstract fun getPreoIssuesExecutionsForTask(taskId: String,
                                                attributeId: String = PREO_TASK_ATTRIBUTE_UUID,
                                                entityId: String = EXECUTION_PREO_ISSUE_ENTITY_UUID): Single<List<ObjectWithAttributeInfo>>

    /**
     * Keeps executions that have no attribute_info row for attributeId at all; an execution that
     * holds that attribute is left out, whatever it references.
     */
    @Transaction
    @Query("""SELECT * from
                (SELECT * FROM objects WHERE entityId = :entityId) AS executions
                    WHERE executions.id NOT IN (SELECT objectId
                                            FROM attribute_info
                                                WHERE attribute_info.attributeId == :attributeId)
            """)
    abstract fun getPreoIssuesExecutionsWithoutTasks(entityId: String = EXECUTION_PREO_ISSUE_ENTITY_UUID,
                                                     attributeId: String = PREO_TASK_ATTRIBUTE_UUID): Single<List<ObjectWithAttributeInfo>>

}
