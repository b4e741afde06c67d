/*
 * Stores issue execution rows keyed by user, task and room. Reads return every issue for that
 * triple, while deletion targets a single issueId.
 */
package com.torvinix.data.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.torvinix.data.storage.database.entity.IssueExecutionEntity
import io.reactivex.Single

@Dao
interface IssueExecutionDao : BaseDao<IssueExecutionEntity> {

    @Query("SELECT * FROM issue_execution WHERE userId = :userId and taskId = :taskId and roomId = :roomId")
    fun getIssueExecution(userId: String, taskId: String, roomId: String): Single<List<IssueExecutionEntity>>

    /**
     * Behaves the same as the inherited insert: a row with a conflicting key is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertIssueExecutionEntity(item: IssueExecutionEntity)

    /**
     * Needs all four keys, so it removes only one issue's row and leaves the other issues of the
     * same user, task and room in place.
     */
    @Query("DELETE FROM issue_execution WHERE userId = :userId and taskId = :taskId and roomId = :roomId and issueId = :issueId")
    fun deleteIssueExecution(userId: String, taskId: String, roomId: String, issueId: String)
}
