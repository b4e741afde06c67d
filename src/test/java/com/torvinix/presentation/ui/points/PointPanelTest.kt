/*
 * Builds the shared route for the point panel tests: a JUnit rule, getters that fetch the object
 * DAO and the prefs from it, a setup that seeds a room with two points and opens its 3D or plan
 * tab, and helpers that find list rows, press dialog buttons, pick spinner items and read saved
 * objects back. openPointPanel must run before row, pick and editFirstPoint, since those look up
 * views that only the opened panel shows. Database reads run inside app.inBackground with
 * blockingGet, and the result is handed out through a local var.
 */
package com.torvinix.presentation.ui.points

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.service.uuids.RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import android.widget.Spinner
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.presentation.ui.room3d.openRoomWithModel
import com.torvinix.presentation.ui.room3d.roomPoint
import com.torvinix.presentation.ui.room3d.showAllPoints
import org.junit.Rule
import org.robolectric.shadows.ShadowDialog

/** The way to the room's point panel, and its rows, dialogs and spinners, for the point jobs' tests. */
abstract class PointPanelTest {

    @get:Rule
    val app = AppRule()

    /**
     * A getter, not a stored value, so each use asks the rule again instead of fixing an instance
     * when the test class is constructed.
     */
    protected val objects get() = app.instance(ObjectDao::class.java)
    protected val prefs get() = app.instance(AppPrefsProvider::class.java)

    /**
     * As a sync leaves them: user u1 ("pass12", radiation survey access), room r1 "Склад" № 101 with
     * its 3D model and plan, points Т-1 and Т-2; then sign-in, the rooms tab, the room, its 3D tab
     * with its engine's surface up, and the point panel open with all points shown.
     */
    protected fun openPointPanel(plan: Boolean = false, permission: String = RO_PERMISSION_ATTRIBUTE_UUID, seed: () -> Unit = {}) {
        // The seed lambda runs inside the room setup after the two standard points, so a test can
        // add patterns, objects or more points to the same seeding.
        app.openRoomWithModel(permission) {
            app.roomPoint("p1", "Т-1", 1000.0, 2000.0, 500.0)
            app.roomPoint("p2", "Т-2", 4000.0, 6000.0, 1500.0)
            seed()
        }
        // plan picks the plan tab and its model container together, otherwise the 3D tab and its
        // container; the two calls must agree.
        app.tab(R.id.room_description_flow_bottom_navigation, if (plan) R.id.roomFlowExplicationFragment else R.id.room3dFragment)
        app.surfaceUp(if (plan) R.id.modelContainerExplication else R.id.modelContainer)
        app.showAllPoints(2)
    }

    /**
     * Only the children the RecyclerView has laid out are listed, not every adapter item; a
     * missing recycler gives an empty list rather than failing, so waits on rows().size can run
     * before the panel appears.
     */
    protected fun rows(): List<View> = app.view<RecyclerView>(R.id.pointRecycler)?.let { list -> (0 until list.childCount).map(list::getChildAt) } ?: emptyList()

    /**
     * Matches by contains, not equality, because the row shows the formatted name from
     * pointNameWithCode; first throws NoSuchElementException if no shown row holds the code.
     */
    protected fun row(code: String): View = rows().first { it.findViewById<TextView>(R.id.pointNameTv)!!.text.contains(code) }

    /**
     * Gives the same text a row shows for a code, so assertions compare with the resource's
     * formatting.
     */
    protected fun pointName(code: String) = app.activity.getString(R.string.pointNameWithCode, code)

    /** Presses [button] of the dialog shown last. */
    protected fun answer(button: Int = DialogInterface.BUTTON_POSITIVE) {
        // Both dialog classes are tested because the framework and AppCompat AlertDialog each
        // declare getButton and share no supertype with it; any other dialog fails the test with
        // its description.
        when (val dialog: Dialog = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> dialog.getButton(button)
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(button)
            else -> error("no alert dialog: $dialog")
        }.performClick()
        app.idle()
    }

    /** The measures saved in point [pointId]'s results of [collection] (radiation measures unless said). */
    protected fun measuresOf(pointId: String, collection: String = RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID): List<ObjectWithAttributeInfo> {
        // If nothing matches, the DAO's list comes back empty and so does this.
        var result: List<ObjectWithAttributeInfo> = emptyList()
        app.inBackground { result = objects.getCollectionObjects(pointId, collection).blockingGet() }
        return result
    }

    /** Object [id] with its attributes, as the database holds it. */
    protected fun objectById(id: String): ObjectWithAttributeInfo {
        var found: ObjectWithAttributeInfo? = null
        app.inBackground { found = objects.getObjectWithAttributesById(id).blockingGet() }
        // !! fails the test with a NullPointerException if the block left found unset.
        return found!!
    }

    /** Selects the item of [spinner] whose name is [name], as a user's pick does. */
    protected fun pick(spinner: Int, name: String) {
        val view = app.view<Spinner>(spinner)!!
        // The adapter may fill after the spinner exists, so the name is awaited first; every item
        // is cast to SpinnerItem, which throws ClassCastException for an adapter of another type.
        app.waitUntil("$name in the list") { (0 until view.adapter.count).any { (view.adapter.getItem(it) as SpinnerItem).name == name } }
        // Selects by the index found with the same name match as the wait.
        view.setSelection((0 until view.adapter.count).first { (view.adapter.getItem(it) as SpinnerItem).name == name })
        app.idle()
    }

    /** Opens the panel of point [code] (Т-1 unless said) on its RO data tab, or an IO point's on its common data. */
    protected fun editFirstPoint(code: String = "Т-1", ioPoint: Boolean = false) {
        // The edit icon inside the matched row opens that point's panel.
        row(code).findViewById<View>(R.id.editPointImage)!!.performClick()
        app.idle()
        if (ioPoint) {
            // A user running an IO task gets the IO data tab added and opened first.
            val tabs = { app.view<com.google.android.material.tabs.TabLayout>(R.id.tabs) }
            // Tab index 1 is awaited because it is added after the panel opens; only then is tab 0
            // selected to reach the common data.
            app.waitUntil("the IO data tab") { tabs()?.getTabAt(1) != null }
            tabs()!!.getTabAt(0)!!.select()
            app.idle()
            app.waitUntil("the IO point's common data") { app.view<View>(R.id.heightEditIo) != null }
        }
        else app.waitUntil("the RO data tab") { app.view<View>(R.id.pointDataTypeSpinner) != null }
        app.idle()
    }
}
