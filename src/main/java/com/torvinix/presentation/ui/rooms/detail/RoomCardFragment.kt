/*
 * Renders RoomCardViewState for one room: a card chooser when the issue gives no card, a form
 * built from the card's pattern, the save button and a link to the last saved card. User actions
 * reach RoomCardPresenter through relays and click streams. The form writes id and value pairs
 * into attributesChanges, and file picks return through onActivityResult into uriResult, which the
 * file elements listen to. The form and its subscriptions live with the view, while the spinner
 * adapter and the repositories bound in this fragment's scope outlive it.
 */
package com.torvinix.presentation.ui.rooms.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.room.cards.RoomCardRepositoryImpl
import com.torvinix.data.service.room.cards.RoomLastCardRepository
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.disposables.DataDisposables
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.common.ItemRef
import com.torvinix.domain.entity.rooms.RoomCardViewState
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.even
import com.torvinix.domain.repository.RoomCardRepository
import com.torvinix.domain.repository.points.LastCardRepository
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.selectWithoutListen
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.rooms.RoomCardView
import com.torvinix.presentation.presention.rooms.description.RoomCardPresenter
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.rooms.detail.preview.io.ObjectRefItemBinder
import com.torvinix.presentation.ui.rooms.detail.preview.io.ObjectRefSelectionProducer
import com.torvinix.presentation.utils.DateFormatUtil
import com.torvinix.presentation.utils.FilesLoaderLogger
import com.torvinix.presentation.utils.SpinnerAdapter
import com.torvinix.presentation.utils.UriAction
import com.torvinix.presentation.utils.builder.PatternForm
import com.torvinix.presentation.utils.builder.Selectable
import com.torvinix.presentation.utils.builder.buildFromPattern
import com.torvinix.presentation.utils.builder.MAX_FILE_SIZE
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_room_card.*
import org.joda.time.DateTime
import toothpick.Scope
import toothpick.config.Module

/**
 * Room cards (IO data of the room): the card comes from the executed issue, or is chosen from the
 * cards of rooms; a new card is filled in and saved, and the last saved one can be opened for
 * editing (EditRoomCardFragment reads it from the flow's CardDataProvider).
 */
