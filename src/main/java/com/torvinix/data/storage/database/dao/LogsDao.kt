/*
 * Room DAO over the logs table, used to read every entry and to count or delete entries dated
 * before a cutoff; dates are compared as strings, so ordering follows the stored text.
 */
package com.torvinix.data.storage.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.torvinix.data.storage.database.entity.LogDatabaseEntity
import io.reactivex.Single

@Dao
interface LogsDao : BaseDao<LogDatabaseEntity> {

	@Query(
			"""
			SELECT * FROM logs
			"""
	)
	fun getLogs(): Single<List<LogDatabaseEntity>>

	@Query(
			"""
			DELETE FROM logs
			WHERE date < :dateValue
			"""
	)
	fun deleteAllBefore(dateValue: String)

	@Query(
			"""
			SELECT count(*) FROM logs
			WHERE date < :dateValue
			"""
	)
	fun getCountLogsBefore(dateValue: String): Int
}
