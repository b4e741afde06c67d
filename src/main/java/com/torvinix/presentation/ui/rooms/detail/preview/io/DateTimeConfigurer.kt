/*
 * Configures a date-and-time field from an attribute pattern: the attribute's name becomes the
 * label, and DateTimeErrorHandler controls how errors are shown.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.presentation.utils.builder.BuilderDsl

class DateTimeConfigurer(
        private val attribute: AttributeEntityPattern
) : (BuilderDsl.DateTimeContext) -> Unit {
    override fun invoke(datetime: BuilderDsl.DateTimeContext) {
        datetime.apply {
            label(attribute.name)
            errorHandler(DateTimeErrorHandler)
        }
    }
}
