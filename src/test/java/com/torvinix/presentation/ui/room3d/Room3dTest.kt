/*
 * Exercises the room's 3D and plan tabs against the engine library, through its static CCELib
 * queries for scene size, camera position and camera target. openRoomWithModel, roomPoint and
 * showAllPoints are top-level AppRule extensions, callable from any test that has the rule.
 * openRoomWithModel writes the model and plan files and seeds the database, roomPoint adds points
 * inside its seed block, and showAllPoints is called once the tab's surface is up. Points are
 * seeded in millimetres and the engine reports metres, so 4000 reads back as 4.
 */
package com.torvinix.presentation.ui.room3d

import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorvono.cce.CCELib
import com.torvinix.data.models.MediaInfo
import com.torvinix.data.service.uuids.BUILDING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.BUILDING_ENTITY_UUID
import com.torvinix.data.service.uuids.CCI_FILE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CODE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COMMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DRAW_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DRAW_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTORS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.EXPLICATION_ENTITY_UUID
import com.torvinix.data.service.uuids.GAMMA_OBJECT_UUID
import com.torvinix.data.service.uuids.MARK_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_3D_FILE_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_DRAW_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.X_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.YES_OIAE_AND_MODEL_OBJECT_UUID
import com.torvinix.data.service.uuids.Z_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.domain.system.encrypt.PasswordEncrypt
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.presentation.ref
import com.torvinix.presentation.ui.rooms.detail.drawing.DrawingFragment
import com.torvinix.presentation.view.paint.DrawView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

