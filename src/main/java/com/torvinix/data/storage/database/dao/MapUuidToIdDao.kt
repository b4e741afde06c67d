/*
 * Room DAO for map_uuid_to_id, which links object UUID strings to integer element ids and supports
 * full reads, clearing, and lookup by UUID.
 */
package com.torvinix.data.storage.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.torvinix.data.storage.database.entity.ObjectIdToElementIdRelationEntity
import io.reactivex.Single

@Dao
interface MapUuidToIdDao : BaseDao<ObjectIdToElementIdRelationEntity> {

	@Query(
			"""
			SELECT * FROM map_uuid_to_id
			"""
	)
	fun getAll(): Single<List<ObjectIdToElementIdRelationEntity>>

	@Query(
			"""
			DELETE FROM map_uuid_to_id
			"""
	)
	fun deleteAll()

	@Query(
			"""
			SELECT elementId FROM map_uuid_to_id
			WHERE objectUuid = :uuid
            """
	)
	/**
	 * Returns a list because several rows may share one UUID; an unknown UUID gives an empty list.
	 */
	fun findElementIdByUuid(uuid: String): Single<List<Int>>
}
