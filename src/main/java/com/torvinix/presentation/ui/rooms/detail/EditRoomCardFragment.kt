/*
 * Shows one room card as an editable form inside an MVI fragment. The presenter pushes
 * EditCardViewState into render, and the fragment hands user intents back as observables:
 * attribute edits, confirmed deletes and save clicks. The form is built once from the pattern in
 * the first state. Each later render only refreshes its values, the button visibility, whether the
 * form is enabled and the close behaviour. File-picker elements start activities whose results
 * come back through onActivityResult, pass a size check there and reach the form through
 * uriResult.
 */
package com.torvinix.presentation.ui.rooms.detail

import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox

import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.room.cards.EditRoomCardRepositoryImpl
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.even
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.common.ItemRef
import com.torvinix.domain.entity.rooms.EditCardViewState
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.EditCardRepository
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.roomReview.point.io.EditCardPresenter
import com.torvinix.presentation.presention.roomReview.point.io.EditCardView
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.rooms.detail.preview.io.ObjectRefItemBinder
import com.torvinix.presentation.ui.rooms.detail.preview.io.ObjectRefSelectionProducer
import com.torvinix.presentation.utils.FilesLoaderLogger
import com.torvinix.presentation.utils.UriAction
import com.torvinix.presentation.utils.builder.buildFromPattern
import com.torvinix.presentation.utils.builder.PatternForm
import com.torvinix.presentation.utils.builder.Selectable
import com.torvinix.presentation.utils.builder.MAX_FILE_SIZE

import io.reactivex.Observable

import kotlinx.android.synthetic.main.fragment_edit_room_card.*

import toothpick.Scope
import toothpick.config.Module

