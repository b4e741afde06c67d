/*
 * Tests the journal screen. Two entries are written to LogsDao directly, the admin opens the
 * journal through the auth popup, and a date typed as eight digits into the masked field selects
 * the entries to delete. Deletion goes through the screen's button and the AlertDialog's positive
 * button, and it is checked three ways: in the database, in the list on screen and by its own
 * journal entry.
 */
package com.torvinix.presentation.ui.admin

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import android.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.storage.database.dao.LogsDao
import com.torvinix.data.storage.database.entity.LogDatabaseEntity
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** The operation journal: the logged operations, the date typed in the masked field, deleting the entries before it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LogJournalTest {

    @get:Rule
    val app = AppRule()
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer.start()
        app.useServer(server)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Every entry is logged as successful; only the date, operation and subject differ.
     */
    private fun logged(date: String, operation: String, subject: String) =
        LogDatabaseEntity(date = date, operation = operation, result = "Успешно", resultBool = true,
            accessSubject = subject, incorrectPassword = "", additionalData = "")

    /** Two operations logged in the spring of 2025, then the journal opened by the admin. */
    private fun openJournal(): LogsDao {
        val logs = app.instance(LogsDao::class.java)
        app.inBackground {
            logs.insert(logged("2025-03-01 10:15", "Вход пользователя в приложение", "Петров П.П."))
            logs.insert(logged("2025-05-20 16:40", "Синхронизация данных", "Иванов И.И."))
        }
        app.openAdminSignIn(R.id.textViewJournal)
        app.signInOnServer("admin", "admin123")
        // At least two rows, not exactly two, since the journal may also list entries the app
        // writes itself during the test.
        app.waitUntil("the journal's rows") { (app.view<RecyclerView>(R.id.logHistoryAdapter)?.adapter?.itemCount ?: 0) >= 2 }
        app.idle()
        return logs
    }

    private fun deleteBefore(date: String) {
        app.view<TextView>(R.id.dateText)!!.text = date
        app.idle()
        app.view<View>(R.id.deleteButton)!!.performClick()
        app.idle(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun entriesBeforeTheTypedDateAreDeletedAndTheDeletionLogged() {
        val logs = openJournal()
        app.waitForMessage(R.string.log_secure)
        assertTrue(app.texts().containsAll(listOf("Вход пользователя в приложение", "Синхронизация данных")))

        deleteBefore("01042025")
        // The masked field shows the eight typed digits as day, month and year separated by dots.
        assertEquals("01.04.2025", app.view<TextView>(R.id.dateText)!!.text.toString())

        val deleted = app.activity.getString(R.string.logJournalDeleted)
        app.waitUntil("the deletion logged") { app.query { logs.getLogs().blockingGet() }.any { it.operation == deleted && it.accessSubject == "admin" } }
        val left = app.query { logs.getLogs().blockingGet() }
        // The year-prefix filter keeps the two inserted entries apart from the ones the app wrote,
        // so only the earlier inserted entry is gone.
        assertEquals(listOf("2025-05-20 16:40"), left.map { it.date }.filter { it.startsWith("2025") })
        app.waitUntil("the list without the deleted entry") { "Вход пользователя в приложение" !in app.texts() }
        assertTrue("Синхронизация данных" in app.texts())

        // The journal reloaded on the main thread: it still answers the next deletion.
        deleteBefore("01012024")
        app.waitForMessage(app.activity.getString(R.string.empty_logs_to_delete, "01-01-2024"))
    }

    @Test
    fun aDateWithNothingBeforeItIsSaidAndAnImpossibleDateOffersNoDeletion() {
        val logs = openJournal()
        deleteBefore("01012024")
        app.waitForMessage(app.activity.getString(R.string.empty_logs_to_delete, "01-01-2024"))
        // Nothing was deleted: both inserted entries remain.
        assertEquals(2, app.query { logs.getLogs().blockingGet() }.count { it.date.startsWith("2025") })

        // A month of 13 is not a valid date, and the delete button is then not shown at all.
        app.view<TextView>(R.id.dateText)!!.text = "31132025"
        app.idle()
        assertEquals(null, app.view<View>(R.id.deleteButton))
    }
}
