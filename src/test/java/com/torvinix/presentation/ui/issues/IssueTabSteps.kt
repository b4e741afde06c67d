/*
 * Shared steps for issue-tab tests. They seed a user, two rooms of one building, the issue model
 * and whatever the caller's seed block adds, then sign in and walk the UI to one room's issues
 * tab. Afterwards they read and drive the issue list and its dialogs. All data is written through
 * DAOs from the AppRule inside one background block before the app starts. Reference attributes
 * (type 8) point one object at another; a collection is an empty type 10 attribute plus one
 * collection item per member. load runs a DAO query the same way and hands back its result.
 */
package com.torvinix.presentation.ui.issues

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.models.Constraint
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.BUILDING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.BUILDING_ENTITY_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CONTROL_MEASURING_DEVICE_ENTITY_UUID
import com.torvinix.data.service.uuids.DESCRIPTION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_PARENT_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.service.uuids.NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOMS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.WILL_NOT_WORK_OBJECT_UUID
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
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import org.robolectric.shadows.ShadowDialog

/** The way to a room's issues tab, and the issues, executions and equipment a sync leaves for it. */
class IssueTabSteps(private val app: AppRule) {

    /**
     * The DAO is fetched from the rule on every access, not captured once when the steps object is
     * built.
     */
    val objects: ObjectDao get() = app.instance(ObjectDao::class.java)
    private val collections get() = app.instance(CollectionDao::class.java)

    /**
     * Reference on objectId pointing at refId, with an optional display name; the owner comes
     * first here, unlike HomeTest's ref.
     */
    fun ref(objectId: String, attributeId: String, refId: String, name: String = "") =
        AttributeInfoEntity(attributeId, objectId, "", 8, valueModelRef = ModelRef(refId, name, null), referencedObjectId = refId)

    /**
     * Declares the collection attribute on the owner, then adds one item per member; each item id
     * joins owner and member, so a repeated member repeats the id.
     */
    private fun collection(objectId: String, attributeId: String, refIds: List<String>) {
        objects.insertAttribute(AttributeInfoEntity(attributeId, objectId, "", 10))
        refIds.forEach { collections.insert(CollectionItemEntity("$objectId-$it", objectId, it, attributeId)) }
    }

    /** The issue patterns with their equipment attribute, the status objects and two measuring devices. */
    private fun seedModel() {
        val patterns = app.instance(PatternDao::class.java)
        // The parent issue pattern and its RO and IO children, linked by parent id.
        patterns.insert(ModelToDatabase(ISSUE_PARENT_ENTITY_UUID, "Замечание", 1, "", null))
        patterns.insert(ModelToDatabase(ISSUE_RO_ENTITY_UUID, "Замечание РО", 2, "", ISSUE_PARENT_ENTITY_UUID))
        patterns.insert(ModelToDatabase(ISSUE_IO_ENTITY_UUID, "Замечание ИО", 2, "", ISSUE_PARENT_ENTITY_UUID))
        // The equipment attribute is declared on the parent pattern as a collection constrained to
        // measuring devices.
        patterns.insert(PatternAttributeDatabase(EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID, ISSUE_PARENT_ENTITY_UUID, 10, "Оборудование",
            listOf(Constraint(1, CONTROL_MEASURING_DEVICE_ENTITY_UUID, null))))
        listOf(COMPLETED_FOR_ISSUES_STATUS_OBJECT_UUID to "Выполнено", WILL_NOT_WORK_OBJECT_UUID to "Не будет выполнено",
            NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID to "Вне КИРО", "d1" to "Дозиметр", "d2" to "Радиометр").forEach { (id, name) ->
            objects.insert(ObjectEntity(id = id, name = name, entityId = if (id.length == 2) CONTROL_MEASURING_DEVICE_ENTITY_UUID else "status"))
            if (id.length == 2) objects.insertAttribute(AttributeInfoEntity(DESCRIPTION_ATTRIBUTE_UUID, id, "", 6, valueText = "Инв. № $id"))
        }
    }

    /** An issue of [room] (RO unless [entity] says), with its description and equipment. */
    fun issue(id: String, name: String, entity: String = ISSUE_RO_ENTITY_UUID, room: String = "r1",
              description: String? = null, equipment: List<String> = emptyList()) {
        objects.insert(ObjectEntity(id = id, name = name, entityId = entity))
        // Every issue is tied to a room through the rooms collection, r1 by default.
        collection(id, ROOMS_ATTRIBUTE_UUID, listOf(room))
        description?.let { objects.insertAttribute(AttributeInfoEntity(DESCRIPTION_ATTRIBUTE_UUID, id, "", 6, valueText = it)) }
        // With no equipment, the collection attribute is not written at all, rather than left
        // empty.
        if (equipment.isNotEmpty()) collection(id, EQUIPMENT_FOR_MEASUREMENTS_ATTRIBUTE_UUID, equipment)
    }

    /** An RO execution of [issue] in room r1, with the executor's mark and the approval as the server has them. */
    fun execution(id: String, issue: String, executor: String? = null, approval: String? = null) {
        objects.insert(ObjectEntity(id = id, name = "Выполнение $id", entityId = EXECUTION_RO_ISSUE_ENTITY_UUID))
        // An execution points at room r1 and at its issue; the executor's mark and the approval
        // are references added only when given.
        objects.insertAttribute(ref(id, ROOM_ATTRIBUTE_UUID, "r1", "Склад"))
        objects.insertAttribute(ref(id, RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID, issue))
        executor?.let { objects.insertAttribute(ref(id, COMPLETION_BY_EXECUTOR_FOR_ISSUE_ATTRIBUTE_UUID, it)) }
        approval?.let { objects.insertAttribute(ref(id, CONFIRMATION_OF_ISSUE_COMPLETION_RESULTS_ATTRIBUTE_UUID, it)) }
    }

