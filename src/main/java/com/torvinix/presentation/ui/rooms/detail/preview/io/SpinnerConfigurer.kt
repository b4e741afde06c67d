/*
 * Configures a spinner for an attribute: a "not set" hint taken from the fragment's resources, the
 * attribute's name as label, and one entry per constraint.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.builder.BuilderDsl

class SpinnerConfigurer(
        private val fragment: EditPointCardDialogFragment,
        private val attribute: AttributeEntityPattern
) : (BuilderDsl.SpinnerContext) -> Unit {
    override fun invoke(selection: BuilderDsl.SpinnerContext) {
        selection.apply {
            // The hint string comes from the fragment, so the fragment must be attached to a
            // context when this runs.
            hint(fragment.getString(R.string.notSetPres))
            label(attribute.name)
            // Each constraint becomes a spinner object of its id and name, in list order with
            // duplicates kept. Null constraints give an empty list.
            selectionItems(
                    attribute.constraints?.map {
                        BuilderValue.BuilderSpinnerObject(it.id, it.name)
                    }
                            ?: emptyList()
            )
        }
    }
}
