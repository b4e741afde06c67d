/*
 * Shows a point card screen with a spinner for picking a card, the date of the last card, and a
 * form built at runtime from the selected card's pattern. The presenter pushes PointCardViewState
 * into render. Render stores the selected card and save flag, refreshes the spinner and date
 * label, rebuilds or refills the form, and opens the edit-last-card dialog when the state asks for
 * it. User input goes back to the presenter through relays exposed by the intent methods: card
 * choices, form attribute changes, clicks on the date label and the dialog's answer. Picked files
 * return through onActivityResult, where their size is checked before they reach the form's file
 * elements through uriResult.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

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
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.even
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.common.ItemRef
import com.torvinix.domain.entity.rooms.PointCardViewState
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.selectWithoutListen
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.roomReview.point.io.PointCardPresenter
import com.torvinix.presentation.presention.roomReview.point.io.PointCardView
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.utils.DateFormatUtil
import com.torvinix.presentation.utils.FilesLoaderLogger
import com.torvinix.presentation.utils.SpinnerAdapter
import com.torvinix.presentation.utils.UriAction
import com.torvinix.presentation.utils.builder.PatternForm
import com.torvinix.presentation.utils.builder.Selectable
import com.torvinix.presentation.utils.builder.buildFromPattern
import com.torvinix.presentation.utils.builder.MAX_FILE_SIZE
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_point_card.*
import org.joda.time.DateTime

/**
 * Implements the FilesLoaderLogger members by resolving them lazily from the fragment's scope, so
 * they are only read once the scope exists.
 */
