/*
 * Shows a list of points in a RecyclerView, where each row has a name, the time of the last
 * measure and a field for typing a new measure. Typed text is kept in listOfMeasures, keyed by
 * point id. submitList fills that map, the per-row text watcher writes to it, and bind reads it
 * back when a row is rebound. Taps, edits and deletions are pushed into private relays and exposed
 * as read-only Observables. onBindViewHolder sets the watcher's id before bind runs, so any text
 * change is credited to the newly bound point.
 */
package com.torvinix.presentation.ui.rooms.detail.preview

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.even
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.extension.getDrawable
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.toDoubleOrNull
import com.torvinix.data.system.disposables.DataDisposables
import com.torvinix.data.system.disposables.DisposablesProvider

import io.reactivex.Observable

import kotlinx.android.synthetic.main.point_item.view.*

import java.text.SimpleDateFormat

/**
 * selectedId is called again on every check, so each bind reflects the selection at that moment
 * rather than the value at construction.
 */
class PointListAdapter(private val context: Context, private val selectedId: () -> String) :
        ListAdapter<EditablePoint, PointListAdapter.PointViewHolder>(DiffUtil()),
        DisposablesProvider by DataDisposables() {

    /**
     * Maps point id to the raw text in its measure field; values may be non-numeric or empty.
     */
    private var listOfMeasures: HashMap<String, String> = hashMapOf()

    /**
     * Each holder owns the single watcher created for its view in onCreateViewHolder, so adding or
     * removing it always targets the same instance.
     */
    inner class PointViewHolder(itemView: View, val textChangedListener: MeasureTextChangedListener) : RecyclerView.ViewHolder(itemView) {

        fun enableTextWatcher() {
            itemView.textInputEditTextPointMeasure.addTextChangedListener(textChangedListener)
        }

        fun disableTextWatcher() {
            itemView.textInputEditTextPointMeasure.removeTextChangedListener(textChangedListener)
        }

        // Background priority is selected point first, then the stripe color when
        // adapterPosition.even holds, else transparent; for example, an unselected row at position
        // 3 is transparent only if even is false for 3.
        fun bind(item: EditablePoint) {
            when {
                item.id == selectedId() -> {
                    itemView.setBackgroundColor(itemView.getColor(R.color.colorPrimary))
                }
                adapterPosition.even -> {
                    itemView.setBackgroundColor(itemView.getColor(R.color.secondTableViewColor))
                }
                else -> {
                    itemView.setBackgroundColor(itemView.getColor(R.color.transparent))
                }
            }

            if (item.isPointPerformed) {
                itemView.editPointImage.setColorFilter(itemView.getColor(R.color.colorAccent))
            } else {
                itemView.editPointImage.setColorFilter(Color.BLACK)
            }

            itemView.deletePointImage.visible = item.createdOnDevice

            // Bold keeps the current typeface family, while the normal branch resets to the
            // default family.
            if (item.isInIssueContext) {
                itemView.pointNameTv.setTypeface(itemView.pointNameTv.typeface, Typeface.BOLD)
            } else {
                itemView.pointNameTv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            }

            if (item.id == selectedId()) {
                itemView.pointNameTv.setTextColor(itemView.getColor(R.color.white))
                itemView.lastMeasureDate.setTextColor(itemView.getColor(R.color.white))
                itemView.textInputEditTextPointMeasure.setTextColor(itemView.getColor(R.color.white))
                itemView.textInputLayoutPointMeasure.setDefaultHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.white)))
                itemView.textInputLayoutPointMeasure.setBoxStrokeColor(itemView.getColor(R.color.white))
            } else {
                itemView.pointNameTv.setTextColor(itemView.getColor(R.color.attributeNameColor))
                itemView.lastMeasureDate.setTextColor(itemView.getColor(R.color.attributeNameColor))
                itemView.textInputEditTextPointMeasure.setTextColor(itemView.getColor(R.color.attributeNameColor))
                itemView.textInputLayoutPointMeasure.setDefaultHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.point_hint_color)))
                itemView.textInputLayoutPointMeasure.setBoxStrokeColor(itemView.getColor(R.color.attributeNameColor))
            }

            // Points created on the device show their name; others show the code, plus the height
            // only when it is above zero, so a height of 0 or null gives the code-only string.
            if (item.createdOnDevice) {
                itemView.pointNameTv.text = item.name
            } else {
                if (item.height != null && item.height!! > 0) {
                    itemView.pointNameTv.text =
                            itemView.resources.getString(R.string.pointNameWithCodeAndHeight, item.code, item.height.toString())
                } else {
                    itemView.pointNameTv.text = itemView.resources.getString(R.string.pointNameWithCode, item.code)
                }
            }

            // With no last measure or no measure date, the label is set to an empty string rather
            // than left with a recycled row's text.
            val lastMeasureDate = item.lastMeasure?.measureDate
            itemView.lastMeasureDate.text = lastMeasureDate?.let { itemView.context.getString(R.string.last_measure_time, timeFormatter.format(it)) }
                    ?: ""

            if (item.id == selectedId()) {
                itemView.editPointImage.setImageDrawable(itemView.getDrawable(R.drawable.ic_edit_white))
            } else {
                itemView.editPointImage.setImageDrawable(itemView.getDrawable(R.drawable.ic_edit))
            }

            itemView.editPointImage.setOnClickListener {
                pointEditAction.accept(item)
            }

            // The selected row is rebound at once, and the emitted id is that of a copy whose id
            // is blank; tapping any other row emits its real id.
            itemView.pointNameTv.setOnClickListener {
                if (item.id == selectedId()) {
                    // Clicking the already selected point deselects it
                    notifyItemChanged(adapterPosition)
                    pointSelectedAction.accept(item.copy(id = "").id)
                } else {
                    pointSelectedAction.accept(item.id)
                }
            }

            itemView.deletePointImage.setOnClickListener {
                pointDeletedAction.accept(item)
            }

            // A hint is formatted with the fault value only for the med, alpha and beta measure
            // types; every other type, a null type or a null fault clears the hint.
            itemView.textInputLayoutPointMeasure.apply {
                item.fault?.let {
                    when (item.preferredMeasureType) {
                        is MeasureType.MedGammaMeasure -> hint = String.format(itemView.context.getString(R.string.med_measure_hint), it)
                        is MeasureType.DensityOfFluxAlphaParticleMeasure -> hint = String.format(itemView.context.getString(R.string.alpha_measure_hint), it)
                        is MeasureType.DensityOfFluxBetaParticleMeasure -> hint = String.format(itemView.context.getString(R.string.betta_measure_hint), it)
                        MeasureType.NotSelected -> hint = ""
                        is MeasureType.Sampling -> hint = ""
                        is MeasureType.Swab -> hint = ""
                        null -> hint = ""
                    }
                } ?: run { hint = "" }

                // The field is hidden for isIo points even when fault and type are set.
                isVisible = item.fault != null && item.preferredMeasureType != null && !item.isIo

            }

            // The date label uses the same two conditions as the field but ignores isIo.
            itemView.lastMeasureDate.isVisible = item.fault != null && item.preferredMeasureType != null

            // Restores the text typed earlier for this id; an id with no entry passes null.
            itemView.textInputEditTextPointMeasure.setText(listOfMeasures[item.id])

            // The indicator shows editedCircle only when the stored text parses as a number, for
            // example "0.5", while "abc", "" or no entry show notEditedCircle.
            itemView.indicator.setBackground(if (listOfMeasures[item.id]?.toDoubleOrNull() != null) editedCircle else notEditedCircle)
        }
    }

    /**
     * On every text change, stores the text under the current id, emits the (id, text) pair and
     * updates the indicator by the same numeric rule as bind.
     */
    inner class MeasureTextChangedListener(val view: View) : TextWatcher {
        /**
         * Holds the point id of the bound item, not an adapter position; it stays "" until the
         * first bind.
         */
        private var position: String = ""
        fun updatePosition(position: String) {
            this.position = position
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            s?.toString()?.let {
                listOfMeasures[position] = it
                measureEditAction.accept(Pair(position, it))
                view.indicator.setBackground(if (it.toDoubleOrNull() == null) notEditedCircle else editedCircle)
            }
        }
    }

    /**
     * Formats with the default locale and time zone, hours first and then day, month and year.
     */
    private val timeFormatter = SimpleDateFormat("HH:mm dd.MM.yyyy")

    /**
     * Relays are private so only this adapter can emit; callers get the hide() views below, which
     * cannot be cast back to push values.
     */
    private val pointEditAction: PublishRelay<EditablePoint> = PublishRelay.create()

    private val pointSelectedAction: PublishRelay<String> = PublishRelay.create()

    private val measureEditAction: PublishRelay<Pair<String, String>> = PublishRelay.create()

    private val pointDeletedAction: PublishRelay<EditablePoint> = PublishRelay.create()

    val pointEdit: Observable<EditablePoint> = pointEditAction.hide()
    val measureEdit: Observable<Pair<String, String>> = measureEditAction.hide()
    val pointSelected: Observable<String> = pointSelectedAction.hide()
    val pointDeleted: Observable<EditablePoint> = pointDeletedAction.hide()

    /**
     * Drawables are loaded on first use and then reused for every row's indicator.
     */
    private val editedCircle by lazy { ContextCompat.getDrawable(context, R.drawable.circle_measure_edited) }
    private val notEditedCircle by lazy { ContextCompat.getDrawable(context, R.drawable.circle_measure_not_edited) }

    /**
     * Returns -1 when no point in the current list matches.
     */
    fun getItemPosition(condition: (EditablePoint) -> Boolean) = currentList.indexOfFirst(condition)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.point_item, parent, false)
        return PointViewHolder(inflatedView, MeasureTextChangedListener(inflatedView))
    }

    override fun onBindViewHolder(holder: PointViewHolder, position: Int) {
        // Must run before bind, because bind's setText can fire the watcher and would otherwise
        // record the text under the previous point's id.
        holder.textChangedListener.updatePosition(getItem(position).id)
        holder.bind(getItem(position))
    }

    override fun onViewAttachedToWindow(holder: PointViewHolder) {
        super.onViewAttachedToWindow(holder)
        // The watcher is active only while the row is on screen, so recycled or detached views
        // stop writing to listOfMeasures.
        holder.enableTextWatcher()
    }

    override fun onViewDetachedFromWindow(holder: PointViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.disableTextWatcher()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Disposes what the delegated provider holds once the adapter leaves the RecyclerView.
        clear()
    }

    /**
     * Only clears the map; rows already shown keep their text until they are bound again.
     */
    fun cancelMeasures() = listOfMeasures.clear()

    /**
     * Replaces the measures with a fresh copy, so later changes to the caller's map do not reach
     * the adapter; rows bound after this call read the new values.
     */
    fun submitList(list: List<EditablePoint>, measures: HashMap<String, String>) {
        submitList(list)
        listOfMeasures.clear()
        listOfMeasures = HashMap(measures.mapValues { it.value })

    }
}
