/*
 * Seeds the database as a sync would leave it, signs in through the AppRule, then checks what the
 * main area shows and what the menu popup does. The seed links the user to permissions through
 * reference attributes. It links tasks to the user through collection items under the executors
 * attribute, and a room to a task under the rooms-for-survey attribute. It then records that room
 * and task as the user's latest under a PREO filter, so the home screen has a latest task to show.
 * The popup tests reach the popup through Robolectric's record of the latest popup window on the
 * application.
 */
package com.torvinix.presentation.ui.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.R as DataR
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.COMPLETED_OBJECT_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.IN_WORK_OBJECT_UUID
import com.torvinix.data.service.uuids.IO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PLANNED_DATE_OF_END_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PREO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOMS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.STATE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TASK_EXECUTORS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.YES_OIAE_AND_MODEL_OBJECT_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.LatestTasksDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.system.encrypt.PasswordEncrypt
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** The main area after sign-in: the home screen and logging out or exiting from the popup. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HomeTest {

    @get:Rule
    val app = AppRule()

    /**
     * Builds a type 8 reference attribute on obj pointing at id, with the target id placed both in
     * referencedObjectId and in the model ref. The target comes first here, unlike
     * IssueTabSteps.ref.
     */
    private fun ref(id: String, attr: String, obj: String) =
        AttributeInfoEntity(attributeId = attr, objectId = obj, name = "", type = 8, referencedObjectId = id,
            valueModelRef = ModelRef(id, "", null))

    /**
     * As a sync leaves them: a user with device password "pass12" and IO and PREO access; a
     * completed IO task and an overdue PREO task in work, both given to the user, the latter on
     * room 101, which the user last opened within it.
     */
    private fun seed() {
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        val objects = app.instance(ObjectDao::class.java)
        val collections = app.instance(CollectionDao::class.java)
        val latest = app.instance(LatestTasksDao::class.java)
        // The password is encrypted once, outside the background block, and only its stored form
        // goes into the attribute.
        val password = app.instance(PasswordEncrypt::class.java).encryptThisString("pass12")
        app.inBackground {
            objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID))
            // Password and both permissions sit on u1, each permission referring to the same yes
            // object.
            objects.insertAttributes(listOf(
                AttributeInfoEntity(attributeId = PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID, objectId = "u1", name = "", type = 2, valueString = password),
                ref(YES_OIAE_AND_MODEL_OBJECT_UUID, IO_PERMISSION_ATTRIBUTE_UUID, "u1"),
                ref(YES_OIAE_AND_MODEL_OBJECT_UUID, PREO_PERMISSION_ATTRIBUTE_UUID, "u1"),
            ))
            objects.insert(ObjectEntity(id = "r1", name = "Комната 101", entityId = ROOM_ENTITY_UUID))
            // This number is the source of the "№ 101" the home test expects beside the room.
            objects.insertAttribute(AttributeInfoEntity(attributeId = ROOM_NUMBER_ATTRIBUTE_UUID, objectId = "r1", name = "", type = 2, valueString = "101"))
            objects.insert(ObjectEntity(id = "t1", name = "Обследование корпуса 1", entityId = IO_TASK_ENTITY_UUID))
            objects.insert(ObjectEntity(id = "t2", name = "Осмотр корпуса 2", entityId = PREO_TASK_ENTITY_UUID))
            // t1 is completed, while t2 is in work with a planned end already past; that makes t2
            // the single overdue task.
            objects.insertAttributes(listOf(
                ref(COMPLETED_OBJECT_UUID, STATE_ATTRIBUTE_UUID, "t1"),
                ref(IN_WORK_OBJECT_UUID, STATE_ATTRIBUTE_UUID, "t2"),
                AttributeInfoEntity(attributeId = PLANNED_DATE_OF_END_ATTRIBUTE_UUID, objectId = "t2", name = "", type = 3, valueDate = "2020-01-01"),
                AttributeInfoEntity(attributeId = TASK_EXECUTORS_ATTRIBUTE_UUID, objectId = "t1", name = "", type = 9),
                AttributeInfoEntity(attributeId = TASK_EXECUTORS_ATTRIBUTE_UUID, objectId = "t2", name = "", type = 9),
                AttributeInfoEntity(attributeId = ROOMS_FOR_SURVEY_ATTRIBUTE_UUID, objectId = "t2", name = "", type = 9),
            ))
            // Each item is id, owning task, member, attribute: both tasks list u1 as executor, and
            // t2 lists r1 as a room for survey.
            collections.insertAll(listOf(
                CollectionItemEntity("c1", "t1", "u1", TASK_EXECUTORS_ATTRIBUTE_UUID),
                CollectionItemEntity("c2", "t2", "u1", TASK_EXECUTORS_ATTRIBUTE_UUID),
                CollectionItemEntity("c3", "t2", "r1", ROOMS_FOR_SURVEY_ATTRIBUTE_UUID),
            ))
            val preo = GlobalFilterType(DataR.string.preOSurvey, listOf(PREO_TASK_ENTITY_UUID), emptyList(), emptyList(), PREO_TASK_ENTITY_UUID)
            // Marks r1 with t2 as u1's latest under a filter limited to the PREO entity;
            // blockingAwait finishes the write inside the background block, before the app starts.
            latest.applyRoomWithTaskForUser("r1", "t2", "u1", preo).blockingAwait()
        }
    }

    private fun signIn() {
        seed()
        // Seeding must come first, since the sign-in list reads the users when the app starts.
        app.startAndSignIn("pass12")
    }

    @Test
    fun homeShowsTheStatisticsAndTheLatestTaskWithItsRoom() {
        signIn()
        // Two tasks are given to u1; one is completed (t1) and one is overdue (t2).
        app.waitUntil("the statistics") { app.view<TextView>(R.id.tasksTotal)?.text == "Всего задач: 2" }
        assertEquals("Выполнено: 1", app.view<TextView>(R.id.tasksCompleted)!!.text.toString())
        assertEquals("Просрочено: 1", app.view<TextView>(R.id.tasksOverdue)!!.text.toString())
        app.waitUntil("the latest task") { app.texts().contains("Осмотр корпуса 2") }
        app.idle()
        val texts = app.texts()
        // The assertion message carries all shown texts, so a failure reports what was on screen.
        assertTrue(texts.toString(), texts.containsAll(listOf("Предварительное обследование", "Комната 101", "№ 101")))
        assertTrue(texts.contains("Продолжите работу с последними задачами"))
    }

    @Test
    fun logoutFromThePopupReturnsToTheLocalSignIn() {
        signIn()
        app.view<View>(R.id.menuButton)!!.performClick()
        app.idle()
        // The popup is reached through the application's latest popup window, and the buttons are
        // looked up in its own content view.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        popup.contentView!!.findViewById<View>(R.id.textViewLogout)!!.performClick()
        // Logout returns to the list holding the one seeded user, and the main area's navigation
        // is gone.
        app.waitUntil("the local sign-in") { app.view<RecyclerView>(R.id.usersRecyclerView)?.adapter?.itemCount == 1 }
        assertEquals(null, app.view<View>(R.id.root_flow_bottom_navigation))
        assertTrue(app.texts().contains("Петров П.П."))
    }

    /** The popup's exit button closes the app, finishing its activity. */
    @Test
    fun exitFromThePopupFinishesTheApp() {
        signIn()
        app.view<View>(R.id.menuButton)!!.performClick()
        app.idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        popup.contentView!!.findViewById<View>(R.id.buttonExit)!!.performClick()
        app.idle()
        // Both the finishing activity and the closed popup are checked after a single idle.
        assertTrue(app.activity.isFinishing)
        assertFalse(popup.isShowing)
    }
}
