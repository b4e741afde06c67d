/*
 * Checks how points created on the tablet are named and coded when the next sync uploads them. The
 * server first gets this device's tablet and one existing RO point numbered 3 in the first room. A
 * first sync loads the app's data. After that, local points are written straight into the DAO, in
 * the shape the point creation leaves them. A second sync uploads them. The server's store and
 * then the local database are compared against the expected name-to-code maps. The helpers build
 * reference attributes, whole local points and the map read back from the store.
 */
package com.torvinix.presentation.ui.sync

import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.ALPHA_OBJECT_UUID
import com.torvinix.data.service.uuids.CODE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICES_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.GAMMA_OBJECT_UUID
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.POINTS_RO_FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TABLET_ENTITY_UUID
import com.torvinix.data.service.uuids.TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.X_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.entity.stringValue
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.presentation.ui.sync.SyncTest.Companion.ADMIN
import com.torvinix.presentation.ui.sync.SyncTest.Companion.ADMIN_PASSWORD
import com.torvinix.presentation.ui.sync.SyncTest.Companion.DEVICE_ID
import com.torvinix.server.StandInServer
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Points made on the tablet get their code and name with the upload of the next sync.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PointCodesTest {

    @get:Rule
    val app = AppRule()

    private val server = StandInServer.start()
    private val store = server.store
    private val sync = SyncSteps(app)
    /**
     * A getter rather than a stored value, so the DAO is looked up through the rule on each use,
     * after the app has started.
     */
    private val objects get() = app.instance(ObjectDao::class.java)

    @After
    fun stopServer() = server.stop()

    /**
     * A reference attribute of type 8. Both the ModelRef and referencedObjectId name the target,
     * and updated = true marks the attribute as a local change to upload.
     */
    private fun ref(objectId: String, attributeId: String, target: String) = AttributeInfoEntity(attributeId, objectId, "", 8,
        valueModelRef = ModelRef(target, "", emptyList()), referencedObjectId = target, updated = true)

    /** A point as the point creation leaves it: created, its room, measure type and coordinates updated. */
    private fun point(id: String, entity: String, parent: String?, room: String, measure: String? = null) {
        // created = true marks the object as new on the tablet. Its name has no spaced dash, so
        // uploaded() never picks it up, and the server's numbered name replaces it.
        objects.insert(ObjectEntity(id = id, name = "РО-14.12.2026 10:00", parentId = parent, entityId = entity, created = true))
        // listOfNotNull drops the measure attribute when none is given, as for the IO point. Each
        // point still gets its room and one coordinate.
        objects.insertAttributes(listOfNotNull(
            ref(id, ROOM_ATTRIBUTE_UUID, room),
            measure?.let { ref(id, TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID, it) },
            AttributeInfoEntity(X_COORDINATE_OF_POINT_ATTRIBUTE_UUID, id, "", 1, valueNumber = 1000.0, updated = true),
        ))
    }

    /** What the server holds for the points uploaded in place of the local ones: name to code. */
    private fun uploaded(entity: String, parent: String?) = synchronized(store) {
        // Only names containing a spaced dash are kept, which is the numbered form. The value is
        // null for an object without a code attribute, such as the point that already existed on
        // the server.
        store.objects.values.filter { it.entityId == entity && it.parentId == parent && it.name.contains(" - ") }
            .associate { it.name to it.attributes[CODE_OF_POINT_ATTRIBUTE_UUID]?.get("Value")?.asString }
    }

    /**
     * RO points under a room are numbered on from the highest number among the room's RO points on
     * the server, one after another within a sync; an RO point without a parent is number 1; IO
     * points are numbered on among their parent's IO points; a point in a folder sent in the same
     * sync is its first. Codes carry the measure's short name, names the room's number.
     */
    @Test
    fun pointsMadeOnTheTabletAreNumberedOnFromTheServersPointsWithTheNextSync() {
        // The existing RO point "3 - Г - 101" is made before the app starts, so the new points in
        // that room must continue at 4.
        synchronized(store) {
            store.create("Планшет 3", TABLET_ENTITY_UUID, DEVICES_FOLDER_OBJECT_UUID, JsonObject().apply {
                add(SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID, JsonObject().apply { addProperty("Type", 2); add("Value", JsonPrimitive(DEVICE_ID)) })
            })
            store.create("3 - Г - 101", RO_POINT_ENTITY_UUID, ROOM_101, null)
        }
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = server.url
        app.start()
        sync.openSyncSignIn()
        sync.signInOnServer(ADMIN, ADMIN_PASSWORD)
        // Points are added only after the first sync has loaded the rooms, so only the second sync
        // uploads them.
        sync.performSync()
        // Five points are added: two in the first room, one without a parent, one IO point in the
        // second room and one in a new folder of the second room.
        app.inBackground {
            point("ro-a", RO_POINT_ENTITY_UUID, ROOM_101, ROOM_101, GAMMA_OBJECT_UUID)
            point("ro-b", RO_POINT_ENTITY_UUID, ROOM_101, ROOM_101, GAMMA_OBJECT_UUID)
            point("ro-free", RO_POINT_ENTITY_UUID, null, ROOM_102, ALPHA_OBJECT_UUID)
            point("io-a", IO_POINT_ENTITY_UUID, ROOM_102, ROOM_102)
            // The point creation files a point under a points folder it makes when the room has none.
            objects.insert(ObjectEntity(id = "folder", name = "Точки РО", parentId = ROOM_102, entityId = POINTS_RO_FOLDER_ENTITY_UUID, created = true))
            point("ro-c", RO_POINT_ENTITY_UUID, "folder", ROOM_102, GAMMA_OBJECT_UUID)
        }

        // The progress dialog is closed and the admin sign-in repeated, because each sync starts
        // from that sign-in.
        sync.dialogView<View>(R.id.closeButtonSync)!!.performClick()
        sync.openSyncSignIn()
        sync.signInOnServer(ADMIN, ADMIN_PASSWORD)
        // The server's request log serves as the failure message, so a failed sync shows what the
        // app sent.
        assertEquals(server.requests.joinToString("\n"), app.activity.getString(R.string.syncEnded), sync.performSync())

        // The existing point has no code. The two new points in the first room become 4 and 5 in
        // upload order, both with the measure's short name Г.
        val ro = mapOf("3 - Г - 101" to null, "4 - Г - 101" to "4 - Г", "5 - Г - 101" to "5 - Г")
        assertEquals(ro, uploaded(RO_POINT_ENTITY_UUID, ROOM_101))
        // The RO point without a parent is number 1 and carries the short name of its own measure,
        // А.
        assertEquals(mapOf("1 - А - 102" to "1 - А"), uploaded(RO_POINT_ENTITY_UUID, null))
        // No measure was given for the IO point, so its uploaded object has no code and maps to
        // null.
        assertEquals(mapOf("2 - ИО - 102" to null), uploaded(IO_POINT_ENTITY_UUID, ROOM_102))
        // The folder has a server id only after the upload; it is found as the second room's
        // single child of the folder entity, and its point is number 1.
        val folder = synchronized(store) { store.children(ROOM_102).single { it.entityId == POINTS_RO_FOLDER_ENTITY_UUID } }
        assertEquals(mapOf("1 - Г - 102" to "1 - Г"), uploaded(RO_POINT_ENTITY_UUID, folder.id))
        // The local points now go by the server's ids, with the same names and codes.
        val local = mutableMapOf<String, String?>()
        app.inBackground {
            // The two new first-room points are found on the server by name and read locally by
            // those server ids. The map fills only if the local rows now carry the server's ids.
            for (id in synchronized(store) { store.objects.values.filter { it.name in ro.keys - "3 - Г - 101" }.map { it.id } }) {
                val point = objects.getObjectWithAttributesById(id).blockingGet()
                local[point.objectEntity.name] = point.attrById(CODE_OF_POINT_ATTRIBUTE_UUID).stringValue()
            }
        }
        assertEquals(ro - "3 - Г - 101", local)
    }

    /**
     * Room ids used both as the points' parents and as the targets of their room attributes.
     */
    private companion object {
        const val ROOM_101 = "6a3f9e10-7c2b-4d5e-9f8a-0b1c2d3e4f01"
        const val ROOM_102 = "6a3f9e10-7c2b-4d5e-9f8a-0b1c2d3e4f02"
    }
}