/** The room's 3D tab, its plan and drawing on the plan, over the 3D engine's stand-in. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class Room3dTest {

    @get:Rule
    val app = AppRule()

    /**
     * A getter, so each access asks the rule for the DAO again.
     */
    private val objects get() = app.instance(ObjectDao::class.java)

    /**
     * Two points 3, 4 and 1 m apart in x, y and z, which produces the scene sizes checked below.
     */
    private fun twoPoints() {
        app.roomPoint("p1", "Т-1", 1000.0, 2000.0, 500.0)
        app.roomPoint("p2", "Т-2", 4000.0, 6000.0, 1500.0)
    }

    private fun points() = app.view<RecyclerView>(R.id.pointRecycler)

    /**
     * The rule's helper waits for at least count rows; here the adapter must hold exactly count.
     */
    private fun showAllPoints(count: Int) {
        app.showAllPoints(count)
        assertEquals(count, points()!!.adapter!!.itemCount)
        // The engine's points load apart from the list's.
        app.waitUntil("the points drawn") { CCELib.sceneSize()!!.any { it != 0f } }
    }

    /**
     * Only the recycler's laid-out children are searched, so the row must be on screen; first
     * throws if no row's name contains the code.
     */
    private fun row(code: String): View = (0 until points()!!.childCount).map { points()!!.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.pointNameTv)!!.text.contains(code) }

    /** Selects the point in the panel and centres the view on the selection. */
    private fun centreOn(code: String): List<Float> {
        row(code).findViewById<View>(R.id.pointNameTv)!!.performClick()
        app.idle()
        app.view<View>(R.id.centerButton)!!.performClick()
        app.idle()
        return CCELib.getCameraTarget().toList()
    }

    /**
     * Compares element by element within 1e-4 and shows the actual values on failure.
     */
    private fun assertNear(expected: List<Float>, actual: List<Float>) =
        assertArrayEquals(actual.toString(), expected.toFloatArray(), actual.toFloatArray(), 1e-4f)

    @Test
    fun the3dTabShowsThePointsAndSelectingOneCentresOnItAndOpensItsPanel() {
        // surfaceUp comes before showAllPoints, whose final wait needs the engine's scene to fill.
        app.openRoomWithModel(seed = ::twoPoints)
        app.tab(R.id.room_description_flow_bottom_navigation, R.id.room3dFragment)
        app.surfaceUp(R.id.modelContainer)
        showAllPoints(2)

        // Т-2, seeded at 4000, 6000 and 1500 mm, is centred at 4, 6 and 1.5; going back to Т-1
        // shows that the target follows each selection.
        assertNear(listOf(4f, 6f, 1.5f), centreOn("Т-2"))
        assertNear(listOf(1f, 2f, 0.5f), centreOn("Т-1"))

        // The edit icon of a row opens the point's own panel.
        row("Т-1").findViewById<View>(R.id.editPointImage)!!.performClick()
        app.idle()
        app.waitUntil("the point's panel") { app.view<View>(R.id.pointEditNavHostFragment) != null }
    }

    /** Holding the bottom of the navigation pad turns the view; letting go stops it. */
    @Test
    fun theNavigationPadTurnsTheViewWhileItIsHeld() {
        app.openRoomWithModel(seed = ::twoPoints)
        app.tab(R.id.room_description_flow_bottom_navigation, R.id.room3dFragment)
        app.surfaceUp(R.id.modelContainer)
        val pad = app.view<View>(R.id.controlsPanel)!!
        // The pad's position on screen, because the touch is sent through the activity and must
        // land on the pad by hit-testing.
        val at = IntArray(2).also(pad::getLocationOnScreen)
        // Touches the pad at its horizontal middle and seven eighths of its height down, in its
        // bottom part.
        fun touch(action: Int) = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
            at[0] + pad.width / 2f, at[1] + pad.height * 7 / 8f, 0).also { app.activity.dispatchTouchEvent(it) }
        app.idle(300)

        touch(MotionEvent.ACTION_DOWN)
        app.idle(100)
        // Two reads 100 ms apart while the pad is held must differ, so the view keeps moving
        // rather than jumping once.
        val held = CCELib.getCameraPos().toList()
        app.idle(100)
        assertTrue(held.toString(), held != CCELib.getCameraPos().toList())

        touch(MotionEvent.ACTION_UP)
        app.idle(100)
        // After release, the position read 100 ms later must equal the one read 300 ms after that.
        val released = CCELib.getCameraPos().toList()
        app.idle(300)
        assertEquals(released, CCELib.getCameraPos().toList())
    }

    /**
     * A point becomes a primitive at its coordinates in metres; points closer than a point's size
     * are one primitive, at one of them; points outside an issue are drawn only when all are shown.
     */
    @Test
    fun pointsBecomePrimitivesAtTheirPlaceAndNearOnesAreOne() {
        // Т-3 is 10 mm from Т-1, in x only.
        app.openRoomWithModel {
            twoPoints()
            app.roomPoint("p3", "Т-3", 1010.0, 2000.0, 500.0)
        }
        app.tab(R.id.room_description_flow_bottom_navigation, R.id.room3dFragment)
        app.surfaceUp(R.id.modelContainer)
        // Before all points are shown, no issue holds a point, so the scene is empty, with size 0,
        // 0, 0.
        app.waitUntil("the panel's handle") { app.view<View>(R.id.collapseContainer) != null }
        assertNear(listOf(0f, 0f, 0f), CCELib.sceneSize()!!.toList())

        showAllPoints(3)
        // Both codes centre on the same target because they are one primitive; its x is that of
        // either point, 1 or 1.01, with y 2 and z 0.5.
        val near = centreOn("Т-1")
        assertNear(near, centreOn("Т-3"))
        assertTrue(near.toString(), listOf(1f, 1.01f).any { Math.abs(near[0] - it) < 1e-4f } && near.drop(1) == listOf(2f, 0.5f))
        // The scene spans from the merged point to Т-2: x is 4 minus the kept x (3 if Т-1's is
        // kept), y is 6 - 2 = 4 and z is 1.5 - 0.5 = 1.
        assertNear(listOf(4f - near[0], 4f, 1f), CCELib.sceneSize()!!.toList())
    }

    /** Opens the plan tab with its points shown. */
    private fun openPlan() {
        // Uses the explication tab and its own model container, not the 3D tab's.
        app.openRoomWithModel(seed = ::twoPoints)
        app.tab(R.id.room_description_flow_bottom_navigation, R.id.roomFlowExplicationFragment)
        app.surfaceUp(R.id.modelContainerExplication)
        showAllPoints(2)
    }

    @Test
    fun thePlanShowsItsPointsOnItsLayer() {
        openPlan()
        // On the plan the points lie in one layer: their extent has no height.
        assertNear(listOf(3f, 4f, 0f), CCELib.sceneSize()!!.toList())
        // Each point's row label is built from pointNameWithCode with its code, giving 3, 4, 0 for
        // size since x 4 - 1 = 3 and y 6 - 2 = 4.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Т-1", "Т-2").map { app.activity.getString(R.string.pointNameWithCode, it) }))
    }

    /** Saving a drawing writes a drawing object with its file, comment and author into the room's RO data. */
    @Test
    fun aDrawingOnThePlanIsSavedIntoTheRoomsRoData() {
        openPlan()
        // The pencil swaps in the drawing screen; its first child must be a DrawView before
        // strokes are sent to it.
        app.view<View>(R.id.pencilButton)!!.performClick()
        app.idle(20)
        app.waitUntil("the drawing") { app.view<ViewGroup>(R.id.draw_screen_container)?.getChildAt(0) is DrawView }
        val drawView = app.view<ViewGroup>(R.id.draw_screen_container)!!.getChildAt(0) as DrawView
        val time = SystemClock.uptimeMillis()
        // One stroke: down at x 100, then moved to and lifted at x 200, all at y 150 with one
        // event time.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f).forEach { (action, x) ->
            drawView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 150f, 0))
        }
        app.idle()
        app.view<View>(R.id.saveDrawButton)!!.performClick()
        app.idle(300)
        // The save dialog is a DialogFragment found by its tag; the comment field and save button
        // are on its dialog.
        val dialog = (app.activity.supportFragmentManager.findFragmentByTag(DrawingFragment.SAVE_DRAW_DIALOG) as DialogFragment).dialog!!
        dialog.findViewById<EditText>(R.id.comment)!!.setText("Трещина у окна")
        app.idle()
        dialog.findViewById<View>(R.id.saveButton)!!.performClick()
        app.waitUntil("back on the plan") { app.view<View>(R.id.modelContainerExplication) != null }

        // Read through inBackground directly; the var keeps the result for the assertions that
        // follow.
        var saved: List<com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo> = emptyList()
        app.inBackground { saved = objects.getObjectsWithAttributesByEntityId(DRAW_ENTITY_UUID).blockingGet() }
        val draw = saved.single()
        assertEquals("Трещина у окна", draw.attrById(COMMENT_ATTRIBUTE_UUID)?.valueText)
        // The author is the signed-in user, u1.
        assertEquals("u1", draw.attrById(EXECUTOR_ATTRIBUTE_UUID)?.valueModelRef?.id)
        val media = draw.attrById(DRAW_ATTRIBUTE_UUID)!!.valueFile!!
        val files = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // The drawing's file is stored in downloads under its media id with .jpg added, and it
        // must not be empty.
        assertTrue(File(files, "${media.id}.jpg").length() > 0)
        // The RO data object the drawing points to must list the drawing in its drawings
        // collection and u1 among its executors.
        val roData = draw.attrById(ROOM_SURVEY_ATTRIBUTE_UUID)!!.valueModelRef!!.id
        app.inBackground {
            assertEquals(listOf(draw.objectEntity.id), objects.getCollectionByObjectIdAndAttributeId(roData, ROOM_DRAW_ATTRIBUTE_UUID).blockingGet().map { it.refId })
            assertEquals(listOf("u1"), objects.getCollectionByObjectIdAndAttributeId(roData, EXECUTORS_ATTRIBUTE_UUID).blockingGet().map { it.refId })
        }
    }
}

