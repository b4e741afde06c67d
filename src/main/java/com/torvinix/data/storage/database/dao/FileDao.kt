/*
 * Reads and clears the file table. Single-row writes come from the inherited BaseDao methods.
 */
package com.torvinix.data.storage.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.torvinix.data.storage.database.entity.FileEntry
import io.reactivex.Single

@Dao
interface FileDao : BaseDao<FileEntry> {
    @Query("SELECT * FROM file")
    fun getFiles(): Single<List<FileEntry>>

    @Query("DELETE FROM file")
    fun deleteAll()
}
