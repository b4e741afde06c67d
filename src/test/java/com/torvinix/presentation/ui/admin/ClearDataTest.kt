/*
 * Tests the admin clear-data screen against a StandInServer that each test starts and stops. Each
 * test seeds the local database with the server's rooms and RO point, opens the screen through an
 * admin sign-in on the server, and types a code into the confirmation dialog. The screen shows how
 * many rooms hold unsynced changes, and that count is the code it accepts. With no changes, "0" is
 * refused and "000" clears. A clearing removes rooms and points, empties the server path, drops
 * local authorisation and writes a log entry.
 */
package com.torvinix.presentation.ui.admin

import android.view.View
import android.widget.TextView
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.storage.database.dao.LogsDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** Clearing the local data with its confirmation code. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ClearDataTest {

    @get:Rule
    val app = AppRule()
    private lateinit var server: StandInServer
    /**
     * A getter rather than a stored value, so the DAO comes from the current App's scope each time
     * it is used; the App loads lazily and Toothpick is reset after every test.
     */
    private val objects get() = app.instance(ObjectDao::class.java)

    @Before
    fun startServer() {
        server = StandInServer.start()
        app.useServer(server)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * The server's rooms and RO point as a sync leaves them; [changed] marks local edits not yet
     * uploaded: the name of room 102 and the room of the point in room 101.
     */
    private fun syncedRoomsAndPoint(changed: Boolean) {
        // The seeded rows copy the server store, so the counts asserted below follow what that
        // store holds.
        val rooms = server.store.objects.values.filter { it.entityId == ROOM_ENTITY_UUID }
        val point = server.store.objects.values.first { it.entityId == RO_POINT_ENTITY_UUID }
        // The point's room is read from its room attribute's JSON "Value" object, field "Id", and
        // becomes both the point's parent and its reference.
        val roomOfPoint = point.attributes.getValue(ROOM_ATTRIBUTE_UUID)["Value"].asJsonObject["Id"].asString
        // Room refuses the main thread, so the inserts run on a separate thread that this call
        // joins.
        app.inBackground {
            rooms.forEach { room ->
                objects.insert(ObjectEntity(id = room.id, name = room.name, entityId = ROOM_ENTITY_UUID))
                val name = room.attributes.getValue(ROOM_NAME_ATTRIBUTE_UUID)["Value"].asString
                // With changed set, only the room whose name starts with "102" gets an edited
                // name.
                objects.insertAttribute(AttributeInfoEntity(ROOM_NAME_ATTRIBUTE_UUID, room.id, "", 2, valueString = name,
                    updated = changed && room.name.startsWith("102")))
            }
            objects.insert(ObjectEntity(id = point.id, name = point.name, parentId = roomOfPoint, entityId = RO_POINT_ENTITY_UUID))
            // Type 8, as in ref(): a reference to the room; with changed set, the point's room is
            // an unsynced edit too.
            objects.insertAttribute(AttributeInfoEntity(ROOM_ATTRIBUTE_UUID, point.id, "", 8, referencedObjectId = roomOfPoint, updated = changed))
        }
    }

    private fun openClearData(): TextView {
        // The clear-data button first opens the admin sign-in, and the screen appears only after
        // the server sign-in succeeds.
        app.openAdminSignIn(R.id.buttonClearData)
        app.signInOnServer("admin", "admin123")
        app.waitUntil("the clear-data screen") { app.view<View>(R.id.textViewRoomCount) != null }
        app.idle()
        return app.view(R.id.textViewRoomCount)!!
    }

    /**
     * The delete button opens a dialog; ShadowDialog hands back the latest one, whose code field
     * and accept button are used.
     */
    private fun confirmWith(code: String) {
        app.view<View>(R.id.deleteButton)!!.performClick()
        app.idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.editTextConfirm)!!.text = code
        dialog.findViewById<View>(R.id.buttonAccept)!!.performClick()
        app.idle()
    }

    private fun roomsLeft() = app.query { objects.getObjectsByEntityId(ROOM_ENTITY_UUID).blockingGet() }.size

    @Test
    fun theRoomsWithChangesAreTheCodeThatClearsEverything() {
        syncedRoomsAndPoint(changed = true)
        val count = openClearData()
        // The server sign-in keeps no password in the settings file.
        assertFalse(app.activity.getSharedPreferences("networkPrefs", 0).all.values.contains("admin123"))
        // Room 102's edited name and the edited point in room 101 make two changed rooms, so "2"
        // is the count and the code.
        app.waitUntil("the rooms with changes counted") { count.text.toString() == "2" }

        confirmWith("2")

        // Clearing runs asynchronously, so this polls until the rooms and the server path are both
        // gone before asserting.
        app.waitUntil("the data cleared") { roomsLeft() == 0 && app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath.isEmpty() }
        assertEquals(0, roomsLeft())
        assertEquals(0, app.query { objects.getObjectsByEntityId(RO_POINT_ENTITY_UUID).blockingGet() }.size)
        assertEquals("", app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath)
        assertFalse(app.instance(AppPrefsProvider::class.java).getLocalAuthorisation())
        val logged = app.activity.getString(R.string.clear_data_log_title)
        // The log entry is matched by its operation title and the signed-in subject "admin".
        app.waitUntil("the clearing logged") { app.query { app.instance(LogsDao::class.java).getLogs().blockingGet() }.any { it.operation == logged && it.accessSubject == "admin" } }
    }

    @Test
    fun withoutChangesTheCodeIsThreeZerosAndAnyOtherIsRefused() {
        syncedRoomsAndPoint(changed = false)
        val count = openClearData()
        // With nothing edited, the count reads "0".
        app.waitUntil("no rooms with changes") { count.text.toString() == "0" }

        confirmWith("0")
        // The single "0" is refused with the wrong-code message, and all three synced rooms stay.
        app.waitForMessage(R.string.wrong_code)
        assertEquals(3, roomsLeft())

        // The endpoint screen that follows the clearing may put its own message over this one at once.
        val sent = mutableListOf<String>()
        // Subscribing before the confirmation catches the cleared message even if a later one
        // replaces it on screen.
        app.instance(SystemMessage::class.java).notifier.subscribe { sent += it.text }
        confirmWith("000")
        app.waitUntil("the clearing told") { app.activity.getString(R.string.clear_data_all_cleared) in sent }
        assertEquals(0, roomsLeft())
        assertTrue(app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath.isEmpty())
    }
}