/**
 * A CCI file attribute with fileId passed twice to MediaInfo; openRoomWithModel writes
 * "model-r1.cci" and "plan-m1.cci" under the same ids its records use.
 */
private fun file(objectId: String, fileId: String) =
    AttributeInfoEntity(CCI_FILE_ATTRIBUTE_UUID, objectId, "", 7, valueFile = MediaInfo("application/octet-stream", "cci", null, 1, 2, fileId, fileId))

/**
 * As a sync leaves them: user u1 ("pass12", [permission] access), room r1 "Склад" № 101 of
 * mark m1, its 3D model and the mark's plan (files downloaded), and [seed]; then sign-in,
 * the rooms tab and a tap on the room.
 */
fun AppRule.openRoomWithModel(permission: String = RO_PERMISSION_ATTRIBUTE_UUID, seed: () -> Unit) {
    val objects = instance(ObjectDao::class.java)
    instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
    val password = instance(PasswordEncrypt::class.java).encryptThisString("pass12")
    // Both .cci files are written with "{}" before seeding, so the model and plan records below
    // have their files present.
    val files = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
    listOf("model-r1", "plan-m1").forEach { File(files, "$it.cci").writeText("{}") }
    inBackground {
        objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID))
        objects.insertAttribute(AttributeInfoEntity(PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID, "u1", "", 2, valueString = password))
        // permission picks which access attribute u1 gets; RO is the default.
        objects.insertAttribute(ref("u1", permission, YES_OIAE_AND_MODEL_OBJECT_UUID, "Да"))
        objects.insert(ObjectEntity(id = "b1", name = "Корпус 1", entityId = BUILDING_ENTITY_UUID))
        objects.insert(ObjectEntity(id = "r1", name = "Склад", entityId = ROOM_ENTITY_UUID))
        // r1 carries mark m1; the model is tied to the room directly, while the plan is tied only
        // to the mark.
        objects.insertAttributes(listOf(
            ref("r1", BUILDING_ATTRIBUTE_UUID, "b1", "Корпус 1"),
            ref("r1", MARK_ATTRIBUTE_UUID, "m1", "Отметка 1"),
            AttributeInfoEntity(ROOM_NUMBER_ATTRIBUTE_UUID, "r1", "", 2, valueString = "101"),
        ))
        objects.insert(ObjectEntity(id = "model1", name = "Модель", entityId = ROOM_3D_FILE_ENTITY_UUID))
        objects.insertAttributes(listOf(ref("model1", ROOM_ATTRIBUTE_UUID, "r1", "Склад"), file("model1", "model-r1")))
        objects.insert(ObjectEntity(id = "plan1", name = "План", entityId = EXPLICATION_ENTITY_UUID))
        objects.insertAttributes(listOf(ref("plan1", MARK_ATTRIBUTE_UUID, "m1", "Отметка 1"), file("plan1", "plan-m1")))
        // seed runs last in the same background block, so roomPoint calls in it need no thread
        // change of their own.
        seed()
    }
    startAndSignIn("pass12")
    tab(R.id.root_flow_bottom_navigation, R.id.roomsListFragment)
    waitUntil("the room") { view<View>(R.id.detailRoomButton) != null }
    idle()
    view<View>(R.id.detailRoomButton)!!.performClick()
    waitUntil("the room screen") { view<View>(R.id.room_description_flow_bottom_navigation) != null }
    // Unlike RoomTest's openRoom, this stops at the room screen without waiting for the
    // information panel, and callers then switch tabs.
    idle()
}

