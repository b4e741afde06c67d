/*
 * Robolectric UI tests of a room's issues tab opened with the RO permission. Each test seeds
 * issues and executions through IssueTabSteps.openIssuesTab. It then drives the list, the filter
 * spinners, the detail and the status radios through the AppRule's views. It checks both the texts
 * on screen and the objects stored in the database, read with steps.load and blocking RxJava gets.
 * Conditions are polled with app.waitUntil rather than assumed true right after a click. JUnit
 * makes a new instance per test, so every test gets its own rule and steps.
 */
package com.torvinix.presentation.ui.issues

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.torvinix.data.service.uuids.APPROVED_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.NOT_APPROVED_REWORK_OBJECT_UUID
import com.torvinix.data.service.uuids.NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_OBJECT_UUID
import com.torvinix.data.storage.database.dao.IssueExecutionDao
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** The room's issues tab for a radiation surveyor: the list with its filters, an issue's detail, status and execution. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class IssuesTest {

    @get:Rule
    val app = AppRule()

    /**
     * Built on the same rule, so the steps and this test see one activity and one database.
     */
    private val steps = IssueTabSteps(app)

    /**
     * Expected texts are taken from string resources through the activity, so they match what the
     * app itself renders.
     */
    private fun text(id: Int) = app.activity.getString(id)

    /** The room panel, the list beside the detail, and its close button, through back, when nothing is unsaved. */
    @Test
    fun theIssuesTabShowsTheRoomBesideItsIssuesAndCloses() {
        steps.openIssuesTab(RO_PERMISSION_ATTRIBUTE_UUID) { issue("i1", "Трещина в стене") }
        steps.expectIssues("Трещина в стене")
        // A snapshot of all shown texts; its toString() is the assertion message, so a failure
        // prints what was on screen.
        val texts = app.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf(
            "Склад", app.activity.getString(R.string.number_room_title, "101"), text(R.string.choose_issue_from_left_hint)
        )))
        // The no-issues text must be absent while an issue is listed.
        assertFalse(texts.toString(), text(R.string.room_has_no_issues) in texts)

        // With nothing unsaved, closing needs no confirmation; the test only waits for the room's
        // bottom navigation view to disappear.
        app.view<View>(R.id.closeButtonRoom)!!.performClick()
        app.idle(200)
        app.waitUntil("the room closed") { app.view<View>(R.id.room_description_flow_bottom_navigation) == null }
    }

    /** The list holds the room's issues of the user's survey, and choosing one shows its detail. */
    @Test
    fun theListShowsTheRoomsIssuesAndChoosingOneShowsItsDetail() {
        // Only i1 and i2 should appear: i3 is of the IO issue entity, and i4 is seeded in room r2,
        // not the opened room.
        steps.openIssuesTab(RO_PERMISSION_ATTRIBUTE_UUID) {
            issue("i1", "Трещина в стене", description = "Трещина 2 м у окна")
            issue("i2", "Протечка")
            issue("i3", "Электрощит", entity = ISSUE_IO_ENTITY_UUID)
            issue("i4", "Пятно на полу", room = "r2")
        }
        // The expected names are in alphabetical order, not seed order: i2 is listed before i1.
        steps.expectIssues("Протечка", "Трещина в стене")
        steps.choose("Трещина в стене")
        app.waitUntil("the detail") { "Трещина 2 м у окна" in app.texts() }
        // An issue with no execution shows the new-issue hint and leaves its start button enabled.
        assertTrue(app.texts().toString(), text(R.string.new_issue_chosen_hint) in app.texts())
        assertTrue(app.view<View>(R.id.startExecutingIssueButton)!!.isEnabled)
    }

    /** The status filter (all, in work, not completed, completed) by the executions in the room, and the equipment filter. */
    @Test
    fun theStatusAndEquipmentFiltersNarrowTheList() {
        // Seeded states: a has no execution, b is completed by its executor without approval, c is
        // completed and approved, and d is marked will-not-work and sent back for rework.
        steps.openIssuesTab(RO_PERMISSION_ATTRIBUTE_UUID) {
            issue("a", "Авария", equipment = listOf("d1"))
            issue("b", "Блок", equipment = listOf("d2"))
            issue("c", "Вентиляция")
            issue("d", "Дверь")
            execution("xb", "b", executor = COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID)
            execution("xc", "c", executor = COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID, approval = APPROVED_OBJECT_UUID)
            execution("xd", "d", executor = WILL_NOT_WORK_OBJECT_UUID, approval = NOT_APPROVED_REWORK_OBJECT_UUID)
        }
        steps.expectIssues("Авария", "Блок", "Вентиляция", "Дверь")
        val statuses = app.view<Spinner>(R.id.issueStatusSpinner)!!
        // Spinner positions 1 to 3 map to list index i. Traced: position 1 shows a, b and d;
        // position 2 shows a and d; position 3 shows only b. The approved c appears under none of
        // them.
        listOf(listOf("Авария", "Блок", "Дверь"), listOf("Авария", "Дверь"), listOf("Блок")).forEachIndexed { i, shown ->
            statuses.setSelection(i + 1)
            // idle lets the spinner's selection callback and the list refresh run before the names
            // are checked.
            app.idle()
            steps.expectIssues(*shown.toTypedArray())
        }
        // Position 0 shows all issues again, including the approved c.
        statuses.setSelection(0)
        app.idle()
        steps.expectIssues("Авария", "Блок", "Вентиляция", "Дверь")

        val equipment = app.view<Spinner>(R.id.spinnerFilterEquipmentList)!!
        // The equipment adapter is filled asynchronously, so its count of 3 is awaited first. The
        // entry is then found by its SpinnerItem name rather than by a fixed position.
        app.waitUntil("the equipment") { equipment.adapter.count == 3 }
        equipment.setSelection((0 until equipment.adapter.count).first { (equipment.adapter.getItem(it) as SpinnerItem).name == "ДОЗИМЕТР" })
        app.idle()
        // Only Авария remains: it is seeded with equipment d1, and Блок with d2.
        steps.expectIssues("Авария")
    }

    /**
     * All RO-issue executions whose room-issue attribute references [issue], read blocking inside
     * steps.load.
     */
    private fun executionsOf(issue: String) = steps.load {
        steps.objects.getObjectsOfTypeListReferencedTo(listOf(EXECUTION_RO_ISSUE_ENTITY_UUID), listOf(RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID), listOf(issue)).blockingGet()
    }

    /**
     * The IssueExecutionDao rows keyed by u1, the NOT_KIRO_AND_RAD situation object and room r1.
     * The start test expects one row while an execution runs and none once it ends.
     */
    private fun executionRows() = steps.load {
        app.instance(IssueExecutionDao::class.java).getIssueExecution("u1", NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID, "r1").blockingGet()
    }

    /**
     * The toolbar shows the running issue's name during an execution and app_name after it. The
     * start test waits on that change.
     */
    private fun title() = app.view<TextView>(R.id.toolbar_title)!!.text.toString()

    /** Starting an issue creates its measure (execution) in the room and names the room; completing it ends the execution. */
    @Test
    fun startingAnIssueCreatesItsExecutionAndCompletingItEndsIt() {
        steps.openIssuesTab(RO_PERMISSION_ATTRIBUTE_UUID) { issue("i1", "Трещина в стене", description = "Трещина 2 м у окна") }
        steps.expectIssues("Трещина в стене")
        steps.choose("Трещина в стене")
        app.waitUntil("the detail") { "Трещина 2 м у окна" in app.texts() }

        app.view<View>(R.id.startExecutingIssueButton)!!.performClick()
        app.waitUntil("the execution") { title() == "Трещина в стене" }
        // single() fails unless exactly one execution was created for i1.
        val execution = executionsOf("i1").single()
        assertEquals("r1", execution.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId)
        assertTrue(execution.objectEntity.created)
        // The one DAO row's completionId must be the new execution's id; this ties the running
        // execution to the room.
        assertEquals(listOf(execution.objectEntity.id), executionRows().map { it.completionId })
        app.waitUntil("the status radios") { app.view<View>(R.id.radioGroupIssue) != null }
        // While an execution runs, the start button stays disabled.
        assertFalse(app.view<View>(R.id.startExecutingIssueButton)!!.isEnabled)

        // Choosing done asks for confirmation. Afterwards the execution stays stored with the
        // completed executor status, and its DAO row is removed.
        app.view<RadioButton>(R.id.doneIssueRadioButton)!!.performClick()
        app.idle()
        steps.confirm()
        app.waitUntil("the execution ended") { title() == text(R.string.app_name) }
        val completed = executionsOf("i1").single()
        assertEquals(COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID, completed.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId)
        assertTrue(executionRows().isEmpty())
    }

    /** A status change rewrites the room's execution: "will not work" with its comment, then "new" clears the marks. */
    @Test
    fun aStatusChangeRewritesTheExecution() {
        steps.openIssuesTab(RO_PERMISSION_ATTRIBUTE_UUID) {
            issue("i1", "Трещина в стене")
            // This execution is completed by its executor but sent back for rework, so the done
            // radio is checked when the detail opens.
            execution("x1", "i1", executor = COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID, approval = NOT_APPROVED_REWORK_OBJECT_UUID)
        }
        steps.expectIssues("Трещина в стене")
        steps.choose("Трещина в стене")
        app.waitUntil("the status radios") { app.view<RadioButton>(R.id.doneIssueRadioButton)?.isChecked == true }
        // A lambda rather than a value, so each call rereads x1 from the database.
        val saved = { steps.load { steps.objects.getObjectWithAttributesById("x1").blockingGet() } }

        app.view<RadioButton>(R.id.forbidDoneRadioButton)!!.performClick()
        app.idle()
        // The will-not-work dialog is found among the showing dialogs by its comment field; if
        // several match, the last one is taken.
        val comment = { ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.findViewById<EditText>(R.id.dialogWillNotWorkCommentary) }.lastOrNull() }
        app.waitUntil("the comment dialog") { comment() != null }
        comment()!!.setText("Нет доступа")
        steps.confirm()
        app.waitUntil("the will-not-work mark") {
            saved().attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId == WILL_NOT_WORK_OBJECT_UUID
        }
        assertEquals("Нет доступа", saved().attrById(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID)?.valueText)
        // After the change, the completion-approval attribute holds no reference.
        assertNull(saved().attrById(CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID)?.referencedObjectId)
        app.waitUntil("the comment shown") { "Нет доступа" in app.texts() }

        // The not-status radio, once confirmed, clears both the executor mark and the
        // will-not-work comment.
        app.view<RadioButton>(R.id.notStatusRadioButton)!!.performClick()
        app.idle()
        steps.confirm()
        app.waitUntil("the marks cleared") { saved().attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId == null }
        assertNull(saved().attrById(WILL_NOT_WORK_COMMENTARY_ATTRIBUTE_UUID)?.valueText)
    }
}
