/*
 * Robolectric UI tests of creating RO and IO points on a room's plan through the point panel that
 * PointPanelTest opens. Each test seeds a mark, handbook objects and existing points, then calls
 * addPointOnPlan. That opens the creation form and long-presses the plan view to place a point.
 * The test then fills the form and calls save, which waits until a new point id is stored and the
 * list has one more row. newPoint then loads that single point, and the test checks its attributes
 * and their updated flags.
 */
package com.torvinix.presentation.ui.points

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import com.torvinix.data.service.uuids.ALPHA_OBJECT_UUID
import com.torvinix.data.service.uuids.COMMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.GAMMA_OBJECT_UUID
import com.torvinix.data.service.uuids.HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.MARK_ENTITY_UUID
import com.torvinix.data.service.uuids.MEASURE_TYPES_RO_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_IO_TYPES_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_TYPE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_TYPES_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_VIEW_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.X_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.presentation.R
import com.torvinix.presentation.ui.rooms.detail.cce.CCEView
import com.torvinix.presentation.ui.room3d.roomPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Creating points on the room's plan and what a new point writes for the next sync. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PointCreateTest : PointPanelTest() {

    /** An RO point placed on the plan by a long press is saved with its form's values, all marked new for the next sync. */
    @Test
    fun anRoPointPlacedOnThePlanIsSaved() {
        // The seed adds the mark plus the RO measure types and the RO point kinds as children of
        // their folders.
        openPointPanel(plan = true) {
            mark()
            listOf(ALPHA_OBJECT_UUID to "Альфа", GAMMA_OBJECT_UUID to "МЭД").forEach { (id, name) ->
                objects.insert(ObjectEntity(id = id, name = name, parentId = MEASURE_TYPES_RO_FOLDER_OBJECT_UUID))
            }
            objects.insert(ObjectEntity(id = "pk1", name = "На полу", parentId = POINT_TYPES_FOLDER_OBJECT_UUID))
            objects.insert(ObjectEntity(id = "pk2", name = "На стене", parentId = POINT_TYPES_FOLDER_OBJECT_UUID))
        }
        // The RO form's tap hint and its x-increase control tell this variant of the creation form
        // from the IO one.
        addPointOnPlan(R.id.hintTapExplicationPointCreation, R.id.xCoordinateIncrease)
        app.view<EditText>(R.id.xCoordinateEditText)!!.setText("1500")
        app.view<EditText>(R.id.yCoordinateEditText)!!.setText("2500")
        app.view<EditText>(R.id.inputPointHeightEditTextPointCreation)!!.setText("1200")
        app.view<EditText>(R.id.inputCommentaryEditTextPointCreation)!!.setText("У окна")
        pick(R.id.spinnerTypePointCreation, "На стене")
        // MED gamma is preselected; the user's own choice of measure type stays.
        assertEquals("МЭД", (app.view<Spinner>(R.id.spinnerMeasureInPlanPointCreation)!!.selectedItem as SpinnerItem).name)
        // Picking Альфа over the preselected МЭД is what the saved measure-type attribute must
        // keep.
        pick(R.id.spinnerMeasureInPlanPointCreation, "Альфа")
        save(R.id.savePointCreation)

        // newPoint fails unless exactly one point was added and it is of the RO point entity.
        val point = newPoint(RO_POINT_ENTITY_UUID)
        assertTrue(point.objectEntity.created)
        // The generated name only has to start with the RO prefix; the rest is not checked.
        assertTrue(point.objectEntity.name.startsWith("РО-"))
        assertEquals("r1", point.attrById(ROOM_ATTRIBUTE_UUID)!!.valueModelRef!!.id)
        assertEquals(ALPHA_OBJECT_UUID, point.attrById(TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID)!!.valueModelRef!!.id)
        assertEquals("pk2", point.attrById(POINT_TYPE_ATTRIBUTE_UUID)!!.valueModelRef!!.id)
        // Text typed as 1500, 2500 and 1200 is stored as numbers and compared as doubles within
        // 1e-9.
        assertEquals(1500.0, point.attrById(X_COORDINATE_OF_POINT_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertEquals(2500.0, point.attrById(Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertEquals(1200.0, point.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertEquals("У окна", point.attrById(COMMENT_ATTRIBUTE_UUID)!!.valueText)
        // Every attribute carries the updated flag, so the whole point is sent by the next sync.
        assertTrue(point.attributes.all { it.updated })
        // It is filed in the room's folder of RO points, made here too.
        val folder = objectById(point.objectEntity.parentId!!).objectEntity
        assertEquals("Точки РО", folder.name)
        // The folder is flagged created as well, since it did not exist before this point.
        assertTrue(folder.created)
    }

    /** An IO point placed on the plan is saved with its type and height; a blank comment becomes the default one. */
    @Test
    fun anIoPointPlacedOnThePlanIsSaved() {
        // i1 and i2 are existing IO points; newPointIds leaves them out when looking for the new
        // one.
        openPointPanel(plan = true, permission = IO_PERMISSION_ATTRIBUTE_UUID) {
            mark()
            app.roomPoint("i1", "И-1", 1000.0, 1000.0, 0.0, entity = IO_POINT_ENTITY_UUID)
            app.roomPoint("i2", "И-2", 2000.0, 1000.0, 0.0, entity = IO_POINT_ENTITY_UUID)
            objects.insert(ObjectEntity(id = "it1", name = "Дверь", parentId = POINT_IO_TYPES_FOLDER_OBJECT_UUID))
            objects.insert(ObjectEntity(id = "it2", name = "Окно", parentId = POINT_IO_TYPES_FOLDER_OBJECT_UUID))
        }
        addPointOnPlan(R.id.hintTapExplicationPointCreationIO, R.id.xCoordinateIncreaseIO)
        app.view<EditText>(R.id.xCoordinateIO)!!.setText("3000")
        app.view<EditText>(R.id.yCoordinateIO)!!.setText("1000")
        app.view<EditText>(R.id.pointHeightCreationIO)!!.setText("800")
        pick(R.id.spinnerTypePointCreationIO, "Дверь")
        save(R.id.savePointCreationIO)

        val point = newPoint(IO_POINT_ENTITY_UUID)
        assertTrue(point.objectEntity.created)
        assertTrue(point.objectEntity.name.startsWith("ИО-"))
        assertEquals("r1", point.attrById(ROOM_ATTRIBUTE_UUID)!!.valueModelRef!!.id)
        assertEquals("it1", point.attrById(POINT_VIEW_ATTRIBUTE_UUID)!!.valueModelRef!!.id)
        assertEquals(3000.0, point.attrById(X_COORDINATE_OF_POINT_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertEquals(1000.0, point.attrById(Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertEquals(800.0, point.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        val comment = point.attrById(COMMENT_ATTRIBUTE_UUID)!!.valueText!!
        // A blank comment is filled with text that starts with Создано and ends with the creating
        // user's name; the middle is not checked.
        assertTrue(comment, comment.startsWith("Создано ") && comment.endsWith(" пользователем Петров П.П."))
        assertTrue(point.attributes.all { it.updated })
    }

    /**
     * The point panel's add control (a confirmation first when the room has no plan link), then a
     * long press on the plan, which places the point; waits for the form (its tap hint [hint]) to enable [enabled].
     */
    private fun addPointOnPlan(hint: Int, enabled: Int) {
        // Counts the rows before adding, so save can wait for exactly one more.
        listed = rows().size
        app.waitUntil("the add point button") { app.view<View>(R.id.addPointButton) != null }
        app.view<View>(R.id.addPointButton)!!.performClick()
        app.idle()
        // A confirmation is showing only when the room has no plan link; answer() answers it, and
        // otherwise this step does nothing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { answer() }
        app.waitUntil("the creation form") { app.view<View>(hint) != null }
        // The plan is the single CCEView among the container's direct children; single() fails if
        // there are none or several.
        val plan = app.view<ViewGroup>(R.id.modelContainerExplication)!!.let { c -> (0 until c.childCount).map(c::getChildAt) }
            .filterIsInstance<CCEView>().single()
        // A long press is built by hand. ACTION_DOWN goes at the view's centre, and the main
        // looper then runs for the system long-press timeout plus 200 ms so the long-press
        // callback fires. ACTION_UP follows with the same down time. For example, a 500 ms timeout
        // means 700 ms of looper time.
        val down = SystemClock.uptimeMillis()
        plan.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, plan.width / 2f, plan.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200L))
        plan.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, plan.width / 2f, plan.height / 2f, 0))
        app.idle()
        app.waitUntil("the form enabled") { app.view<View>(enabled) != null }
        app.idle()
    }

    /**
     * Row count before the add; set by addPointOnPlan and compared by save.
     */
    private var listed = 0

    /** The room's mark, whose name names the mark's folder of new points. */
    private fun mark() = objects.insert(ObjectEntity(id = "m1", name = "Отметка 1", entityId = MARK_ENTITY_UUID))

    /**
     * Waits in order: the save button exists, a new point id is stored, the point list is back,
     * and the list has exactly one row more than counted.
     */
    private fun save(button: Int) {
        app.idle(500)
        app.waitUntil("the save button") { app.view<View>(button) != null }
        app.view<View>(button)!!.performClick()
        app.idle()
        app.waitUntil("the point saved") { newPointIds().isNotEmpty() }
        app.waitUntil("the point list back") { app.view<View>(R.id.pointRecycler) != null }
        app.waitUntil("the new point listed") { rows().size == listed + 1 }
    }

    /** The points that the seed did not hold. */
    private fun newPointIds(): List<String> {
        // The read runs in app.inBackground and fills this captured variable. RO and IO point ids
        // are joined, and the seeded ids are subtracted. An id absent from the list, like i1 in
        // the RO test, changes nothing, so one helper serves both tests.
        var ids: List<String> = emptyList()
        app.inBackground { ids = (objects.getObjectsByEntityId(RO_POINT_ENTITY_UUID).blockingGet() + objects.getObjectsByEntityId(IO_POINT_ENTITY_UUID).blockingGet()).map { it.id } }
        return ids - listOf("p1", "p2", "i1", "i2")
    }

    /** The one new point, of [entity]. */
    private fun newPoint(entity: String): ObjectWithAttributeInfo = objectById(newPointIds().single()).also { assertEquals(entity, it.objectEntity.entityId) }
}
