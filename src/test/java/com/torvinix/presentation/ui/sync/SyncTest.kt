/*
 * Runs the app under Robolectric against a StandInServer started for each test, whose ObjectStore
 * the tests seed before the app starts and read back after a sync to check what reached each side.
 * Most tests place this device's tablet in the store, point the connection settings at the
 * server's url, start the app and sign in on the server through SyncSteps, then sync. Between
 * syncs, local changes go straight into the Room DAOs, with the updated flag a later upload has to
 * carry. Every touch of the store is wrapped in synchronized(store), because the server serves the
 * app's requests while the test reads and writes the same objects. The server is stopped after
 * each test.
 */
package com.torvinix.presentation.ui.sync

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.COMPLETED_OBJECT_UUID
import com.torvinix.data.service.uuids.IN_WORK_OBJECT_UUID
import com.torvinix.data.service.uuids.ISSUES_OF_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOMS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOMS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.STATE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CANCELLED_BY_TIMEOUT_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_SYNC_OBJECT_UUID
import com.torvinix.data.service.uuids.DATE_TIME_OF_PENDING_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICES_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.DEVICES_JOURNAL_OBJECT_UUID
import com.torvinix.data.service.uuids.DEVICE_ID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.LAST_SYNC_RESULT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PENDING_OBJECT_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SUCCESS_SYNC_OBJECT_UUID
import com.torvinix.data.service.uuids.SYNC_RECORD_ENTITY_UUID
import com.torvinix.data.service.uuids.SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TASK_EXECUTORS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TABLET_ENTITY_UUID
import com.torvinix.data.service.uuids.UNSUCCESSFUL_OBJECT_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.service.uuids.PRELIMINARY_SURVEY_ENTITY_UUID
import com.torvinix.data.service.uuids.REMARK_ENTITY_UUID
import com.torvinix.data.service.uuids.REMARK_TEXT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.REMARKS_FOR_KIRO_ISSUES_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.server.ObjectStore
import com.torvinix.server.StandInServer
import io.reactivex.plugins.RxJavaPlugins
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Synchronization with the stand-in server started here, the registration of a tablet the
 * server doesn't know, and the rules the sync rests on: the pending queue, a failed upload.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SyncTest {

    @get:Rule
    val app = AppRule()

    /**
     * JUnit builds a new test instance for each test, so each test gets its own server and store
     * and sees none of another test's objects.
     */
    private val server = StandInServer.start()
    private val store = server.store
    /**
     * SyncSteps drives the sync dialog over the same AppRule, so its views and waits belong to the
     * app the rule started.
     */
    private val sync = SyncSteps(app)

    @After
    fun stopServer() = server.stop()

    /**
     * Builds an attribute in the JSON shape the store keeps: a numeric Type and a primitive Value.
     * The tests use type 2 for strings and type 5 for times formatted with
     * ObjectStore.TIME_FORMAT.
     */
    private fun attribute(type: Int, value: String) = JsonObject().apply {
        addProperty("Type", type)
        add("Value", JsonPrimitive(value))
    }

    /**
     * A reference attribute of Type 8 whose Value carries the target's Id and an empty Name;
     * store.referenced reads these ids back, as status() does.
     */
    private fun reference(id: String) = JsonObject().apply {
        addProperty("Type", 8)
        add("Value", JsonObject().apply { addProperty("Id", id); addProperty("Name", "") })
    }

    /** This device's tablet object under the devices folder, as a registration leaves it. */
    private fun registerTabletOnServer(name: String) = synchronized(store) {
        // Because the tablet carries DEVICE_ID under the devices folder, the app finds itself
        // known and goes straight to the sync. The registration test creates no such object and
        // gets the registration dialog instead.
        store.create(name, TABLET_ENTITY_UUID, DEVICES_FOLDER_OBJECT_UUID, JsonObject().apply {
            add(SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID, attribute(2, DEVICE_ID))
        })
    }

    /** Another tablet's sync record, waiting since [pendingSince], last touched [touched]. */
    private fun otherTabletsRecord(device: String, pendingSince: LocalDateTime, touched: LocalDateTime) = synchronized(store) {
        // The record starts as pending since pendingSince. Its modified time is overwritten after
        // create so the test controls the time the pending queue judges it by, rather than the
        // moment of creation.
        store.create("forvalidation", SYNC_RECORD_ENTITY_UUID, DEVICES_JOURNAL_OBJECT_UUID, JsonObject().apply {
            add(DEVICE_SYNC_STATUS_ATTRIBUTE_UUID, reference(PENDING_OBJECT_UUID))
            add(DEVICE_ID_ATTRIBUTE_UUID, attribute(2, device))
            add(DATE_TIME_OF_PENDING_STATUS_ATTRIBUTE_UUID, attribute(5, pendingSince.format(ObjectStore.TIME_FORMAT)))
        }).also { it.modified = touched.format(ObjectStore.TIME_FORMAT) }
    }

    private fun status(record: ObjectStore.StoredObject) = synchronized(store) {
        // single() fails the test if the status references no object or more than one.
        store.referenced(record, DEVICE_SYNC_STATUS_ATTRIBUTE_UUID).single()
    }

    private fun startAtTheStandIn() {
        // This has to be set before app.start(), so the app connects to this test's server and not
        // to a configured one.
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = server.url
        app.start()
        sync.openSyncSignIn()
        sync.signInOnServer(ADMIN, ADMIN_PASSWORD)
    }

    private fun localObjects(entityId: String): List<String> {
        val objects = app.instance(ObjectDao::class.java)
        var names = emptyList<String>()
        // The DAO is queried in the background, since Room refuses blocking queries on the main
        // thread. The result is assigned inside the lambda and read after inBackground returns.
        // Names are sorted so the comparison with serverObjects ignores order.
        app.inBackground { names = objects.getObjectsByEntityId(entityId).blockingGet().map { it.name }.sorted() }
        return names
    }

    private fun objects() = app.instance(ObjectDao::class.java)

    private fun serverObjects(entityId: String) = synchronized(store) {
        store.objects.values.filter { it.entityId == entityId }.map { it.name }.sorted()
    }

    /** The first sync loads users, tasks and rooms; the local sign-in lists the users and lets them in. */
    @Test
    fun aFirstSyncLoadsUsersTasksAndRoomsAndMarksTheTabletSynchronized() {
        // The tablet object is kept so its last sync result can be read once the sync ends.
        val tablet = registerTabletOnServer("Планшет 3")
        startAtTheStandIn()
        // The device turns while the prompt is up; its Sync button still starts the sync.
        app.recreate()

        // The rotation at recreate happens before the sync is started, so this checks that the
        // recreated dialog's Sync button still runs a full sync.
        assertEquals(app.activity.getString(R.string.syncEnded), sync.performSync())

        // For users, IO tasks and rooms, the local names must equal the server's names exactly, so
        // nothing is missing and nothing is doubled.
        for (entity in listOf(EXECUTOR_ENTITY_UUID, IO_TASK_ENTITY_UUID, ROOM_ENTITY_UUID)) {
            assertEquals(serverObjects(entity), localObjects(entity))
        }
        // The users list fills asynchronously, so the test waits for at least one row before
        // reading the texts.
        app.waitUntil("the local sign-in with the users") {
            (app.view<RecyclerView>(R.id.usersRecyclerView)?.adapter?.itemCount ?: 0) > 0
        }
        assertTrue(app.texts().containsAll(serverObjects(EXECUTOR_ENTITY_UUID)))
        assertEquals(SUCCESS_SYNC_OBJECT_UUID, synchronized(store) { store.referenced(tablet, LAST_SYNC_RESULT_ATTRIBUTE_UUID).single() })

        // The tasks given to a user, and the user's device password, came with the sync.
        val (petrov, given) = synchronized(store) {
            // The tasks given to the user are the server objects whose TASK_EXECUTORS attribute
            // references the user's id; the local query for that user must return the same names.
            val petrov = store.objects.values.single { it.name == "Петров П.П." }.id
            petrov to store.objects.values.filter { petrov in store.referenced(it, TASK_EXECUTORS_ATTRIBUTE_UUID) }.map { it.name }.sorted()
        }
        var local = emptyList<String>()
        app.inBackground { local = objects().getAllUserTasks(petrov).blockingGet().map { it.objectEntity.name }.sorted() }
        assertEquals(given, local)
        // Closing the dialog leads to the local sign-in. Picking the user's row and entering
        // "pass12" only opens the main area if that user's device password came with the sync.
        sync.dialogView<View>(R.id.closeButtonSync)!!.performClick()
        val users = app.view<RecyclerView>(R.id.usersRecyclerView)!!
        (0 until users.childCount).map { users.getChildAt(it) }.first { "Петров П.П." in app.texts(it) }.performClick()
        app.view<TextView>(R.id.loginPasswordEditText)!!.text = "pass12"
        app.view<TextView>(R.id.signInButton)!!.performClick()
        app.waitUntil("the main area") { app.view<View>(R.id.root_flow_bottom_navigation) != null }
    }

    /** A change made on the tablet after a sync reaches the server with the next one. */
    @Test
    fun aLocalChangeReachesTheServerOnTheNextSync() {
        registerTabletOnServer("Планшет 3")
        startAtTheStandIn()
        sync.performSync()
        // room is the live stored object, so the assertion after the second sync reads the value
        // the upload wrote into it.
        val room = synchronized(store) { store.objects.values.first { it.entityId == ROOM_ENTITY_UUID } }
        val objects = app.instance(ObjectDao::class.java)
        app.inBackground {
            // The flag updated = true marks the attribute as changed on the tablet, and the next
            // sync must upload it.
            objects.insertAttribute(AttributeInfoEntity(attributeId = ROOM_NAME_ATTRIBUTE_UUID, objectId = room.id, name = "",
                type = 2, valueString = "Лаборатория дозиметрии", updated = true))
        }

        // Before a second sync the dialog is closed and the server sign-in is repeated, the same
        // steps every later test takes.
        sync.dialogView<View>(R.id.closeButtonSync)!!.performClick()
        sync.openSyncSignIn()
        sync.signInOnServer(ADMIN, ADMIN_PASSWORD)

        assertEquals(app.activity.getString(R.string.syncEnded), sync.performSync())
        assertEquals("Лаборатория дозиметрии", synchronized(store) { room.attributes[ROOM_NAME_ATTRIBUTE_UUID]!!["Value"].asString })
    }

    /** A remark made on the tablet reaches the server once, in its survey's collection. */
    @Test
    fun aRemarkMadeOnTheTabletIsUploadedOnceInItsSurvey() {
        registerTabletOnServer("Планшет 3")
        startAtTheStandIn()
        sync.performSync()
        // The survey is created on the server only after the first sync, so the tablet gets it
        // from the local inserts below and not from a download.
        val survey = synchronized(store) { store.create("ПРЕО Склад", PRELIMINARY_SURVEY_ENTITY_UUID, null, null) }
        // The survey as a sync leaves it, the remark as saving it there leaves it (RemarkRepositoryImpl).
        app.inBackground {
            objects().insert(ObjectEntity(id = survey.id, name = survey.name, entityId = PRELIMINARY_SURVEY_ENTITY_UUID))
            // The remark exists only on the tablet: created = true, marked as a collection object,
            // and tied to the survey's remarks attribute by the collection item.
            objects().insert(ObjectEntity(id = "remark-1", entityId = REMARK_ENTITY_UUID, isCollectionObject = true, created = true))
            objects().insertAttribute(AttributeInfoEntity(REMARK_TEXT_ATTRIBUTE_UUID, "remark-1", "", 6, valueText = "Нет доступа к щиту", updated = true))
            objects().insertAttribute(AttributeInfoEntity(REMARKS_FOR_KIRO_ISSUES_ATTRIBUTE_UUID, survey.id, "", 9, updated = true))
            app.instance(CollectionDao::class.java).insert(CollectionItemEntity("item-1", survey.id, "remark-1", REMARKS_FOR_KIRO_ISSUES_ATTRIBUTE_UUID, true))
        }

        sync.dialogView<View>(R.id.closeButtonSync)!!.performClick()
        sync.openSyncSignIn()
        sync.signInOnServer(ADMIN, ADMIN_PASSWORD)
        assertEquals(app.activity.getString(R.string.syncEnded), sync.performSync())

        // Exactly one remark in the survey's collection, equal to the list of all remark objects
        // on the server: the upload put it in the survey and created it once.
        val inSurvey = synchronized(store) { survey.collections[REMARKS_FOR_KIRO_ISSUES_ATTRIBUTE_UUID] }
        assertEquals(1, inSurvey?.size)
        assertEquals(inSurvey, synchronized(store) { store.objects.values.filter { it.entityId == REMARK_ENTITY_UUID }.map { it.id } })
    }

    /**
     * A task state changed on the tablet is not uploaded as it is: the server's issue completions
     * decide it. Both tasks are completed on the tablet; the one whose issue has a room without an
     * accepted completion stays in work, the one without issues is completed.
     */
    @Test
    fun aCompletedTaskStateIsSolvedAgainstTheIssueCompletionsOnTheServer() {
        registerTabletOnServer("Планшет 3")
        // open is the first IO task, given an issue that covers the task's first survey room. free
        // is the first RO task, which gets no issues. Both lookups fail the test if the store
        // holds no such task.
        val (open, free) = synchronized(store) {
            val io = store.objects.values.first { it.entityId == IO_TASK_ENTITY_UUID }
            val room = store.referenced(io, ROOMS_FOR_SURVEY_ATTRIBUTE_UUID).first()
            val issue = store.create("Замечание 1", ISSUE_IO_ENTITY_UUID, null, JsonObject().apply {
                add(ROOMS_ATTRIBUTE_UUID, JsonObject().apply { addProperty("Type", 10); add("Value", JsonArray().apply { add(room) }) })
            })
            store.setAttribute(io, ISSUES_OF_SURVEY_ATTRIBUTE_UUID, JsonObject().apply {
                addProperty("Type", 10); add("Value", JsonArray().apply { add(issue.id) })
            })
            io to store.objects.values.first { it.entityId == RO_TASK_ENTITY_UUID }
        }
        startAtTheStandIn()
        sync.performSync()
        val objects = app.instance(ObjectDao::class.java)
        app.inBackground {
            for (task in listOf(open, free)) {
                // Both tasks are set to COMPLETED on the tablet as type 8 references with updated
                // = true, so the next sync uploads both state changes.
                objects.insertAttribute(AttributeInfoEntity(attributeId = STATE_ATTRIBUTE_UUID, objectId = task.id, name = "", type = 8,
                    valueModelRef = ModelRef(COMPLETED_OBJECT_UUID, "", emptyList()), referencedObjectId = COMPLETED_OBJECT_UUID, updated = true))
            }
        }

        sync.dialogView<View>(R.id.closeButtonSync)!!.performClick()
        sync.openSyncSignIn()
        sync.signInOnServer(ADMIN, ADMIN_PASSWORD)
        assertEquals(app.activity.getString(R.string.syncEnded), sync.performSync())

        // The server keeps open in work, because its issue's room has no accepted completion.
        // free, which has no issues, takes the uploaded COMPLETED state.
        assertEquals(IN_WORK_OBJECT_UUID, synchronized(store) { store.referenced(open, STATE_ATTRIBUTE_UUID).single() })
        assertEquals(COMPLETED_OBJECT_UUID, synchronized(store) { store.referenced(free, STATE_ATTRIBUTE_UUID).single() })
    }

    /** An unknown tablet is registered; a name another tablet has is refused. */
    @Test
    fun anUnknownTabletIsRegisteredUnderANameNoOtherTabletHas() {
        // The first tablet name already in the store is the name that must be refused; first()
        // fails the test if the store holds no tablet. No tablet is registered for this device
        // here, so Sync opens the registration dialog.
        val taken = serverObjects(TABLET_ENTITY_UUID).first()
        startAtTheStandIn()
        sync.pressSync()
        sync.waitUntil("the registration") { sync.dialogView<View>(R.id.registerButton) != null }

        val name = sync.dialogView<TextView>(R.id.tabletName)!!
        name.text = taken
        sync.dialogView<View>(R.id.registerButton)!!.performClick()
        app.idle(300)
        val refused = app.activity.getString(R.string.non_uniq_tablet_name_text)
        // The refusal shows as the error on the name's TextInputLayout, and the dialog stays open.
        sync.waitUntil("the name refused") { sync.dialogView<TextInputLayout>(R.id.textInputLayout)!!.error == refused }

        // The device turns; the dialog made anew still registers.
        app.recreate()
        // After recreate the dialog is built anew, so its views are looked up again rather than
        // reused from before the rotation.
        sync.dialogView<TextView>(R.id.tabletName)!!.text = "Планшет 7"
        sync.dialogView<View>(R.id.registerButton)!!.performClick()
        app.idle(300)
        // The registration runs on into the sync it began, so the test waits for that sync to end
        // rather than starting a new one.
        assertEquals(app.activity.getString(R.string.syncEnded), sync.awaitSyncEnd())
        // single() proves the registration made exactly one tablet with the new name.
        val tablet = synchronized(store) { store.objects.values.single { it.entityId == TABLET_ENTITY_UUID && it.name == "Планшет 7" } }
        // The new tablet carries this device's identifier and sits under the devices folder, as
        // registerTabletOnServer would leave it.
        assertEquals(DEVICE_ID, tablet.attributes[SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID]!!["Value"].asString)
        assertEquals(DEVICES_FOLDER_OBJECT_UUID, tablet.parentId)
    }

    /**
     * With the server out of reach, registering shows that there is no connection and keeps the
     * dialog open; the error reaches no subscriber without an error handler (on a device that ends
     * the app).
     */
    @Test
    fun aRegistrationWithoutTheServerShowsNoConnection() {
        startAtTheStandIn()
        sync.pressSync()
        sync.waitUntil("the registration") { sync.dialogView<View>(R.id.registerButton) != null }
        // The server is stopped only after the dialog is up, so only the registration request
        // itself meets the lost connection.
        server.stop()
        var unhandled: Throwable? = null
        // RxJava sends errors that no subscriber handles to this global handler; unhandled still
        // null at the end means the registration's subscriber dealt with the error.
        RxJavaPlugins.setErrorHandler { unhandled = it }

        sync.dialogView<TextView>(R.id.tabletName)!!.text = "Планшет 7"
        sync.dialogView<View>(R.id.registerButton)!!.performClick()
        app.idle(300)
        val noConnection = app.activity.getString(R.string.no_internet)
        sync.waitUntil("the error shown") { sync.dialogView<TextInputLayout>(R.id.textInputLayout)!!.error == noConnection }
        app.idle(300)
        // The register button still being found shows the dialog was not closed by the failure.
        assertNotNull(sync.dialogView<View>(R.id.registerButton))
        assertNull(unhandled)
    }

    /**
     * The pending queue counts the other tablets' records waiting since before this sync and
     * touched within the last minute; a stale one is not counted and is cancelled by timeout. The
     * sync goes on once the queue is empty.
     */
    @Test
    fun thePendingQueueCountsOnlyLiveRecordsAndTheSyncWaitsForThem() {
        registerTabletOnServer("Планшет 3")
        val now = LocalDateTime.now()
        // Touched ahead of the clock, so it stays live however long the start, sign-in and sync take.
        val live = otherTabletsRecord("a1b2c3d4e5f60718", now.minusSeconds(30), now.plusHours(1))
        // Pending for ten minutes and last touched five minutes ago, outside the last minute, so
        // the queue must not count it.
        val stale = otherTabletsRecord("0000000000000001", now.minusMinutes(10), now.minusMinutes(5))
        startAtTheStandIn()
        sync.pressSync()

        // The resource is formatted with placeholder arguments and cut at its first "(", leaving a
        // prefix that matches whatever arguments the dialog used. The ": 1" ending checks that
        // exactly one tablet, the live one, is counted.
        val waiting = app.activity.getString(R.string.waitStatusPending, "00:00", 1).substringBefore("(")
        sync.waitUntil("one tablet ahead") {
            sync.dialogText(R.id.pendingStatus)?.let { it.startsWith(waiting) && it.endsWith(": 1") } == true
        }
        // Setting the live record to completed and touching it empties the queue, which lets the
        // waiting sync go on.
        synchronized(store) { store.setAttribute(live, DEVICE_SYNC_STATUS_ATTRIBUTE_UUID, reference(COMPLETED_FOR_SYNC_OBJECT_UUID)); store.touch(live) }

        assertEquals(app.activity.getString(R.string.syncEnded), sync.awaitSyncEnd())
        // The stale record was not only skipped in the count but also marked as cancelled by
        // timeout.
        assertEquals(CANCELLED_BY_TIMEOUT_OBJECT_UUID, status(stale))
    }

    /**
     * An upload the server refuses marks the sync record as failed and needing an admin; every
     * later sync then stops before its upload.
     */
    @Test
    fun aFailedUploadBlocksTheNextSync() {
        val tablet = registerTabletOnServer("Планшет 3")
        // A room changed on the tablet that the server no longer has.
        val objects = app.instance(ObjectDao::class.java)
        app.inBackground {
            // A room the server does not have, changed on the tablet with updated = true, so the
            // upload sends a change the server refuses.
            objects.insert(ObjectEntity(id = "c0ffee00-0000-4000-8000-000000000001", name = "Комната 301", entityId = ROOM_ENTITY_UUID))
            objects.insertAttribute(AttributeInfoEntity(attributeId = ROOM_NAME_ATTRIBUTE_UUID, objectId = "c0ffee00-0000-4000-8000-000000000001",
                name = "", type = 2, valueString = "Архив", updated = true))
        }
        startAtTheStandIn()
        val prefs = app.instance(AppPrefsProvider::class.java)

        val failed = sync.performSync()
        // The failure message is formatted with the journal names kept in AppPrefsProvider, read
        // after the failed sync.
        assertEquals(app.activity.getString(R.string.upload_error_text, prefs.lastSyncJournalName, prefs.lastSyncAttributeJournalName), failed)
        // single() holds because this device's sync record is the only one in the store.
        val record = synchronized(store) { store.objects.values.single { it.entityId == SYNC_RECORD_ENTITY_UUID } }
        assertEquals(DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID, status(record))
        assertEquals(UNSUCCESSFUL_OBJECT_UUID, synchronized(store) { store.referenced(tablet, LAST_SYNC_RESULT_ATTRIBUTE_UUID).single() })

        sync.dialogView<View>(R.id.closeButtonSync)!!.performClick()
        // The local sign-in is cancelled before the next server sign-in, which needs the screen it
        // leaves behind.
        app.view<View>(R.id.cancelAuthView)!!.performClick()
        app.waitUntil("the local sign-in") { app.view<View>(R.id.singInView) == null }
        sync.openSyncSignIn()
        sync.signInOnServer(ADMIN, ADMIN_PASSWORD)
        // The second sync reports the blocking error from the earlier failure and does not try its
        // upload.
        assertEquals(
            app.activity.getString(R.string.other_sync_upload_error_text, prefs.lastSyncJournalName, prefs.lastSyncAttributeJournalName),
            sync.performSync()
        )
        // Still one sync record: the blocked sync added no new record.
        assertEquals(1, serverObjects(SYNC_RECORD_ENTITY_UUID).size)
    }

    companion object {
        /**
         * The registration test asserts the new tablet carries this identifier, so it has to match
         * the id the app reports for this device.
         */
        const val DEVICE_ID = "3f2a9c7d51e08b64"
        const val ADMIN = "admin"
        const val ADMIN_PASSWORD = "admin123"
    }
}
