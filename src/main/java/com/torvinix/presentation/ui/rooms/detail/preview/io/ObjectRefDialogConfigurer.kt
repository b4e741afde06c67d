/*
 * Sets up the selection dialog for object references. Each row uses the select_item layout with
 * the fragment's dialogItemBinding, and ObjectRefSelectionProducer turns a row's checkbox into
 * selection events.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import com.torvinix.domain.entity.common.ItemRef
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.builder.BuilderDsl

class ObjectRefDialogConfigurer(
        private val fragment: EditPointCardDialogFragment
) : (BuilderDsl.DialogContext<ItemRef>) -> Unit {
    override fun invoke(dialog: BuilderDsl.DialogContext<ItemRef>) {
        dialog.apply {
            selectionItemBinding(R.layout.select_item, fragment.dialogItemBinding)
            selectionItemProducer(ObjectRefSelectionProducer)
            // The width of 30 and height of 60 are percentages passed to widthPercent and
            // heightPercent.
            widthPercent(30)
            heightPercent(60)
        }
    }
}