    /**
     * User u1 ("pass12") with the survey admission [permission], room r1 "Склад" № 101 (and r2) of building b1,
     * the issue model and [seed]; then sign-in, the rooms tab, a tap on "Склад" and its issues tab.
     */
    fun openIssuesTab(permission: String, seed: IssueTabSteps.() -> Unit) {
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        val password = app.instance(PasswordEncrypt::class.java).encryptThisString("pass12")
        app.inBackground {
            objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID))
            objects.insertAttribute(AttributeInfoEntity(PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID, "u1", "", 2, valueString = password))
            // The caller supplies the permission attribute, pointing at the yes object, which
            // decides which survey the user is admitted to.
            objects.insertAttribute(ref("u1", permission, YES_OIAE_AND_MODEL_OBJECT_UUID, "Да"))
            objects.insert(ObjectEntity(id = "b1", name = "Корпус 1", entityId = BUILDING_ENTITY_UUID))
            // Room numbers come from the index: r1 gets 101 and r2 gets 102.
            listOf("r1" to "Склад", "r2" to "Щитовая").forEachIndexed { i, (id, name) ->
                objects.insert(ObjectEntity(id = id, name = name, entityId = ROOM_ENTITY_UUID))
                objects.insertAttribute(ref(id, BUILDING_ATTRIBUTE_UUID, "b1", "Корпус 1"))
                objects.insertAttribute(AttributeInfoEntity(ROOM_NUMBER_ATTRIBUTE_UUID, id, "", 2, valueString = "10${i + 1}"))
            }
            // The model and the caller's seed run after the base data in the same block, so seed
            // can refer to u1, r1, r2 and b1.
            seedModel()
            seed()
        }
        app.startAndSignIn("pass12")
        app.tab(R.id.root_flow_bottom_navigation, R.id.roomsListFragment)
        app.waitUntil("the room") { "Склад" in app.texts() }
        app.idle()
        // Collects every view with the detail-room id by walking the view tree depth-first from
        // the given root.
        fun buttons(view: View): List<View> = when {
            view.id == R.id.detailRoomButton -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Climbs from a button through its parents until that subtree shows either room name; the
        // result is the button's card.
        fun card(button: View): View {
            var view = button
            while (app.texts(view).none { it == "Склад" || it == "Щитовая" }) view = view.parent as View
            return view
        }
        // The room name sits on the card rather than on the button, so the first button whose card
        // shows "Склад" is clicked.
        buttons(app.activity.window.decorView).first { "Склад" in app.texts(card(it)) }.performClick()
        app.waitUntil("the room screen") { app.view<View>(R.id.room_description_flow_bottom_navigation) != null }
        app.idle()
        app.tab(R.id.room_description_flow_bottom_navigation, R.id.roomIssueFlowFragment)
        // The tab counts as open as soon as either spinner is present.
        app.waitUntil("the issues tab") { app.view<View>(R.id.issueStatusSpinner) != null || app.view<View>(R.id.preoSpinner) != null }
        app.idle()
    }

    /** The rows of the issue list as shown: name of each. */
    fun rows(): List<View> = app.view<RecyclerView>(R.id.issueRecyclerView)
        ?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } } ?: emptyList()

    fun shownIssues(): List<String> = rows().map { it.findViewById<TextView>(R.id.issueName)!!.text.toString() }

    /**
     * Waits for exactly these names in this order; if the wait fails with an
     * IllegalStateException, it rethrows with the shown names and all screen texts.
     */
    fun expectIssues(vararg names: String) {
        try {
            app.waitUntil("the issues ${names.toList()}") { shownIssues() == names.toList() }
        } catch (e: IllegalStateException) {
            throw IllegalStateException("${e.message}, shown ${shownIssues()} on ${app.texts()}", e)
        }
    }

    /**
     * Throws if no shown row carries the name.
     */
    fun row(name: String): View = rows().first { it.findViewById<TextView>(R.id.issueName)!!.text.toString() == name }

    fun choose(name: String) {
        row(name).performClick()
        app.idle()
    }

    /** Presses the positive button of the alert shown last (a progress dialog may come after it). */
    fun confirm() {
        // Platform and AppCompat alert dialogs each declare their own getButton, hence the two
        // branches after one type check.
        val alert = { d: Dialog -> d is android.app.AlertDialog || d is androidx.appcompat.app.AlertDialog }
        // The last showing alert is taken, so a progress dialog shown after it is skipped.
        when (val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && alert(it) }) {
            is android.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            else -> error("no alert dialog: $dialog")
        }.performClick()
        app.idle()
    }

    /** The dialog of the remarks, if it is shown. */
    fun remarksDialog(): Dialog? =
        (app.activity.supportFragmentManager.findFragmentByTag("add_nucluid_dialog") as? DialogFragment)?.dialog?.takeIf { it.isShowing }

    /**
     * The query runs in the background block and its result is captured; a null result throws at
     * the return.
     */
    fun <T> load(query: () -> T): T {
        var result: T? = null
        app.inBackground { result = query() }
        return result!!
    }
}
