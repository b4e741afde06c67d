/*
 * Checks the main area's lists by seeding rows through the DAOs, signing in and reading what the
 * screens draw. Every test goes through signInWith with one seed function, which runs after the
 * user rows in the same app.inBackground block, so all tests share the user u1 and differ only in
 * tasks, issues, devices or rooms. Filters are driven by setting spinner selections or the search
 * query. The expect helpers wait until the visible task names equal a given set, which ignores
 * their order and any other text on screen.
 */
package com.torvinix.presentation.ui.tasks

import android.widget.SearchView
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.R as DataR
import com.torvinix.data.service.uuids.BUILDING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.BUILDING_ENTITY_UUID
import com.torvinix.data.service.uuids.COMPLETED_OBJECT_UUID
import com.torvinix.data.service.uuids.CONTROL_MEASURING_DEVICE_ENTITY_UUID
import com.torvinix.data.service.uuids.EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.IN_WORK_OBJECT_UUID
import com.torvinix.data.service.uuids.ISSUE_PARENT_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUES_OF_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.KIRO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.OBJECT_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PLANNED_DATE_OF_END_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PREO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOMS_FOR_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.STATE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TASK_EXECUTORS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.YES_OIAE_AND_MODEL_OBJECT_UUID
import com.torvinix.data.models.Constraint
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.CollectionItemEntity
import com.torvinix.data.storage.database.entity.ModelToDatabase
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.domain.system.encrypt.PasswordEncrypt
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.presentation.ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The main area's lists after a sync: the tasks tab with its search and filters, the rooms tab by building. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TaskListTest {

    @get:Rule
    val app = AppRule()

    /**
     * Looked up on each access, so the seed functions reach the DAO of the running rule.
     */
    private val objects get() = app.instance(ObjectDao::class.java)

    /** A user with the device password "pass12" and the radiation survey admission, as a sync leaves him; then the sign-in. */
    private fun signInWith(seed: () -> Unit, permissions: List<String> = listOf(RO_PERMISSION_ATTRIBUTE_UUID)) {
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        val password = app.instance(PasswordEncrypt::class.java).encryptThisString("pass12")
        app.inBackground {
            objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID))
            objects.insertAttribute(
                AttributeInfoEntity(PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID, "u1", "", 2, valueString = password)
            )
            permissions.forEach { objects.insertAttribute(ref("u1", it, YES_OIAE_AND_MODEL_OBJECT_UUID, "Да")) }
            // seed runs after the user rows, so its tasks can name u1 as their executor.
            seed()
        }
        // The plain "pass12" here must match the string encrypted above.
        app.startAndSignIn("pass12")
    }

    private fun seedTasks() {
        val patterns = app.instance(PatternDao::class.java)
        patterns.insert(ModelToDatabase(KIRO_TASK_ENTITY_UUID, "Задание", 1, "", null))
        patterns.insert(ModelToDatabase(RO_TASK_ENTITY_UUID, "Радиационное обследование", 2, "", KIRO_TASK_ENTITY_UUID))
        patterns.insert(ModelToDatabase(ISSUE_PARENT_ENTITY_UUID, "Замечание", 1, "", null))
        // The equipment attribute of the issue type, here without constraints.
        patterns.insert(PatternAttributeDatabase(EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID, ISSUE_PARENT_ENTITY_UUID, 10, "Оборудование", emptyList()))
        listOf("t1" to "Обследование корпуса А", "t2" to "Замеры в подвале").forEach { (id, name) ->
            objects.insert(ObjectEntity(id = id, name = name, entityId = RO_TASK_ENTITY_UUID))
            objects.insertAttribute(ref(id, STATE_ATTRIBUTE_UUID, IN_WORK_OBJECT_UUID, "В работе"))
            objects.insertAttribute(AttributeInfoEntity(TASK_EXECUTORS_ATTRIBUTE_UUID, id, "", 10))
            // Each task's executor collection holds u1, the signed-in user, with item ids "t1-u1"
            // and "t2-u1".
            app.instance(CollectionDao::class.java).insert(CollectionItemEntity("$id-u1", id, "u1", TASK_EXECUTORS_ATTRIBUTE_UUID))
        }
    }

    @Test
    fun theTasksTabListsTheTasksAndItsSearchNarrowsThem() {
        signInWith(::seedTasks)
        app.tab(R.id.root_flow_bottom_navigation, R.id.tasksListFragment)
        val list = { app.view<RecyclerView>(R.id.tasksListRecycler)?.adapter?.itemCount }
        // Waits for the count of 2 before reading texts, then idles so the rows are drawn.
        app.waitUntil("the tasks") { list() == 2 }
        app.idle()
        assertTrue(app.texts().containsAll(listOf("Обследование корпуса А", "Замеры в подвале")))

        // The query is in capitals while the task name is in lower case, so narrowing to one item
        // shows the search ignores case; submit is false, so only the text change drives it.
        app.view<SearchView>(R.id.tasksListSearchView)!!.setQuery("ПОДВАЛ", false)
        // Lets the list react to the query before the wait for exactly one item.
        app.idle(1_000)
        app.waitUntil("the narrowed list") { list() == 1 }
        app.idle()
        assertTrue("Замеры в подвале" in app.texts())
        assertFalse("Обследование корпуса А" in app.texts())
    }

    /** The tasks of [seedTasks], the measuring devices d1, d2 as the issues' equipment, and issues of t1 (two, both with d1) and t2 (d2). */
    private fun seedEquipmentTasks() {
        seedTasks()
        val collections = app.instance(CollectionDao::class.java)
        // Writes a collection attribute row on objectId and one item per ref id, keyed
        // "$objectId-$refId", for example "i1-d1" or "t1-i2".
        fun collection(objectId: String, attributeId: String, refIds: List<String>) {
            objects.insertAttribute(AttributeInfoEntity(attributeId, objectId, "", 10))
            refIds.forEach { collections.insert(CollectionItemEntity("$objectId-$it", objectId, it, attributeId)) }
        }
        // Inserts the issue type's equipment attribute again, now with a constraint naming the
        // measuring-device type.
        app.instance(PatternDao::class.java).insert(PatternAttributeDatabase(EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID,
            ISSUE_PARENT_ENTITY_UUID, 10, "Оборудование", listOf(Constraint(1, CONTROL_MEASURING_DEVICE_ENTITY_UUID, null))))
        listOf("d1" to "Дозиметр", "d2" to "Радиометр").forEach { (id, name) ->
            objects.insert(ObjectEntity(id = id, name = name, entityId = CONTROL_MEASURING_DEVICE_ENTITY_UUID))
            // Each device also gets its name as a name attribute value.
            objects.insertAttribute(AttributeInfoEntity(OBJECT_NAME_ATTRIBUTE_UUID, id, "", 2, valueString = name))
        }
        // i1 and i2 both need d1 and i3 needs d2; t1 owns i1 and i2 and t2 owns i3, so d1 leads
        // only to t1 and d2 only to t2.
        listOf("i1" to "d1", "i2" to "d1", "i3" to "d2").forEach { (id, device) ->
            objects.insert(ObjectEntity(id = id, name = "Замечание $id", entityId = ISSUE_RO_ENTITY_UUID))
            collection(id, EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID, listOf(device))
        }
        collection("t1", ISSUES_OF_SURVEY_ATTRIBUTE_UUID, listOf("i1", "i2"))
        collection("t2", ISSUES_OF_SURVEY_ATTRIBUTE_UUID, listOf("i3"))
    }

    /** The equipment spinner lists the measuring devices and keeps the tasks whose issues need the chosen one. */
    @Test
    fun theEquipmentSpinnerNarrowsTheTaskList() {
        signInWith(::seedEquipmentTasks)
        app.tab(R.id.root_flow_bottom_navigation, R.id.tasksListFragment)
        val names = listOf("Обследование корпуса А", "Замеры в подвале")
        fun expect(vararg shown: String) =
            app.waitUntil("the list ${shown.toList()}") { app.texts().filter { it in names }.toSet() == shown.toSet() }
        expect(*names.toTypedArray())

        val spinner = app.view<Spinner>(R.id.spinnerFilterEquipmentList)!!
        val items = (0 until spinner.adapter.count).map { (spinner.adapter.getItem(it) as SpinnerItem).name }
        // Position 0 is the empty-equipment label, then the devices in capitals; the selections
        // below rely on this order.
        assertEquals(listOf(app.activity.getString(R.string.equipment_empty), "ДОЗИМЕТР", "РАДИОМЕТР"), items)
        // Дозиметр (d1) keeps t1 through i1 and i2, Радиометр (d2) keeps t2 through i3, and
        // position 0 brings both back.
        spinner.setSelection(1)
        expect("Обследование корпуса А")
        spinner.setSelection(2)
        expect("Замеры в подвале")
        spinner.setSelection(0)
        expect(*names.toTypedArray())
    }

    /**
     * An RO task and PREO tasks, each with one room left to survey unless said: in work, completed, overdue, given
     * to another user, and in work with no rooms (so at 100%).
     */
    private fun seedFilterTasks() {
        val patterns = app.instance(PatternDao::class.java)
        patterns.insert(ModelToDatabase(KIRO_TASK_ENTITY_UUID, "Задание", 1, "", null))
        patterns.insert(ModelToDatabase(RO_TASK_ENTITY_UUID, "Радиационное обследование", 2, "", KIRO_TASK_ENTITY_UUID))
        patterns.insert(ModelToDatabase(PREO_TASK_ENTITY_UUID, "Предварительное обследование", 2, "", KIRO_TASK_ENTITY_UUID))
        patterns.insert(ModelToDatabase(ISSUE_PARENT_ENTITY_UUID, "Замечание", 1, "", null))
        patterns.insert(PatternAttributeDatabase(EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID, ISSUE_PARENT_ENTITY_UUID, 10, "Оборудование", emptyList()))
        val collections = app.instance(CollectionDao::class.java)
        objects.insert(ObjectEntity(id = "u2", name = "Яковлев Я.Я.", entityId = EXECUTOR_ENTITY_UUID))
        objects.insert(ObjectEntity(id = "r1", name = "Склад", entityId = ROOM_ENTITY_UUID))
        // Every task gets a state ref, an executor collection with one member, and a rooms
        // collection that holds r1 unless room is false; end, when given, becomes the planned end
        // date.
        fun task(id: String, name: String, entity: String, state: String, executor: String = "u1", room: Boolean = true, end: String? = null) {
            objects.insert(ObjectEntity(id = id, name = name, entityId = entity))
            objects.insertAttribute(ref(id, STATE_ATTRIBUTE_UUID, state))
            objects.insertAttribute(AttributeInfoEntity(TASK_EXECUTORS_ATTRIBUTE_UUID, id, "", 10))
            collections.insert(CollectionItemEntity("$id-e", id, executor, TASK_EXECUTORS_ATTRIBUTE_UUID))
            objects.insertAttribute(AttributeInfoEntity(ROOMS_FOR_SURVEY_ATTRIBUTE_UUID, id, "", 10))
            if (room) collections.insert(CollectionItemEntity("$id-r", id, "r1", ROOMS_FOR_SURVEY_ATTRIBUTE_UUID))
            end?.let { objects.insertAttribute(AttributeInfoEntity(PLANNED_DATE_OF_END_ATTRIBUTE_UUID, id, "", 3, valueDate = it)) }
        }
        task("t0", "Замеры в подвале", RO_TASK_ENTITY_UUID, IN_WORK_OBJECT_UUID)
        task("t1", "Осмотр А", PREO_TASK_ENTITY_UUID, IN_WORK_OBJECT_UUID)
        task("t2", "Осмотр Б", PREO_TASK_ENTITY_UUID, COMPLETED_OBJECT_UUID)
        // A planned end already past makes t3 the overdue task.
        task("t3", "Осмотр В", PREO_TASK_ENTITY_UUID, IN_WORK_OBJECT_UUID, end = "2020-01-01")
        // t4 belongs to u2, so it appears only under the other-executors filter.
        task("t4", "Осмотр Г", PREO_TASK_ENTITY_UUID, IN_WORK_OBJECT_UUID, executor = "u2")
        // With no room left to survey, t5 counts as done although its state is in work, so it
        // shows under completed and drops out of not completed and in work.
        task("t5", "Осмотр Д", PREO_TASK_ENTITY_UUID, IN_WORK_OBJECT_UUID, room = false)
    }

    /** The survey-type spinner, then each status filter, narrows the list as the filter rules say. */
    @Test
    fun theSurveyTypeAndStatusFiltersNarrowTheTaskList() {
        // Both admissions are given so the survey-type spinner offers the PREO type as well as RO.
        signInWith(::seedFilterTasks, listOf(RO_PERMISSION_ATTRIBUTE_UUID, PREO_PERMISSION_ATTRIBUTE_UUID))
        app.tab(R.id.root_flow_bottom_navigation, R.id.tasksListFragment)
        val names = listOf("Замеры в подвале", "Осмотр А", "Осмотр Б", "Осмотр В", "Осмотр Г", "Осмотр Д")
        fun expect(vararg shown: String) =
            app.waitUntil("the list ${shown.toList()}") { app.texts().filter { it in names }.toSet() == shown.toSet() }
        // The RO admission comes first, so the RO tasks are shown at first.
        expect("Замеры в подвале")

        val types = app.view<Spinner>(R.id.spinnerSurveyType)!!
        val preo = app.activity.getString(DataR.string.preOSurvey)
        // The position is found by the PREO label rather than fixed. With PREO chosen, t1, t2, t3
        // and t5 show, and t4 stays hidden because it belongs to u2.
        types.setSelection((0 until types.adapter.count).first { (types.adapter.getItem(it) as SpinnerItem).name == preo })
        expect("Осмотр А", "Осмотр Б", "Осмотр В", "Осмотр Д")

        // Status spinner positions: 0 all, 1 completed, 2 not completed, 3 in work, 4 delays, 5 other executors
        // (in an order where each list differs from the one before).
        val statuses = app.view<Spinner>(R.id.spinnerFilterTasksList)!!
        // Positions 2 and 3 both give t1 and t3, so 4 (t3 alone) is set between them; otherwise
        // expect could match the old list before the new filter applied. Position 1 shows t2 and
        // t5, the latter because it has no rooms left.
        listOf(
            1 to listOf("Осмотр Б", "Осмотр Д"), 2 to listOf("Осмотр А", "Осмотр В"), 4 to listOf("Осмотр В"),
            3 to listOf("Осмотр А", "Осмотр В"), 5 to listOf("Осмотр Г")
        ).forEach { (position, shown) ->
            statuses.setSelection(position)
            // Each wait must see the new list before the next selection is made.
            expect(*shown.toTypedArray())
        }
    }

    private fun seedRooms() {
        // Only the building objects are written; rooms point at them by id.
        listOf("b1" to "Корпус 1", "b2" to "Корпус 2").forEach { (id, name) ->
            objects.insert(ObjectEntity(id = id, name = name, entityId = BUILDING_ENTITY_UUID))
        }
        // r1 sits in b2 but is inserted first, and r2 and r3 sit in b1, so the expected order
        // cannot come from insertion order; the index gives room numbers "100", "101" and "102".
        listOf(Triple("r1", "Склад", "b2"), Triple("r2", "Лаборатория", "b1"), Triple("r3", "Щитовая", "b1")).forEachIndexed { i, (id, name, building) ->
            objects.insert(ObjectEntity(id = id, name = name, entityId = ROOM_ENTITY_UUID))
            // The ref's shown text is the name that belongs to the referenced building.
            objects.insertAttribute(ref(id, BUILDING_ATTRIBUTE_UUID, building, if (building == "b1") "Корпус 1" else "Корпус 2"))
            objects.insertAttribute(AttributeInfoEntity(ROOM_NUMBER_ATTRIBUTE_UUID, id, "", 2, valueString = "10$i"))
        }
    }

    @Test
    fun theRoomsTabListsTheRoomsUnderTheirBuildings() {
        signInWith(::seedRooms)
        app.tab(R.id.root_flow_bottom_navigation, R.id.roomsListFragment)
        // Склад appearing is taken as the sign that the list is drawn.
        app.waitUntil("the rooms") { "Склад" in app.texts() }
        app.idle()

        // Building headers are the buildingName string formatted with the building's name.
        val building = { name: String -> app.activity.getString(R.string.buildingName, name) }
        val expected = listOf(building("Корпус 1"), "Лаборатория", "Щитовая", building("Корпус 2"), "Склад")
        // Filtering keeps the order of app.texts, so this checks both grouping and order: Корпус 1
        // with Лаборатория then Щитовая, then Корпус 2 with Склад.
        assertEquals(expected, app.texts().filter { it in expected })
    }
}
