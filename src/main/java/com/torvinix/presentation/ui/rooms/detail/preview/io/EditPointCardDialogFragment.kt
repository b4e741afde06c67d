/*
 * Hosts an MVI edit form for a point card. render builds the form from the first state, then on
 * every state refills the attributes and sets editing, the save and delete buttons, and the close
 * behaviour. User input reaches the EditCardPresenter from this dialog's scope through three
 * intents: attribute changes, save clicks and confirmed deletes. The outcome leaves through
 * response(). Files picked for file attributes come back through onActivityResult and are
 * size-checked before they are emitted on uriResult.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.room.cards.EditPointCardRepositoryImpl
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.disposables.DataDisposables
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.common.ItemRef
import com.torvinix.domain.entity.rooms.EditCardViewState
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.even
import com.torvinix.domain.repository.EditCardRepository
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.roomReview.point.io.EditCardPresenter
import com.torvinix.presentation.presention.roomReview.point.io.EditCardView
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.utils.DateFormatUtil
import com.torvinix.presentation.utils.FilesLoaderLogger
import com.torvinix.presentation.utils.UriAction
import com.torvinix.presentation.utils.builder.PatternForm
import com.torvinix.presentation.utils.builder.Selectable
import com.torvinix.presentation.utils.builder.buildFromPattern
import com.torvinix.presentation.utils.builder.MAX_FILE_SIZE
import io.reactivex.Observable
import org.joda.time.DateTime
import toothpick.Scope
import toothpick.config.Module

/**
 * Dialog over the IO card tab that shows the last card of the point and, while it is not yet
 * synchronized, lets it be edited or deleted. The card comes from the CardDataProvider of the
 * parent scope (set by PointCardPresenter before the dialog is asked for). response() emits true
 * once the card was saved or deleted, false when the dialog is closed without changes.
 */
