/*
 * Room data-access code for the attribute_info table, which writes, deletes, updates and reads
 * AttributeInfoEntity rows through one shared RoomDatabase. The constructor builds four reusable
 * statement holders once. Each write method runs one of them inside its own transaction. The two
 * queries return RxJava types that run their SQL only when subscribed. The file, model-reference
 * and model-reference-list fields are stored as strings and pass through the single Converters
 * instance on both the write and read paths, so the bind code, the cursor-reading code and the
 * column order must stay in step.
 */
package com.torvinix.data.storage.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.torvinix.data.models.MediaInfo;
import com.torvinix.data.models.searchModels.ModelRef;
import com.torvinix.data.storage.database.Converters;
import com.torvinix.data.storage.database.entity.AttributeInfoEntity;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every method here runs its work against __db. Write methods run synchronously on the caller's
 * thread. Read methods defer the query to subscription time.
 */
@SuppressWarnings("unchecked")
public final class AttributeDao_Impl implements AttributeDao {
  /**
   * Shared by all adapters and statements built in the constructor, so they all act on the same
   * database and transaction state.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT OR REPLACE statement used by insert and insertAll.
   */
  private final EntityInsertionAdapter<AttributeInfoEntity> __insertionAdapterOfAttributeInfoEntity;

  /**
   * Turns the structured value fields into strings for storage and back again when rows are read.
   */
  private final Converters __converters = new Converters();

  /**
   * Deletes one row matched by objectId and attributeId. Used only by delete(AttributeInfoEntity).
   */
  private final EntityDeletionOrUpdateAdapter<AttributeInfoEntity> __deletionAdapterOfAttributeInfoEntity;

