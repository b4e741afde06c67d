/*
 * Drives the room's point panel through Robolectric on top of PointPanelTest, which opens the
 * panel over seeded points and reads saved objects and measures back. Each UI test types into
 * views, then calls idle(500), which moves the computation clock so delayed input handling runs.
 * It then polls the database, because saves finish on real io threads. The rounding question that
 * a save can raise is confirmed with answer() before the save goes through. One test calls
 * MeasureValidation and the formatting functions directly, and its numbers are the rules the UI
 * tests rely on.
 */
package com.torvinix.presentation.ui.points

import android.view.View
import android.widget.EditText
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.torvinix.data.service.uuids.ABS_FAULT_OF_BETA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COUNT_OF_MED_GAMMA_EMITTING_MEASUREMENTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.GAMMA_OBJECT_UUID
import com.torvinix.data.service.uuids.MEDIAN_MED_GAMMA_EMITTING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_DATA_ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.RELATIVE_FAULT_OF_BETA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.OBJECT_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MED_GAMMA_EMITTING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_MEASURE_ENTITY_UUID
import com.torvinix.data.service.uuids.RELATIVE_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_IO_TYPES_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_VIEW_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COMMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MEASURE_TYPES_RO_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.POINT_TYPE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.RESULT_FORMAT_ENTITY_UUID
import com.torvinix.data.service.uuids.COLLECTIONS_OF_OBJECTS_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.models.Constraint
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase
import com.torvinix.data.storage.database.entity.ModelToDatabase
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureValidation
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.ValidationResult
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType
import com.torvinix.domain.interactor.point.absFaultToString
import com.torvinix.domain.interactor.point.valueToFaultRank
import com.torvinix.presentation.R
import com.torvinix.presentation.ui.admin.query
import com.torvinix.presentation.ui.rooms.detail.preview.DefaultMeasureFaultFragment
import com.torvinix.presentation.ui.room3d.roomPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The room's point panel: search and inline measures, measuring in a point, default faults, and their rules. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PointsTest : PointPanelTest() {

    /** The search narrows the room's points; a value typed in a row is saved as a measure of that point, for the next sync. */
    @Test
    fun theSearchNarrowsThePointsAndAnInlineValueIsSavedAsAMeasure() {
        // An enabled default MED fault of 20% is what the inline measure is saved with, as the
        // relative-fault assertion below shows.
        prefs.setDefaultMedFault("20")
        prefs.setMedFaultEnabled(true)
        openPointPanel()
        assertTrue(app.texts().containsAll(listOf(pointName("Т-1"), pointName("Т-2"))))

        // The query "т-2" is lower case while the point is "Т-2", yet it leaves that one row, so
        // the match ignores case.
        app.view<SearchView>(R.id.searchView)!!.setQuery("т-2", false)
        app.waitUntil("the narrowed list") { rows().size == 1 }
        assertEquals(listOf(pointName("Т-2")), rows().map { it.findViewById<TextView>(R.id.pointNameTv)!!.text.toString() })
        app.view<SearchView>(R.id.searchView)!!.setQuery("", false)
        app.waitUntil("the whole list") { rows().size == 2 }

        // The decimal comma is accepted: "0,25" is stored as 0.25.
        row("Т-1").findViewById<EditText>(R.id.textInputEditTextPointMeasure)!!.setText("0,25")
        app.idle()
        // The save panel appears only once a row holds an unsaved value, and it goes away after
        // the save.
        app.waitUntil("the save panel") { app.view<View>(R.id.measureChangesControlPanel) != null }
        app.view<View>(R.id.saveButton)!!.performClick()
        app.waitUntil("the measure saved") { measuresOf("p1").isNotEmpty() }

        val measure = measuresOf("p1").single()
        assertEquals(POINT_MEASURE_ENTITY_UUID, measure.objectEntity.entityId)
        assertEquals(0.25, measure.attrById(MED_GAMMA_EMITTING_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertEquals(20.0, measure.attrById(RELATIVE_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        // The updated flag is what marks the new measure for the next sync.
        assertTrue(measure.attrById(MED_GAMMA_EMITTING_ATTRIBUTE_UUID)!!.updated)
        assertTrue(measuresOf("p2").isEmpty())
        app.waitUntil("the panel gone") { app.view<View>(R.id.measureChangesControlPanel) == null }
    }

    /** Default faults set in their dialog are kept in the settings, a value to round asked first. */
    @Test
    fun defaultFaultsAreSavedRoundedOnConfirmation() {
        openPointPanel()
        app.view<View>(R.id.setDefaultMeasureFault)!!.performClick()
        app.idle()
        // The dialog belongs to the single DefaultMeasureFaultFragment that the button shows.
        val dialog = app.activity.supportFragmentManager.fragments.filterIsInstance<DefaultMeasureFaultFragment>().single().dialog!!
        // The switch turns the MED default on; it is what makes medFaultEnabled true below.
        dialog.findViewById<View>(R.id.switchButtonMed)!!.performClick()
        dialog.findViewById<EditText>(R.id.medGammaRadiationFaultRelative)!!.setText("12,5")
        app.idle(500)
        dialog.findViewById<View>(R.id.saveButton)!!.performClick()
        app.idle()
        // 12.5% is offered as 13, since a relative fault keeps two significant digits rounding
        // half up; confirming stores "13".
        answer()
        app.waitUntil("the settings saved") { prefs.medFaultEnabled }
        assertEquals("13", prefs.defaultMedFault)
    }

    /** A MED value and fault entered in a point are saved as its measure after the rounding the fault allows. */
    @Test
    fun aMeasureInAPointIsRoundedByItsFaultAndSaved() {
        openPointPanel()
        editFirstPoint()
        app.waitUntil("the measure fields") { app.view<EditText>(R.id.medGammaRadiation) != null }
        app.idle()
        // A fault of 20% on 0.1234 is about 0.025, which falls in the hundredths, so the value is
        // offered as 0.12 and answer() accepts it.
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

        // The room's RO data counts it; deleting the room's last measure clears that again.
        val roomData = { attribute: String ->
            app.query { objects.getObjectsByEntityId(RO_DATA_ROOM_ENTITY_UUID).blockingGet().singleOrNull() }
                ?.let { objectById(it.id).attrById(attribute)?.valueNumber }
        }
        // The room's RO data counts the new measure only after the save, so this polls for 1.
        app.waitUntil("the measure counted") { roomData(COUNT_OF_MED_GAMMA_EMITTING_MEASUREMENTS_ATTRIBUTE_UUID) == 1.0 }
        app.waitUntil("the point's panel closed") { app.view<View>(R.id.pointRecycler) != null }
        editFirstPoint()
        // The last-measure line appears once the point has a measure, and tapping it opens the
        // dialog tagged "measure_dialog".
        app.waitUntil("the last measure") { app.view<View>(R.id.lastEditTime) != null }
        app.view<View>(R.id.lastEditTime)!!.performClick()
        app.idle()
        app.waitUntil("the measure dialog") { app.activity.supportFragmentManager.findFragmentByTag("measure_dialog") != null }
        (app.activity.supportFragmentManager.findFragmentByTag("measure_dialog") as DialogFragment).dialog!!
            .findViewById<View>(R.id.deleteButton)!!.performClick()
        app.idle()
        answer()
        app.waitUntil("the measure deleted") { measuresOf("p1").isEmpty() }
        app.waitUntil("no measure counted") { roomData(COUNT_OF_MED_GAMMA_EMITTING_MEASUREMENTS_ATTRIBUTE_UUID) == 0.0 }
        // With the last measure deleted, the count drops to 0 and the median attribute holds no
        // number.
        assertEquals(null, roomData(MEDIAN_MED_GAMMA_EMITTING_ATTRIBUTE_UUID))
    }

    /** Absolute faults of MED and beta flux are saved together, each under its own attribute with the relative fault worked out from it, and read back so. */
    @Test
    fun absoluteFaultsAreSavedWithTheirRelativeFaults() {
        openPointPanel()
        editFirstPoint()
        app.waitUntil("the measure fields") { app.view<EditText>(R.id.medGammaRadiation) != null }
        // This switches MED entry from a relative to an absolute fault.
        app.view<View>(R.id.absMed)!!.performClick()
        app.idle()
        app.view<EditText>(R.id.medGammaRadiation)!!.setText("2")
        // An absolute 0.4 on a value of 2 gives 0.4 / 2 = 20% as the stored relative fault.
        app.view<EditText>(R.id.medGammaRadiationFaultAbs)!!.setText("0,4")
        app.idle(500)
        // Switching the type to beta keeps the MED entries, and both are saved in one measure.
        pick(R.id.pointDataTypeSpinner, app.activity.getString(R.string.betaParticlesMeasureName))
        app.waitUntil("the beta form") { app.view<View>(R.id.densityOfFluxBetaParticle) != null }
        app.view<View>(R.id.absBeta)!!.performClick()
        app.idle()
        app.view<EditText>(R.id.densityOfFluxBetaParticle)!!.setText("200")
        // An absolute 30 on 200 gives 30 / 200 = 15%; the absolute fault is stored as well.
        app.view<EditText>(R.id.densityOfFluxBetaParticleFaultAbs)!!.setText("30")
        app.idle(500)
        app.view<View>(R.id.saveButton)!!.performClick()
        app.idle()
        app.waitUntil("the measure saved") { measuresOf("p1").isNotEmpty() }
        val measure = measuresOf("p1").single()
        val value = { attribute: String -> measure.attrById(attribute)?.valueNumber }
        assertEquals(20.0, value(RELATIVE_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID))
        assertEquals(30.0, value(ABS_FAULT_OF_BETA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID))
        assertEquals(15.0, value(RELATIVE_FAULT_OF_BETA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID))

        // Read back, the point's last beta measure shows its relative fault.
        app.waitUntil("the point's panel closed") { app.view<View>(R.id.pointRecycler) != null }
        editFirstPoint()
        pick(R.id.pointDataTypeSpinner, app.activity.getString(R.string.betaParticlesMeasureName))
        app.waitUntil("the last beta measure") { app.view<TextView>(R.id.lastEditTime)?.isShown == true }
        app.idle()
        val lastMeasure = app.view<TextView>(R.id.lastEditTime)!!.text.toString()
        // Read back, the beta measure is shown with its relative fault: "200 ± 15%".
        assertTrue(lastMeasure, lastMeasure.endsWith(": 200 ± 15%"))
    }

    /** MeasureValidation: emptiness before zero; faults keep one or two significant digits; values keep the fault's precision. */
    @Test
    fun measureValidationChecksFieldsAndRoundsFaultsAndValues() {
        val rules = MeasureValidation()
        // Emptiness is checked before zero: a null value with a zero fault is EmptyValue, not
        // FaultCantBeZero.
        assertEquals(ValidationResult.Error.EmptyAll, rules.validateFields(null, null, null))
        assertEquals(ValidationResult.Error.EmptyValue, rules.validateFields(null, 0.0, null))
        assertEquals(ValidationResult.Error.EmptyFault, rules.validateFields(1.0, null, null))
        assertEquals(ValidationResult.Error.FaultCantBeZero, rules.validateFields(1.0, 0.0, null))
        assertEquals(ValidationResult.Valid, rules.validateFields(1.0, 5.0, null))

        fun rounded(result: ValidationResult) = (result as? ValidationResult.CanRound)?.roundedValue
        // An absolute fault starting with 1 and then 0-5 keeps two significant digits, otherwise one.
        assertEquals(null, rounded(rules.validateFault(0.014, FaultType.ABSOLUTE)))
        // 0.017 starts with 1 then 7, so one digit is kept: 0.02.
        assertEquals(0.02, rounded(rules.validateFault(0.017, FaultType.ABSOLUTE)))
        assertEquals(160.0, rounded(rules.validateFault(156.0, FaultType.ABSOLUTE)))
        // For the rounded 160, numberCount is 3.
        assertEquals(3, (rules.validateFault(156.0, FaultType.ABSOLUTE) as ValidationResult.CanRound).numberCount)
        // 0.25 starts with 2, so one digit is kept, rounding half up to 0.3.
        assertEquals(0.3, rounded(rules.validateFault(0.25, FaultType.ABSOLUTE)))
        // A relative fault (%) keeps two significant digits, rounding half up.
        assertEquals(13.0, rounded(rules.validateFault(12.5, FaultType.RELATIVE)))
        assertEquals(3.5, rounded(rules.validateFault(3.46, FaultType.RELATIVE)))
        // 20 already has two significant digits, so no rounding is offered.
        assertEquals(null, rounded(rules.validateFault(20.0, FaultType.RELATIVE)))
        // The value is rounded to the decade of its fault.
        assertEquals(0.12, rounded(rules.validateValue(0.1234, 0.02468, FaultType.RELATIVE)))
        assertEquals(12.34, rounded(rules.validateValue(12.345, 0.15, FaultType.ABSOLUTE)))
        // A fault of 156 lies in the hundreds, yet the value is cut to tens (1230), the place of
        // the fault's second significant digit.
        assertEquals(1230.0, rounded(rules.validateValue(1234.0, 156.0, FaultType.ABSOLUTE)))
        // A value already at its fault's precision is Valid, not CanRound.
        assertEquals(ValidationResult.Valid, rules.validateValue(0.12, 0.02, FaultType.ABSOLUTE))

        // Shown values carry as many decimals as their fault, with a decimal comma.
        assertEquals("2,50", 2.5.valueToFaultRank(0.01))
        assertEquals("5,0", 5.0.valueToFaultRank(1.0))
        assertEquals("0,05", 0.05.absFaultToString())
    }

    /** An RO point made on this tablet gets its type, height and comment edited and saved for the next sync. */
    @Test
    fun theCommonAttributesOfAPointMadeHereAreSaved() {
        // With plan set, the block seeds the database before the panel opens: an RO point pattern
        // whose type attribute is constrained to "point-kind" objects, two such kinds with names,
        // and the gamma measure type.
        openPointPanel(plan = true) {
            app.instance(PatternDao::class.java).insert(ModelToDatabase(RO_POINT_ENTITY_UUID, "Точка РО", 1, "", null))
            app.instance(PatternDao::class.java).insert(
                PatternAttributeDatabase(POINT_TYPE_ATTRIBUTE_UUID, RO_POINT_ENTITY_UUID, 8, "Тип точки", listOf(Constraint(1, "point-kind", null)))
            )
            objects.insert(ObjectEntity(id = "pk1", name = "На полу", entityId = "point-kind"))
            objects.insert(ObjectEntity(id = "pk2", name = "На стене", entityId = "point-kind"))
            objects.insertAttributes(listOf("pk1" to "На полу", "pk2" to "На стене").map { (id, name) -> AttributeInfoEntity(OBJECT_NAME_ATTRIBUTE_UUID, id, "", 2, valueString = name) })
            objects.insert(ObjectEntity(id = GAMMA_OBJECT_UUID, name = "МЭД", parentId = MEASURE_TYPES_RO_FOLDER_OBJECT_UUID))
            // created = true marks p3 as made on this tablet, which is the case this test edits.
            app.roomPoint("p3", "РО-01.12.2026 10:00", 2000.0, 3000.0, 0.0, created = true)
        }
        editFirstPoint("РО-01.12.2026 10:00")
        // Tab 0 holds the common attributes: type, height and comment.
        app.view<com.google.android.material.tabs.TabLayout>(R.id.tabs)!!.getTabAt(0)!!.select()
        app.idle()
        app.waitUntil("the common attributes") { app.view<View>(R.id.heightFromTheFloorEditText) != null }
        app.idle()
        // The spinner is chosen by its shown text, so "На стене" saves as pk2.
        pick(R.id.pointTypeSpinner, "На стене")
        // One drop-down arrow, the spinner's own: its chosen item draws none beside it.
        val chosen = app.view<Spinner>(R.id.pointTypeSpinner)!!.selectedView.findViewById<TextView>(R.id.spinnerTextView)!!
        assertTrue(chosen.compoundDrawables.all { it == null })
        app.view<EditText>(R.id.heightFromTheFloorEditText)!!.setText("1200")
        app.view<EditText>(R.id.commentEdit)!!.setText("У двери")
        app.idle(500)
        app.view<View>(R.id.saveButton)!!.performClick()
        app.waitUntil("the point's panel closed") { app.view<View>(R.id.pointRecycler) != null }

        val point = objectById("p3")
        assertEquals(1200.0, point.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        assertEquals("pk2", point.attrById(POINT_TYPE_ATTRIBUTE_UUID)!!.valueModelRef!!.id)
        assertEquals("У двери", point.attrById(COMMENT_ATTRIBUTE_UUID)!!.valueText)
        // All three edited attributes carry the updated flag, so each goes up with the next sync.
        assertTrue(listOf(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID, POINT_TYPE_ATTRIBUTE_UUID, COMMENT_ATTRIBUTE_UUID).all { point.attrById(it)!!.updated })
    }

    /** An engineering point made on this tablet gets its type, height and comment edited and saved for the next sync. */
    @Test
    fun theCommonDataOfAnIoPointMadeHereAreSaved() {
        // The IO permission opens the IO point forms; the types offered are the objects under the
        // IO types folder.
        openPointPanel(plan = true, permission = IO_PERMISSION_ATTRIBUTE_UUID) {
            objects.insert(ObjectEntity(id = "it1", name = "Дверь", parentId = POINT_IO_TYPES_FOLDER_OBJECT_UUID))
            objects.insert(ObjectEntity(id = "it2", name = "Окно", parentId = POINT_IO_TYPES_FOLDER_OBJECT_UUID))
            app.roomPoint("i1", "ИО-01.12.2026 10:00", 2000.0, 3000.0, 0.0, created = true, entity = IO_POINT_ENTITY_UUID)
            app.roomPoint("i2", "И-2", 1000.0, 1000.0, 0.0, entity = IO_POINT_ENTITY_UUID)
        }
        // ioPoint switches the edit to the IO form, whose fields have their own ids.
        editFirstPoint("ИО-01.12.2026 10:00", ioPoint = true)
        pick(R.id.pointTypeSpinnerIo, "Окно")
        app.view<EditText>(R.id.heightEditIo)!!.setText("800")
        app.view<EditText>(R.id.commentEditIo)!!.setText("Под окном")
        app.idle(500)
        app.waitUntil("the save button") { app.view<View>(R.id.saveButton) != null }
        app.view<View>(R.id.saveButton)!!.performClick()
        // The clock is moved again so handling queued by the save runs before the panel is polled.
        app.idle(500)
        app.waitUntil("the point's panel closed") { app.view<View>(R.id.pointRecycler) != null }

        val point = objectById("i1")
        assertEquals(800.0, point.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        // An IO point's type is saved under the point-view attribute, not the point-type attribute
        // used for RO points.
        assertEquals("it2", point.attrById(POINT_VIEW_ATTRIBUTE_UUID)!!.valueModelRef!!.id)
        assertEquals("Под окном", point.attrById(COMMENT_ATTRIBUTE_UUID)!!.valueText)
        assertTrue(point.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)!!.updated)
    }

    /** An IO point's card tab, left before its card loaded and opened again, builds the form of the one card format. */
    @Test
    fun theCardOfAnIoPointIsChosenAndItsFormBuilt() {
        openPointPanel(plan = true, permission = IO_PERMISSION_ATTRIBUTE_UUID) {
            val patterns = app.instance(PatternDao::class.java)
            // The IO point pattern has a type-9 attribute "card-items" constrained to "card-data",
            // a pattern with a single type-1 field "Температура".
            patterns.insert(ModelToDatabase(IO_POINT_ENTITY_UUID, "Точка ИО", 2, "", null))
            patterns.insert(ModelToDatabase("card-data", "Замеры в точке", 3, "", null))
            patterns.insert(PatternAttributeDatabase("card-items", IO_POINT_ENTITY_UUID, 9, "Замеры", listOf(Constraint(1, "card-data", null))))
            patterns.insert(PatternAttributeDatabase("temperature", "card-data", 1, "Температура", null))
            // card1 is the single result format: it links the collection attribute "card-items" to
            // the IO point class as its owner.
            objects.insert(ObjectEntity(id = "card1", name = "Замеры в точке", entityId = RESULT_FORMAT_ENTITY_UUID))
            objects.insertAttributes(listOf(
                AttributeInfoEntity(COLLECTIONS_OF_OBJECTS_RESULTS_ATTRIBUTE_UUID, "card1", "", 2, valueString = "card-items"),
                AttributeInfoEntity(CLASS_OF_OBJECT_THAT_OWNS_RESULTS_ATTRIBUTE_UUID, "card1", "", 2, valueString = IO_POINT_ENTITY_UUID),
            ))
            app.roomPoint("i1", "И-1", 1000.0, 1000.0, 0.0, entity = IO_POINT_ENTITY_UUID)
            app.roomPoint("i2", "И-2", 2000.0, 3000.0, 0.0, entity = IO_POINT_ENTITY_UUID)
        }
        editFirstPoint("И-1", ioPoint = true)
        // Tab 1 is the card tab, whose spinner lists the card formats once they load.
        app.view<com.google.android.material.tabs.TabLayout>(R.id.tabs)!!.getTabAt(1)!!.select()
        app.waitUntil("the card") { (app.view<Spinner>(R.id.spinner)?.adapter?.count ?: 0) > 0 }
        app.view<Spinner>(R.id.spinner)!!.setSelection(0)
        app.idle()
        // The built form shows its field as numberEditText, which this waits for.
        app.waitUntil("the card's form") { app.view<View>(R.id.numberEditText) != null }
    }
}
