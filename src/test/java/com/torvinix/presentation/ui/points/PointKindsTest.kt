/*
 * Robolectric UI tests of a point's RO data tab. Choosing a kind of measure swaps in its own form.
 * Swabs and samples are stored under their own result attributes of the point. A nuclide vector is
 * added to a MED gamma measure and later edited. Tests seed handbook data as a sync would leave
 * it, open the first point through PointPanelTest, and read stored measures with measuresOf and
 * vectorOf. The nuclide dialogs are DialogFragments found by tag, and their rows are read from the
 * RecyclerViews' current children.
 */
package com.torvinix.presentation.ui.points

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.models.Constraint
import com.torvinix.data.service.uuids.COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEPTH_OF_POLLUTION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.HALF_LIFE_DAYS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.HALF_LIFE_YEARS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.NUCLUID_ENTITY_UUID
import com.torvinix.data.service.uuids.NUCLUID_GAMMA_EMITTING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.OBJECT_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_SAMPLING_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_SWAB_ENTITY_UUID
import com.torvinix.data.service.uuids.RADIO_NUCLUID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RESULTS_OF_SAMPLE_TAKING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SAMPLE_CODE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SMEAR_TYPE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SWAB_CODE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ModelToDatabase
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.presentation.R
import com.torvinix.presentation.ref
import com.torvinix.presentation.ui.rooms.detail.preview.ro.PointMeasureFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.edit.EditNucluidVectorDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The kinds of RO measures in a point, swabs and samples, nuclide vectors. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PointKindsTest : PointPanelTest() {

    /**
     * Kind names as the data-type spinner shows them, taken from string resources.
     */
    private fun kind(id: Int) = app.activity.getString(id)

    /**
     * As a sync leaves them: the swab entity's pattern, whose type attribute is constrained to the objects of
     * one entity; those are listed only with their attribute rows (ObjectDao.getObjectsByEntityId joins them).
     */
    private fun swabTypes() {
        // Registers the swab entity's pattern, so its type attribute can be looked up.
        app.instance(PatternDao::class.java).insert(ModelToDatabase(POINT_SWAB_ENTITY_UUID, "Мазок", 1, "", null))
        // The type attribute's Constraint names the swab-kind entity, whose objects the swab-type
        // spinner is expected to offer.
        app.instance(PatternDao::class.java).insert(
            PatternAttributeDatabase(SMEAR_TYPE_ATTRIBUTE_UUID, POINT_SWAB_ENTITY_UUID, 8, "Тип мазка", listOf(Constraint(1, "swab-kind", null)))
        )
        // Two types, so the swab form's spinner count of 2 is awaited. Each type gets its object
        // and its OBJECT_NAME attribute row.
        listOf("st1" to "Влажный", "st2" to "Сухой").forEach { (id, name) ->
            objects.insert(ObjectEntity(id = id, name = name, entityId = "swab-kind"))
            objects.insertAttribute(AttributeInfoEntity(OBJECT_NAME_ATTRIBUTE_UUID, id, "", 2, valueString = name))
        }
    }

    /** The kind chosen on a point's RO data tab brings up its own form. */
    @Test
    fun eachKindOfMeasureHasItsForm() {
        openPointPanel { swabTypes() }
        // The first point is p1, whose results the save test reads.
        editFirstPoint()
        // The point is planned for MED gamma, so its form comes first, with the nuclide vector.
        app.waitUntil("the MED form") { app.view<View>(R.id.medGammaRadiation) != null }
        assertEquals(kind(R.string.medGammaMeasureName), (app.view<Spinner>(R.id.pointDataTypeSpinner)!!.selectedItem as SpinnerItem).name)
        // The MED form carries the nuclide-vector button.
        assertTrue(app.view<View>(R.id.addNuclidVector) != null)

        pick(R.id.pointDataTypeSpinner, kind(R.string.alphaParticlesMeasureName))
        app.waitUntil("the alpha form") { app.view<View>(R.id.densityOfFluxAlphaParticle) != null }
        // Leaving MED removes both its field and the nuclide-vector button.
        assertTrue(app.view<View>(R.id.medGammaRadiation) == null && app.view<View>(R.id.addNuclidVector) == null)
        pick(R.id.pointDataTypeSpinner, kind(R.string.betaParticlesMeasureName))
        app.waitUntil("the beta form") { app.view<View>(R.id.densityOfFluxBetaParticle) != null }
        pick(R.id.pointDataTypeSpinner, kind(R.string.swabMeasureName))
        app.waitUntil("the swab form with its types") { app.view<Spinner>(R.id.swabTypeSpinner)?.adapter?.count == 2 }
        assertTrue(app.view<View>(R.id.swabCode) != null)
        pick(R.id.pointDataTypeSpinner, kind(R.string.samplingMeasureNameOne))
        app.waitUntil("the sampling form") { app.view<View>(R.id.sampleCode) != null && app.view<View>(R.id.pollutionDepth) != null }
        // The sampling form replaces the swab form, so the swab code field is gone.
        assertTrue(app.view<View>(R.id.swabCode) == null)
    }

    /** A swab (its code and type from the handbook) and a sample (code, depth) are saved in the point's own results. */
    @Test
    fun aSwabAndASampleAreSavedInThePointsResults() {
        openPointPanel { swabTypes() }
        editFirstPoint()
        pick(R.id.pointDataTypeSpinner, kind(R.string.swabMeasureName))
        app.waitUntil("the swab form") { app.view<View>(R.id.swabCode) != null }
        app.view<EditText>(R.id.swabCode)!!.setText("М-7")
        pick(R.id.swabTypeSpinner, "Сухой")
        // The app idles 500 ms before saving; the sample save below does the same.
        app.idle(500)
        app.view<View>(R.id.saveButton)!!.performClick()
        // The swab is stored under p1's smear result attribute. Its code is a string, and the
        // chosen type Сухой is stored as a reference to st2.
        app.waitUntil("the swab saved") { measuresOf("p1", RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID).isNotEmpty() }
        val swab = measuresOf("p1", RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID).single()
        assertEquals(POINT_SWAB_ENTITY_UUID, swab.objectEntity.entityId)
        assertEquals("М-7", swab.attrById(SWAB_CODE_ATTRIBUTE_UUID)!!.valueString)
        assertEquals("st2", swab.attrById(SMEAR_TYPE_ATTRIBUTE_UUID)!!.valueModelRef!!.id)

        // After a save the panel returns to the point list, and p1 is opened again for the second
        // kind.
        app.waitUntil("the point's panel closed") { app.view<View>(R.id.pointRecycler) != null }
        editFirstPoint()
        pick(R.id.pointDataTypeSpinner, kind(R.string.samplingMeasureNameOne))
        app.waitUntil("the sampling form") { app.view<View>(R.id.sampleCode) != null }
        app.view<EditText>(R.id.sampleCode)!!.setText("П-3")
        app.view<EditText>(R.id.pollutionDepth)!!.setText("15")
        app.idle(500)
        app.view<View>(R.id.saveButton)!!.performClick()
        app.waitUntil("the sample saved") { measuresOf("p1", RESULTS_OF_SAMPLE_TAKING_ATTRIBUTE_UUID).isNotEmpty() }
        val sample = measuresOf("p1", RESULTS_OF_SAMPLE_TAKING_ATTRIBUTE_UUID).single()
        assertEquals(POINT_SAMPLING_ENTITY_UUID, sample.objectEntity.entityId)
        assertEquals("П-3", sample.attrById(SAMPLE_CODE_ATTRIBUTE_UUID)!!.valueString)
        // Depth typed as 15 is stored as the number 15.0.
        assertEquals(15.0, sample.attrById(DEPTH_OF_POLLUTION_ATTRIBUTE_UUID)!!.valueNumber!!, 1e-9)
        // Saving the sample leaves the earlier swab alone, still one. measuresOf without an
        // attribute, which later returns the MED measure, stays empty because no MED form was
        // saved.
        assertEquals(1, measuresOf("p1", RESULT_OF_TAKING_SMEAR_ATTRIBUTE_UUID).size)
        assertTrue(measuresOf("p1").isEmpty())
    }

    /** A gamma-emitting nuclide of the handbook, as a sync leaves it. */
    private fun nuclide(id: String, name: String, attribute: String, halfLife: Double) {
        // A nuclide is stored with a reference to the yes object on its gamma-emitting attribute
        // and a half life in years or days, depending on [attribute].
        objects.insert(ObjectEntity(id = id, name = name, entityId = NUCLUID_ENTITY_UUID))
        objects.insertAttributes(listOf(
            ref(id, NUCLUID_GAMMA_EMITTING_ATTRIBUTE_UUID, YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID, "Да"),
            AttributeInfoEntity(attribute, id, "", 1, valueNumber = halfLife),
        ))
    }

    /**
     * Non-null view finders for dialogs and rows; a missing id fails at once.
     */
    private fun <T : View> Dialog.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    /**
     * Waits for a fragment tagged [tag], idles so its dialog exists, and returns it. The cast
     * fails if the tag belongs to a fragment of another type.
     */
    private fun dialog(tag: String): Dialog {
        app.waitUntil("the dialog $tag") { app.activity.supportFragmentManager.findFragmentByTag(tag) != null }
        app.idle()
        return (app.activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
    }

    /**
     * Only the RecyclerView's current children are included, so rows that are not laid out are
     * missed.
     */
    private fun rowsOf(dialog: Dialog, list: Int): List<View> =
        dialog.v<RecyclerView>(list).let { l -> (0 until l.childCount).map(l::getChildAt) }

    /** The search, the nuclides on offer and the vector take room in [dialog]. */
    private fun shown(dialog: Dialog) = listOf(R.id.searchView, R.id.nucluidList, R.id.nucluidVectorList).all { dialog.v<View>(it).width > 0 }

    /**
     * Each row's nuclide name, in on-screen order.
     */
    private fun names(dialog: Dialog, list: Int) = rowsOf(dialog, list).map { it.v<TextView>(R.id.nucluidName).text.toString() }

    /** Types [percent] into the vector's row of [name] and leaves the field, as a user does. */
    private fun setPercent(dialog: Dialog, name: String, percent: String) {
        val row = rowsOf(dialog, R.id.nucluidVectorList).first { it.v<TextView>(R.id.nucluidName).text.toString() == name }
        val field = row.v<EditText>(R.id.et_nucluid_percent)
        // The percent field shows only once its row is opened, so the row's clickable view is
        // clicked when the field is hidden.
        if (!field.isShown) row.v<View>(R.id.nucluidItemClickableView).performClick()
        field.setText(percent)
        // The focus listener is called with hasFocus false, as leaving the field would call it;
        // the percent is applied through that call.
        field.onFocusChangeListener!!.onFocusChange(field, false)
        app.idle()
    }

    /** The nuclides and their percentages of the vector of the point's MED measure. */
    private fun vectorOf(measure: ObjectWithAttributeInfo): Map<String, Double> {
        // Follows the measure's composition reference to the vector object and reads its element
        // collection in the background. It maps each element's nuclide id to its percent; the
        // first save gives cs137 to 60.0.
        val vectorId = measure.attrById(COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID)!!.valueModelRef!!.id
        var elements: List<ObjectWithAttributeInfo> = emptyList()
        app.inBackground { elements = objects.getCollectionObjects(vectorId, ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID).blockingGet() }
        return elements.associate {
            it.attrById(RADIO_NUCLUID_ATTRIBUTE_UUID)!!.valueModelRef!!.id to it.attrById(PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID)!!.valueNumber!!
        }
    }

    /** A nuclide vector is added to a MED measure and saved with it, then viewed and edited as the point's last vector. */
    @Test
    fun aNuclideVectorIsAddedViewedAndEdited() {
        openPointPanel {
            nuclide("cs137", "Cs-137", HALF_LIFE_YEARS_ATTRIBUTE_UUID, 30.1)
            nuclide("co60", "Co-60", HALF_LIFE_DAYS_ATTRIBUTE_UUID, 1925.0)
            nuclide("i131", "I-131", HALF_LIFE_DAYS_ATTRIBUTE_UUID, 8.0)
        }
        editFirstPoint()
        app.waitUntil("the nuclide vector button") { app.view<View>(R.id.addNuclidVector) != null }
        app.view<View>(R.id.addNuclidVector)!!.performClick()
        app.idle()
        val add = dialog(PointMeasureFragment.NUCLUID_DIALOG_TAG)
        // Only long-lived gamma emitters are offered.
        app.waitUntil("the nuclides") { names(add, R.id.nucluidList) == listOf("Co-60", "Cs-137") }
        assertTrue(shown(add))
        // Index 1 is Cs-137 in the list awaited above.
        rowsOf(add, R.id.nucluidList)[1].performClick()
        app.idle()
        add.v<View>(R.id.addElementButton).performClick()
        app.waitUntil("Cs-137 in the vector") { names(add, R.id.nucluidVectorList) == listOf("Cs-137") }
        setPercent(add, "Cs-137", "60")
        // The total is shown with a decimal comma and one decimal place, so 60 reads 60,0%.
        assertEquals("Итого: 60,0%", add.v<TextView>(R.id.totalContribution).text.toString())
        add.v<View>(R.id.saveButton).performClick()
        // Saving the vector closes its dialog and turns the button to the change text. The MED
        // measure itself is saved only by the next click.
        app.waitUntil("the vector's dialog closed") { app.activity.supportFragmentManager.findFragmentByTag(PointMeasureFragment.NUCLUID_DIALOG_TAG) == null }
        app.waitUntil("the change button") { app.view<TextView>(R.id.addNuclidVector)?.text == kind(R.string.change_nucluid_vector_caps_string) }
        app.idle(500)
        app.view<View>(R.id.saveButton)!!.performClick()
        app.waitUntil("the measure saved") { measuresOf("p1").isNotEmpty() }
        assertEquals(mapOf("cs137" to 60.0), vectorOf(measuresOf("p1").single()))

        // The vector made here is not synchronized yet, so it opens for editing, with its nuclide.
        app.waitUntil("the point's panel closed") { app.view<View>(R.id.pointRecycler) != null }
        editFirstPoint()
        app.waitUntil("the last vector") { app.view<View>(R.id.lastNucluidEditTime) != null }
        app.view<View>(R.id.lastNucluidEditTime)!!.performClick()
        // Clicking the last vector's edit time opens the edit dialog under
        // PointMeasureFragment.TAG, which must be an EditNucluidVectorDialogFragment.
        val edit = dialog(PointMeasureFragment.TAG)
        assertTrue(app.activity.supportFragmentManager.findFragmentByTag(PointMeasureFragment.TAG) is EditNucluidVectorDialogFragment)
        app.waitUntil("the vector shown") { names(edit, R.id.nucluidVectorList) == listOf("Cs-137") }
        assertEquals("60,0%", rowsOf(edit, R.id.nucluidVectorList).single().v<TextView>(R.id.contribution).text.toString())
        // Cs-137 is already in the vector, so it is no longer offered, leaving only Co-60.
        app.waitUntil("Co-60 offered") { names(edit, R.id.nucluidList) == listOf("Co-60") }
        assertTrue(shown(edit))
        rowsOf(edit, R.id.nucluidList).single().performClick()
        app.idle()
        edit.v<View>(R.id.addElementButton).performClick()
        app.waitUntil("Co-60 in the vector") { names(edit, R.id.nucluidVectorList).size == 2 }
        setPercent(edit, "Cs-137", "45,5")
        // The contributions may not add up to more than 100 %.
        setPercent(edit, "Co-60", "60")
        // 45.5 + 60 = 105.5 %, over 100, so the total turns red and save is disabled. With Co-60
        // at 20 the total is 65.5 % and save is enabled again.
        assertEquals(Color.RED, edit.v<TextView>(R.id.totalContribution).currentTextColor)
        assertTrue(!edit.v<View>(R.id.saveButton).isEnabled)
        setPercent(edit, "Co-60", "20")
        assertTrue(edit.v<View>(R.id.saveButton).isEnabled)
        assertEquals("Итого: 65,5%", edit.v<TextView>(R.id.totalContribution).text.toString())
        edit.v<View>(R.id.saveButton).performClick()
        // runCatching turns a failed !! lookup in vectorOf into null while the save is still in
        // progress; the wait ends once two elements are stored.
        app.waitUntil("the vector saved") { runCatching { vectorOf(measuresOf("p1").single()) }.getOrNull()?.size == 2 }
        // The percent typed as 45,5 is stored as 45.5.
        assertEquals(mapOf("cs137" to 45.5, "co60" to 20.0), vectorOf(measuresOf("p1").single()))
    }
}