/** Opens the points panel and shows all the room's points, not only an issue's, until [count] rows stand. */
fun AppRule.showAllPoints(count: Int) {
    waitUntil("the panel's handle") { view<View>(R.id.collapseContainer) != null }
    // The handle opens the points panel.
    view<View>(R.id.collapseContainer)!!.performClick()
    idle()
    // The panel shows its first state with the box ticked: only an issue's points.
    waitUntil("the panel's first state") { view<CheckBox>(R.id.showAllPointsCheckbox)?.isChecked == true }
    // One click unticks the box, which switches the panel to all of the room's points.
    view<View>(R.id.showAllPointsCheckbox)!!.performClick()
    idle(300)
    // At least count rows, so extra rows do not block the wait; callers check the exact count
    // themselves.
    waitUntil("the points") { (view<RecyclerView>(R.id.pointRecycler)?.childCount ?: 0) >= count }
    idle()
}

/** An RO point (or one of [entity]) of room r1 at x, y, z (mm) with its code, planned for MED gamma measures. */
fun AppRule.roomPoint(id: String, code: String, x: Double, y: Double, z: Double, created: Boolean = false, entity: String = RO_POINT_ENTITY_UUID) {
    // Meant to be called inside a seed block, which already runs in the background; it does not
    // wrap its own inserts.
    val objects = instance(ObjectDao::class.java)
    objects.insert(ObjectEntity(id = id, name = code, entityId = entity, created = created))
    objects.insertAttributes(listOf(
        ref(id, ROOM_ATTRIBUTE_UUID, "r1", "Склад"),
        ref(id, TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID, GAMMA_OBJECT_UUID, "МЭД"),
        AttributeInfoEntity(CODE_OF_POINT_ATTRIBUTE_UUID, id, "", 2, valueString = code),
        AttributeInfoEntity(X_COORDINATE_OF_POINT_ATTRIBUTE_UUID, id, "", 1, valueNumber = x),
        AttributeInfoEntity(Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID, id, "", 1, valueNumber = y),
        AttributeInfoEntity(Z_COORDINATE_OF_POINT_ATTRIBUTE_UUID, id, "", 1, valueNumber = z),
    ))
}