class EditPointCardDialogFragment : MviBaseDialogFragment<EditCardView, EditCardPresenter>(), EditCardView,
    FilesLoaderLogger {

    companion object {
        /**
         * The parent scope name travels in the arguments bundle rather than in a field, so it is
         * still there when the system recreates the fragment.
         */
        fun newInstance(parentScope: String): EditPointCardDialogFragment {
            val fragment = EditPointCardDialogFragment()
            val arg = Bundle()
            arg.putString("parent_scope_name", parentScope)
            fragment.arguments = arg
            return fragment
        }
    }

    override val layoutRes: Int = R.layout.dialog_edit_point_card

    /**
     * Set in onCreateDialog. Every view lookup in this class goes through it, so render, saveCard
     * and the cancel listener must not run before the dialog is created.
     */
    private lateinit var inflatedView: View

    /**
     * Null until the first render and never reset, so one dialog instance builds its form from one
     * pattern only.
     */
    private var form: PatternForm? = null

    /**
     * Form subscriptions live as long as the dialog.
     */
    private val formDisposables = DataDisposables()

    /**
     * Being a BehaviorRelay, it keeps the last attribute change, so a subscriber that joins after
     * an edit still receives that change.
     */
    private val attributesChanges = BehaviorRelay.create<Pair<String, BuilderValue>>()
    /**
     * Fed only by the positive button of the confirmation dialog, so a delete always takes two
     * taps.
     */
    private val deleteIntentRelay = PublishRelay.create<Unit>()
    /**
     * A publish relay: a result emitted before anyone subscribes to response() is lost.
     */
    private val responseRelay = PublishRelay.create<Boolean>()

    /**
     * Files picked for file attributes, after the size check of onActivityResult.
     */
    val uriResult: PublishRelay<UriAction> = PublishRelay.create()

    /**
     * These are looked up lazily from the dialog's scope at first use, so the scope must already
     * exist at that point.
     */
    private val systemMessage: SystemMessage by lazy { scope.getInstance(SystemMessage::class.java) }

    override val operationLogger: OperationRelay by lazy { scope.getInstance(OperationRelay::class.java) }

    override val prefs: AppPrefsProvider by lazy { scope.getInstance(AppPrefsProvider::class.java) }

    override val roomInfo: RoomInfo by lazy { scope.getInstance(RoomInfo::class.java, RoomInfoQualifier::class.java.name) }

    /**
     * Read on every access. requireContext throws while the fragment is not attached.
     */
    override val appContext: Context get() = requireContext()

    fun response(): Observable<Boolean> = responseRelay.hide()

    override fun createPresenter(): EditCardPresenter = scope.getInstance(EditCardPresenter::class.java)

    /**
     * On top of the base modules, binds EditCardRepository to the point-card implementation as a
     * singleton, so every lookup in this scope shares one repository.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                bind(EditCardRepository::class.java).to(EditPointCardRepositoryImpl::class.java).singleton()
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent because the AlertDialog takes the layout as its view. The
        // delete button's listener is set only once, here, because it does not depend on the
        // state.
        inflatedView = requireActivity().layoutInflater.inflate(layoutRes, null)
        inflatedView.findViewById<View>(R.id.deleteCardButton).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_file_approve)
                .setPositiveButton(R.string.confirm) { _, _ -> deleteIntentRelay.accept(Unit) }
                .setNegativeButton(R.string.cancel_text) { _, _ -> }
                .show()
        }
        return AlertDialog.Builder(requireContext(), R.style.DialogTheme)
            .setView(inflatedView)
            .setCancelable(false)
            .create()
    }

    override fun attributesChangedIntent(): Observable<Pair<String, BuilderValue>> = attributesChanges.hide()

    /**
     * Each tap emits a Unit. The button is only visible while the state needs saving, as render
     * sets it.
     */
    override fun saveCard(): Observable<Unit> = inflatedView.findViewById<View>(R.id.saveButton).clicks()

    override fun deleteCardIntent(): Observable<Unit> = deleteIntentRelay.hide()

    override fun render(state: EditCardViewState) {
        // The form is built from the card's own pattern once; later states only refill it.
        if (form == null) {
            form = createForm(state.builderObject.patternEntity)
        }
        form?.setAttributes(state.changedAttributes)
        form?.enabled = state.editMode

        // An empty date leaves the label with its current text. Otherwise the string is parsed by
        // Joda's ISO parser and reformatted for display.
        if (state.date.isNotEmpty()) {
            inflatedView.findViewById<TextView>(R.id.lastCardDate).text =
                getString(R.string.last_card_date, DateFormatUtil.format(DateTime.parse(state.date)))
        }
        // Save shows only when there are changes and delete only in edit mode. The cancel listener
        // is rebuilt with the current needToSave.
        inflatedView.findViewById<View>(R.id.saveButton).visible = state.needToSave
        inflatedView.findViewById<View>(R.id.deleteCardButton).visible = state.editMode
        setCancelListener(state.needToSave)

        // A saved or deleted card ends the dialog with true. The emission comes before dismiss, so
        // a subscriber hears it while the dialog still exists.
        if (state.changesSaved) {
            responseRelay.accept(true)
            dismiss()
        }
    }

    /**
     * Replaced on every render, so closing asks for confirmation only while there are unsaved
     * changes.
     */
    private fun setCancelListener(changed: Boolean) {
        inflatedView.findViewById<View>(R.id.cancelButton).setOnClickListener {
            // changed is the value captured at the last render, not a live check of the form.
            if (!changed) {
                close()
            } else {
                AlertDialog.Builder(requireContext())
                    .setMessage(R.string.areYouSureToClose)
                    .setPositiveButton(R.string.yes) { _, _ -> close() }
                    .setNegativeButton(R.string.no) { _, _ -> }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * Emits false before dismissing, so every close without saving still answers response().
     */
    private fun close() {
        responseRelay.accept(false)
        dismiss()
    }

    /**
     * Rows of the multi-selection dialog alternate backgrounds, as on the card screens.
     */
    val dialogItemBinding: (View, Int, Selectable<ItemRef>) -> Unit = { itemView, position, item ->
        val (selected, itemRef) = item
        itemView.setBackgroundColor(
            requireContext().getColor(if (position.even) R.color.transparent else R.color.secondTableViewColor)
        )
        itemView.findViewById<TextView>(R.id.itemName).text = itemRef.name
        itemView.findViewById<AppCompatCheckBox>(R.id.selectedItem).isChecked = selected
    }

    /**
     * Builds one form element per pattern attribute into formContainer. It hands buildFromPattern
     * formDisposables, for the form's subscriptions, and attributesChanges, the relay that
     * attributesChangedIntent exposes.
     */
    private fun createForm(pattern: PatternEntity): PatternForm {
        return buildFromPattern(
            requireContext(),
            formDisposables,
            attributesChanges,
            inflatedView.findViewById<LinearLayout>(R.id.formContainer),
            pattern
        ) { _, attribute ->
            // Attribute type codes of the card pattern
            when (attribute.type) {
                // Codes with no branch here, 9 among them, make no builder call at all.
                1 -> number(attribute.id, R.layout.number_form_element_point, LabelNumberConfigurer(attribute))
                2 -> text(attribute.id, R.layout.text_form_element_point, LabelTextConfigurer(attribute))
                3 -> date(attribute.id, R.layout.date_form_element_point, DateConfigurer(attribute))
                4 -> time(attribute.id, R.layout.time_form_element_point, TimeConfigurer(attribute))
                5 -> datetime(attribute.id, R.layout.date_time_form_element_point, DateTimeConfigurer(attribute))
                6 -> text(attribute.id, R.layout.text_form_element_point, MultilineTextConfigurer(attribute))
                // The file picker's chosen and loading-ended callbacks go to this fragment's
                // FilesLoaderLogger methods.
                7 -> filepicker(
                    attribute.id,
                    { logFileChosen(it) },
                    { logFileLoadingEnded(it) },
                    R.layout.file_form_element_point,
                    this@EditPointCardDialogFragment,
                    FilePickerConfigurer(attribute, this@EditPointCardDialogFragment)
                )
                8 -> selection(attribute.id, R.layout.spinner_form_element_point, SpinnerConfigurer(this@EditPointCardDialogFragment, attribute))
                10 -> multiselection(
                    attribute.id,
                    R.layout.collection_form_element_point,
                    requireActivity(),
                    MultiSelectionConfigurer(attribute, this@EditPointCardDialogFragment)
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results that carry a data URI are handled. The requestCode is passed on inside the
        // UriAction together with the uri and the size.
        data?.data?.let { uri ->
            // Files of 100 MB and more are rejected
            requireContext().contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.SIZE),
                null, null, null
            )?.use { cursor ->
                val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                // A null cursor, an empty cursor or a missing SIZE column drops the pick silently,
                // with no result and no toast.
                if (!cursor.moveToFirst() || sizeIndex < 0) return@use
                val fileSize = cursor.getLong(sizeIndex)
                // The comparison is strict, so a file of exactly MAX_FILE_SIZE is rejected with
                // the toast.
                if (fileSize < MAX_FILE_SIZE) {
                    uriResult.accept(UriAction(requestCode, uri, fileSize))
                } else {
                    systemMessage.sendToast(getString(R.string.too_big_file))
                }
            }
        }
    }

    override fun onDestroy() {
        // The form's subscriptions are cleared here, so they last as long as the fragment rather
        // than its dialog view.
        formDisposables.clear()
        super.onDestroy()
    }
}