class PointCardFragment : MviBaseFragment<PointCardView, PointCardPresenter>(), PointCardView,
    FilesLoaderLogger {

    override val layoutRes = R.layout.fragment_point_card

    /**
     * Emits the card the user settled on, either directly from the spinner or after the
     * unsaved-changes dialog is confirmed.
     */
    private val selectCardRelay = PublishRelay.create<CardShort>()
    /**
     * Carries file picks that passed the size check, tagged with their request code, to the form's
     * file picker elements that subscribed through uriPublisher.
     */
    private val uriResult = PublishRelay.create<UriAction>()

    private lateinit var spinnerAdapter: SpinnerAdapter

    /**
     * Form elements push (attribute id, value) pairs here; being a BehaviorRelay, it replays the
     * latest pair to a new subscriber.
     */
    private val attributesChanges = BehaviorRelay.create<Pair<String, BuilderValue>>()

    /**
     * Holds the card from the last render; the spinner listener compares new selections against
     * it.
     */
    var card: CardShort? = null

    /**
     * From the last render; when true and a card is set, switching cards needs confirmation first.
     */
    var canSave = false

    private val systemMessage: SystemMessage by lazy { scope.getInstance(SystemMessage::class.java) }

    /**
     * Stays null until a pattern arrives and is reset by clearForm, which makes the next pattern
     * rebuild the form.
     */
    private var form: PatternForm? = null

    /**
     * Receives the edit dialog's Boolean answer and feeds lastCardChanged.
     */
    private val dialogResponseRelay = PublishRelay.create<Boolean>()

    override val operationLogger: OperationRelay by lazy { scope.getInstance(OperationRelay::class.java) }

    override val prefs: AppPrefsProvider by lazy { scope.getInstance(AppPrefsProvider::class.java) }

    override val roomInfo: RoomInfo by lazy { scope.getInstance(RoomInfo::class.java, RoomInfoQualifier::class.java.name) }

    /**
     * Calls requireContext on each access, so it throws if read while the fragment is detached.
     */
    override val appContext: Context get() = requireContext()

    override fun selectCardIntent(): Observable<CardShort> = selectCardRelay.hide()

    override fun lastCardEditIntent(): Observable<Unit> = lastCardDate
        .clicks()
        .uiDebounce(300)

    override fun lastCardChanged(): Observable<Boolean> = dialogResponseRelay.hide()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initSpinner()
    }

    private fun initSpinner() {
        // The adapter outlives view recreation, so only the first call creates it; later calls
        // reattach it to the new spinner.
        if (!::spinnerAdapter.isInitialized) {
            spinnerAdapter = SpinnerAdapter(requireContext(), false)
        }
        spinner.adapter = spinnerAdapter

        setSelectionListener()
    }

    override fun attributesChangedIntent(): Observable<Pair<String, BuilderValue>> =
        attributesChanges.hide()

    /**
     * Card and canSave are stored before the spinner is touched, so any selection callback sees
     * the new state.
     */
    override fun render(state: PointCardViewState) {
        this.card = state.selectedCard
        this.canSave = state.canSave

        renderLastCardDate(state)

        renderSpinner(state.withoutConcreteCard, state.cards)

        // Selects without notifying the listener, so reflecting the state never fires
        // selectCardIntent back to the presenter.
        spinner.selectWithoutListen(spinnerAdapter.getPosition(state.selectedCard))

        state.cardPattern?.let {
            // A form is reused across renders and only refilled with attributeMap; it is rebuilt
            // only when the pattern changed or none exists yet.
            if (state.patternChanged || form == null) {
                this.form = createForm(it)
            }
            form?.setAttributes(state.attributeMap)
        }

        // A pattern that changed to null removes the old form's views.
        if (state.cardPattern == null && state.patternChanged) {
            clearForm()
        }

        showDialog(state.showEditCardDialog)
    }

    private fun showDialog(show: Boolean) {
        if (show) {
            val fragment = requireActivity()
                .supportFragmentManager
                .findFragmentByTag(EDIT_LAST_CARD_DIALOG_TAG)

            // The tag lookup keeps repeated renders with showEditCardDialog set from stacking
            // dialogs.
            if (fragment == null) {
                EditPointCardDialogFragment.newInstance(scope.name.toString())
                    .apply {
                        bind(response().subscribe(dialogResponseRelay))
                    }.also {
                        it.show(requireActivity().supportFragmentManager, EDIT_LAST_CARD_DIALOG_TAG)
                        // Commits the show at once, so a render right after this already finds the
                        // dialog by its tag.
                        requireActivity().supportFragmentManager.executePendingTransactions()
                    }
            }
        }
    }

    private fun renderLastCardDate(state: PointCardViewState) {
        // Needs both a last card and a non-empty date string; DateTime.parse throws on text it
        // cannot read.
        if (state.lastCard != null && state.lastCardDate.isNotEmpty()) {
            lastCardDate.visible = true
            lastCardDate.text = getString(
                R.string.last_card_date,
                DateFormatUtil.format(DateTime.parse(state.lastCardDate))
            )
        } else {
            lastCardDate.visible = false
        }
    }

    private fun setSelectionListener() {
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The selected item is read from the spinner, not from the position argument.
                val newCard = spinner.selectedItem as CardShort
                val card = this@PointCardFragment.card
                // Re-selecting the current card, or a selection render already reflects, emits
                // nothing.
                if (newCard != card) {
                    // Unsaved changes on the current card must be confirmed before switching
                    if (canSave && card != null) {
                        openConfirmationDialog(card, newCard)
                    } else {
                        selectCardRelay.accept(newCard)
                    }
                }
            }

        }
    }

    /**
     * "Yes" emits the new card. "No" quietly puts the spinner back on the old card. Because the
     * dialog cannot be cancelled, one of the two always runs, so the spinner is never left on an
     * unconfirmed card.
     */
    private fun openConfirmationDialog(oldCard: CardShort, newCard: CardShort) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.change_card_string_title, oldCard.name))
            .setMessage(R.string.change_card_string)
            .setPositiveButton(R.string.yes) { _, _ ->
                selectCardRelay.accept(newCard)
            }
            .setNegativeButton(R.string.no) { _, _ ->
                spinner.selectWithoutListen(spinnerAdapter.getPosition(oldCard))
            }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * The card spinner and its label show only when the state has no concrete card; otherwise both
     * are hidden and the adapter keeps its old list.
     */
    private fun renderSpinner(withoutConcreteCard: Boolean, cards: List<CardShort>) {
        if (withoutConcreteCard) {
            spinner.visible = true
            resultFormatTv.visible = true

            spinnerAdapter.replace(cards)
        } else {
            resultFormatTv.visible = false

            spinner.visible = false
        }
    }

    /**
     * Builds form elements into formContainer with the builder, wiring each to attributesChanges;
     * the lambda picks an element kind by the attribute's numeric type.
     */
    private fun createForm(pattern: PatternEntity): PatternForm? {
        return buildFromPattern(
            requireContext(),
            this,
            attributesChanges,
            formContainer,
            pattern
        ) { _, attribute ->
            // Attribute type codes of the card pattern
            when (attribute.type) {
                1 -> {
                    number(attribute.id, R.layout.number_form_element_point) {
                        label(attribute.name)
                    }
                }

                // Types 2 and 6 both produce the same text element; types with no branch here get
                // no element from this lambda.
                2 -> {
                    text(attribute.id, R.layout.text_form_element_point) {
                        label(attribute.name)
                    }
                }

                3 -> {
                    date(attribute.id, R.layout.date_form_element_point) {
                        label(attribute.name)
                    }
                }

                4 -> {
                    time(attribute.id, R.layout.time_form_element_point) {
                        label(attribute.name)
                    }
                }

                5 -> {
                    datetime(
                        attribute.id,
                        R.layout.date_time_form_element_point
                    ) {
                        label(attribute.name)
                    }
                }

                6 -> {
                    text(attribute.id, R.layout.text_form_element_point) {
                        label(attribute.name)
                    }
                }

                // The callbacks log when a file is chosen and when its loading ends, through the
                // FilesLoaderLogger members.
                7 -> {
                    filepicker(
                        attribute.id,
                        { logFileChosen(it) },
                        { logFileLoadingEnded(it) },
                        R.layout.file_form_element_point,
                        this@PointCardFragment
                    ) {
                        label(attribute.name)
                        // Subscribes this element to picks that passed the size check in
                        // onActivityResult.
                        uriPublisher(uriResult)
                    }
                }

                8 -> {
                    selection(attribute.id, R.layout.spinner_form_element_point) {
                        // A null constraints list gives an empty selection.
                        selectionItems(attribute.constraints?.map { BuilderValue.BuilderSpinnerObject(it.id, it.name) } ?: emptyList())
                        label(attribute.name)
                    }
                }

                10 -> {
                    multiselection<ItemRef>(
                        attribute.id,
                        R.layout.collection_form_element_point,
                        requireActivity()
                    ) {
                        label(attribute.name)
                        itemBinding(R.layout.object_ref_item, ObjectRefItemBinder)
                        dialog {
                            selectionItemBinding(R.layout.select_item, dialogItemBinding)
                            selectionItemProducer(ObjectRefSelectionProducer)
                        }
                        // Turned into a set, so repeated constraint entries that compare equal as
                        // ItemRef appear once.
                        selectionItems(attribute.constraints?.map { ItemRef(it.id, it.name) }?.toSet() ?: emptySet())
                    }
                }
            }
        }
    }

    /**
     * Nulling form makes the next render with a pattern create a new form.
     */
    private fun clearForm() {
        formContainer.removeAllViews()
        form = null
    }

    /**
     * The pick is dropped silently if there is no data URI, the query returns no cursor, the
     * cursor has no row, or it has no SIZE column.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.data?.let { uri ->
            // Files of 100 MB and more are rejected
            requireContext().contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.SIZE),
                null, null, null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use
                val sizeColInd = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                if (sizeColInd < 0) return@use
                val fileSize = cursor.getLong(sizeColInd)
                // The check is strict, so a file exactly MAX_FILE_SIZE long is refused with a
                // toast.
                if (fileSize < MAX_FILE_SIZE) {
                    // The request code is passed on so the file element that started the pick can
                    // recognise its own result.
                    uriResult.accept(UriAction(requestCode, uri, fileSize))
                } else {
                    systemMessage.sendToast(getString(R.string.too_big_file))
                }
            }
        }
    }

    /**
     * The presenter comes from the fragment's scope, the same scope used for the logger, prefs and
     * room info.
     */
    override fun createPresenter(): PointCardPresenter =
        scope.getInstance(PointCardPresenter::class.java)

    companion object {
        // Used both to show the edit dialog and to find an existing one.
        const val EDIT_LAST_CARD_DIALOG_TAG = "edit_last_tag_dialog_tag"
    }

    /**
     * Alternates row colours by position: even rows such as 0 and 2 are transparent, odd rows such
     * as 1 use secondTableViewColor. Each row's name and checkbox come from the destructured
     * Selectable.
     */
    private val dialogItemBinding: (View, Int, Selectable<ItemRef>) -> Unit = { view, position, item ->
        val background = if (position.even) {
            requireContext().getColor(R.color.transparent)
        } else {
            requireContext().getColor(R.color.secondTableViewColor)
        }
        view.setBackgroundColor(background)

        val (selected, itemRef) = item
        view.findViewById<TextView>(R.id.itemName).text = itemRef.name
        view.findViewById<AppCompatCheckBox>(R.id.selectedItem).isChecked = selected
    }
}
