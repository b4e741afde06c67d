/*
 * Configures a number field, setting only its label to the attribute's name.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.presentation.utils.builder.BuilderDsl

class LabelNumberConfigurer(
        private val attribute: AttributeEntityPattern
) : (BuilderDsl.NumberContext) -> Unit {
    override fun invoke(number: BuilderDsl.NumberContext) {
        number.apply { label(attribute.name) }
    }
}
