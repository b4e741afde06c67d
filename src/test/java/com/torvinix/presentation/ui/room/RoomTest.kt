/*
 * Drives the room screen end to end under Robolectric. Each test seeds the database as a sync
 * would, signs in, opens room r1 from the rooms tab and then works the screen through its views,
 * dialogs and fragments. All helpers share one AppRule, and openRoom must run first, because it
 * fills the database before the app starts and returns with the information tab showing. Results
 * are checked both on screen and by reading the DAOs back through load, which runs each query off
 * the main thread. Dialogs are answered with confirm, and IO cards are set up by seedCard, passed
 * to openRoom, then reached through chooseCard.
 */
package com.torvinix.presentation.ui.room

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.models.Constraint
import com.torvinix.data.service.room.NotSavedChangesHolder
import com.torvinix.data.service.uuids.BUILDING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.BUILDING_ENTITY_UUID
import com.torvinix.data.service.uuids.CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COLLECTIONS_OF_OBJECTS_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COMMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTION_PREO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_DATA_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PHOTO_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PHOTO_ENTITY_UUID
import com.torvinix.data.service.uuids.PRELIMINARY_SURVEY_ENTITY_UUID
import com.torvinix.data.service.uuids.RESULT_FORMAT_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOMS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SQUARE_ATTRIBUTE_UUID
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
import com.torvinix.domain.timeFromSeconds
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.presentation.ref
import com.torvinix.presentation.ui.base.TakePhotoDialogFragment
import com.torvinix.presentation.ui.rooms.detail.RoomDetailFlowFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The room: its shell, information, photos and IO cards, opened from the rooms tab. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RoomTest {

    @get:Rule
    val app = AppRule()

    /**
     * Declared with a getter, so every access asks the rule for the DAO again instead of the test
     * keeping one instance.
     */
    private val objects get() = app.instance(ObjectDao::class.java)

    /**
     * As a sync leaves them: user u1 ("pass12", IO survey access), room r1 "Склад" № 101 of 12.5 m²
     * in building b1, and [seed]; then sign-in, the rooms tab, and a tap on the room.
     */
    private fun openRoom(seed: () -> Unit = {}) {
        // Set before the app is started, so the app already finds a server path when it launches.
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        // The stored password is what the app's own encryptThisString gives for "pass12", while
        // the sign-in below enters the plain "pass12".
        val password = app.instance(PasswordEncrypt::class.java).encryptThisString("pass12")
        // All inserts run inside inBackground, off the main thread; seed runs last in the same
        // block, so it can refer to u1, b1 and r1.
        app.inBackground {
            objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID))
            objects.insertAttribute(AttributeInfoEntity(PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID, "u1", "", 2, valueString = password))
            objects.insertAttribute(ref("u1", IO_PERMISSION_ATTRIBUTE_UUID, YES_OIAE_AND_MODEL_OBJECT_UUID, "Да"))
            objects.insert(ObjectEntity(id = "b1", name = "Корпус 1", entityId = BUILDING_ENTITY_UUID))
            objects.insert(ObjectEntity(id = "r1", name = "Склад", entityId = ROOM_ENTITY_UUID))
            objects.insertAttribute(ref("r1", BUILDING_ATTRIBUTE_UUID, "b1", "Корпус 1"))
            objects.insertAttribute(AttributeInfoEntity(ROOM_NUMBER_ATTRIBUTE_UUID, "r1", "", 2, valueString = "101"))
            objects.insertAttribute(AttributeInfoEntity(ROOM_SQUARE_ATTRIBUTE_UUID, "r1", "", 1, valueNumber = 12.5))
            seed()
        }
        // Sign-in comes only after the seed block, so the rooms list loads from a database that
        // already holds r1.
        app.startAndSignIn("pass12")
        app.tab(R.id.root_flow_bottom_navigation, R.id.roomsListFragment)
        // Waiting for the room's button and then idling lets pending main-thread work settle
        // before the click.
        app.waitUntil("the room") { app.view<View>(R.id.detailRoomButton) != null }
        app.idle()
        app.view<View>(R.id.detailRoomButton)!!.performClick()
        // Two waits: first the room's bottom navigation must show, then the information tab's
        // panel, which the tests read at once.
        app.waitUntil("the room screen") { app.view<View>(R.id.room_description_flow_bottom_navigation) != null }
        app.waitUntil("the room information") { app.view<View>(R.id.roomInfoPanel) != null }
        app.idle()
    }

    /** Presses the positive button of the dialog shown last. */
    private fun confirm() {
        // The latest dialog may be a framework AlertDialog or an AppCompat one, and each has its
        // own getButton, so both are matched; anything else fails the test with the dialog named
        // in the message.
        val dialog = ShadowDialog.getLatestDialog()
        when (dialog) {
            is android.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            else -> error("no alert dialog: $dialog")
        }.performClick()
        // Idles after the click so the dialog's listener, and whatever it starts, has run before
        // the caller checks results.
        app.idle()
    }

    /**
     * Searches three levels of fragments (the activity's, their children and their grandchildren)
     * for the room's flow fragment; first() throws if none is found, for example before openRoom.
     */
    private fun roomFlow() = app.activity.supportFragmentManager.fragments
        .flatMap { listOf(it) + it.childFragmentManager.fragments.flatMap { c -> listOf(c) + c.childFragmentManager.fragments } }
        .filterIsInstance<RoomDetailFlowFragment>().first()

    /**
     * The result is read right after inBackground returns, so the block must have run by then; a
     * query that yields null fails on the !!.
     */
    private fun <T> load(query: () -> T): T {
        var result: T? = null
        app.inBackground { result = query() }
        return result!!
    }

    @Test
    fun theRoomShowsTheAppNameItsTimerAndSwitchesTabs() {
        // Taken before openRoom, so the elapsed time below can only overcount how long the room
        // has been open.
        val begun = System.currentTimeMillis()
        openRoom()
        assertEquals(app.activity.getString(R.string.app_name), app.view<TextView>(R.id.toolbar_title)!!.text.toString())
        app.idle(1_000)
        // The seconds on the wall clock since the room opened: no more than since the test began.
        val timer = app.view<TextView>(R.id.toolbar_timer_tv)!!.text.toString()
        // Every whole number of seconds from 0 to the elapsed time is formatted with
        // timeFromSeconds, and the timer text must be one of them; for example, 3.4 s since begun
        // allows the forms of 0, 1, 2 and 3 seconds.
        assertTrue(timer, timer in (0..(System.currentTimeMillis() - begun) / 1000).map { it.timeFromSeconds() })

        // The room's nav host is found among the flow fragment's children, so the tab switch can
        // be checked on its NavController and not only on screen.
        val nav = roomFlow().let { it.childFragmentManager.findFragmentById(R.id.roomDescriptionNavHostFragment)!! }
        app.tab(R.id.room_description_flow_bottom_navigation, R.id.roomIssueFlowFragment)
        assertEquals(R.id.roomIssueFlowFragment, androidx.navigation.fragment.NavHostFragment.findNavController(nav).currentDestination!!.id)
        // Switching back must bring the information panel up again, not just change the selected
        // tab.
        app.tab(R.id.room_description_flow_bottom_navigation, R.id.roomInformationFlowFragment)
        app.waitUntil("the information tab again") { app.view<View>(R.id.roomInfoPanel) != null }
    }

    @Test
    fun theInformationTabShowsTheRoomAttributes() {
        openRoom()
        // Waits for the building's name, because the attributes appear after the screen itself
        // opens.
        app.waitUntil("the attributes") { "Корпус 1" in app.texts() }
        app.idle()
        val texts = app.texts()
        val label = { id: Int -> app.activity.getString(id) }
        // "12,5" is the seeded square 12.5 as the screen writes it, with a comma; the labels are
        // read from the app's strings, so the check follows its resources.
        assertTrue(texts.toString(), texts.containsAll(listOf(
            "Склад", label(R.string.roomAttributeBuilding), label(R.string.roomAttributeSquare), "12,5"
        )))
    }

    /** Closing with unsaved changes saves the preliminary survey: the completed execution, the survey data and the issue's room link. */
    @Test
    fun closingWithUnsavedChangesCompletesThePreliminarySurvey() {
        // Issue i1 is tied to r1 in two ways: by a ROOMS attribute on the issue and by the
        // collection row i1-r1, whose flag is checked after closing.
        openRoom {
            objects.insert(ObjectEntity(id = "i1", name = "Замечание 1", entityId = "issue"))
            objects.insertAttribute(AttributeInfoEntity(ROOMS_ATTRIBUTE_UUID, "i1", "", 10))
            app.instance(CollectionDao::class.java).insert(CollectionItemEntity("i1-r1", "i1", "r1", ROOMS_ATTRIBUTE_UUID))
        }
        // The issues tab holds a deletion of the room's issue, not yet saved.
        app.activity.runOnUiThread { roomFlow().scope.getInstance(NotSavedChangesHolder::class.java).deleteIssue("i1") }
        app.idle()
        app.view<View>(R.id.closeButtonRoomInformation)!!.performClick()
        // A short idle lets the close dialog show before confirm looks for the latest dialog.
        app.idle(200)
        confirm()
        // The room's bottom navigation disappearing marks the screen as closed; the reads below
        // rely on the save being finished by then.
        app.waitUntil("the rooms list") { app.view<View>(R.id.room_description_flow_bottom_navigation) == null }

        // Exactly one execution must exist, and its completion attribute must point at the
        // completed status.
        val execution = load { objects.getObjectsWithAttributesByEntityId(EXECUTION_PREO_ISSUE_ENTITY_UUID).blockingGet() }.single()
        assertEquals(COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID, execution.attrById(COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID)?.referencedObjectId)
        assertEquals(1, load { objects.getObjectsWithAttributesByEntityId(PRELIMINARY_SURVEY_ENTITY_UUID).blockingGet() }.size)
        // The link row stays in the table but is flagged deletedOnServer, instead of being
        // removed.
        val link = load { app.instance(CollectionDao::class.java).getCollectionByObjectIdAndAttributeId("i1", ROOMS_ATTRIBUTE_UUID).blockingGet() }.single()
        assertTrue(link.deletedOnServer)
    }

    @Test
    fun aPhotoIsTakenCommentedViewedAndDeleted() {
        openRoom()
        // Granted before the tap, so the add tile goes straight to the camera dialog; the refused
        // path is tested in aRefusedCameraLeadsToTheAppSettings.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // A lambda, so the recycler is looked up anew on each call.
        val photos = { app.view<RecyclerView>(R.id.roomPhotoRecycler)!! }
        // With no photos the list holds only the add tile, so one child means the list is ready;
        // after saving it holds two.
        app.waitUntil("the add tile") { photos().childCount == 1 }
        photos().getChildAt(0).performClick()
        app.idle()

        val camera = app.activity.supportFragmentManager.findFragmentByTag(TakePhotoDialogFragment.TAG) as DialogFragment
        // The camera view's surface is brought up through the rule before the shutter is pressed.
        app.cameraSurfaceUp(camera.dialog!!.findViewById(R.id.camera)!!)
        camera.dialog!!.findViewById<View>(R.id.takePhotoButton)!!.performClick()
        // Waits until the latest dialog is the one with a comment field, the dialog that follows
        // the shot.
        app.waitUntil("the comment dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.comment) != null }
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.comment)!!.setText("Трещина на стене")
        app.idle()
        dialog.findViewById<View>(R.id.saveButton)!!.performClick()
        app.waitUntil("the photo in the list") { photos().childCount == 2 }
        app.idle()

        // The single photo object must carry the typed comment, and its file record's size must
        // equal the length of the file of that name in the downloads directory, so the record
        // matches the file actually written.
        val photo = load { objects.getObjectsWithAttributesByEntityId(PHOTO_ENTITY_UUID).blockingGet() }.single()
        assertEquals("Трещина на стене", photo.attrById(COMMENT_ATTRIBUTE_UUID)?.valueText)
        val file = photo.attrById(PHOTO_ATTRIBUTE_UUID)!!.valueFile!!
        assertEquals(File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.name).length(), file.size)
        // The count label takes the number as a string argument, here "1".
        assertEquals(app.activity.getString(R.string.photo_count_text, "1"), app.view<TextView>(R.id.roomPhotosCountTv)!!.text.toString())

        // The photo is the second child, after the add tile; tapping its file container opens the
        // viewer, which must show the comment.
        photos().getChildAt(1).findViewById<View>(R.id.fileContainer)!!.performClick()
        app.idle()
        assertTrue(app.texts().toString(), "Трещина на стене" in app.texts())
        app.view<View>(R.id.cancelWatchPhotoButton)!!.performClick()
        app.idle()
        // The viewer's cancel button being gone means the viewer has closed.
        assertEquals(null, app.view<View>(R.id.cancelWatchPhotoButton))

        // Deleting asks for confirmation; afterwards the list is back to the add tile alone and no
        // photo object remains.
        photos().getChildAt(1).findViewById<View>(R.id.deleteButton)!!.performClick()
        app.idle()
        confirm()
        app.waitUntil("the photo gone") { photos().childCount == 1 }
        assertTrue(load { objects.getObjectsWithAttributesByEntityId(PHOTO_ENTITY_UUID).blockingGet() }.isEmpty())
    }

    /** A camera refused for good: the add tile shows the dialog to the app's settings; back from them with it granted, the camera opens. */
    @Test
    fun aRefusedCameraLeadsToTheAppSettings() {
        openRoom()
        val photos = { app.view<RecyclerView>(R.id.roomPhotoRecycler)!! }
        val camera = { app.activity.supportFragmentManager.findFragmentByTag(TakePhotoDialogFragment.TAG) }
        app.waitUntil("the add tile") { photos().childCount == 1 }
        photos().getChildAt(0).performClick()
        app.idle()
        // Without a grant, the tap requests CAMERA and nothing else; the request is then answered
        // by hand as denied.
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        app.idle()
        // After a denial no camera dialog is shown.
        assertEquals(null, camera())

        // The second tap, after the denial, shows the dialog that points to the settings instead
        // of asking again.
        photos().getChildAt(0).performClick()
        app.idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(app.activity.getString(R.string.getPermissionBySettings), shadowOf(dialog).message.toString())
        confirm()
        // Confirming starts the app-details settings screen for this package, read back from the
        // shadow's started activities.
        val settings = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.activity.packageName, settings.dataString)

        // Granting and then returning with RESULT_CANCELED still opens the camera, so the
        // permission as it stands on return decides, not the result code.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        app.idle()
        assertNotNull(camera())
    }

    /** A card of rooms "Замеры ИО" whose data pattern has a number and a date, with the date-time the app fills. */
    private fun seedCard() {
        // IO data's "card-items" collection is limited by its constraint to "card-data" objects,
        // and card-data gets three attributes: temperature, checked and the date-time.
        val patterns = app.instance(PatternDao::class.java)
        patterns.insert(ModelToDatabase(IO_DATA_ENTITY_UUID, "Данные ИО", 2, "", null))
        patterns.insert(ModelToDatabase("card-data", "Замеры ИО", 3, "", null))
        patterns.insert(PatternAttributeDatabase("card-items", IO_DATA_ENTITY_UUID, 9, "Замеры", listOf(Constraint(1, "card-data", null))))
        patterns.insert(PatternAttributeDatabase("temperature", "card-data", 1, "Температура", null))
        patterns.insert(PatternAttributeDatabase("checked", "card-data", 3, "Дата поверки", null))
        patterns.insert(PatternAttributeDatabase(DATE_TIME_ATTRIBUTE_UUID, "card-data", 5, "Дата и время", null))
        // card1 names "card-items" as its results collection and IO data as the owning class; the
        // tests below look for saved cards in exactly that collection.
        objects.insert(ObjectEntity(id = "card1", name = "Замеры ИО", entityId = RESULT_FORMAT_ENTITY_UUID))
        objects.insertAttribute(AttributeInfoEntity(COLLECTIONS_OF_OBJECTS_RESULTS_ATTRIBUTE_UUID, "card1", "", 2, valueString = "card-items"))
        objects.insertAttribute(AttributeInfoEntity(CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID, "card1", "", 2, valueString = IO_DATA_ENTITY_UUID))
    }

    /** Opens the room cards and chooses the card. */
    private fun chooseCard() {
        // The cards appear after the button opens the panel, so the spinner's adapter is waited on
        // until it holds at least one card.
        app.view<View>(R.id.addIoDataButton)!!.performClick()
        app.idle(300)
        app.waitUntil("the cards") { (app.view<Spinner>(R.id.spinner)?.adapter?.count ?: 0) > 0 }
        // Index 0 is card1, the only card seeded.
        app.view<Spinner>(R.id.spinner)!!.setSelection(0)
        app.idle()
        // numberEditText appearing means the form for the chosen card has been built.
        app.waitUntil("the card form") { app.view<View>(R.id.numberEditText) != null }
    }

    /** Types [keys] into field [id] one key at a time, as on the keyboard, the cursor at the end. */
    private fun type(id: Int, vararg keys: Int) = keys.forEach { key ->
        val field = app.view<EditText>(id)!!
        // Each key looks up and focuses the field anew and moves the cursor to the end, so the key
        // is appended to what came before and passes through the field's key handling, unlike
        // setText; for example 4, 7, comma, 5 gives "47,5".
        field.requestFocus()
        field.setSelection(field.length())
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        // Idles after each key so the field's reactions finish before the next key.
        app.idle()
    }

    /**
     * Every object of the card's pattern, with its attributes, read off the main thread.
     */
    private fun savedCards() = load { objects.getObjectsWithAttributesByEntityId("card-data").blockingGet() }

    @Test
    fun anIoCardIsSavedAndTheLastCardEditedAndDeleted() {
        openRoom(::seedCard)
        // The IO data button is waited on separately, because openRoom returns as soon as the
        // information panel shows.
        app.waitUntil("the IO data button") { app.view<View>(R.id.addIoDataButton) != null }
        chooseCard()
        // Typed as keys, so the comma is the key event the keyboard sends; the field shows "47,5"
        // and the saved number is 47.5.
        type(R.id.numberEditText, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_5)
        assertEquals("47,5", app.view<EditText>(R.id.numberEditText)!!.text.toString())
        app.view<View>(R.id.saveButton)!!.performClick()
        // Back at the information means the add button is present and the form container is gone.
        app.waitUntil("back at the information") { app.view<View>(R.id.addIoDataButton) != null && app.view<View>(R.id.formContainer) == null }
        val card = savedCards().single()
        assertEquals(47.5, card.attrById("temperature")?.valueNumber)
        // Saving also created a single IO data object whose card-items collection holds just this
        // card.
        val ioData = load { objects.getObjectsWithAttributesByEntityId(IO_DATA_ENTITY_UUID).blockingGet() }.single()
        assertEquals(listOf(card.objectEntity.id), load { objects.getCollectionByObjectIdAndAttributeId(ioData.objectEntity.id, "card-items").blockingGet() }.map { it.refId })

        // Opening the cards again now offers the last card, since one has been saved.
        chooseCard()
        app.waitUntil("the last card") { app.view<View>(R.id.lastCardDate) != null }
        app.view<View>(R.id.lastCardDate)!!.performClick()
        app.idle(300)
        app.waitUntil("the card editor") { app.view<View>(R.id.deleteCardButton) != null }
        assertEquals("47,5", app.view<EditText>(R.id.numberEditText)!!.text.toString())
        // setText here, unlike type above: only the new value matters for the edit.
        app.view<EditText>(R.id.numberEditText)!!.setText("22")
        app.idle()
        app.view<View>(R.id.saveButton)!!.performClick()
        app.waitUntil("the editor closed") { app.view<View>(R.id.deleteCardButton) == null }
        // Still one card, now 22.0, so the edit changed the saved card instead of adding another.
        assertEquals(22.0, savedCards().single().attrById("temperature")?.valueNumber)

        app.waitUntil("the last card again") { app.view<View>(R.id.lastCardDate) != null }
        app.view<View>(R.id.lastCardDate)!!.performClick()
        app.idle(300)
        app.waitUntil("the card editor") { app.view<View>(R.id.deleteCardButton) != null }
        // Deleting, once confirmed, removes both the card object and its entry in the IO data's
        // collection, and the last-card link disappears.
        app.view<View>(R.id.deleteCardButton)!!.performClick()
        app.idle()
        confirm()
        app.waitUntil("the editor closed") { app.view<View>(R.id.deleteCardButton) == null }
        assertTrue(savedCards().isEmpty())
        assertTrue(load { objects.getCollectionByObjectIdAndAttributeId(ioData.objectEntity.id, "card-items").blockingGet() }.isEmpty())
        app.waitUntil("no last card") { app.view<View>(R.id.lastCardDate) == null }
    }

    /** The card's save button shows only when some value is filled and every value is valid. */
    @Test
    fun theCardSavesOnlyFilledAndValidValues() {
        openRoom(::seedCard)
        app.waitUntil("the IO data button") { app.view<View>(R.id.addIoDataButton) != null }
        chooseCard()
        // The save button counts as shown when app.view finds it.
        val save = { app.view<View>(R.id.saveButton) != null }
        // An empty form has nothing to save.
        assertFalse(save())
        app.view<EditText>(R.id.numberEditText)!!.setText("7")
        app.idle()
        assertTrue(save())
        // A date of only four digits is not valid, so the save button goes away again even though
        // the number is still filled.
        app.view<EditText>(R.id.dateEditText)!!.setText("3112")
        app.idle()
        assertFalse(save())
        // The number field is still there, so the form stayed open and the missing button is not
        // due to the form closing.
        assertNotNull(app.view<View>(R.id.numberEditText))
    }

}
