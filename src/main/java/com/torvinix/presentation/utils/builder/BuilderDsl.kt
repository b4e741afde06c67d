/*
 * Provides a Kotlin DSL for declaring form fields. Each top-level function creates one form
 * element, wraps it in a matching context, runs the caller's block against that context, and then
 * calls add on the element with the wrapped FormBuilder in scope. Contexts only forward calls to
 * setters on the element they wrap, so all configuration lands before add runs. Multi-selection
 * also has a nested dialog context, which collects sizes, an item layout, a binding and a producer
 * into DialogParams and then copies them onto the element.
 */
package com.torvinix.presentation.utils.builder

import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.presentation.utils.UriAction
import io.reactivex.Observable

/**
 * Each DSL function calls add exactly once, after its block, so elements reach the builder in the
 * order the functions are called.
 */
class BuilderDsl(private val builder: FormBuilder) {

    /**
     * The context is local to this call, so the element can only be configured inside the block,
     * before it is registered.
     */
    fun text(id: String, @LayoutRes layout: Int, block: TextContext.() -> Unit) {
        val textFormElement = TextFormElement(id, layout)
        val textContext = TextContext(textFormElement)
        textContext.block()
        // with(builder) makes the builder the implicit receiver that add is resolved against.
        with(builder) { textFormElement.add() }
    }

    fun number(id: String, @LayoutRes layout: Int, block: NumberContext.() -> Unit) {
        val numberFormElement = NumberFormElement(id, layout)
        val numberContext = NumberContext(numberFormElement)
        numberContext.block()
        with(builder) { numberFormElement.add() }
    }

    fun selection(id: String, @LayoutRes layout: Int, block: SpinnerContext.() -> Unit) {
        val spinnerFormElement = SpinnerFormElement(id, layout)
        val spinnerContext = SpinnerContext(spinnerFormElement)
        spinnerContext.block()
        with(builder) { spinnerFormElement.add() }
    }

    fun date(id: String, @LayoutRes layout: Int, block: DateContext.() -> Unit) {
        val dateFormElement = DateFormElement(id, layout)
        val dateContext = DateContext(dateFormElement)
        dateContext.block()
        with(builder) { dateFormElement.add() }
    }

    fun time(id: String, @LayoutRes layout: Int, block: TimeContext.() -> Unit) {
        val timeFormElement = TimeFormElement(id, layout)
        val timeContext = TimeContext(timeFormElement)
        timeContext.block()
        with(builder) { timeFormElement.add() }
    }

    fun datetime(id: String, @LayoutRes layout: Int, block: DateTimeContext.() -> Unit) {
        val dateTimeFormElement = DateTimeFormElement(id, layout)
        val dateTimeContext = DateTimeContext(dateTimeFormElement)
        dateTimeContext.block()
        with(builder) { dateTimeFormElement.add() }
    }

    /**
     * The fragment and both log callbacks go into the element's constructor rather than the
     * context, so the block cannot change them.
     */
    fun filepicker(
        id: String,
        onFileChosenLog: (fileName: String) -> Unit,
        onFileLoadedLog: (fileName: String) -> Unit,
        @LayoutRes layout: Int,
        fragment: Fragment,
        block: FileContext.() -> Unit
    ) {
        val fileFormElement =
            FilesFormElement(fragment, onFileChosenLog, onFileLoadedLog, id, layout)
        val fileContext = FileContext(fileFormElement)
        fileContext.block()
        with(builder) { fileFormElement.add() }
    }

    /**
     * T is not tied to any argument, so it must be given explicitly or inferred from the block's
     * use of the context.
     */
    fun <T> multiselection(
        id: String,
        @LayoutRes layout: Int,
        activity: FragmentActivity,
        block: MultiSelectionContext<T>.() -> Unit
    ) {
        val multiselectFormElement = MultiSelectFormElement<T>(id, layout, activity)
        val multiselectContext = MultiSelectionContext(multiselectFormElement)
        multiselectContext.block()
        with(builder) { multiselectFormElement.add() }
    }

    /**
     * Repeated calls such as label twice each reach the element's setter, in call order.
     */
    class TextContext(private val initialTextFormElement: TextFormElement) {

        fun label(label: String) = initialTextFormElement.setLabel(label)
        fun maxLines(maxLines: Int) = initialTextFormElement.setMaxLines(maxLines)
        fun multiline() = initialTextFormElement.setMultiline(true)
        fun labelBackground(@ColorRes labelBackground: Int) =
            initialTextFormElement.setLabelBackground(labelBackground)
    }

    class NumberContext(private val initialNumberFormElement: NumberFormElement) {
        fun label(label: String) = initialNumberFormElement.setLabel(label)
        fun labelBackground(@ColorRes labelBackground: Int) =
            initialNumberFormElement.setLabelBackground(labelBackground)
    }

    /**
     * Collects dialog settings through mutable fields and hands them out as a DialogParams
     * snapshot. It has no link to the element itself.
     */
    class DialogContext<T> {
        private var layout: Int? = null
        /**
         * Width and height default to 50, are passed through unchecked, and end up in
         * setDialogWidthPercents and setDialogHeightPercents.
         */
        private var width: Int = 50
        private var height: Int = 50
        /**
         * The default binding is a no-op and the default producer is an empty Observable that
         * emits nothing and completes.
         */
        private var binding: (View, Int, Selectable<T>) -> Unit = { _, _, _ -> }
        private var selectionItemProducer: (View, Selectable<T>) -> Observable<Selectable<T>> = { _, _ -> Observable.empty() }

