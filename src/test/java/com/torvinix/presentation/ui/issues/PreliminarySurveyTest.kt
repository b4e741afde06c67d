/*
 * Robolectric UI tests of the issues tab opened with the PREO permission, the preliminary
 * surveyor's view. They cover completing and continuing the survey, deleting and returning issues,
 * and a remark's life in the remarks dialog. Each test seeds through IssueTabSteps and drives the
 * tab's buttons and dialogs. It then reads the stored PREO execution, the preliminary-survey
 * object, collection links and remarks through steps.load. Every change is polled with
 * app.waitUntil before the stored state is checked.
 */
package com.torvinix.presentation.ui.issues

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTION_PREO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.PRELIMINARY_SURVEY_ENTITY_UUID
import com.torvinix.data.service.uuids.PREO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.REMARKS_FOR_KIRO_ISSUES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.REMARK_ENTITY_UUID
import com.torvinix.data.service.uuids.REMARK_TEXT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOMS_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.CollectionDao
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog

/** The issues tab of a preliminary surveyor: issues deleted and returned, remarks, completing the survey. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PreliminarySurveyTest {

    @get:Rule
    val app = AppRule()

    private val steps = IssueTabSteps(app)

    /**
     * Expected button texts come from string resources, so the checks compare against what the app
     * renders.
     */
    private fun text(id: Int) = app.activity.getString(id)

    /**
     * Nullable while the tab is still being built, so callers compare its text through ?.
     */
    private fun completeButton() = app.view<TextView>(R.id.completeButton)

    /**
     * Returns the single PREO-issue execution. singleOrNull yields null both when none is stored
     * and when more than one is, so the callers' !! fails in either case.
     */
    private fun preoExecution() = steps.load { steps.objects.getObjectsWithAttributesByEntityId(EXECUTION_PREO_ISSUE_ENTITY_UUID).blockingGet() }.singleOrNull()

    /** "Complete" marks the room's preliminary survey completed with its survey data; "continue" reopens it. */
    @Test
    fun theSurveyIsCompletedAndContinued() {
        steps.openIssuesTab(PREO_PERMISSION_ATTRIBUTE_UUID) { issue("i1", "Трещина в стене") }
        steps.expectIssues("Трещина в стене")
        app.waitUntil("the complete button") { completeButton()?.text == text(R.string.complete_task_text) }
        // While the survey is open, each issue row shows its delete button.
        assertTrue(steps.row("Трещина в стене").findViewById<View>(R.id.deleteIssueButton)!!.isShown)

        // Complete switches the button to continue and sets the PREO execution's executor status
        // to completed. It also leaves exactly one preliminary-survey object stored.
        completeButton()!!.performClick()
        app.idle(200)
        app.waitUntil("the continue button") { completeButton()?.text == text(R.string.continue_survey_text) }
        assertEquals(COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID, preoExecution()!!.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId)
        assertEquals(1, steps.load { steps.objects.getObjectsWithAttributesByEntityId(PRELIMINARY_SURVEY_ENTITY_UUID).blockingGet() }.size)
        // Once the survey is completed the list is read only, so the row's delete button is
        // hidden.
        app.waitUntil("the list read only") { !steps.row("Трещина в стене").findViewById<View>(R.id.deleteIssueButton)!!.isShown }

        // Continue turns the button back to complete. The execution stays stored, only without an
        // executor status.
        completeButton()!!.performClick()
        app.idle(200)
        app.waitUntil("the complete button again") { completeButton()?.text == text(R.string.complete_task_text) }
        assertNull(preoExecution()!!.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId)
    }

    /** A deleted issue can be returned until the survey is saved; back with a deletion asks, then saves it and closes the tab. */
    @Test
    fun aDeletedIssueIsReturnedOrSavedWhenTheRoomCloses() {
        steps.openIssuesTab(PREO_PERMISSION_ATTRIBUTE_UUID) {
            issue("i1", "Трещина в стене")
            issue("i2", "Протечка")
        }
        steps.expectIssues("Протечка", "Трещина в стене")
        // A lambda, so each check looks the row and its return button up again instead of holding
        // an old view.
        val returnShown = { steps.row("Трещина в стене").findViewById<View>(R.id.returnIssueButton)!!.isShown }
        app.waitUntil("the delete button") { steps.row("Трещина в стене").findViewById<View>(R.id.deleteIssueButton)!!.isShown }
        // Delete only marks the issue, showing its return button; return clears the mark. Deleting
        // again leaves one deletion pending for the back press.
        steps.row("Трещина в стене").findViewById<View>(R.id.deleteIssueButton)!!.performClick()
        app.waitUntil("the issue marked deleted") { returnShown() }
        steps.row("Трещина в стене").findViewById<View>(R.id.returnIssueButton)!!.performClick()
        app.waitUntil("the issue returned") { !returnShown() }
        steps.row("Трещина в стене").findViewById<View>(R.id.deleteIssueButton)!!.performClick()
        app.waitUntil("the issue marked deleted again") { returnShown() }

        // With a deletion pending, back shows an alert whose message is
        // preo_close_dialog_description, read through the shadow of the latest alert dialog.
        app.activity.onBackPressed()
        app.idle()
        assertEquals(text(R.string.preo_close_dialog_description), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        steps.confirm()
        app.waitUntil("the issues tab closed") { app.view<View>(R.id.closeButtonRoom) == null }
        // After confirming, the tab closes. The deleted i1's room link is flagged deletedOnServer
        // while i2's is not, and the PREO execution is marked completed.
        val links = steps.load { app.instance(CollectionDao::class.java).getCollectionByObjectIdAndAttributeId("i1", ROOMS_ATTRIBUTE_UUID).blockingGet() }
        assertTrue(links.single().deletedOnServer)
        assertFalse(steps.load { app.instance(CollectionDao::class.java).getCollectionByObjectIdAndAttributeId("i2", ROOMS_ATTRIBUTE_UUID).blockingGet() }.single().deletedOnServer)
        assertEquals(COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID, preoExecution()!!.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId)
    }

    /**
     * All stored remark objects; the remarks test expects zero or one.
     */
    private fun remarks() = steps.load { steps.objects.getObjectsWithAttributesByEntityId(REMARK_ENTITY_UUID).blockingGet() }

    /**
     * Opens the remarks dialog from the tab's button. It returns the dialog only after
     * steps.remarksDialog finds it, so the !! is reached after that wait.
     */
    private fun openRemarks(): Dialog {
        app.view<View>(R.id.remarksButton)!!.performClick()
        app.idle()
        app.waitUntil("the remarks") { steps.remarksDialog() != null }
        return steps.remarksDialog()!!
    }

    /** Taps a button of the remarks dialog, past the 300 ms guard against double taps. */
    private fun Dialog.tap(id: Int) {
        // findViewById!! fails at once if [id] is not in the dialog's layout.
        findViewById<View>(id)!!.performClick()
        app.idle(400)
    }

    private fun Dialog.remarkText() = findViewById<EditText>(R.id.textRemarkEdit)!!

    /** A remark is added to the room's survey, edited and undone, saved again and deleted; the tab counts them. */
    @Test
    fun aRemarkIsAddedEditedUndoneAndDeleted() {
        steps.openIssuesTab(PREO_PERMISSION_ATTRIBUTE_UUID) { issue("i1", "Трещина в стене") }
        app.waitUntil("the remarks button") { app.view<View>(R.id.remarksButton) != null }
        var dialog = openRemarks()
        // New remark, text, save and confirm; the wait then expects exactly one stored remark.
        dialog.tap(R.id.newRemark)
        dialog.remarkText().setText("Нет доступа к щиту")
        app.idle()
        dialog.tap(R.id.saveButtonRemarks)
        steps.confirm()
        app.waitUntil("the remark saved") { remarks().size == 1 }
        val remark = remarks().single()
        assertEquals("Нет доступа к щиту", remark.attrById(REMARK_TEXT_ATTRIBUTE_UUID)?.valueText)
        // The survey's REMARKS_FOR_KIRO_ISSUES collection must hold exactly the new remark's id,
        // which links the remark to the room's survey.
        val survey = steps.load { steps.objects.getObjectsWithAttributesByEntityId(PRELIMINARY_SURVEY_ENTITY_UUID).blockingGet() }.single()
        assertEquals(listOf(remark.objectEntity.id), steps.load {
            app.instance(CollectionDao::class.java).getRefIds(survey.objectEntity.id, REMARKS_FOR_KIRO_ISSUES_ATTRIBUTE_UUID).blockingGet()
        })
        app.waitUntil("the close button") { dialog.findViewById<View>(R.id.closeButtonRemarks)!!.isShown }
        dialog.tap(R.id.closeButtonRemarks)
        // After the dialog closes, the tab's count reads 1.
        app.waitUntil("the count") { app.view<TextView>(R.id.remarkCount)?.text == "1" }

        dialog = openRemarks()
        // On reopening, the saved remark is chosen and its text loaded into the field.
        app.waitUntil("the remark chosen") { dialog.remarkText().text.toString() == "Нет доступа к щиту" }
        dialog.remarkText().setText("Щит заперт")
        app.idle()
        // Cancel with confirmation puts the saved text back in the field, discarding the unsaved
        // edit.
        dialog.tap(R.id.cancelButtonRemarks)
        steps.confirm()
        app.waitUntil("the text undone") { dialog.remarkText().text.toString() == "Нет доступа к щиту" }

        dialog.remarkText().setText("Щит заперт")
        app.idle()
        // Saving the same edit this time rewrites the stored remark's text.
        dialog.tap(R.id.saveButtonRemarks)
        steps.confirm()
        app.waitUntil("the edit saved") { remarks().single().attrById(REMARK_TEXT_ATTRIBUTE_UUID)?.valueText == "Щит заперт" }

        // Deleting removes the remark object. With no remarks left, the count view is gone rather
        // than showing 0.
        dialog.tap(R.id.deleteRemarkButton)
        steps.confirm()
        app.waitUntil("the remark deleted") { remarks().isEmpty() }
        dialog.tap(R.id.closeButtonRemarks)
        app.waitUntil("no count") { app.view<TextView>(R.id.remarkCount) == null }
    }
}