  /**
   * Reusable compiled UPDATE statement. Callers must acquire it and release it afterwards so the
   * next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdatePassword;

  /**
   * Reusable compiled DELETE keyed by plain id arguments rather than an entity.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAttribute;

  public AttributeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttributeInfoEntity = new EntityInsertionAdapter<AttributeInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // Sixteen placeholders in column order. The bind method below fills index 1 to 16 in
        // exactly this order, so adding or reordering a column means changing both places
        // together. A row that conflicts with an existing key is replaced, not rejected.
        return "INSERT OR REPLACE INTO `attribute_info` (`attributeId`,`objectId`,`name`,`type`,`valueNumber`,`valueString`,`valueDate`,`valueTime`,`valueDateTime`,`valueText`,`valueFile`,`valueModelRef`,`valueListModelRef`,`referencedObjectId`,`localDataContent`,`updated`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttributeInfoEntity value) {
        // Every nullable getter is checked first so that a Java null is stored as SQL NULL. The
        // read path turns NULL back into null.
        if (value.getAttributeId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAttributeId());
        }
        if (value.getObjectId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getObjectId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        // type is a primitive int and is bound directly with no null branch.
        stmt.bindLong(4, value.getType());
        if (value.getValueNumber() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getValueNumber());
        }
        if (value.getValueString() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getValueString());
        }
        if (value.getValueDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getValueDate());
        }
        if (value.getValueTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getValueTime());
        }
        if (value.getValueDateTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getValueDateTime());
        }
        if (value.getValueText() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getValueText());
        }
        // The file value is stored as whatever string the converter produces. If the converter
        // returns null, column 11 gets NULL.
        final String _tmp = __converters.mediaInfoToString(value.getValueFile());
        if (_tmp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp);
        }
        // The single model reference and the list of references use separate converter methods.
        // Reading them back must use the matching FromString methods.
        final String _tmp_1 = __converters.modelRefToString(value.getValueModelRef());
        if (_tmp_1 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_1);
        }
        final String _tmp_2 = __converters.modelRefListToString(value.getValueListModelRef());
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_2);
        }
        if (value.getReferencedObjectId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getReferencedObjectId());
        }
        if (value.getLocalDataContent() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getLocalDataContent());
        }
        // The boolean is stored as 1 or 0. The read path treats any nonzero integer as true.
        final int _tmp_3 = value.getUpdated() ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
      }
    };
    this.__deletionAdapterOfAttributeInfoEntity = new EntityDeletionOrUpdateAdapter<AttributeInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the two id fields of the passed entity matter here, and every other field is
        // ignored. A null id binds NULL, and in SQL `= NULL` is never true, so nothing is deleted.
        return "DELETE FROM `attribute_info` WHERE `objectId` = ? AND `attributeId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttributeInfoEntity value) {
        // The order here is objectId then attributeId, which matches this query's placeholders. It
        // is the reverse of the insert statement's first two columns.
        if (value.getObjectId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getObjectId());
        }
        if (value.getAttributeId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAttributeId());
        }
      }
    };
    this.__preparedStmtOfUpdatePassword = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Besides the new value, the row's updated flag is forced to 1, whatever it was before.
        final String _query = "UPDATE attribute_info SET valueString = ?, updated = 1 WHERE attributeId = ? AND objectId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAttribute = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same WHERE clause as the entity-based delete adapter, but bound from plain strings.
        final String _query = "DELETE FROM attribute_info WHERE objectId = ? AND attributeId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AttributeInfoEntity element) {
    // Room checks that this blocking call is not made from inside a suspending transaction before
    // it starts its own.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Without setTransactionSuccessful, endTransaction in the finally block rolls back, so an
      // insert that throws leaves no partial change.
      __insertionAdapterOfAttributeInfoEntity.insert(element);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<AttributeInfoEntity> elements) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction. An exception on any element rolls back the
      // earlier ones. An empty list commits with nothing written.
      __insertionAdapterOfAttributeInfoEntity.insert(elements);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AttributeInfoEntity element) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of deleted rows, and that count is discarded here, so callers
      // cannot tell whether a row matched.
      __deletionAdapterOfAttributeInfoEntity.handle(element);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePassword(final String userId, final String newPass, final String attributeId) {
    __db.assertNotSuspendingTransaction();
    // The statement is released in the finally block below even if the update throws. Otherwise
    // later calls could not reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePassword.acquire();
    int _argIndex = 1;
    if (newPass == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newPass);
    }
    _argIndex = 2;
    if (attributeId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, attributeId);
    }
    _argIndex = 3;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    __db.beginTransaction();
    try {
      // The affected row count is ignored. An id pair that matches no row changes nothing and
      // raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePassword.release(_stmt);
    }
  }

  @Override
  public void deleteAttribute(final String objectId, final String attributeId) {
    __db.assertNotSuspendingTransaction();
    // The same acquire/bind/execute/release pattern as updatePassword, with objectId bound before
    // attributeId.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAttribute.acquire();
    int _argIndex = 1;
    if (objectId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, objectId);
    }
    _argIndex = 2;
    if (attributeId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, attributeId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAttribute.release(_stmt);
    }
  }

  @Override
  public Maybe<List<AttributeInfoEntity>> getAttributesOfReferenceType(final int from, final int to) {
    // Rows whose type column matches '8', one page at a time.
    final String _sql = "SELECT * FROM attribute_info WHERE type = '8' LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // `to` is bound to LIMIT and `from` to OFFSET. For example, from = 20 and to = 10 skips 20
    // rows and returns at most 10, so `to` acts as a page size rather than an end index.
    _statement.bindLong(_argIndex, to);
    _argIndex = 2;
    _statement.bindLong(_argIndex, from);
    // The query runs only on subscription. The returned list may be empty but is never null, so
    // the Maybe emits a list rather than completing empty.
    return Maybe.fromCallable(new Callable<List<AttributeInfoEntity>>() {
      @Override
      public List<AttributeInfoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so SELECT * column order does not matter. A column
          // missing from the table throws here when the query runs.
          final int _cursorIndexOfAttributeId = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeId");
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfValueNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "valueNumber");
          final int _cursorIndexOfValueString = CursorUtil.getColumnIndexOrThrow(_cursor, "valueString");
          final int _cursorIndexOfValueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "valueDate");
          final int _cursorIndexOfValueTime = CursorUtil.getColumnIndexOrThrow(_cursor, "valueTime");
          final int _cursorIndexOfValueDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "valueDateTime");
          final int _cursorIndexOfValueText = CursorUtil.getColumnIndexOrThrow(_cursor, "valueText");
          final int _cursorIndexOfValueFile = CursorUtil.getColumnIndexOrThrow(_cursor, "valueFile");
          final int _cursorIndexOfValueModelRef = CursorUtil.getColumnIndexOrThrow(_cursor, "valueModelRef");
          final int _cursorIndexOfValueListModelRef = CursorUtil.getColumnIndexOrThrow(_cursor, "valueListModelRef");
          final int _cursorIndexOfReferencedObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "referencedObjectId");
          final int _cursorIndexOfLocalDataContent = CursorUtil.getColumnIndexOrThrow(_cursor, "localDataContent");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          // The list is sized from the cursor's row count to avoid regrowth while rows are added.
          final List<AttributeInfoEntity> _result = new ArrayList<AttributeInfoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AttributeInfoEntity _item;
            final String _tmpAttributeId;
            if (_cursor.isNull(_cursorIndexOfAttributeId)) {
              _tmpAttributeId = null;
            } else {
              _tmpAttributeId = _cursor.getString(_cursorIndexOfAttributeId);
            }
            final String _tmpObjectId;
            if (_cursor.isNull(_cursorIndexOfObjectId)) {
              _tmpObjectId = null;
            } else {
              _tmpObjectId = _cursor.getString(_cursorIndexOfObjectId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpType;
            // type is read without a null check, matching its primitive binding on insert.
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final Double _tmpValueNumber;
            if (_cursor.isNull(_cursorIndexOfValueNumber)) {
              _tmpValueNumber = null;
            } else {
              _tmpValueNumber = _cursor.getDouble(_cursorIndexOfValueNumber);
            }
            final String _tmpValueString;
            if (_cursor.isNull(_cursorIndexOfValueString)) {
              _tmpValueString = null;
            } else {
              _tmpValueString = _cursor.getString(_cursorIndexOfValueString);
            }
            final String _tmpValueDate;
            if (_cursor.isNull(_cursorIndexOfValueDate)) {
              _tmpValueDate = null;
            } else {
              _tmpValueDate = _cursor.getString(_cursorIndexOfValueDate);
            }
            final String _tmpValueTime;
            if (_cursor.isNull(_cursorIndexOfValueTime)) {
              _tmpValueTime = null;
            } else {
              _tmpValueTime = _cursor.getString(_cursorIndexOfValueTime);
            }
            final String _tmpValueDateTime;
            if (_cursor.isNull(_cursorIndexOfValueDateTime)) {
              _tmpValueDateTime = null;
            } else {
              _tmpValueDateTime = _cursor.getString(_cursorIndexOfValueDateTime);
            }
            final String _tmpValueText;
            if (_cursor.isNull(_cursorIndexOfValueText)) {
              _tmpValueText = null;
            } else {
              _tmpValueText = _cursor.getString(_cursorIndexOfValueText);
            }
            // The raw string, possibly null, goes to the converter. Whatever mediaInfoFromString
            // does with null decides the entity's file value.
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfValueFile)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfValueFile);
            }
            final MediaInfo _tmpValueFile;
            _tmpValueFile = __converters.mediaInfoFromString(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfValueModelRef)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfValueModelRef);
            }
            final ModelRef _tmpValueModelRef;
            _tmpValueModelRef = __converters.modelRefFromString(_tmp_1);
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfValueListModelRef)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfValueListModelRef);
            }
            final List<ModelRef> _tmpValueListModelRef;
            _tmpValueListModelRef = __converters.modelRefListFromString(_tmp_2);
            final String _tmpReferencedObjectId;
            if (_cursor.isNull(_cursorIndexOfReferencedObjectId)) {
              _tmpReferencedObjectId = null;
            } else {
              _tmpReferencedObjectId = _cursor.getString(_cursorIndexOfReferencedObjectId);
            }
            final String _tmpLocalDataContent;
            if (_cursor.isNull(_cursorIndexOfLocalDataContent)) {
              _tmpLocalDataContent = null;
            } else {
              _tmpLocalDataContent = _cursor.getString(_cursorIndexOfLocalDataContent);
            }
            final boolean _tmpUpdated;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfUpdated);
            _tmpUpdated = _tmp_3 != 0;
            // Constructor arguments follow the same sixteen-column order as the insert statement.
            _item = new AttributeInfoEntity(_tmpAttributeId,_tmpObjectId,_tmpName,_tmpType,_tmpValueNumber,_tmpValueString,_tmpValueDate,_tmpValueTime,_tmpValueDateTime,_tmpValueText,_tmpValueFile,_tmpValueModelRef,_tmpValueListModelRef,_tmpReferencedObjectId,_tmpLocalDataContent,_tmpUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed in finally, so a converter that throws does not leak it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Observable<Integer> getAttributesCount() {
    // Counts the same rows that getAttributesOfReferenceType pages through.
    final String _sql = "SELECT COUNT(*) from attribute_info where type = '8'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Observable reruns the callable each time Room reports a change to attribute_info, so
    // subscribers receive a fresh count after every write in this DAO.
    return RxRoom.createObservable(__db, false, new String[]{"attribute_info"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields exactly one row, so the null branches are not reached for this
          // query.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Room reports no externally supplied converter classes for this DAO. The Converters instance is
   * created directly in the field above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
