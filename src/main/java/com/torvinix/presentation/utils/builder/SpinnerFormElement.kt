/*
 * Wraps a Spinner whose adapter holds a hint entry followed by the configured items. The chained
 * setters only store configuration. postInflate reads that configuration to fill the adapter and
 * the label, so the setters must be called before inflation. The enable/disable methods, setValue
 * and the value stream all use the lateinit spinner and adapter, so they need postInflate to have
 * run first.
 */
package com.torvinix.presentation.utils.builder

import android.graphics.Color
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import com.jakewharton.rxbinding2.widget.RxAdapterView
import com.torvinix.domain.entity.common.HintItem
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.selectWithoutListen
import com.torvinix.presentation.utils.SpinnerAdapter
import io.reactivex.Observable

class SpinnerFormElement(id: String, @LayoutRes layout: Int) : FormBuilder.FormElement<SpinnerItem?, SpinnerItem>(id, layout) {

    private var hint = ""
    private var lab = ""
    private lateinit var spinner: Spinner
    private var items: List<SpinnerItem> = mutableListOf()
    private lateinit var adapter: SpinnerAdapter
    private var labelBackgroundColor: Int = Color.WHITE

    fun setLabelBackground(@ColorInt color: Int): SpinnerFormElement {
        labelBackgroundColor = color

        return this
    }

    fun setHint(hint: String): SpinnerFormElement {
        this.hint = hint

        return this
    }

    fun setItems(items: List<SpinnerItem>): SpinnerFormElement {
        this.items = items

        return this
    }

    fun setLabel(label: String): SpinnerFormElement {
        lab = label

        return this
    }

    override fun renderEnabledState() {
        spinner.isEnabled = true
    }

    override fun renderDisabledState() {
        spinner.isEnabled = false
    }

    /**
     * defer reads spinner and adapter when subscribed, not when this is called. skipInitialValue
     * drops the selection RxBinding reports on subscribe, and the filter drops the no-selection
     * position. Position 0 is the hint, so picking it emits the HintItem.
     */
    override fun getObservableValue(): Observable<SpinnerItem> =
        Observable.defer {
            view.run {
                RxAdapterView.itemSelections(spinner)
                        .skipInitialValue()
                        .filter { it != -1 }
                        .map { adapter.getItem(it) }
            }
        }

    override fun transformValue(value: SpinnerItem): SpinnerItem = value

    override fun postInflate() {

        spinner = view.findViewById(R.id.spinner)
        adapter = SpinnerAdapter(view.context, false)

        // With two configured items the adapter holds three entries, and the real items sit at
        // positions 1 and 2.
        adapter.replace(listOf(HintItem(hint)) + items)

        view.findViewById<TextView>(R.id.itemTitle).let {
            it.text = lab
            it.setBackgroundColor(labelBackgroundColor)
        }

        spinner.adapter = adapter

        // Runs after spinner and adapter are assigned, so anything it triggers on them finds them
        // initialised.
        super.postInflate()
    }

    /**
     * The position comes from the adapter's lookup of value. withListen picks a plain setSelection
     * or the selectWithoutListen extension.
     */
    override fun setValue(value: SpinnerItem?, withListen: Boolean) {
        if (withListen) {
            spinner.setSelection(adapter.getPosition(value))
        } else {
            spinner.selectWithoutListen(adapter.getPosition(value))
        }
    }
}
