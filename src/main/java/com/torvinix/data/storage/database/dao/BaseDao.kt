/*
 * Generic write contract that the DAOs here inherit. Room generates the insert, bulk insert and
 * delete code for each entity type.
 */
package com.torvinix.data.storage.database.dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy

public interface BaseDao<in Value> {
    /**
     * REPLACE deletes any row with a conflicting key and inserts the new one, so inserting again
     * overwrites the row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(element: Value)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(elements: List<Value>)

    @Delete()
    fun delete(element: Value)
}
