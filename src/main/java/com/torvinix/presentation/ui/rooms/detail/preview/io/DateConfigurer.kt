/*
 * Configures a date field from an attribute pattern: the attribute's name becomes the label, and
 * DateErrorHandler controls how errors are shown.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.presentation.utils.builder.BuilderDsl

class DateConfigurer(
        private val attribute: AttributeEntityPattern
) : (BuilderDsl.DateContext) -> Unit {
    override fun invoke(date: BuilderDsl.DateContext) {
        date.apply {
            label(attribute.name)
            // The handler is a shared object, so every date field configured here gets the same
            // error display.
            errorHandler(DateErrorHandler)
        }
    }
}
