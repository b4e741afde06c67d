/*
 * Supplies the dialog's adapter, its title, and its size as percentages of the display.
 */
package com.torvinix.presentation.ui.rooms

import com.torvinix.presentation.utils.builder.Selectable
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter

interface DialogOptionsProvider<T> {
    val adapter: CompositeDelegateAdapter<Selectable<T>>
    val widthPercents: Int
    val heightPercents: Int
    val label: String
}
