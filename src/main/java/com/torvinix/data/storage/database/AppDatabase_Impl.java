/*
 * Defines, opens, checks and empties the app's SQLite database through Room, and hands out one
 * shared instance of each data-access object. createOpenHelper gives Room a RoomOpenHelper
 * delegate that creates ten tables, drops them, turns on foreign keys when the database opens, and
 * checks the stored schema against the expected schema. It then passes that callback to the
 * configured open-helper factory. createInvalidationTracker and clearAllTables name the same ten
 * tables, so the create, drop, validate, track and clear lists must all change together. The DAO
 * accessors build each implementation lazily with double-checked locking on this object, and pass
 * `this` so every DAO runs through the same helper.
 */
package com.torvinix.data.storage.database;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.torvinix.data.storage.database.dao.AttributeDao;
import com.torvinix.data.storage.database.dao.AttributeDao_Impl;
import com.torvinix.data.storage.database.dao.CollectionDao;
import com.torvinix.data.storage.database.dao.CollectionDao_Impl;
import com.torvinix.data.storage.database.dao.FileDao;
import com.torvinix.data.storage.database.dao.FileDao_Impl;
import com.torvinix.data.storage.database.dao.IssueExecutionDao;
import com.torvinix.data.storage.database.dao.IssueExecutionDao_Impl;
import com.torvinix.data.storage.database.dao.LatestRoomsDao;
import com.torvinix.data.storage.database.dao.LatestRoomsDao_Impl;
import com.torvinix.data.storage.database.dao.LatestTasksDao;
import com.torvinix.data.storage.database.dao.LatestTasksDao_Impl;
import com.torvinix.data.storage.database.dao.MapUuidToIdDao;
import com.torvinix.data.storage.database.dao.MapUuidToIdDao_Impl;
import com.torvinix.data.storage.database.dao.ObjectDao;
import com.torvinix.data.storage.database.dao.ObjectDao_Impl;
import com.torvinix.data.storage.database.dao.PatternDao;
import com.torvinix.data.storage.database.dao.PatternDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete AppDatabase that Room instantiates. It supplies the open helper, the invalidation
 * tracker, the converter and migration metadata, and the DAO singletons. Unchecked and deprecation
 * warnings are suppressed for the whole class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field is volatile because its accessor reads it without a lock. A thread that sees a
  // non-null value then also sees a fully constructed DAO. Each field stays null until its
  // accessor is first called.
  private volatile ObjectDao _objectDao;

  private volatile AttributeDao _attributeDao;

  private volatile PatternDao _patternDao;

  private volatile CollectionDao _collectionDao;

  private volatile LatestTasksDao _latestTasksDao;

  private volatile LatestRoomsDao _latestRoomsDao;

  private volatile IssueExecutionDao _issueExecutionDao;

  private volatile FileDao _fileDao;

  private volatile MapUuidToIdDao _mapUuidToIdDao;

  @NonNull
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 1. The first string passed after this delegate equals the identity hash that
    // createAllTables writes into room_master_table. RoomOpenHelper compares the stored value with
    // it each time the database opens, so a schema change must update both places together.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs only when the database file is new. attribute_info may name `objects` in its
        // foreign key before that table exists, because SQLite checks foreign keys when rows
        // change, not when tables are created. The primary key is ordered (objectId, attributeId).
        // Deleting or renaming an object cascades into its attribute rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS `attribute_info` (`attributeId` TEXT NOT NULL, `objectId` TEXT NOT NULL, `name` TEXT, `type` INTEGER NOT NULL, `valueNumber` REAL, `valueString` TEXT, `valueDate` TEXT, `valueTime` TEXT, `valueDateTime` TEXT, `valueText` TEXT, `valueFile` TEXT, `valueModelRef` TEXT, `valueListModelRef` TEXT, `referencedObjectId` TEXT, `localDataContent` TEXT NOT NULL, `updated` INTEGER NOT NULL, PRIMARY KEY(`objectId`, `attributeId`), FOREIGN KEY(`objectId`) REFERENCES `objects`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Indexes the child column of the foreign key to `objects`. Without it, every cascade from
        // an object delete or update would scan all of attribute_info to find matching rows.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_attribute_info_objectId` ON `attribute_info` (`objectId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `objects` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `parentId` TEXT, `entityId` TEXT NOT NULL, `reloadId` TEXT NOT NULL, `isCollectionObject` INTEGER NOT NULL, `created` INTEGER NOT NULL, `discharged` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // A collection item belongs to one attribute of one object and points at another object
        // through refId. Removing either the attribute_info row or the referenced object deletes
        // the item by cascade. The primary key allows each refId only once per (objectId,
        // attributeId).
        db.execSQL("CREATE TABLE IF NOT EXISTS `collection_item` (`itemId` TEXT NOT NULL, `objectId` TEXT NOT NULL, `refId` TEXT NOT NULL, `attributeId` TEXT NOT NULL, `updated` INTEGER NOT NULL, `deletedOnServer` INTEGER NOT NULL, PRIMARY KEY(`objectId`, `attributeId`, `refId`), FOREIGN KEY(`refId`) REFERENCES `objects`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`attributeId`, `objectId`) REFERENCES `attribute_info`(`attributeId`, `objectId`) ON UPDATE CASCADE ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_collection_item_objectId_attributeId` ON `collection_item` (`objectId`, `attributeId`)");
        // Root table for patterns. It has no foreign keys, so `parent` is not checked against `id`
        // by the database.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pattern_model` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `level` INTEGER NOT NULL, `icon` TEXT NOT NULL, `parent` TEXT, PRIMARY KEY(`id`))");
        // Deleting a pattern_model row removes its attribute patterns. The update rule is NO
        // ACTION, so once foreign keys are on, changing the `id` of a model that still has
        // children fails the statement instead of cascading.
        db.execSQL("CREATE TABLE IF NOT EXISTS `attribute_pattern_model` (`entityId` TEXT NOT NULL, `modelId` TEXT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT NOT NULL, `constraints` TEXT, PRIMARY KEY(`entityId`, `modelId`), FOREIGN KEY(`modelId`) REFERENCES `pattern_model`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_attribute_pattern_model_modelId` ON `attribute_pattern_model` (`modelId`)");
        // Both key columns must name existing rows in `objects`. Deleting either the user or the
        // task object removes the pair by cascade.
        db.execSQL("CREATE TABLE IF NOT EXISTS `latest_tasks` (`userId` TEXT NOT NULL, `taskId` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`userId`, `taskId`), FOREIGN KEY(`userId`) REFERENCES `objects`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`taskId`) REFERENCES `objects`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_latest_tasks_userId_taskId` ON `latest_tasks` (`userId`, `taskId`)");
        // latest_rooms depends on latest_tasks through the pair (userId, taskId), and on `objects`
        // through roomId. Deleting an object therefore cascades in two steps: objects to
        // latest_tasks, then latest_tasks to latest_rooms.
        db.execSQL("CREATE TABLE IF NOT EXISTS `latest_rooms` (`userId` TEXT NOT NULL, `taskId` TEXT NOT NULL, `roomId` TEXT NOT NULL, `globalFilterType` TEXT NOT NULL, PRIMARY KEY(`userId`, `taskId`, `roomId`), FOREIGN KEY(`roomId`) REFERENCES `objects`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`userId`, `taskId`) REFERENCES `latest_tasks`(`userId`, `taskId`) ON UPDATE CASCADE ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_latest_rooms_userId_taskId_roomId` ON `latest_rooms` (`userId`, `taskId`, `roomId`)");
        // The primary key is only (userId, taskId, roomId), so at most one issue and completion is
        // stored per triple. All five id columns must name rows in `objects`, and deleting any of
        // those objects deletes the row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `issue_execution` (`userId` TEXT NOT NULL, `taskId` TEXT NOT NULL, `roomId` TEXT NOT NULL, `issueId` TEXT NOT NULL, `completionId` TEXT NOT NULL, `completionName` TEXT NOT NULL, PRIMARY KEY(`userId`, `taskId`, `roomId`), FOREIGN KEY(`userId`) REFERENCES `objects`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`taskId`) REFERENCES `objects`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`roomId`) REFERENCES `objects`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`issueId`) REFERENCES `objects`(`id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`completionId`) REFERENCES `objects`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_issue_execution_userId_taskId_roomId_issueId_completionId` ON `issue_execution` (`userId`, `taskId`, `roomId`, `issueId`, `completionId`)");
        // File entries have no foreign keys, so deleting an object or attribute does not remove
        // them by cascade. Rows are keyed by (id, attributeId, objectId).
        db.execSQL("CREATE TABLE IF NOT EXISTS `file_entry` (`id` TEXT NOT NULL, `extension` TEXT NOT NULL, `hash` TEXT, `attributeId` TEXT NOT NULL, `objectId` TEXT NOT NULL, `mediaType` TEXT NOT NULL, PRIMARY KEY(`id`, `attributeId`, `objectId`))");
        // Maps an object UUID and an integer element id to an entity id. It has no foreign keys,
        // so rows are independent of `objects`.
        db.execSQL("CREATE TABLE IF NOT EXISTS `relation_uuid_to_id` (`objectUuid` TEXT NOT NULL, `elementId` INTEGER NOT NULL, `entityId` TEXT NOT NULL, PRIMARY KEY(`objectUuid`, `elementId`))");
        // Room's bookkeeping table. It holds one row with the identity hash, which RoomOpenHelper
        // reads on later opens to detect a changed schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps the table at one row with this fixed id, even if the statement
        // runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '523cd778b4964b90f0cbb81377dd7b5f')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Called for destructive recreation. Every table in the schema is dropped, and
        // room_master_table is kept.
        db.execSQL("DROP TABLE IF EXISTS `attribute_info`");
        db.execSQL("DROP TABLE IF EXISTS `objects`");
        db.execSQL("DROP TABLE IF EXISTS `collection_item`");
        db.execSQL("DROP TABLE IF EXISTS `pattern_model`");
        db.execSQL("DROP TABLE IF EXISTS `attribute_pattern_model`");
        db.execSQL("DROP TABLE IF EXISTS `latest_tasks`");
        db.execSQL("DROP TABLE IF EXISTS `latest_rooms`");
        db.execSQL("DROP TABLE IF EXISTS `issue_execution`");
        db.execSQL("DROP TABLE IF EXISTS `file_entry`");
        db.execSQL("DROP TABLE IF EXISTS `relation_uuid_to_id`");
        // mCallbacks is null when no callback was registered. Callbacks run only after all drops,
        // so each one sees an empty schema.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a brand-new file, so callbacks can seed data into the new
        // tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is stored first, so any RoomDatabase method a callback calls below already has
        // a connection to use.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares change tracking on this connection before user callbacks run, so writes made
        // inside those callbacks are already observed.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any FTS content-sync triggers before migrations alter tables, so the triggers do
        // not fire against half-migrated tables. This schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing is restored after migration, since no FTS triggers need recreating.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Builds the expected TableInfo for each table in turn and compares it with what
      // TableInfo.read finds in the file. It returns a failure at the first mismatch, with the
      // expected and found descriptions, and success only after all ten tables match.
      @NonNull
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The map capacity equals the column count, 16. The Column arguments are: name, SQL type,
        // not-null flag, 1-based position in the primary key (0 means not part of it), default
        // value, and source. For example, objectId gets 1 and attributeId gets 2, matching PRIMARY
        // KEY(`objectId`, `attributeId`).
        final HashMap<String, TableInfo.Column> _columnsAttributeInfo = new HashMap<String, TableInfo.Column>(16);
        _columnsAttributeInfo.put("attributeId", new TableInfo.Column("attributeId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("valueNumber", new TableInfo.Column("valueNumber", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("valueString", new TableInfo.Column("valueString", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("valueDate", new TableInfo.Column("valueDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("valueTime", new TableInfo.Column("valueTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("valueDateTime", new TableInfo.Column("valueDateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("valueText", new TableInfo.Column("valueText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("valueFile", new TableInfo.Column("valueFile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("valueModelRef", new TableInfo.Column("valueModelRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("valueListModelRef", new TableInfo.Column("valueListModelRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("referencedObjectId", new TableInfo.Column("referencedObjectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("localDataContent", new TableInfo.Column("localDataContent", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributeInfo.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The ForeignKey arguments are: parent table, ON DELETE action, ON UPDATE action, child
        // columns, parent columns. Each must match the DDL exactly or validation fails.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttributeInfo = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysAttributeInfo.add(new TableInfo.ForeignKey("objects", "CASCADE", "CASCADE", Arrays.asList("objectId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAttributeInfo = new HashSet<TableInfo.Index>(1);
        // The Index arguments are: name, unique flag, columns, and per-column sort orders. The
        // orders list has one entry per column.
        _indicesAttributeInfo.add(new TableInfo.Index("index_attribute_info_objectId", false, Arrays.asList("objectId"), Arrays.asList("ASC")));
        final TableInfo _infoAttributeInfo = new TableInfo("attribute_info", _columnsAttributeInfo, _foreignKeysAttributeInfo, _indicesAttributeInfo);
        // TableInfo.read reads the live table's columns, foreign keys and indices from SQLite. A
        // missing table reads back without columns and so fails the comparison.
        final TableInfo _existingAttributeInfo = TableInfo.read(db, "attribute_info");
        if (!_infoAttributeInfo.equals(_existingAttributeInfo)) {
          // The message names the table and the entity class mapped to it, then shows both
          // descriptions, so a maintainer can see which column, key or index differs.
          return new RoomOpenHelper.ValidationResult(false, "attribute_info(com.torvinix.data.storage.database.entity.AttributeInfoEntity).\n"
                  + " Expected:\n" + _infoAttributeInfo + "\n"
                  + " Found:\n" + _existingAttributeInfo);
        }
        // `objects` is a parent table only: it declares no foreign keys or indices, so both
        // expected sets are empty.
        final HashMap<String, TableInfo.Column> _columnsObjects = new HashMap<String, TableInfo.Column>(8);
        _columnsObjects.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjects.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjects.put("parentId", new TableInfo.Column("parentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjects.put("entityId", new TableInfo.Column("entityId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjects.put("reloadId", new TableInfo.Column("reloadId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjects.put("isCollectionObject", new TableInfo.Column("isCollectionObject", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjects.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsObjects.put("discharged", new TableInfo.Column("discharged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysObjects = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesObjects = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoObjects = new TableInfo("objects", _columnsObjects, _foreignKeysObjects, _indicesObjects);
        final TableInfo _existingObjects = TableInfo.read(db, "objects");
        if (!_infoObjects.equals(_existingObjects)) {
          return new RoomOpenHelper.ValidationResult(false, "objects(com.torvinix.data.storage.database.entity.ObjectEntity).\n"
                  + " Expected:\n" + _infoObjects + "\n"
                  + " Found:\n" + _existingObjects);
        }
        // itemId is outside the primary key, position 0. The key positions objectId 1, attributeId
        // 2 and refId 3 follow PRIMARY KEY(`objectId`, `attributeId`, `refId`).
        final HashMap<String, TableInfo.Column> _columnsCollectionItem = new HashMap<String, TableInfo.Column>(6);
        _columnsCollectionItem.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionItem.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionItem.put("refId", new TableInfo.Column("refId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionItem.put("attributeId", new TableInfo.Column("attributeId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionItem.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionItem.put("deletedOnServer", new TableInfo.Column("deletedOnServer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionItem = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysCollectionItem.add(new TableInfo.ForeignKey("objects", "CASCADE", "CASCADE", Arrays.asList("refId"), Arrays.asList("id")));
        // Composite keys pair child and parent columns by position: attributeId with attributeId,
        // then objectId with objectId.
        _foreignKeysCollectionItem.add(new TableInfo.ForeignKey("attribute_info", "CASCADE", "CASCADE", Arrays.asList("attributeId", "objectId"), Arrays.asList("attributeId", "objectId")));
        final HashSet<TableInfo.Index> _indicesCollectionItem = new HashSet<TableInfo.Index>(1);
        _indicesCollectionItem.add(new TableInfo.Index("index_collection_item_objectId_attributeId", false, Arrays.asList("objectId", "attributeId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoCollectionItem = new TableInfo("collection_item", _columnsCollectionItem, _foreignKeysCollectionItem, _indicesCollectionItem);
        final TableInfo _existingCollectionItem = TableInfo.read(db, "collection_item");
        if (!_infoCollectionItem.equals(_existingCollectionItem)) {
          return new RoomOpenHelper.ValidationResult(false, "collection_item(com.torvinix.data.storage.database.entity.CollectionItemEntity).\n"
                  + " Expected:\n" + _infoCollectionItem + "\n"
                  + " Found:\n" + _existingCollectionItem);
        }
        // Five columns are expected. Only `parent` may be null, and `id` is the single-column
        // primary key.
        final HashMap<String, TableInfo.Column> _columnsPatternModel = new HashMap<String, TableInfo.Column>(5);
        _columnsPatternModel.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatternModel.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatternModel.put("level", new TableInfo.Column("level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatternModel.put("icon", new TableInfo.Column("icon", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPatternModel.put("parent", new TableInfo.Column("parent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPatternModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPatternModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPatternModel = new TableInfo("pattern_model", _columnsPatternModel, _foreignKeysPatternModel, _indicesPatternModel);
        final TableInfo _existingPatternModel = TableInfo.read(db, "pattern_model");
        if (!_infoPatternModel.equals(_existingPatternModel)) {
          return new RoomOpenHelper.ValidationResult(false, "pattern_model(com.torvinix.data.storage.database.entity.ModelToDatabase).\n"
                  + " Expected:\n" + _infoPatternModel + "\n"
                  + " Found:\n" + _existingPatternModel);
        }
        final HashMap<String, TableInfo.Column> _columnsAttributePatternModel = new HashMap<String, TableInfo.Column>(5);
        _columnsAttributePatternModel.put("entityId", new TableInfo.Column("entityId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributePatternModel.put("modelId", new TableInfo.Column("modelId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributePatternModel.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributePatternModel.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttributePatternModel.put("constraints", new TableInfo.Column("constraints", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttributePatternModel = new HashSet<TableInfo.ForeignKey>(1);
        // The constructor takes ON DELETE before ON UPDATE. So "CASCADE", "NO ACTION" mirrors the
        // DDL's ON UPDATE NO ACTION ON DELETE CASCADE, even though the DDL writes them in the
        // other order.
        _foreignKeysAttributePatternModel.add(new TableInfo.ForeignKey("pattern_model", "CASCADE", "NO ACTION", Arrays.asList("modelId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAttributePatternModel = new HashSet<TableInfo.Index>(1);
        _indicesAttributePatternModel.add(new TableInfo.Index("index_attribute_pattern_model_modelId", false, Arrays.asList("modelId"), Arrays.asList("ASC")));
        final TableInfo _infoAttributePatternModel = new TableInfo("attribute_pattern_model", _columnsAttributePatternModel, _foreignKeysAttributePatternModel, _indicesAttributePatternModel);
        final TableInfo _existingAttributePatternModel = TableInfo.read(db, "attribute_pattern_model");
        if (!_infoAttributePatternModel.equals(_existingAttributePatternModel)) {
          return new RoomOpenHelper.ValidationResult(false, "attribute_pattern_model(com.torvinix.data.storage.database.entity.PatternAttributeDatabase).\n"
                  + " Expected:\n" + _infoAttributePatternModel + "\n"
                  + " Found:\n" + _existingAttributePatternModel);
        }
        // The key is (userId, taskId). `time` is a required INTEGER outside the key.
        final HashMap<String, TableInfo.Column> _columnsLatestTasks = new HashMap<String, TableInfo.Column>(3);
        _columnsLatestTasks.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLatestTasks.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLatestTasks.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLatestTasks = new HashSet<TableInfo.ForeignKey>(2);
        // Two single-column keys into the same parent table. The set holds both because their
        // child columns differ.
        _foreignKeysLatestTasks.add(new TableInfo.ForeignKey("objects", "CASCADE", "CASCADE", Arrays.asList("userId"), Arrays.asList("id")));
        _foreignKeysLatestTasks.add(new TableInfo.ForeignKey("objects", "CASCADE", "CASCADE", Arrays.asList("taskId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLatestTasks = new HashSet<TableInfo.Index>(1);
        _indicesLatestTasks.add(new TableInfo.Index("index_latest_tasks_userId_taskId", false, Arrays.asList("userId", "taskId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoLatestTasks = new TableInfo("latest_tasks", _columnsLatestTasks, _foreignKeysLatestTasks, _indicesLatestTasks);
        final TableInfo _existingLatestTasks = TableInfo.read(db, "latest_tasks");
        if (!_infoLatestTasks.equals(_existingLatestTasks)) {
          return new RoomOpenHelper.ValidationResult(false, "latest_tasks(com.torvinix.data.storage.database.entity.LatestTaskEntity).\n"
                  + " Expected:\n" + _infoLatestTasks + "\n"
                  + " Found:\n" + _existingLatestTasks);
        }
        final HashMap<String, TableInfo.Column> _columnsLatestRooms = new HashMap<String, TableInfo.Column>(4);
        _columnsLatestRooms.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLatestRooms.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLatestRooms.put("roomId", new TableInfo.Column("roomId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLatestRooms.put("globalFilterType", new TableInfo.Column("globalFilterType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLatestRooms = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysLatestRooms.add(new TableInfo.ForeignKey("objects", "CASCADE", "CASCADE", Arrays.asList("roomId"), Arrays.asList("id")));
        // The multi-column key into latest_tasks must list the columns in the same order as the
        // DDL's FOREIGN KEY(`userId`, `taskId`) clause.
        _foreignKeysLatestRooms.add(new TableInfo.ForeignKey("latest_tasks", "CASCADE", "CASCADE", Arrays.asList("userId", "taskId"), Arrays.asList("userId", "taskId")));
        final HashSet<TableInfo.Index> _indicesLatestRooms = new HashSet<TableInfo.Index>(1);
        _indicesLatestRooms.add(new TableInfo.Index("index_latest_rooms_userId_taskId_roomId", false, Arrays.asList("userId", "taskId", "roomId"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoLatestRooms = new TableInfo("latest_rooms", _columnsLatestRooms, _foreignKeysLatestRooms, _indicesLatestRooms);
        final TableInfo _existingLatestRooms = TableInfo.read(db, "latest_rooms");
        if (!_infoLatestRooms.equals(_existingLatestRooms)) {
          return new RoomOpenHelper.ValidationResult(false, "latest_rooms(com.torvinix.data.storage.database.entity.LatestRoomEntity).\n"
                  + " Expected:\n" + _infoLatestRooms + "\n"
                  + " Found:\n" + _existingLatestRooms);
        }
        // issueId, completionId and completionName are required but not part of the key, so their
        // position is 0.
        final HashMap<String, TableInfo.Column> _columnsIssueExecution = new HashMap<String, TableInfo.Column>(6);
        _columnsIssueExecution.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIssueExecution.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIssueExecution.put("roomId", new TableInfo.Column("roomId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIssueExecution.put("issueId", new TableInfo.Column("issueId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIssueExecution.put("completionId", new TableInfo.Column("completionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIssueExecution.put("completionName", new TableInfo.Column("completionName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The capacity matches the five single-column keys that all point at `objects`.
        final HashSet<TableInfo.ForeignKey> _foreignKeysIssueExecution = new HashSet<TableInfo.ForeignKey>(5);
        _foreignKeysIssueExecution.add(new TableInfo.ForeignKey("objects", "CASCADE", "CASCADE", Arrays.asList("userId"), Arrays.asList("id")));
        _foreignKeysIssueExecution.add(new TableInfo.ForeignKey("objects", "CASCADE", "CASCADE", Arrays.asList("taskId"), Arrays.asList("id")));
        _foreignKeysIssueExecution.add(new TableInfo.ForeignKey("objects", "CASCADE", "CASCADE", Arrays.asList("roomId"), Arrays.asList("id")));
        _foreignKeysIssueExecution.add(new TableInfo.ForeignKey("objects", "CASCADE", "CASCADE", Arrays.asList("issueId"), Arrays.asList("id")));
        _foreignKeysIssueExecution.add(new TableInfo.ForeignKey("objects", "CASCADE", "CASCADE", Arrays.asList("completionId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesIssueExecution = new HashSet<TableInfo.Index>(1);
        // The index spans five columns, so the orders list carries five "ASC" entries.
        _indicesIssueExecution.add(new TableInfo.Index("index_issue_execution_userId_taskId_roomId_issueId_completionId", false, Arrays.asList("userId", "taskId", "roomId", "issueId", "completionId"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoIssueExecution = new TableInfo("issue_execution", _columnsIssueExecution, _foreignKeysIssueExecution, _indicesIssueExecution);
        final TableInfo _existingIssueExecution = TableInfo.read(db, "issue_execution");
        if (!_infoIssueExecution.equals(_existingIssueExecution)) {
          return new RoomOpenHelper.ValidationResult(false, "issue_execution(com.torvinix.data.storage.database.entity.IssueExecutionEntity).\n"
                  + " Expected:\n" + _infoIssueExecution + "\n"
                  + " Found:\n" + _existingIssueExecution);
        }
        // The key positions follow PRIMARY KEY(`id`, `attributeId`, `objectId`), and `hash` is the
        // only nullable column.
        final HashMap<String, TableInfo.Column> _columnsFileEntry = new HashMap<String, TableInfo.Column>(6);
        _columnsFileEntry.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileEntry.put("extension", new TableInfo.Column("extension", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileEntry.put("hash", new TableInfo.Column("hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileEntry.put("attributeId", new TableInfo.Column("attributeId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileEntry.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileEntry.put("mediaType", new TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty, matching the DDL. Adding a foreign key or index to file_entry means
        // changing both the create statement and these sets.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFileEntry = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFileEntry = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFileEntry = new TableInfo("file_entry", _columnsFileEntry, _foreignKeysFileEntry, _indicesFileEntry);
        final TableInfo _existingFileEntry = TableInfo.read(db, "file_entry");
        if (!_infoFileEntry.equals(_existingFileEntry)) {
          return new RoomOpenHelper.ValidationResult(false, "file_entry(com.torvinix.data.storage.database.entity.FileEntry).\n"
                  + " Expected:\n" + _infoFileEntry + "\n"
                  + " Found:\n" + _existingFileEntry);
        }
        final HashMap<String, TableInfo.Column> _columnsRelationUuidToId = new HashMap<String, TableInfo.Column>(3);
        _columnsRelationUuidToId.put("objectUuid", new TableInfo.Column("objectUuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // elementId is the only INTEGER column here and sits second in the key after objectUuid.
        _columnsRelationUuidToId.put("elementId", new TableInfo.Column("elementId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRelationUuidToId.put("entityId", new TableInfo.Column("entityId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRelationUuidToId = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRelationUuidToId = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRelationUuidToId = new TableInfo("relation_uuid_to_id", _columnsRelationUuidToId, _foreignKeysRelationUuidToId, _indicesRelationUuidToId);
        final TableInfo _existingRelationUuidToId = TableInfo.read(db, "relation_uuid_to_id");
        if (!_infoRelationUuidToId.equals(_existingRelationUuidToId)) {
          return new RoomOpenHelper.ValidationResult(false, "relation_uuid_to_id(com.torvinix.data.storage.database.entity.ObjectIdToElementIdRelationEntity).\n"
                  + " Expected:\n" + _infoRelationUuidToId + "\n"
                  + " Found:\n" + _existingRelationUuidToId);
        }
        // Reached only when all ten tables matched. The null message signals no problem.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "523cd778b4964b90f0cbb81377dd7b5f", "339e5e6d56771b308f5652a0f4c15651");
    // Binds the file name and the callback above into the helper configuration. A null config.name
    // follows the SQLite helper convention of an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the database configuration. Creating the helper does not open the
    // file; that happens on the first getReadableDatabase or getWritableDatabase call.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @NonNull
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The schema has no FTS shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only tables listed here notify observers when written. A new table must be added to this
    // list, or queries on it will not refresh.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "attribute_info","objects","collection_item","pattern_model","attribute_pattern_model","latest_tasks","latest_rooms","issue_execution","file_entry","relation_uuid_to_id");
  }

  @Override
  public void clearAllTables() {
    // Deleting every row is blocking work, so calls on the main thread are rejected unless the
    // database allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // SQLite ignores changes to foreign_keys inside a transaction. Devices on API 21 or later
    // defer checks inside the transaction instead. Older ones switch enforcement off entirely
    // before the transaction begins.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // With deferred checks, violations are counted only at commit. By then every table is
        // empty, so the order of the DELETE statements cannot cause a failure.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Deleting parents such as `objects` also cascades into child tables. The later DELETE
      // statements then find fewer rows, which is harmless.
      _db.execSQL("DELETE FROM `attribute_info`");
      _db.execSQL("DELETE FROM `objects`");
      _db.execSQL("DELETE FROM `collection_item`");
      _db.execSQL("DELETE FROM `pattern_model`");
      _db.execSQL("DELETE FROM `attribute_pattern_model`");
      _db.execSQL("DELETE FROM `latest_tasks`");
      _db.execSQL("DELETE FROM `latest_rooms`");
      _db.execSQL("DELETE FROM `issue_execution`");
      _db.execSQL("DELETE FROM `file_entry`");
      _db.execSQL("DELETE FROM `relation_uuid_to_id`");
      // Marks the work for commit. If any DELETE throws before this point, endTransaction in the
      // finally block rolls every table back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when an outer transaction still wraps
      // this call. Otherwise it rebuilds the file to reclaim the space freed by the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @NonNull
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation declares. Room uses this
    // to match converters that the builder supplies to the DAOs that need them.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ObjectDao.class, ObjectDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AttributeDao.class, AttributeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PatternDao.class, PatternDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CollectionDao.class, CollectionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LatestTasksDao.class, LatestTasksDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LatestRoomsDao.class, LatestRoomsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(IssueExecutionDao.class, IssueExecutionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FileDao.class, FileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MapUuidToIdDao.class, MapUuidToIdDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @NonNull
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The schema declares no auto-migration specs, so an empty set is returned.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @NonNull
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations exist for this version-1 schema, so an empty list is returned.
    return Arrays.asList();
  }

  @Override
  public ObjectDao objectDao() {
    // Fast path: once set, the volatile field is returned without locking. The lock is taken only
    // while the DAO is still null.
    if (_objectDao != null) {
      return _objectDao;
    } else {
      // The lock is this database object, shared by all accessors. The second null check inside
      // stops two racing threads from each building a DAO, so each accessor creates at most one
      // instance per database.
      synchronized(this) {
        if(_objectDao == null) {
          // Passing `this` makes the DAO run its queries and transactions through this database's
          // helper and invalidation tracker.
          _objectDao = new ObjectDao_Impl(this);
        }
        return _objectDao;
      }
    }
  }

  @Override
  public AttributeDao attributeDao() {
    // Same lazy pattern. Every caller receives the same AttributeDao instance for the life of this
    // database object.
    if (_attributeDao != null) {
      return _attributeDao;
    } else {
      synchronized(this) {
        if(_attributeDao == null) {
          _attributeDao = new AttributeDao_Impl(this);
        }
        return _attributeDao;
      }
    }
  }

  @Override
  public PatternDao patternDao() {
    if (_patternDao != null) {
      return _patternDao;
    } else {
      synchronized(this) {
        if(_patternDao == null) {
          _patternDao = new PatternDao_Impl(this);
        }
        return _patternDao;
      }
    }
  }

  @Override
  public CollectionDao collectionDao() {
    if (_collectionDao != null) {
      return _collectionDao;
    } else {
      synchronized(this) {
        if(_collectionDao == null) {
          _collectionDao = new CollectionDao_Impl(this);
        }
        return _collectionDao;
      }
    }
  }

  // The accessor name differs from the field name (`latestTaskDao` versus `_latestTasksDao`), but
  // both refer to the single LatestTasksDao instance.
  @Override
  public LatestTasksDao latestTaskDao() {
    if (_latestTasksDao != null) {
      return _latestTasksDao;
    } else {
      synchronized(this) {
        if(_latestTasksDao == null) {
          _latestTasksDao = new LatestTasksDao_Impl(this);
        }
        return _latestTasksDao;
      }
    }
  }

  // Same lazy pattern, guarded by the shared lock on `this`.
  @Override
  public LatestRoomsDao latestRoomDao() {
    if (_latestRoomsDao != null) {
      return _latestRoomsDao;
    } else {
      synchronized(this) {
        if(_latestRoomsDao == null) {
          _latestRoomsDao = new LatestRoomsDao_Impl(this);
        }
        return _latestRoomsDao;
      }
    }
  }

  @Override
  public IssueExecutionDao issueExecutionDao() {
    if (_issueExecutionDao != null) {
      return _issueExecutionDao;
    } else {
      synchronized(this) {
        if(_issueExecutionDao == null) {
          _issueExecutionDao = new IssueExecutionDao_Impl(this);
        }
        return _issueExecutionDao;
      }
    }
  }

  // The FileDao works on file_entry, which has no foreign keys, so its rows are not removed by
  // object deletions.
  @Override
  public FileDao fileDao() {
    if (_fileDao != null) {
      return _fileDao;
    } else {
      synchronized(this) {
        if(_fileDao == null) {
          _fileDao = new FileDao_Impl(this);
        }
        return _fileDao;
      }
    }
  }

  // Last accessor. Like the others, it returns one instance built on first use and reused after
  // that.
  @Override
  public MapUuidToIdDao mapUuidToIdDao() {
    if (_mapUuidToIdDao != null) {
      return _mapUuidToIdDao;
    } else {
      synchronized(this) {
        if(_mapUuidToIdDao == null) {
          _mapUuidToIdDao = new MapUuidToIdDao_Impl(this);
        }
        return _mapUuidToIdDao;
      }
    }
  }
}