class RoomCardFragment : MviBaseFragment<RoomCardView, RoomCardPresenter>(), RoomCardView,
    FilesLoaderLogger {

    override val layoutRes = R.layout.fragment_room_card

    /**
     * Carries the card switches the user made, either directly or after confirming that unsaved
     * values will be dropped.
     */
    private val selectCardRelay = PublishRelay.create<CardShort>()
    private val resumeRelay = PublishRelay.create<Unit>()
    /**
     * File results accepted by onActivityResult, passed to the file picker elements through
     * uriPublisher.
     */
    private val uriResult = PublishRelay.create<UriAction>()
    /**
     * A BehaviorRelay, so a subscriber that binds later still receives the most recent attribute
     * change.
     */
    private val attributesChanges = BehaviorRelay.create<Pair<String, BuilderValue>>()

    private lateinit var spinnerAdapter: SpinnerAdapter

    /**
     * Null until a pattern is rendered, and null again after the view is destroyed, which makes
     * the next render build a fresh form.
     */
    private var form: PatternForm? = null

    /**
     * Subscriptions of the form; the form lives with the view.
     */
    private val formDisposables = DataDisposables()

    /**
     * Copies of the last rendered state, which the spinner listener reads to decide whether a
     * switch needs confirmation.
     */
    private var card: CardShort? = null
    private var canSave = false

    /**
     * Resolved lazily on first use, which comes after onCreate has opened the scope.
     */
    private val systemMessage: SystemMessage by lazy { scope.getInstance(SystemMessage::class.java) }

    override val operationLogger: OperationRelay by lazy { scope.getInstance(OperationRelay::class.java) }

    override val prefs: AppPrefsProvider by lazy { scope.getInstance(AppPrefsProvider::class.java) }

    /**
     * Looked up under the RoomInfoQualifier name, so this room's RoomInfo must be bound in this
     * scope or in a parent scope.
     */
    override val roomInfo: RoomInfo by lazy { scope.getInstance(RoomInfo::class.java, RoomInfoQualifier::class.java.name) }

    override val appContext: Context get() = requireContext()

    override fun createPresenter(): RoomCardPresenter = scope.getInstance(RoomCardPresenter::class.java)

    /**
     * Singletons of this fragment's scope: each repository keeps one instance for as long as the
     * scope lives, including across a configuration change.
     */
    override fun installModules(scope: Scope) {
        scope.installModules(object : Module() {
            init {
                bind(RoomCardRepository::class.java).to(RoomCardRepositoryImpl::class.java).singleton()
                bind(LastCardRepository::class.java).to(RoomLastCardRepository::class.java).singleton()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        roomInfoPanel.setRoomInfo(roomInfo)
        roomInfoPanel.setupCloseButtonListener { requireActivity().onBackPressed() }
        // The adapter outlives the view; it is created on the first onViewCreated and reattached
        // to each new spinner.
        if (!::spinnerAdapter.isInitialized) {
            spinnerAdapter = SpinnerAdapter(requireContext(), isDropDownEnabled = true)
        }
        spinner.adapter = spinnerAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            // Reselecting the shown card does nothing; a different card needs confirmation only
            // when canSave is true and a card is shown.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val newCard = spinner.selectedItem as CardShort
                val card = this@RoomCardFragment.card
                if (newCard != card) {
                    // Unsaved values of the current card must be confirmed before switching
                    if (canSave && card != null) {
                        openConfirmationDialog(card, newCard)
                    } else {
                        selectCardRelay.accept(newCard)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the edit screen reloads the last card.
        resumeRelay.accept(Unit)
    }

    override fun onDestroyView() {
        // The form's subscriptions and the form itself end before super.onDestroyView, together
        // with the views they were built on.
        formDisposables.clear()
        form = null
        super.onDestroyView()
    }

    override fun selectCardIntent(): Observable<CardShort> = selectCardRelay.hide()

    override fun attributesChangedIntent(): Observable<Pair<String, BuilderValue>> = attributesChanges.hide()

    /**
     * Every click of saveButton is an intent; the button is shown only while a pattern is loaded
     * and canSave is true.
     */
    override fun saveCard(): Observable<Unit> = saveButton.clicks()

    override fun lastCardEditIntent(): Observable<Unit> = lastCardDate.clicks().uiDebounce(300)

    override fun resumeIntent(): Observable<Unit> = resumeRelay.hide()

    override fun render(state: RoomCardViewState) {
        card = state.selectedCard
        canSave = state.canSave

        // Both a last card and its date are needed; DateTime.parse reads the date string as
        // ISO-8601 before it is formatted.
        if (state.lastCard != null && state.lastCardDate.isNotEmpty()) {
            lastCardDate.visible = true
            lastCardDate.text = getString(R.string.last_card_date, DateFormatUtil.format(DateTime.parse(state.lastCardDate)))
        } else {
            lastCardDate.visible = false
        }

        // The chooser is shown only when the card is not given by the executed issue.
        spinner.visible = state.withoutConcreteCard
        resultFormatTv.visible = state.withoutConcreteCard
        // The list and its position are updated only while the chooser is shown; with a concrete
        // card, the adapter keeps its old items.
        if (state.withoutConcreteCard) {
            spinnerAdapter.replace(state.cards)
            state.selectedCard?.let { spinner.selectWithoutListen(spinnerAdapter.getPosition(it)) }
        }

        state.cardPattern?.let {
            // A form is rebuilt only for a new pattern or when none exists; otherwise the state's
            // values are set on the current form.
            if (state.patternChanged || form == null) {
                form = createForm(it)
            }
            form?.setAttributes(state.attributeMap)
        }
        // When the pattern goes away, the old form's views and subscriptions are removed too.
        if (state.cardPattern == null && state.patternChanged) {
            formContainer.removeAllViews()
            formDisposables.clear()
            form = null
        }

        saveButton.visible = state.cardPattern != null && state.canSave
    }

    /**
     * The dialog cannot be cancelled, so the user must answer. Yes sends the new card; no puts the
     * spinner back on the old card, which stays selected.
     */
    private fun openConfirmationDialog(oldCard: CardShort, newCard: CardShort) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.change_card_string_title, oldCard.name))
            .setMessage(R.string.change_card_string)
            .setPositiveButton(R.string.yes) { _, _ -> selectCardRelay.accept(newCard) }
            .setNegativeButton(R.string.no) { _, _ -> spinner.selectWithoutListen(spinnerAdapter.getPosition(oldCard)) }
            .setCancelable(false)
            .show()
    }

    /**
     * Rows of the multiselection dialog: even positions are transparent and odd ones use
     * secondTableViewColor, and the check box shows the selection flag.
     */
    private val dialogItemBinding: (View, Int, Selectable<ItemRef>) -> Unit = { itemView, position, item ->
        val (selected, itemRef) = item
        itemView.setBackgroundColor(
            requireContext().getColor(if (position.even) R.color.transparent else R.color.secondTableViewColor)
        )
        itemView.findViewById<TextView>(R.id.itemName).text = itemRef.name
        itemView.findViewById<AppCompatCheckBox>(R.id.selectedItem).isChecked = selected
    }

    /**
     * Ends the previous form's subscriptions before building, so only the current form writes to
     * attributesChanges.
     */
    private fun createForm(pattern: PatternEntity): PatternForm {
        formDisposables.clear()
        // Label backgrounds alternate by attribute position: even positions use
        // secondTableViewColor and odd ones are transparent, the reverse of the dialog rows.
        return buildFromPattern(requireContext(), formDisposables, attributesChanges, formContainer, pattern) { pos, attribute ->
            val background = requireContext().getColor(if (pos.even) R.color.secondTableViewColor else R.color.transparent)
            // Attribute type codes of the card pattern
            when (attribute.type) {
                1 -> number(attribute.id, R.layout.number_form_element_room) {
                    label(attribute.name)
                    labelBackground(background)
                }
                2 -> text(attribute.id, R.layout.text_form_element_room) {
                    label(attribute.name)
                    labelBackground(background)
                }
                3 -> date(attribute.id, R.layout.date_form_element_room) {
                    label(attribute.name)
                    labelBackground(background)
                }
                4 -> time(attribute.id, R.layout.time_form_element_room) {
                    label(attribute.name)
                    labelBackground(background)
                }
                5 -> datetime(attribute.id, R.layout.date_time_form_element_room) {
                    label(attribute.name)
                    labelBackground(background)
                }
                // Code 6 is a text element that allows several lines and shows at most three.
                6 -> text(attribute.id, R.layout.text_form_element_room) {
                    label(attribute.name)
                    multiline()
                    maxLines(3)
                    labelBackground(background)
                }
                // Code 7 is a file picker. The choice of a file and the end of its loading go to
                // the FilesLoaderLogger methods, and picked files arrive through uriResult.
                7 -> filepicker(
                    attribute.id,
                    { logFileChosen(it) },
                    { logFileLoadingEnded(it) },
                    R.layout.file_form_element_room,
                    this@RoomCardFragment
                ) {
                    label(attribute.name)
                    labelBackground(background)
                    uriPublisher(uriResult)
                }
                // Code 8 offers one choice among the attribute's constraints; without constraints,
                // the list is empty.
                8 -> selection(attribute.id, R.layout.spinner_form_element_room) {
                    hint(getString(R.string.notSetPres))
                    label(attribute.name)
                    labelBackground(background)
                    selectionItems(attribute.constraints?.map { BuilderValue.BuilderSpinnerObject(it.id, it.name) } ?: emptyList())
                }
                // Code 10 selects several ItemRefs from the constraints, which are collected into
                // a set.
                10 -> multiselection<ItemRef>(attribute.id, R.layout.collection_form_element_room, requireActivity()) {
                    label(attribute.name)
                    labelBackground(background)
                    itemBinding(R.layout.object_ref_item, ObjectRefItemBinder)
                    dialog {
                        selectionItemBinding(R.layout.select_item, dialogItemBinding)
                        selectionItemProducer(ObjectRefSelectionProducer)
                    }
                    selectionItems(attribute.constraints?.map { ItemRef(it.id, it.name) }?.toSet() ?: emptySet())
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results without data, such as a cancelled pick, send nothing.
        data?.data?.let { uri ->
            // Files of 100 MB and more are rejected
            requireContext().contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                    // An empty cursor, or a provider without the SIZE column, sends neither a
                    // result nor a toast.
                    if (!cursor.moveToFirst() || sizeIndex < 0) return@use
                    val fileSize = cursor.getLong(sizeIndex)
                    // The limit is strict: a file whose size equals MAX_FILE_SIZE is rejected with
                    // a toast.
                    if (fileSize < MAX_FILE_SIZE) {
                        uriResult.accept(UriAction(requestCode, uri, fileSize))
                    } else {
                        systemMessage.sendToast(getString(R.string.too_big_file))
                    }
                }
        }
    }
}
