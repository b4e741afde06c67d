package com.torvinix.presentation.ui.points

import android.app.Dialog
import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.models.MediaInfo
import com.torvinix.data.service.uuids.BUILDING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.BUILDING_ENTITY_UUID
import com.torvinix.data.service.uuids.CCI_FILE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CODE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.EXPLICATION_ENTITY_UUID
import com.torvinix.data.service.uuids.GAMMA_OBJECT_UUID
import com.torvinix.data.service.uuids.MARK_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.OBJECT_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MED_GAMMA_EMITTING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_MEASURE_ENTITY_UUID
import com.torvinix.data.service.uuids.RELATIVE_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_IO_TYPES_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_VIEW_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COMMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MEASURE_TYPES_RO_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_TYPE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_3D_FILE_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.X_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.YES_OIAE_AND_MODEL_OBJECT_UUID
import com.torvinix.data.service.uuids.Z_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.models.Constraint
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase
import com.torvinix.data.storage.database.entity.ModelToDatabase
import android.widget.Spinner
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureValidation
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.ValidationResult
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType
import com.torvinix.domain.interactor.point.absFaultToString
import com.torvinix.domain.interactor.point.valueToFaultRank
import com.torvinix.domain.system.encrypt.PasswordEncrypt
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.presentation.ref
import com.torvinix.presentation.ui.rooms.detail.preview.DefaultMeasureFaultFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The room's point panel (J27-J36): search and inline measures, measuring in a point, default faults, and their rules. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PointsTest {

    @get:Rule
    val app = AppRule()

    private val objects get() = app.instance(ObjectDao::class.java)
    private val prefs get() = app.instance(AppPrefsProvider::class.java)

    private fun file(objectId: String, fileId: String) =
        AttributeInfoEntity(CCI_FILE_ATTRIBUTE_UUID, objectId, "", 7, valueFile = MediaInfo("application/octet-stream", "cci", null, 1, 2, fileId, fileId))

    /** An RO point of room r1 at x, y, z (mm) with its code, planned for MED gamma measures. */
    private fun point(id: String, code: String, x: Double, y: Double, z: Double, created: Boolean = false, entity: String = RO_POINT_ENTITY_UUID) {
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

    /**
     * As a sync leaves them: user u1 ("pass12", radiation survey access), room r1 "Склад" № 101 with
     * its 3D model and plan, points Т-1 and Т-2; then sign-in, the rooms tab, the room, its 3D tab
     * with its engine's surface up, and the point panel open with all points shown.
     */
    private fun openPointPanel(plan: Boolean = false, permission: String = RO_PERMISSION_ATTRIBUTE_UUID, seed: () -> Unit = {}) {
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        val password = app.instance(PasswordEncrypt::class.java).encryptThisString("pass12")
        val files = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        listOf("model-r1", "plan-m1").forEach { File(files, "$it.cci").writeText("{}") }
        app.inBackground {
            objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID))
            objects.insertAttribute(AttributeInfoEntity(PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID, "u1", "", 2, valueString = password))
            objects.insertAttribute(ref("u1", permission, YES_OIAE_AND_MODEL_OBJECT_UUID, "Да"))
            objects.insert(ObjectEntity(id = "b1", name = "Корпус 1", entityId = BUILDING_ENTITY_UUID))
            objects.insert(ObjectEntity(id = "r1", name = "Склад", entityId = ROOM_ENTITY_UUID))
            objects.insertAttributes(listOf(
                ref("r1", BUILDING_ATTRIBUTE_UUID, "b1", "Корпус 1"),
                ref("r1", MARK_ATTRIBUTE_UUID, "m1", "Отметка 1"),
                AttributeInfoEntity(ROOM_NUMBER_ATTRIBUTE_UUID, "r1", "", 2, valueString = "101"),
            ))
            objects.insert(ObjectEntity(id = "model1", name = "Модель", entityId = ROOM_3D_FILE_ENTITY_UUID))
            objects.insertAttributes(listOf(ref("model1", ROOM_ATTRIBUTE_UUID, "r1", "Склад"), file("model1", "model-r1")))
            objects.insert(ObjectEntity(id = "plan1", name = "План", entityId = EXPLICATION_ENTITY_UUID))
            objects.insertAttributes(listOf(ref("plan1", MARK_ATTRIBUTE_UUID, "m1", "Отметка 1"), file("plan1", "plan-m1")))
            point("p1", "Т-1", 1000.0, 2000.0, 500.0)
            point("p2", "Т-2", 4000.0, 6000.0, 1500.0)
            seed()
        }
        app.startAndSignIn("pass12")
        app.tab(R.id.root_flow_bottom_navigation, R.id.roomsListFragment)
        app.waitUntil("the room") { app.view<View>(R.id.detailRoomButton) != null }
        app.idle()
        app.view<View>(R.id.detailRoomButton)!!.performClick()
        app.waitUntil("the room screen") { app.view<View>(R.id.room_description_flow_bottom_navigation) != null }
        app.idle()
        app.tab(R.id.room_description_flow_bottom_navigation, if (plan) R.id.roomFlowExplicationFragment else R.id.room3dFragment)
        app.surfaceUp(if (plan) R.id.modelContainerExplication else R.id.modelContainer)
        app.waitUntil("the panel's handle") { app.view<View>(R.id.collapseContainer) != null }
        app.view<View>(R.id.collapseContainer)!!.performClick()
        app.idle()
        app.view<View>(R.id.showAllPointsCheckbox)!!.performClick()
        app.idle(300)
        app.waitUntil("the points") { rows().size >= 2 }
        app.idle()
    }

    private fun rows(): List<View> = app.view<RecyclerView>(R.id.pointRecycler)?.let { list -> (0 until list.childCount).map(list::getChildAt) } ?: emptyList()

    private fun row(code: String): View = rows().first { it.findViewById<TextView>(R.id.pointNameTv)!!.text.contains(code) }

    private fun pointName(code: String) = app.activity.getString(R.string.pointNameWithCode, code)

    /** Presses [button] of the dialog shown last. */
    private fun answer(button: Int = DialogInterface.BUTTON_POSITIVE) {
        when (val dialog: Dialog = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> dialog.getButton(button)
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(button)
            else -> error("no alert dialog: $dialog")
        }.performClick()
        app.idle()
    }

    /** The measures saved in point [pointId]'s results of [collection] (radiation measures unless said). */
    private fun measuresOf(pointId: String, collection: String = RESULT_OF_RADIATION_MEASUREMENTS_IN_POINT_ATTRIBUTE_UUID): List<ObjectWithAttributeInfo> {
        var result: List<ObjectWithAttributeInfo> = emptyList()
        app.inBackground { result = objects.getCollectionObjects(pointId, collection).blockingGet() }
        return result
    }

    /** Selects the item of [spinner] whose name is [name], as a user's pick does. */
    private fun pick(spinner: Int, name: String) {
        val view = app.view<Spinner>(spinner)!!
        app.waitUntil("$name in the list") { (0 until view.adapter.count).any { (view.adapter.getItem(it) as SpinnerItem).name == name } }
        view.setSelection((0 until view.adapter.count).first { (view.adapter.getItem(it) as SpinnerItem).name == name })
        app.idle()
    }

    /** Opens the panel of point [code] (Т-1 unless said) on its RO data tab, or an IO point's on its common data. */
    private fun editFirstPoint(code: String = "Т-1", ioPoint: Boolean = false) {
        row(code).findViewById<View>(R.id.editPointImage)!!.performClick()
        app.idle()
        if (ioPoint) {
            // A user running an IO task gets the IO data tab added and opened first.
            val tabs = { app.view<com.google.android.material.tabs.TabLayout>(R.id.tabs) }
            app.waitUntil("the IO data tab") { tabs()?.getTabAt(1) != null }
            tabs()!!.getTabAt(0)!!.select()
            app.idle()
            app.waitUntil("the IO point's common data") { app.view<View>(R.id.heightEditIo) != null }
        }
        else app.waitUntil("the RO data tab") { app.view<View>(R.id.pointDataTypeSpinner) != null }
        app.idle()
    }

    /** J27: the search narrows the room's points; a value typed in a row is saved as a measure of that point, for the next sync. */
    @Test
    fun theSearchNarrowsThePointsAndAnInlineValueIsSavedAsAMeasure() {
        prefs.setDefaultMedFault("20")
        prefs.setMedFaultEnabled(true)
        openPointPanel()
        assertTrue(app.texts().containsAll(listOf(pointName("Т-1"), pointName("Т-2"))))

        app.view<SearchView>(R.id.searchView)!!.setQuery("т-2", false)
        app.waitUntil("the narrowed list") { rows().size == 1 }
        assertEquals(listOf(pointName("Т-2")), rows().map { it.findViewById<TextView>(R.id.pointNameTv)!!.text.toString() })
        app.view<SearchView>(R.id.searchView)!!.setQuery("", false)
        app.waitUntil("the whole list") { rows().size == 2 }

        row("Т-1").findViewById<EditText>(R.id.textInputEditTextPointMeasure)!!.setText("0,25")
        app.idle()
        app.waitUntil("the save panel") { app.view<View>(R.id.measureChangesControlPanel) != null }
        app.view<View>(R.id.saveButton)!!.performClick()
        app.waitUntil("the measure saved") { measuresOf("p1").isNotEmpty() }

        val measure = measuresOf("p1").single()
        assertEquals(POINT_MEASURE_ENTITY_UUID, measure.objectEntity.entityId)
        assertEquals(0.25, measure.attrById(MED_GAMMA_EMITTING_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertEquals(20.0, measure.attrById(RELATIVE_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertTrue(measure.attrById(MED_GAMMA_EMITTING_ATTRIBUTE_UUID)!!.updated)
        assertTrue(measuresOf("p2").isEmpty())
        app.waitUntil("the panel gone") { app.view<View>(R.id.measureChangesControlPanel) == null }
    }

    /** J35: default faults set in their dialog are kept in the settings, a value to round asked first. */
    @Test
    fun defaultFaultsAreSavedRoundedOnConfirmation() {
        openPointPanel()
        app.view<View>(R.id.setDefaultMeasureFault)!!.performClick()
        app.idle()
        val dialog = app.activity.supportFragmentManager.fragments.filterIsInstance<DefaultMeasureFaultFragment>().single().dialog!!
        dialog.findViewById<View>(R.id.switchButtonMed)!!.performClick()
        dialog.findViewById<EditText>(R.id.medGammaRadiationFaultRelative)!!.setText("12,5")
        app.idle(500)
        dialog.findViewById<View>(R.id.saveButton)!!.performClick()
        app.idle()
        answer()
        app.waitUntil("the settings saved") { prefs.medFaultEnabled }
        assertEquals("13", prefs.defaultMedFault)
    }

    /** J32: a MED value and fault entered in a point are saved as its measure after the rounding the fault allows. */
    @Test
    fun aMeasureInAPointIsRoundedByItsFaultAndSaved() {
        openPointPanel()
        editFirstPoint()
        app.waitUntil("the measure fields") { app.view<EditText>(R.id.medGammaRadiation) != null }
        app.idle()
        app.view<EditText>(R.id.medGammaRadiation)!!.setText("0,1234")
        app.view<EditText>(R.id.medGammaRadiationFaultRelative)!!.setText("20")
        app.idle(500)
        app.view<View>(R.id.saveButton)!!.performClick()
        app.idle()
        answer()
        app.waitUntil("the measure saved") { measuresOf("p1").isNotEmpty() }
        val measure = measuresOf("p1").single()
        assertEquals(0.12, measure.attrById(MED_GAMMA_EMITTING_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertEquals(20.0, measure.attrById(RELATIVE_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
    }

    /** MeasureValidation: emptiness before zero; faults keep one or two significant digits; values keep the fault's precision. */
    @Test
    fun measureValidationChecksFieldsAndRoundsFaultsAndValues() {
        val rules = MeasureValidation()
        assertEquals(ValidationResult.Error.EmptyAll, rules.validateFields(null, null, null))
        assertEquals(ValidationResult.Error.EmptyValue, rules.validateFields(null, 0.0, null))
        assertEquals(ValidationResult.Error.EmptyFault, rules.validateFields(1.0, null, null))
        assertEquals(ValidationResult.Error.FaultCantBeZero, rules.validateFields(1.0, 0.0, null))
        assertEquals(ValidationResult.Valid, rules.validateFields(1.0, 5.0, null))

        fun rounded(result: ValidationResult) = (result as? ValidationResult.CanRound)?.roundedValue
        // An absolute fault starting with 1 and then 0-5 keeps two significant digits, otherwise one.
        assertEquals(null, rounded(rules.validateFault(0.014, FaultType.ABSOLUTE)))
        assertEquals(0.02, rounded(rules.validateFault(0.017, FaultType.ABSOLUTE)))
        assertEquals(160.0, rounded(rules.validateFault(156.0, FaultType.ABSOLUTE)))
        assertEquals(3, (rules.validateFault(156.0, FaultType.ABSOLUTE) as ValidationResult.CanRound).numberCount)
        assertEquals(0.3, rounded(rules.validateFault(0.25, FaultType.ABSOLUTE)))
        // A relative fault (%) keeps two significant digits, rounding half up.
        assertEquals(13.0, rounded(rules.validateFault(12.5, FaultType.RELATIVE)))
        assertEquals(3.5, rounded(rules.validateFault(3.46, FaultType.RELATIVE)))
        assertEquals(null, rounded(rules.validateFault(20.0, FaultType.RELATIVE)))
        // The value is rounded to the decade of its fault.
        assertEquals(0.12, rounded(rules.validateValue(0.1234, 0.02468, FaultType.RELATIVE)))
        assertEquals(12.34, rounded(rules.validateValue(12.345, 0.15, FaultType.ABSOLUTE)))
        assertEquals(1230.0, rounded(rules.validateValue(1234.0, 156.0, FaultType.ABSOLUTE)))
        assertEquals(ValidationResult.Valid, rules.validateValue(0.12, 0.02, FaultType.ABSOLUTE))

        // Shown values carry as many decimals as their fault, with a decimal comma.
        assertEquals("2,50", 2.5.valueToFaultRank(0.01))
        assertEquals("5,0", 5.0.valueToFaultRank(1.0))
        assertEquals("0,05", 0.05.absFaultToString())
    }

    /** J30: an RO point made on this tablet gets its type, height and comment edited and saved for the next sync. */
    @Test
    fun theCommonAttributesOfAPointMadeHereAreSaved() {
        openPointPanel(plan = true) {
            app.instance(PatternDao::class.java).insert(ModelToDatabase(RO_POINT_ENTITY_UUID, "Точка РО", 1, "", null))
            app.instance(PatternDao::class.java).insert(
                PatternAttributeDatabase(POINT_TYPE_ATTRIBUTE_UUID, RO_POINT_ENTITY_UUID, 8, "Тип точки", listOf(Constraint(1, "point-kind", null)))
            )
            objects.insert(ObjectEntity(id = "pk1", name = "На полу", entityId = "point-kind"))
            objects.insert(ObjectEntity(id = "pk2", name = "На стене", entityId = "point-kind"))
            objects.insertAttributes(listOf("pk1" to "На полу", "pk2" to "На стене").map { (id, name) -> AttributeInfoEntity(OBJECT_NAME_ATTRIBUTE_UUID, id, "", 2, valueString = name) })
            objects.insert(ObjectEntity(id = GAMMA_OBJECT_UUID, name = "МЭД", parentId = MEASURE_TYPES_RO_FOLDER_OBJECT_UUID))
            point("p3", "РО-01.12.2026 10:00", 2000.0, 3000.0, 0.0, created = true)
        }
        editFirstPoint("РО-01.12.2026 10:00")
        app.view<com.google.android.material.tabs.TabLayout>(R.id.tabs)!!.getTabAt(0)!!.select()
        app.idle()
        app.waitUntil("the common attributes") { app.view<View>(R.id.heightFromTheFloorEditText) != null }
        app.idle()
        pick(R.id.pointTypeSpinner, "На стене")
        app.view<EditText>(R.id.heightFromTheFloorEditText)!!.setText("1200")
        app.view<EditText>(R.id.commentEdit)!!.setText("У двери")
        app.idle(500)
        app.view<View>(R.id.saveButton)!!.performClick()
        app.waitUntil("the point's panel closed") { app.view<View>(R.id.pointRecycler) != null }

        var saved: ObjectWithAttributeInfo? = null
        app.inBackground { saved = objects.getObjectWithAttributesById("p3").blockingGet() }
        val point = saved!!
        assertEquals(1200.0, point.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertEquals("pk2", point.attrById(POINT_TYPE_ATTRIBUTE_UUID)!!.valueModelRef!!.id)
        assertEquals("У двери", point.attrById(COMMENT_ATTRIBUTE_UUID)!!.valueText)
        assertTrue(listOf(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID, POINT_TYPE_ATTRIBUTE_UUID, COMMENT_ATTRIBUTE_UUID).all { point.attrById(it)!!.updated })
    }

    /** J36: an engineering point made on this tablet gets its type, height and comment edited and saved for the next sync. */
    @Test
    fun theCommonDataOfAnIoPointMadeHereAreSaved() {
        openPointPanel(plan = true, permission = IO_PERMISSION_ATTRIBUTE_UUID) {
            objects.insert(ObjectEntity(id = "it1", name = "Дверь", parentId = POINT_IO_TYPES_FOLDER_OBJECT_UUID))
            objects.insert(ObjectEntity(id = "it2", name = "Окно", parentId = POINT_IO_TYPES_FOLDER_OBJECT_UUID))
            point("i1", "ИО-01.12.2026 10:00", 2000.0, 3000.0, 0.0, created = true, entity = IO_POINT_ENTITY_UUID)
            point("i2", "И-2", 1000.0, 1000.0, 0.0, entity = IO_POINT_ENTITY_UUID)
        }
        editFirstPoint("ИО-01.12.2026 10:00", ioPoint = true)
        pick(R.id.pointTypeSpinnerIo, "Окно")
        app.view<EditText>(R.id.heightEditIo)!!.setText("800")
        app.view<EditText>(R.id.commentEditIo)!!.setText("Под окном")
        app.idle(500)
        app.waitUntil("the save button") { app.view<View>(R.id.saveButton) != null }
        app.view<View>(R.id.saveButton)!!.performClick()
        app.idle(500)
        app.waitUntil("the point's panel closed") { app.view<View>(R.id.pointRecycler) != null }

        var saved: ObjectWithAttributeInfo? = null
        app.inBackground { saved = objects.getObjectWithAttributesById("i1").blockingGet() }
        val point = saved!!
        assertEquals(800.0, point.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertEquals("it2", point.attrById(POINT_VIEW_ATTRIBUTE_UUID)!!.valueModelRef!!.id)
        assertEquals("Под окном", point.attrById(COMMENT_ATTRIBUTE_UUID)!!.valueText)
        assertTrue(point.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)!!.updated)
    }
}
