/*
 * Turns the checkbox in a dialog row into a stream of selection changes for that row's item. It
 * emits a Selectable with the new checked flag each time the user toggles the box.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox

import com.jakewharton.rxbinding3.widget.checkedChanges
import com.torvinix.domain.entity.common.ItemRef
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.builder.Selectable

import io.reactivex.Observable

object ObjectRefSelectionProducer :
        (View, Selectable<ItemRef>) -> Observable<Selectable<ItemRef>> {
    override fun invoke(
            selectionItemProducer: View,
            selectable: Selectable<ItemRef>
    ): Observable<Selectable<ItemRef>> {
        // component2 is the wrapped item. Only the item is kept, because the checked flag is
        // always taken from the checkbox events.
        val item = selectable.component2()
        return selectionItemProducer
                .findViewById<AppCompatCheckBox>(R.id.selectedItem)
                .checkedChanges()
                .skipInitialValue()
                .map { Selectable(it, item) }
    }
}
