/*
 * Room access to model patterns (ModelToDatabase) and their attribute patterns
 * (PatternAttributeDatabase). insertModelWithAttributes turns one ModelPattern into a model row
 * plus one attribute row per entry of its attributePatternMap, and insertAllModels repeats that
 * for a list. The reads return models alone or joined with their attributes, by id, by parent, or
 * through an object's entityId.
 */
package com.torvinix.data.storage.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.torvinix.data.models.ModelPattern
import com.torvinix.data.storage.database.entity.ModelToDatabase
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase
import com.torvinix.data.storage.database.relations.ModelWithAttribute
import io.reactivex.Single

@Dao
interface PatternDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(element: ModelToDatabase)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(element: PatternAttributeDatabase)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(elements: List<ModelToDatabase>)

    @Delete
    fun delete(element: ModelToDatabase)

    @Transaction
    @Query("SELECT * FROM ModelToDatabase")
    fun findAllModelsWithAttribute(): Single<List<ModelWithAttribute>>

    @Query("SELECT * FROM ModelToDatabase WHERE id = :key")
    fun findModelById(key: String): Single<ModelToDatabase>

    @Transaction
    @Query("SELECT * FROM ModelToDatabase WHERE id = :key")
    fun findModelWithAttributeById(key: String): Single<ModelWithAttribute>

    /**
     * The subquery yields the entityId of the object key, so this matches that object's model.
     */
    @Transaction
    @Query("SELECT * FROM ModelToDatabase WHERE id = (SELECT entityId FROM objects WHERE id = :key)")
    fun findModelWithAttributeByObjectId(key: String): Single<ModelWithAttribute>

    @Query("SELECT id FROM ModelToDatabase")
    fun findAllModelId(): Single<List<String>>

    @Query("SELECT * FROM ModelToDatabase")
    fun findAllModels(): Single<List<ModelToDatabase>>

    /**
     * Clears only the models; deleteAllAttributePatternModel clears the attribute table.
     */
    @Query("DELETE FROM ModelToDatabase")
    fun deleteAllPatternModel()

    @Query("DELETE FROM PatternAttributeDatabase")
    fun deleteAllAttributePatternModel()

    @Query("SELECT * FROM ModelToDatabase WHERE parent = :parent")
    fun findChildrenOf(parent: String): Single<List<ModelToDatabase>>

    /**
     * Counts the PatternAttributeDatabase rows whose entityId equals key; the result is 0 when
     * there are none.
     */
    @Query("SELECT COUNT(entityId) FROM PatternAttributeDatabase WHERE entityId = (:key)")
    fun attributeExist(key: String): Single<Int>

    @Query("""SELECT * FROM PatternAttributeDatabase 
                            WHERE entityId = :entityId AND modelId = :modelId LIMIT 1""")
    /**
     * With several matches, LIMIT 1 returns one row without a set order.
     */
    fun findAttributeByEntityIdAndAttributeId(entityId: String, modelId: String): Single<PatternAttributeDatabase?>

    @Query("SELECT * FROM PatternAttributeDatabase")
    fun findAllAttributes(): Single<List<PatternAttributeDatabase>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAllAttribute(elements: List<PatternAttributeDatabase>)

    @Transaction
    fun insertAllModels(models: List<ModelPattern>) {
        models.forEach { insertModelWithAttributes(it) }
    }

    @Transaction
    fun insertModelWithAttributes(modelPattern: ModelPattern) {
        // Each attribute pattern is tied to this model through modelPattern.id. Only the map's
        // values are read, so its keys are not stored.
        val attrPattern = modelPattern.attributePatternMap.values
            .map{
                PatternAttributeDatabase(it.id,
                    modelPattern.id,
                    it.type,
                    it.name,
                    it.constraints)
            }
        // Only the parent's id is stored; a model without a parent gets null.
        val parent = modelPattern.parent
        val modelWithAttribute = ModelWithAttribute(
            ModelToDatabase(
                id = modelPattern.id,
                name = modelPattern.name,
                level = modelPattern.level,
                icon = modelPattern.icon,
                parent = parent?.id
            )
        ).apply { attributes = attrPattern }

        // The model goes in before its attributes. With REPLACE, an existing row with the same key
        // is overwritten, but attribute rows that are no longer in attributePatternMap are not
        // deleted here.
        insert(modelWithAttribute.model)

        insertAllAttribute(modelWithAttribute.attributes)
    }

    @Delete
    fun delete(element: PatternAttributeDatabase)

}
