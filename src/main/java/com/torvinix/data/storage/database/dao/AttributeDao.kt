/*
 * Runs raw SQL against the attribute_info table on top of the inherited insert and delete methods.
 * The queries cover password updates, targeted deletion, paged reads of reference attributes and a
 * row count.
 */
package com.torvinix.data.storage.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import io.reactivex.Maybe
import io.reactivex.Observable

@Dao
interface AttributeDao : BaseDao<AttributeInfoEntity> {
    /**
     * Sets updated = 1 so the row is marked as changed. If no row matches the user and attribute
     * pair, nothing is written and no error is raised.
     */
    @Transaction
    @Query("UPDATE attribute_info SET valueString = :newPass, updated = 1 WHERE attributeId = :attributeId AND objectId = :userId")
    fun updatePassword(userId: String,newPass:String, attributeId: String = PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID)

    @Query("DELETE FROM attribute_info WHERE objectId = :objectId and attributeId = :attributeId")
    fun deleteAttribute(objectId: String, attributeId: String)

    /**
     * SQLite reads LIMIT a, b as offset a and row count b, so `to` is a page size, not an end
     * index. For example, from = 100 and to = 50 returns sorted rows 100 to 149. Rows whose
     * referencedObjectId or objectId is empty or NULL are excluded.
     */
    @Query("SELECT * FROM attribute_info WHERE referencedObjectId != '' and objectId != '' ORDER BY objectId, attributeId LIMIT :from, :to")
    fun getAttributesOfReferenceType(from: Int, to: Int): Maybe<List<AttributeInfoEntity>>

    /**
     * Room re-emits a new count whenever attribute_info changes, so subscribers see live totals.
     */
    @Query("SELECT COUNT(1) FROM attribute_info")
    fun getAttributesCount(): Observable<Int>
}
