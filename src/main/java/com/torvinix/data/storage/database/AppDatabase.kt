/*
 * Assembles the main Room database from ten entity tables and nine DAO accessors. It installs
 * Converters so that entity fields holding JSON-serialized models and dates can be stored. Callers
 * get a DAO from one of the accessors and run all reads and writes through it. The DAOs share this
 * one database file, so a Room transaction opened in one DAO also covers the same tables seen
 * through the others.
 */
package com.torvinix.data.storage.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.torvinix.data.storage.database.dao.AttributeDao
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.FileDao
import com.torvinix.data.storage.database.dao.IssueExecutionDao
import com.torvinix.data.storage.database.dao.LatestRoomsDao
import com.torvinix.data.storage.database.dao.LatestTasksDao
import com.torvinix.data.storage.database.dao.MapUuidToIdDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.entity.FileEntry
import com.torvinix.data.storage.database.entity.IssueExecutionEntity
import com.torvinix.data.storage.database.entity.LatestRoomEntity
import com.torvinix.data.storage.database.entity.LatestTaskEntity
import com.torvinix.data.storage.database.entity.ModelToDatabase
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.entity.ObjectIdToElementIdRelationEntity
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase

/**
 * Room checks a schema hash when the database opens, so changing any listed entity without raising
 * this version makes the open fail. With exportSchema false, no schema JSON is written for
 * migration testing.
 */
@Database(
        version = 1,
        entities = [
            ObjectEntity::class,
            AttributeInfoEntity::class,
            LatestRoomEntity::class,
            LatestTaskEntity::class,
            FileEntry::class,
            ObjectIdToElementIdRelationEntity::class,
            IssueExecutionEntity::class,
            ModelToDatabase::class,
            PatternAttributeDatabase::class,
            CollectionItemEntity::class
        ],
        exportSchema = false
)
/**
 * Registered at database level, so every entity and DAO here can use the MediaInfo, ModelRef,
 * Constraint, GlobalFilterType and Date conversions.
 */
@TypeConverters(
        Converters::class
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the body of each abstract accessor, and each returns a DAO bound to this
     * database instance.
     */
    abstract fun objectDao(): ObjectDao
    abstract fun attributeDao(): AttributeDao
    abstract fun latestRoomDao(): LatestRoomsDao
    abstract fun latestTaskDao(): LatestTasksDao
    abstract fun fileDao(): FileDao
    abstract fun mapUuidToIdDao(): MapUuidToIdDao
    abstract fun issueExecutionDao(): IssueExecutionDao
    abstract fun patternDao(): PatternDao
    abstract fun collectionDao(): CollectionDao
}