        fun selectionItemProducer(block: (View, Selectable<T>) -> Observable<Selectable<T>>) {
            selectionItemProducer = block
        }

        /**
         * Only this method can make layout non-null, so the item layout and binding are always set
         * as a pair.
         */
        fun selectionItemBinding(layout: Int, binding: (View, Int, Selectable<T>) -> Unit) {
            this.binding = binding
            this.layout = layout
        }

        fun widthPercent(width: Int) {
            this.width = width
        }

        fun heightPercent(height: Int) {
            this.height = height
        }

        /**
         * Reads the current field values, so calls made on this context afterwards do not change
         * the returned params.
         */
        fun getDialogParams() = DialogParams(
            width = width,
            height = height,
            itemLayout = layout,
            selectionBinding = binding,
            selectionItemProducer = selectionItemProducer
        )
    }

    /**
     * Carries the dialog settings from DialogContext to MultiSelectionContext.dialog. A null
     * itemLayout means no item binding was configured.
     */
    data class DialogParams<T>(
        val width: Int,
        val height: Int,
        val itemLayout: Int?,
        val selectionBinding: (View, Int, Selectable<T>) -> Unit,
        val selectionItemProducer: (View, Selectable<T>) -> Observable<Selectable<T>>
    )

    class MultiSelectionContext<T>(private val initialSelectionFormElement: MultiSelectFormElement<T>) {

        fun label(label: String) = initialSelectionFormElement.setLabel(label)

        /**
         * Applies settings in this order: height, width, item binding (only when a layout was
         * given), then producer. For example, a block that only calls widthPercent(80) sets height
         * 50 and width 80, skips setSelectionItemBinding entirely, and sets the empty default
         * producer.
         */
        fun dialog(block: DialogContext<T>.() -> Unit) {
            val dialogContext = DialogContext<T>()
            dialogContext.block()
            val dialogOptions = dialogContext.getDialogParams()

            initialSelectionFormElement.setDialogHeightPercents(dialogOptions.height)
            initialSelectionFormElement.setDialogWidthPercents(dialogOptions.width)
            // Without a layout the binding is the no-op default, so the element's item binding is
            // left untouched rather than set to that default.
            dialogOptions.itemLayout?.let {
                initialSelectionFormElement.setSelectionItemBinding(
                    it,
                    dialogOptions.selectionBinding
                )
            }
            // The producer is always set, even the empty default, so calling dialog again without
            // selectionItemProducer replaces an earlier producer.
            initialSelectionFormElement.setSelectionItemProducer(dialogOptions.selectionItemProducer)
        }

        /**
         * The binding receives the item's view, the item and a Boolean flag supplied by the
         * element.
         */
        fun itemBinding(@LayoutRes layout: Int, binding: (View, T, Boolean) -> Unit) =
            initialSelectionFormElement.setItemBinding(layout, binding)

        fun labelBackground(@ColorRes labelBackground: Int) =
            initialSelectionFormElement.setLabelBackground(labelBackground)

        /**
         * Taking a Set means duplicate items, by their equals, collapse before they reach the
         * element.
         */
        fun selectionItems(items: Set<T>) =
            initialSelectionFormElement.setConstrainedObjects(items)
    }

    class FileContext(private val initialFileFormElement: FilesFormElement) {

        fun label(label: String) = initialFileFormElement.setLabel(label)
        /**
         * Forwards a stream of UriAction events to the file element.
         */
        fun uriPublisher(uriPublisher: Observable<UriAction>) = initialFileFormElement.setUriEventPublisher(uriPublisher)
        fun labelBackground(@ColorRes labelBackground: Int) = initialFileFormElement.setLabelBackground(labelBackground)
    }

    class SpinnerContext(private val initialSpinnerFormElement: SpinnerFormElement) {

        fun label(label: String) = initialSpinnerFormElement.setLabel(label)
        fun hint(hint: String) = initialSpinnerFormElement.setHint(hint)
        fun labelBackground(@ColorRes labelBackground: Int) =
            initialSpinnerFormElement.setLabelBackground(labelBackground)

        /**
         * The list is forwarded as given, keeping order and any duplicates.
         */
        fun selectionItems(items: List<SpinnerItem>) = initialSpinnerFormElement.setItems(items)
    }

    class DateContext(private val initialDateFormElement: DateFormElement) {

        fun label(label: String) = initialDateFormElement.setLabel(label)
        fun labelBackground(@ColorRes labelBackground: Int) =
            initialDateFormElement.setLabelBackground(labelBackground)

        /**
         * The handler is given the field's view and a Boolean error flag.
         */
        fun errorHandler(errorHandler: (view: View, error: Boolean) -> Unit) {
            initialDateFormElement.setErrorHandler(errorHandler)
        }
    }

    class TimeContext(private val initialTimeFormElement: TimeFormElement) {

        fun label(label: String) = initialTimeFormElement.setLabel(label)
        fun labelBackground(@ColorRes labelBackground: Int) =
            initialTimeFormElement.setLabelBackground(labelBackground)

        fun errorHandler(errorHandler: (view: View, error: Boolean) -> Unit) {
            initialTimeFormElement.setErrorHandler(errorHandler)
        }
    }

    class DateTimeContext(private val initialDateTimeFormElement: DateTimeFormElement) {

        fun label(label: String) = initialDateTimeFormElement.setLabel(label)
        fun labelBackground(@ColorRes labelBackground: Int) =
            initialDateTimeFormElement.setLabelBackground(labelBackground)

        fun errorHandler(errorHandler: (view: View, error: Boolean) -> Unit) {
            initialDateTimeFormElement.setErrorHandler(errorHandler)
        }
    }

}
