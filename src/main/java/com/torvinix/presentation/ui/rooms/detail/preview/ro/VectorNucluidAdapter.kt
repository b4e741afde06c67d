/*
 * Binds list rows that show a nucluid name and a percentage, switching each row between a
 * read-only contribution label and an inline EditText for entering the value. onBind shades rows
 * by position, wires the delete, tap-to-edit, IME Done and focus-loss handlers, and pushes
 * UserAction events into three relays that action merges into one stream. The adapter-wide
 * focusedET field is shared by the handlers and the two View helpers to track which row is being
 * edited. initEditText clamps typed values into 0..100 through a subscription tied to the holder.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.even
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.isKeyboardOpen
import com.torvinix.presentation.extension.openKeyboard
import com.torvinix.presentation.extension.replaceDotsToCommas
import com.torvinix.presentation.extension.roundToTwoDigitsAfterDot
import com.torvinix.presentation.extension.toDoubleOrNull
import com.torvinix.presentation.extension.toStringWithCommas
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import com.torvinix.presentation.utils.delegate.UserAction.ItemDeleted
import com.torvinix.presentation.utils.delegate.UserAction.ItemPressed
import io.reactivex.Observable
import kotlinx.android.synthetic.main.nucluid_item_in_vector.view.*

class VectorNucluidAdapter(private val focusedFromOutside: () -> Boolean) :
    DelegateAdapter<VectorNucluidItem>() {
    private val deleteClickRelay = PublishRelay.create<UserAction<VectorNucluidItem>>()
    private val percentChangedRelay = PublishRelay.create<UserAction<VectorNucluidItem>>()
    private val nucluidAddedRelay = PublishRelay.create<UserAction<VectorNucluidItem>>()
    // A new merged Observable is built on every read; hide() exposes the relays only as
    // Observables, so subscribers cannot push events into them.
    override val action: Observable<UserAction<VectorNucluidItem>>
        get() {
            val actions = listOf(
                deleteClickRelay.hide(),
                percentChangedRelay.hide(),
                nucluidAddedRelay.hide()
            )
            return Observable.merge(actions)
        }

    // Null means no row is in edit mode. switchToEditMode opens the keyboard only while this is
    // null, so every path that ends editing clears it.
    private var focusedET: EditText? = null

    override fun onBind(
        item: VectorNucluidItem,
        holder: DelegateViewHolder
    ) {
        val itemView = holder.itemView
        itemView.apply {
            // Rows at positions where even holds get secondTableViewColor and rounded_edittext,
            // while the others get a transparent background and rounded_edittext_primary.
            val color = if (holder.adapterPosition.even) {
                itemView.getColor(R.color.secondTableViewColor)
            } else {
                itemView.getColor(R.color.transparent)
            }
            val etDrawable = if (holder.adapterPosition.even) {
                R.drawable.rounded_edittext
            } else {
                R.drawable.rounded_edittext_primary
            }
            et_nucluid_percent.setBackgroundResource(etDrawable)
            setBackgroundColor(color)
            nucluidName.text = item.nucluid.name
            // A percentage of zero or less starts the row in edit mode with an empty field. The
            // label is set to "0" so that switchToEditMode turns it back into an empty field.
            if (item.nucluidPercentage <= 0) {
                contribution.visible = false
                et_nucluid_percent.visible = true
                et_nucluid_percent.setText("")
                contribution.text = "0"
            } else {
                contribution.visible = itemView.visible
                et_nucluid_percent.visible = false
                contribution.text = resources.getString(
                    R.string.nucluid_item_contribution_string,
                    item.nucluidPercentage.toStringWithCommas()
                )
            }
            deleteNucluid.setOnClickListener {
                // The keyboard is hidden and the row restored only if some row is being edited;
                // ItemPressed is emitted in either case.
                focusedET?.let {
                    val imm: InputMethodManager = itemView.context
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(itemView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    focusedET = null
                    nucluidItemClickableView.visible = true
                }
                deleteClickRelay.accept(ItemPressed(item))
            }

            nucluidItemClickableView.setOnClickListener {
                itemView.switchToEditMode()
            }

            et_nucluid_percent.initEditText(holder)

            et_nucluid_percent.setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        itemView.setupPercentInTextView(item)
                        focusedET = null
                        nucluidItemClickableView.visible = true
                        true
                    }
                    else -> false
                }
            }

            et_nucluid_percent.setOnFocusChangeListener { _, hasFocus ->
                if (!focusedFromOutside.invoke()) {
                    val imm: InputMethodManager = itemView.context
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(itemView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    focusedET = null
                    nucluidItemClickableView.visible = true
                }
                if (!hasFocus) {
                    // action after keyboard closed
                    itemView.setupPercentInTextView(item)

                    // A change event is emitted only when the field text parses as a number.
                    et_nucluid_percent.text.toDoubleOrNull()?.let {
                        percentChangedRelay.accept(ItemDeleted(item))
                    }
                }
            }
        }
    }

    private fun View.switchToEditMode() {
        // Edit mode is entered unless the field is already visible, focused and the keyboard check
        // with 50f reports it open.
        if (!et_nucluid_percent.visible || !et_nucluid_percent.hasFocus() || !isKeyboardOpen(50f)) {
            et_nucluid_percent.visible = true
            // For example, a label of "0" becomes an empty field, and any "%" is stripped before
            // the text is copied in. The cursor is then placed at the end.
            val text = contribution.text.toString().replace("%", "")
            val consideringNullTest = if (text == "0") "" else text
            et_nucluid_percent.setText(consideringNullTest)
            et_nucluid_percent.setSelection(consideringNullTest.length)
            contribution.visible = false
            findViewById<View>(R.id.nucluidItemClickableView).visible = false
            et_nucluid_percent.requestFocus()
            // The keyboard is opened only when no row was already editing.
            if(focusedET == null) {
                openKeyboard(50f)
            }
            focusedET = et_nucluid_percent
        }
    }

    private fun View.setupPercentInTextView(item: VectorNucluidItem) {
        // Text that does not parse leaves the row in edit mode and the item unchanged. Otherwise
        // the value is rounded to two decimals, stored on the item and shown in the label.
        et_nucluid_percent.text.toDoubleOrNull()?.let {
            focusedET = null
            item.nucluidPercentage = it.roundToTwoDigitsAfterDot()
            et_nucluid_percent.visible = false
            contribution.visible = true
            nucluidItemClickableView.visible = true

            // Tapping the label later re-enters edit mode for this row.
            contribution.setOnClickListener {
                switchToEditMode()
            }

            contribution.text = resources.getString(
                R.string.nucluid_item_contribution_string,
                item.nucluidPercentage.toStringWithCommas()
            )
        }
    }

    override fun getLayoutId(): Int =
        R.layout.nucluid_item_in_vector

    override fun isForViewType(items: List<*>, position: Int): Boolean {
        return items[position] is VectorNucluidItem
    }

    private fun EditText.initEditText(holder: DelegateViewHolder) {
        // Each text change is converted with replaceDotsToCommas and then parsed. For example,
        // "150" is replaced with "100" and "-3" with "0". The replacement fires another change,
        // which then passes unchanged.
        val disposable = RxTextView.textChanges(this).subscribe { sequence ->
            sequence.toString().replaceDotsToCommas().toDoubleOrNull()?.let {
                if (it > 100)
                    this.text.replace(0, sequence.length, "100")
                if (it < 0)
                    this.text.replace(0, sequence.length, "0")
            }
        }
        // The subscription is handed to the holder through bind.
        with(holder) { disposable.bind() }
    }
}
