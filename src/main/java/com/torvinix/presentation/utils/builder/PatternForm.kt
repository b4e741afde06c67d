/*
 * Wraps a built form so callers can toggle its enabled state and fill it from a map of
 * BuilderValues. Each value is unwrapped to the raw value its element takes.
 */
package com.torvinix.presentation.utils.builder

import com.torvinix.domain.entity.common.BuilderValue

class PatternForm(private val form: FormBuilder.Form) {

    var enabled: Boolean
        get() = form.enabled
        set(value) {
            form.enabled = value
        }

    private fun formValueFromBuilderValue(attributeValue: BuilderValue): Any? =
        when (attributeValue) {
            is BuilderValue.TextValue -> attributeValue.value
            is BuilderValue.NumberValue -> attributeValue.value
            is BuilderValue.StringValue -> attributeValue.value
            is BuilderValue.BuilderSpinnerObject -> attributeValue
            is BuilderValue.DateValue -> attributeValue.value
            is BuilderValue.TimeValue -> attributeValue.value
            is BuilderValue.DateTimeValue -> attributeValue.value
            is BuilderValue.FileValue -> attributeValue.value
            is BuilderValue.CollectionValue -> attributeValue.value
            is BuilderValue.NotBuilderValue -> BuilderValue.NotBuilderValue
        }

    /**
     * The false flag lets elements such as NumberFormElement write without re-emitting. Spinner
     * objects and NotBuilderValue pass through whole.
     */
    fun setAttributes(attributes: Map<String, BuilderValue>) {
        for ((id, value) in attributes)
            form.setFormElementValue(id, formValueFromBuilderValue(value), false)
    }

}
