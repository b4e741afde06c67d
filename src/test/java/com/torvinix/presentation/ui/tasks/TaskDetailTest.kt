/*
 * Seeds the local database with one user, task type patterns, a building with two rooms and one
 * task in work assigned to that user, then signs in with the user's device password and opens the
 * task from the tasks tab. One test reads the information tab's labels and the value after each
 * label; the other reads the rooms tab's list. The server path is set, but these tests start no
 * server, and all data comes from the local inserts.
 */
package com.torvinix.presentation.ui.tasks

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.service.uuids.BUILDING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.BUILDING_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.IN_WORK_OBJECT_UUID
import com.torvinix.data.service.uuids.KIRO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOMS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.STATE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TASK_EXECUTORS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.YES_OIAE_AND_MODEL_OBJECT_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.entity.ModelToDatabase
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.domain.system.encrypt.PasswordEncrypt
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.presentation.ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** A task opened from the tasks tab: its information tab and its rooms tab. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TaskDetailTest {

    @get:Rule
    val app = AppRule()

    /**
     * A getter, so each access asks the rule for the DAO of the app it currently holds.
     */
    private val objects get() = app.instance(ObjectDao::class.java)

    /** User u1 ("pass12") with task t1 in work, which has rooms r1 and r2 in building b1; signs in and opens t1. */
    private fun openTask() {
        // A server path has to be set before the app starts, even though nothing here talks to a
        // server.
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        // The password is stored encrypted by the app's own PasswordEncrypt, so that signing in
        // with the plain "pass12" can match it.
        val password = app.instance(PasswordEncrypt::class.java).encryptThisString("pass12")
        app.inBackground {
            val collections = app.instance(CollectionDao::class.java)
            objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID))
            objects.insertAttribute(AttributeInfoEntity(PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID, "u1", "", 2, valueString = password))
            objects.insertAttribute(ref("u1", RO_PERMISSION_ATTRIBUTE_UUID, YES_OIAE_AND_MODEL_OBJECT_UUID, "Да"))
            val patterns = app.instance(PatternDao::class.java)
            // The RO task pattern has the KIRO task pattern as its parent. Its name "Радиационное
            // обследование" is one of the texts the information tab must show.
            patterns.insert(ModelToDatabase(KIRO_TASK_ENTITY_UUID, "Задание", 1, "", null))
            patterns.insert(ModelToDatabase(RO_TASK_ENTITY_UUID, "Радиационное обследование", 2, "", KIRO_TASK_ENTITY_UUID))
            objects.insert(ObjectEntity(id = "b1", name = "Корпус 1", entityId = BUILDING_ENTITY_UUID))
            // Both rooms reference building b1 through BUILDING_ATTRIBUTE_UUID.
            listOf("r1" to "Склад", "r2" to "Лаборатория").forEach { (id, name) ->
                objects.insert(ObjectEntity(id = id, name = name, entityId = ROOM_ENTITY_UUID))
                objects.insertAttribute(ref(id, BUILDING_ATTRIBUTE_UUID, "b1", "Корпус 1"))
            }
            objects.insert(ObjectEntity(id = "t1", name = "Обследование корпуса А", entityId = RO_TASK_ENTITY_UUID))
            objects.insertAttribute(ref("t1", STATE_ATTRIBUTE_UUID, IN_WORK_OBJECT_UUID, "В работе"))
            // Collection attributes are type 10 and hold no value of their own. The items in
            // CollectionDao link t1 to its executor u1 and to rooms r1 and r2.
            objects.insertAttribute(AttributeInfoEntity(TASK_EXECUTORS_ATTRIBUTE_UUID, "t1", "", 10))
            collections.insert(CollectionItemEntity("t1-u1", "t1", "u1", TASK_EXECUTORS_ATTRIBUTE_UUID))
            objects.insertAttribute(AttributeInfoEntity(ROOMS_FOR_SURVEY_ATTRIBUTE_UUID, "t1", "", 10))
            listOf("r1", "r2").forEach { collections.insert(CollectionItemEntity("t1-$it", "t1", it, ROOMS_FOR_SURVEY_ATTRIBUTE_UUID)) }
        }
        app.startAndSignIn("pass12")
        app.tab(R.id.root_flow_bottom_navigation, R.id.tasksListFragment)
        // Exactly one task must be listed, so row 0 is t1.
        app.waitUntil("the task") { app.view<RecyclerView>(R.id.tasksListRecycler)?.adapter?.itemCount == 1 }
        app.idle()
        // The row's goToTask view opens the details; clicking the row itself is not what the test
        // relies on.
        app.view<RecyclerView>(R.id.tasksListRecycler)!!.getChildAt(0)!!.findViewById<View>(R.id.goToTask)!!.performClick()
        app.idle()
        app.waitUntil("the task details") { app.view<View>(R.id.task_description_flow_bottom_navigation) != null }
    }

    @Test
    fun theInformationTabShowsTheTaskAttributes() {
        openTask()
        val label = { id: Int -> app.activity.getString(id) }
        // The test waits for the percent-completed label as a sign the attribute list has been
        // filled, then idles so that later rows are laid out too.
        app.waitUntil("the attributes") { label(R.string.taskAttributePercentCompleted) in app.texts() }
        app.idle()
        val texts = app.texts()
        // The failure message prints all texts found, so a missing label is easy to see.
        assertTrue(texts.toString(), texts.containsAll(listOf(
            "Обследование корпуса А", "Радиационное обследование",
            label(R.string.taskAttributeStartPlan), label(R.string.taskAttributeEndPlan), label(R.string.taskAttributePointsNumber)
        )))
        // Each value stands after its label: the task's two rooms, and no points.
        val rooms = listOf(R.string.taskAttributeRoomsNumberIO, R.string.taskAttributeRoomsNumberRO, R.string.taskAttributeRoomsNumber)
            .map(label).first { it in texts }
        // The rooms label has three variants, and the first one present is used. Its value is the
        // next text, "2" for r1 and r2.
        assertEquals("2", texts[texts.indexOf(rooms) + 1])
        // No points were inserted, so the count after its label is "0".
        assertEquals("0", texts[texts.indexOf(label(R.string.taskAttributePointsNumber)) + 1])

        // One tap on close goes back one step, to the tasks list.
        app.view<View>(R.id.closeButtonTaskInformation)!!.performClick()
        app.idle()
        // A single tap on close has to land on the tasks list, not on a screen further back.
        app.waitUntil("the tasks list") { app.view<RecyclerView>(R.id.tasksListRecycler) != null }
    }

    @Test
    fun theRoomsTabListsTheTaskRooms() {
        openTask()
        app.tab(R.id.task_description_flow_bottom_navigation, R.id.taskRoomsListFragment)
        // Both room names are waited for, since the rooms list loads asynchronously after the tab
        // switch.
        app.waitUntil("the rooms") { app.texts().containsAll(listOf("Склад", "Лаборатория")) }
        app.idle()
        // Checked again after idling, with all texts in the message, so a list that changes after
        // loading still fails here.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Склад", "Лаборатория")))
    }
}
