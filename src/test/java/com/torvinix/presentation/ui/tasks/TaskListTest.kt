package com.torvinix.presentation.ui.tasks

import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.BUILDING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.BUILDING_ENTITY_UUID
import com.torvinix.data.service.uuids.EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.IN_WORK_OBJECT_UUID
import com.torvinix.data.service.uuids.ISSUE_PARENT_ENTITY_UUID
import com.torvinix.data.service.uuids.KIRO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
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
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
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
import org.robolectric.annotation.experimental.LazyApplication

/** The main area's lists after a sync: the tasks tab with its search (J16), the rooms tab by building (J19). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TaskListTest {

    @get:Rule
    val app = AppRule()

    private val objects get() = app.instance(ObjectDao::class.java)

    private fun ref(objectId: String, attributeId: String, refId: String, name: String = "") =
        AttributeInfoEntity(attributeId, objectId, "", 8, valueModelRef = ModelRef(refId, name, null), referencedObjectId = refId)

    /** A user with the device password "pass12" and the radiation survey admission, as a sync leaves him; then the sign-in. */
    private fun signInWith(seed: () -> Unit) {
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        val password = app.instance(PasswordEncrypt::class.java).encryptThisString("pass12")
        app.inBackground {
            objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID))
            objects.insertAttribute(
                AttributeInfoEntity(PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID, "u1", "", 2, valueString = password)
            )
            objects.insertAttribute(ref("u1", RO_PERMISSION_ATTRIBUTE_UUID, YES_OIAE_AND_MODEL_OBJECT_UUID, "Да"))
            seed()
        }
        app.startAndSignIn("pass12")
    }

    /** Taps the bottom-navigation tab of the root flow whose menu item is [itemId]. */
    private fun openTab(itemId: Int) {
        fun items(view: View): List<BottomNavigationItemView> = when (view) {
            is BottomNavigationItemView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { items(view.getChildAt(it)) }
            else -> emptyList()
        }
        items(app.view(R.id.root_flow_bottom_navigation)!!).first { it.itemData.itemId == itemId }.performClick()
        app.idle()
    }

    private fun seedTasks() {
        val patterns = app.instance(PatternDao::class.java)
        patterns.insert(ModelToDatabase(KIRO_TASK_ENTITY_UUID, "Задание", 1, "", null))
        patterns.insert(ModelToDatabase(RO_TASK_ENTITY_UUID, "Радиационное обследование", 2, "", KIRO_TASK_ENTITY_UUID))
        patterns.insert(ModelToDatabase(ISSUE_PARENT_ENTITY_UUID, "Замечание", 1, "", null))
        patterns.insert(PatternAttributeDatabase(EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID, ISSUE_PARENT_ENTITY_UUID, 10, "Оборудование", emptyList()))
        listOf("t1" to "Обследование корпуса А", "t2" to "Замеры в подвале").forEach { (id, name) ->
            objects.insert(ObjectEntity(id = id, name = name, entityId = RO_TASK_ENTITY_UUID))
            objects.insertAttribute(ref(id, STATE_ATTRIBUTE_UUID, IN_WORK_OBJECT_UUID, "В работе"))
            objects.insertAttribute(AttributeInfoEntity(TASK_EXECUTORS_ATTRIBUTE_UUID, id, "", 10))
            app.instance(CollectionDao::class.java).insert(CollectionItemEntity("$id-u1", id, "u1", TASK_EXECUTORS_ATTRIBUTE_UUID))
        }
    }

    @Test
    fun theTasksTabListsTheTasksAndItsSearchNarrowsThem() {
        signInWith(::seedTasks)
        openTab(R.id.tasksListFragment)
        val list = { app.view<RecyclerView>(R.id.tasksListRecycler)?.adapter?.itemCount }
        app.waitUntil("the tasks") { list() == 2 }
        app.idle()
        assertTrue(app.texts().containsAll(listOf("Обследование корпуса А", "Замеры в подвале")))

        app.view<SearchView>(R.id.tasksListSearchView)!!.setQuery("ПОДВАЛ", false)
        app.idle(1_000)
        app.waitUntil("the narrowed list") { list() == 1 }
        app.idle()
        assertTrue("Замеры в подвале" in app.texts())
        assertFalse("Обследование корпуса А" in app.texts())
    }

    private fun seedRooms() {
        listOf("b1" to "Корпус 1", "b2" to "Корпус 2").forEach { (id, name) ->
            objects.insert(ObjectEntity(id = id, name = name, entityId = BUILDING_ENTITY_UUID))
        }
        listOf(Triple("r1", "Склад", "b2"), Triple("r2", "Лаборатория", "b1"), Triple("r3", "Щитовая", "b1")).forEachIndexed { i, (id, name, building) ->
            objects.insert(ObjectEntity(id = id, name = name, entityId = ROOM_ENTITY_UUID))
            objects.insertAttribute(ref(id, BUILDING_ATTRIBUTE_UUID, building, if (building == "b1") "Корпус 1" else "Корпус 2"))
            objects.insertAttribute(AttributeInfoEntity(ROOM_NUMBER_ATTRIBUTE_UUID, id, "", 2, valueString = "10$i"))
        }
    }

    @Test
    fun theRoomsTabListsTheRoomsUnderTheirBuildings() {
        signInWith(::seedRooms)
        openTab(R.id.roomsListFragment)
        app.waitUntil("the rooms") { "Склад" in app.texts() }
        app.idle()

        val building = { name: String -> app.activity.getString(R.string.buildingName, name) }
        val expected = listOf(building("Корпус 1"), "Лаборатория", "Щитовая", building("Корпус 2"), "Склад")
        assertEquals(expected, app.texts().filter { it in expected })
    }
}
