/*
 * Checks the one-time copy of the app's database into the external files directory. A start with
 * the last sync marked as failed makes no copy. A start after a success makes a copy that is
 * byte-equal to the live database. A later start leaves the copy untouched although the database
 * has changed by then. The same DAO and preference object serve all three starts, so each start
 * reads the flag as the previous step set it.
 */
package com.torvinix.presentation.ui.sync

import android.database.sqlite.SQLiteDatabase
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.prefs.NetworkPrefsProvider
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.presentation.AppRule
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

/** Once a sync has succeeded, the app copies its database out at its next start, once. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DatabaseExportTest {

    @get:Rule
    val app = AppRule()

    @Test
    fun theDatabaseIsCopiedOutOnceAfterASuccessfulSync() {
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        val objects = app.instance(ObjectDao::class.java)
        // One user row is written before any start, so the copy has known content to read back at
        // the end.
        app.inBackground { objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID)) }
        val context = RuntimeEnvironment.getApplication()
        val export = File(context.getExternalFilesDir(null), "database.db")
        val prefs = app.instance(NetworkPrefsProvider::class.java)

        prefs.lastSyncSuccess = false
        app.start()
        assertFalse(export.exists())

        // As a successful sync leaves it.
        prefs.lastSyncSuccess = true
        app.start()
        assertTrue(export.exists())
        val copy = export.readBytes()
        // The copy is compared byte for byte with the live database file at the same moment, so it
        // must be a full copy of that file.
        assertArrayEquals(context.getDatabasePath("database").readBytes(), copy)

        // A second row and a third start follow. The copy keeps its earlier bytes, which shows the
        // export ran once and not at every start with the flag set.
        app.inBackground { objects.insert(ObjectEntity(id = "u2", name = "Иванов И.И.", entityId = EXECUTOR_ENTITY_UUID)) }
        app.start()
        assertArrayEquals(copy, export.readBytes())

        // The copy holds what the app had written when it was made, the pages still in the write-ahead log too.
        val names = SQLiteDatabase.openDatabase(export.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.rawQuery("SELECT name FROM objects", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        }
        // Only the first user is in the copy, because the second was written after the copy was
        // made.
        assertEquals(listOf("Петров П.П."), names)
    }
}