class EditRoomCardFragment : MviBaseFragment<EditCardView, EditCardPresenter>(), EditCardView,
    FilesLoaderLogger {

    /**
     * Stays null until the first render, which builds it from the state's pattern; later renders
     * reuse it instead of rebuilding the form views.
     */
    private var form: PatternForm? = null

    override val layoutRes = R.layout.fragment_edit_room_card
    /**
     * As a PublishRelay it delivers only to current subscribers, so a picked file reaches only the
     * file-picker elements subscribed through uriPublisher at that moment.
     */
    private val uriResult = PublishRelay.create<UriAction>()

    /**
     * The form writes each edited attribute here; a BehaviorRelay replays the latest pair to a new
     * subscriber, so the presenter still gets the most recent edit if it subscribes afterwards.
     */
    private val attributesChanges = BehaviorRelay.create<Pair<String, BuilderValue>>()
    /**
     * Emits once each time the delete dialog is confirmed; cancelling emits nothing.
     */
    private val deleteIntentRelay = PublishRelay.create<Unit>()

    /**
     * These overrides are resolved lazily from the fragment scope, so they must not be read before
     * that scope has been set up.
     */
    override val operationLogger: OperationRelay by lazy { scope.getInstance(OperationRelay::class.java) }
    override val prefs: AppPrefsProvider by lazy { scope.getInstance(AppPrefsProvider::class.java) }
    override val roomInfo: RoomInfo by lazy { scope.getInstance(RoomInfo::class.java, RoomInfoQualifier::class.java.name) }

    private val systemMessage: SystemMessage by lazy { scope.getInstance(SystemMessage::class.java) }

    /**
     * Calls requireContext on every read, so it throws while the fragment is not attached.
     */
    override val appContext: android.content.Context get() = requireContext()

    override fun createPresenter() = scope.getInstance(EditCardPresenter::class.java)

    /**
     * Runs the base installs first, then binds the card repository as a singleton within this
     * fragment's scope, so the presenter from createPresenter gets that implementation.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                bind(EditCardRepository::class.java).to(EditRoomCardRepositoryImpl::class.java).singleton()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        roomInfoPanel.setRoomInfo(roomInfo)

        // Deleting always goes through the confirmation dialog; only its positive button feeds
        // deleteIntentRelay.
        deleteCardButton.setOnClickListener {
            showDeleteConfirmationDialog()
        }
    }

    private fun showDeleteConfirmationDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_file_approve)
            .setPositiveButton(R.string.confirm) { _, _ ->
                deleteIntentRelay.accept(Unit)
            }
            .setNegativeButton(R.string.cancel_text) { _, _ ->

            }
            .show()
    }

    /**
     * hide() exposes the relays as plain Observables, so the presenter can subscribe but cannot
     * push values.
     */
    override fun attributesChangedIntent() = attributesChanges.hide()

    override fun deleteCardIntent() = deleteIntentRelay.hide()

    /**
     * Emits one Unit for every click on the save button; whether the button can be seen is decided
     * in renderEditMode.
     */
    override fun saveCard(): Observable<Unit> {
        return saveButton.clicks()
    }

    override fun render(state: EditCardViewState) {
        // The pattern is read only from the first state; a different pattern in a later state does
        // not rebuild the form.
        if (form == null) {
            form = createForm(state.builderObject.patternEntity)
        }
        form?.setAttributes(state.changedAttributes)
        renderEditMode(state)
        // Re-registered on every render so that the close listener holds the current needToSave
        // value and replaces the previous one.
        setCancelListener(state.needToSave)
        // Once the presenter reports the save as finished, the screen closes as if back had been
        // pressed.
        if (state.changesSaved) {
            requireActivity().onBackPressed()
        }
    }

    private fun renderEditMode(state: EditCardViewState) {
        // Save shows only when there are unsaved changes, while delete and form input follow
        // editMode.
        saveButton.visible = state.needToSave
        deleteCardButton.visible = state.editMode
        form?.enabled = state.editMode
        roomInfoPanel.setAdditionalMessage(
            getAdditionalMessage(state.editMode)
        )
    }

    private fun getAdditionalMessage(editMode: Boolean): String {
        return if (editMode) {
            getString(R.string.сan_edit_card)
        } else {
            getString(R.string.can_show_card_string)
        }
    }

    /**
     * With no changes, close navigates back at once. Otherwise the user must answer the
     * non-cancelable dialog: "yes" goes back and "no" only dismisses it.
     */
    fun setCancelListener(changed: Boolean) {
        closeButtonRoomInformation.setOnClickListener {
            if(!changed) {
                requireActivity().onBackPressed()
            } else {
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.areYouSureToClose))
                    .setPositiveButton(R.string.yes) { _, _ ->
                        requireActivity().onBackPressed()
                    }
                    .setNegativeButton(R.string.no) { _, _ ->

                    }
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }
    }

    /**
     * Binds rows of the multiselection dialog. The Selectable is destructured into its checked
     * flag and ItemRef, and rows are striped by position. Even rows are transparent here, the
     * opposite of the form labels, so position 0 is transparent in the dialog but tinted in the
     * form.
     */
    private val dialogItemBinding: (View, Int, Selectable<ItemRef>) -> Unit = { itemView, pos, item ->
        val (selected, element) = item
        itemView.setBackgroundColor(requireContext().getColor(
            when(pos.even) {
                true -> R.color.transparent
                false -> R.color.secondTableViewColor
            }
        ))
        itemView.findViewById<TextView>(R.id.itemName).text = element.name
        itemView.findViewById<AppCompatCheckBox>(R.id.selectedItem).isChecked = selected
    }

    /**
     * buildFromPattern calls the lambda once per pattern attribute with its position. The numeric
     * attribute.type picks the element kind, and labels are striped with even positions tinted.
     * Codes without a branch, such as 9, declare no element.
     */
    private fun createForm(pattern: PatternEntity): PatternForm {
        return requireContext().buildFromPattern(
            this,
            attributesChanges,
            formContainer,
            pattern
        ) { pos, attribute ->
            val background =
                when(pos.even) {
                    true -> R.color.secondTableViewColor
                    false -> R.color.transparent
                }.let { requireContext().getColor(it) }
            when(attribute.type) {
                1 -> number(
                    id = attribute.id,
                    layout = R.layout.number_form_element_room
                ) {
                    label(attribute.name)
                    labelBackground(background)
                }
                // Codes 2 and 6 both produce a text element with the same layout; only 6 is
                // multiline and capped at three lines.
                2 -> text(
                    id = attribute.id,
                    layout = R.layout.text_form_element_room
                ) {
                    label(attribute.name)
                    labelBackground(background)
                }
                3 -> date(
                    id = attribute.id,
                    layout = R.layout.date_form_element_room
                ) {
                    label(attribute.name)
                    labelBackground(background)
                }
                4 -> time(
                    id = attribute.id,
                    layout = R.layout.time_form_element_room
                ) {
                    label(attribute.name)
                    labelBackground(background)
                }
                5 -> datetime(
                    id = attribute.id,
                    layout = R.layout.date_time_form_element_room
                ) {
                    label(attribute.name)
                    labelBackground(background)
                }
                6 -> text(
                    id = attribute.id,
                    layout = R.layout.text_form_element_room
                ) {
                    label(attribute.name)
                    multiline()
                    maxLines(3)
                    labelBackground(background)
                }
                // The logging callbacks come from FilesLoaderLogger. The fragment is passed as the
                // host, and uriPublisher links the element to uriResult, which onActivityResult
                // fills.
                7 -> filepicker(
                    attribute.id,
                    { logFileChosen(it) },
                    { logFileLoadingEnded(it) },
                    R.layout.file_form_element_room,
                    this@EditRoomCardFragment
                ) {
                    label(attribute.name)
                    labelBackground(background)
                    uriPublisher(uriResult)
                }
                8 -> selection(
                    id = attribute.id,
                    layout = R.layout.spinner_form_element_room
                ) {
                    label(attribute.name)
                    labelBackground(background)
                }
                // The choices come from attribute.constraints, mapped to ItemRef by id and name.
                // Null constraints give an empty choice set.
                10 -> multiselection<ItemRef>(
                    id = attribute.id,
                    layout = R.layout.collection_form_element_room,
                    activity = requireActivity()
                ) {
                    label(attribute.name)
                    labelBackground(background)
                    itemBinding(R.layout.object_ref_item, ObjectRefItemBinder)
                    // Rows in the picking dialog are bound by dialogItemBinding and built by
                    // ObjectRefSelectionProducer, while rows already chosen use
                    // ObjectRefItemBinder.
                    dialog {
                        selectionItemBinding(R.layout.select_item, dialogItemBinding)
                        selectionItemProducer(ObjectRefSelectionProducer)
                    }
                    selectionItems(attribute.constraints?.map { ItemRef(it.id, it.name) }?.toSet() ?: emptySet())
                }
            }
        }
    }

    /**
     * Only a result that carries a data URI is handled. Its size is read through the content
     * resolver, and use closes the cursor once the check is done.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.data?.let {
            // Files of 100 MiB (104857600 bytes) or more are rejected with a toast. The comparison
            // is >=, so a file of exactly that size is also refused.
            //check size
            requireContext().contentResolver.query(it, arrayOf(OpenableColumns.SIZE), null, null, null).use { cursor ->
                cursor?.run {
                    // An empty cursor, or a null cursor from query, ends the check without a toast
                    // or a UriAction.
                    if (!moveToFirst()) return@run
                    val size:Long = getLong(getColumnIndex(OpenableColumns.SIZE))
                    if(size >= MAX_FILE_SIZE) {
                        systemMessage.sendToast(this@EditRoomCardFragment.getString(R.string.too_big_file))
                    } else {
                        // The accepted URI is published with the request code and its size to
                        // every file-picker element subscribed to uriResult.
                        uriResult.accept(UriAction(requestCode, it, size))
                    }
                }
            }
        }
    }
}
