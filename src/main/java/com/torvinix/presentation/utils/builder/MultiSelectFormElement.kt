/*
 * Holds a set of values chosen from a fixed pool, shows the chosen ones in a horizontal list, and
 * lets the user change them in a dialog. Builder-style setters configure the pool, the two row
 * layouts with their bindings, the label and the dialog size before postInflate, which requires
 * both layouts and wires the select button. A click opens a CollectionDialogFragment backed by one
 * shared selection adapter whose rows carry a selected flag. Saving keeps the flagged rows and
 * passes them to setValue, which stores the set, refreshes the list and can push it to the relay
 * that getObservableValue exposes.
 */
package com.torvinix.presentation.utils.builder

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.ui.rooms.CollectionDialogFragment
import com.torvinix.presentation.ui.rooms.DialogOptionsProvider
import com.torvinix.presentation.utils.PhotoRecyclerDecoration
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class MultiSelectFormElement<T>(id: String, layout: Int, private val activity: FragmentActivity) :
    FormBuilder.FormElement<Set<T>?, Set<T>>(
        id,
        layout
    ) {
    /**
     * selectButton is lateinit, so this and renderDisabledState throw
     * UninitializedPropertyAccessException if called before postInflate assigns it.
     */
    override fun renderEnabledState() {
        selectButton.visible = true
    }

    override fun renderDisabledState() {
        selectButton.visible = false
    }

    /**
     * Used in the fragment tag "tag <hash>", so elements whose ids hash equal share one dialog
     * slot.
     */
    private val requestId = id.hashCode()

    private var binding: ((View, T, Boolean) -> Unit)? = null
    private var itemLayout: Int? = null
    private var selectionItemLayout: Int? = null
    private var label: String = ""
    private var labelBackgroundColor = Color.WHITE
    /**
     * Mirrors the last non-null value given to setValue and pre-marks rows each time the dialog
     * opens.
     */
    private var selectedItems: Set<T> = emptySet()
    private var allItems: Set<T> = emptySet()
    private var selectionBinding: (View, Int, Selectable<T>) -> Unit = { _, _, _ ->
    }
    /**
     * The default emits nothing, so rows never report edits until a producer is set.
     */
    private var selectionProducer: (View, Selectable<T>) -> Observable<Selectable<T>> = { _, _ -> Observable.empty() }
    private var selectionDialogWidthPercents = 50
    private var selectionDialogHeightPercents = 50

    /**
     * Replaces the pool wholesale; selected values missing from it get no row in the dialog.
     */
    fun setConstrainedObjects(items: Set<T>): MultiSelectFormElement<T> {
        allItems = items
        return this
    }

    /**
     * The only place binding is assigned, always together with itemLayout, so a set itemLayout
     * implies a non-null binding for initItemRecycler.
     */
    fun setItemBinding(layout: Int, binding: (View, T, Boolean) -> Unit): MultiSelectFormElement<T> {
        this.itemLayout = layout
        this.binding = binding
        return this
    }

    fun setLabel(label: String): MultiSelectFormElement<T> {
        this.label = label
        return this
    }

    fun setLabelBackground(color: Int): MultiSelectFormElement<T> {
        this.labelBackgroundColor = color
        return this
    }

    fun setDialogWidthPercents(percent: Int): MultiSelectFormElement<T> {
        this.selectionDialogWidthPercents = percent
        return this
    }

    fun setDialogHeightPercents(percent: Int): MultiSelectFormElement<T> {
        this.selectionDialogHeightPercents = percent
        return this
    }

    fun setSelectionItemBinding(
        layout: Int,
        binding: (View, Int, Selectable<T>) -> Unit
    ): MultiSelectFormElement<T> {
        this.selectionItemLayout = layout
        this.selectionBinding = binding
        return this
    }

    fun setSelectionItemProducer(selectionProducer: (View, Selectable<T>) -> Observable<Selectable<T>>): MultiSelectFormElement<T> {
        this.selectionProducer = selectionProducer
        return this
    }

    override fun getObservableValue(): Observable<Set<T>> {
        // hide() exposes the relay read-only so callers cannot push values into it.
        return relay.hide()
    }

    private lateinit var recyclerViewAdapter: CompositeDelegateAdapter<T>
    private lateinit var selectionAdapter: CompositeDelegateAdapter<Selectable<T>>
    private lateinit var itemRecycler: RecyclerView

    private lateinit var selectButton: View
    private var labelContainer: View? = null

    override fun postInflate() {
        val itemLayout = itemLayout
        val selectionItemLayout = selectionItemLayout

        // The item layout is checked first, so when both are missing only that error is raised.
        if (itemLayout == null) {
            throw AssertionError("Item layout not set")
        } else if (selectionItemLayout == null) {
            throw AssertionError("Selection Dialog Item layout not set")
        }

        initItemRecycler(itemLayout)

        // Built once and reused by every dialog opening; its data is refilled before each one.
        selectionAdapter = CompositeDelegateAdapter.Companion.Builder<Selectable<T>>()
            .add(CustomSelectionDelegateAdapter(selectionItemLayout, selectionProducer, selectionBinding))
            .build()

        view.findViewById<TextView>(R.id.titleS).text = label
        labelContainer = view.findViewById(R.id.labelContainer)
        labelContainer?.setBackgroundColor(labelBackgroundColor)
        selectButton = view.findViewById(R.id.select)
        selectButton.setOnClickListener { createAndOpenSelectionDialog() }
        super.postInflate()
    }

    /**
     * Example: pool {A, B, C} with {B} selected gives rows (false, A), (true, B), (false, C) in
     * pool iteration order.
     */
    private fun createAndOpenSelectionDialog() {
        val selectableObjects = allItems
            .map { Selectable(selectedItems.contains(it), it) }

        // The refill runs before the tag check, so an already open dialog sharing this adapter is
        // reloaded too.
        selectionAdapter.replaceData(selectableObjects)

        // Skip opening if a dialog for this element is already shown
        val fragment = activity.supportFragmentManager.findFragmentByTag("tag $requestId")
        if (fragment == null) {
            val dialog = CollectionDialogFragment<T>()

            dialog.optionsProvider = object : DialogOptionsProvider<T> {
                override val widthPercents: Int get() = selectionDialogWidthPercents

                override val heightPercents: Int get() = selectionDialogHeightPercents

                override val adapter: CompositeDelegateAdapter<Selectable<T>> get() = selectionAdapter

                override val label: String get() = this@MultiSelectFormElement.label
            }

            // The selected flags reaching here were written by the row producers; rows (true, A),
            // (false, B) save {A} and, with withListen true, emit it.
            dialog.onSave = {
                setValue(it.filter { it.selected }.map { it.value }.toSet(), true)
            }

            dialog.show(activity.supportFragmentManager, "tag $requestId")
        }
    }

    private fun initItemRecycler(itemLayout: Int) {
        recyclerViewAdapter = CompositeDelegateAdapter.Companion.Builder<T>()
            .add(CustomDelegateAdapter(itemLayout, binding!!))
            .build()
        itemRecycler = view.findViewById(R.id.itemRecycler)
        // Horizontal and not reversed, so the first selected value is at the left.
        itemRecycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        itemRecycler.adapter = recyclerViewAdapter

        val photoMargin = activity.resources.getDimensionPixelSize(R.dimen.marginNormal)

        itemRecycler.addItemDecoration(PhotoRecyclerDecoration(photoMargin))
    }

    inner class CustomSelectionDelegateAdapter(
        val layout: Int,
        private val selectionProducer: (View, Selectable<T>) -> Observable<Selectable<T>>,
        private val binding: (View, Int, Selectable<T>) -> Unit
    ) : DelegateAdapter<Selectable<T>>() {

        /**
         * Carries edits from every row; because errors and completion of any row producer are
         * forwarded, one terminating producer ends this stream for all rows.
         */
        private val publishRelay = PublishSubject.create<UserAction<Selectable<T>>>()

        override val action: Observable<UserAction<Selectable<T>>> get() = publishRelay.hide()

        /**
         * Keyed by the row View because recycled holders reuse views, letting a rebind find and
         * drop the old subscription.
         */
        private val boundSubscriptions = mutableMapOf<View, Disposable>()

        override fun isForViewType(items: List<*>, position: Int): Boolean = true

        override fun getLayoutId(): Int = layout

        override fun onBind(item: Selectable<T>, holder: DelegateViewHolder) = with(holder) {
            // Every rebind disposes the subscription made for the previous item on this view
            // before subscribing again.
            boundSubscriptions.remove(itemView)?.dispose()
            binding(itemView, adapterPosition, item)
            // distinctUntilChanged drops repeated emissions under Selectable equality; doOnNext
            // writes the new flag into the bound row object, so the adapter data holds the latest
            // choice.
            boundSubscriptions[itemView] = selectionProducer(itemView, item)
                .distinctUntilChanged()
                .doOnNext { item.selected = it.selected }
                .map {
                    UserAction.ItemEdit(it)
                }
                .subscribe(
                    { publishRelay.onNext(it) },
                    { publishRelay.onError(it) },
                    { publishRelay.onComplete() }
                )
        }
    }

    inner class CustomDelegateAdapter(
        val layout: Int,
        private val binding: (View, T, Boolean) -> Unit
    ) : DelegateAdapter<T>() {

        override fun isForViewType(items: List<*>, position: Int): Boolean = true

        override fun getLayoutId(): Int = layout

        override fun onBind(item: T, holder: DelegateViewHolder) = with(holder) {
            // The binding also gets the current enabled flag so rows can render the disabled
            // state.
            binding(itemView, item, enabled)
        }
    }

    /**
     * Replays the latest set to new subscribers and emits nothing until setValue is called with
     * withListen true.
     */
    private val relay = BehaviorRelay.create<Set<T>>()


    override fun transformValue(value: Set<T>): Set<T> {
        return value
    }

    /**
     * A null value is ignored, keeping the previous selection; with withListen false the list and
     * selectedItems change without emitting. recyclerViewAdapter must already exist, so this
     * requires postInflate first.
     */
    override fun setValue(value: Set<T>?, withListen: Boolean) {
        value?.let {
            selectedItems = value
            recyclerViewAdapter.replaceData(value.toList())
            if (withListen) relay.accept(value)
        }
    }
}
