/*
 * Wraps each kind of field value in one sealed type, so callers can ask any value whether it is
 * empty and whether it is valid. Only date, time and date-time values can be invalid, and only
 * when they hold a raw string instead of a Calendar.
 */
package com.torvinix.domain.entity.common

sealed class BuilderValue {

    abstract val isEmpty: Boolean
    /**
     * Defaults to true; only the calendar-based subclasses make it depend on their content.
     */
    open val isValid: Boolean
        get() = true

    /**
     * Marker for a value of no supported kind; always empty, always valid.
     */
    object NotBuilderValue : BuilderValue() {
        override val isEmpty: Boolean
            get() = true
    }

    data class TextValue(val value: String) : BuilderValue() {
        override val isEmpty: Boolean
            get() = value.isEmpty()
    }

    data class StringValue(val value: String): BuilderValue() {
        override val isEmpty: Boolean
            get() = value.isEmpty()
    }

    /**
     * A null number counts as empty; zero does not.
     */
    data class NumberValue(val value: Double?) : BuilderValue() {
        override val isEmpty: Boolean
            get() = value == null
    }

    data class DateValue(val value: OptionalCalendar) : BuilderValue() {
        override val isEmpty: Boolean
            get() = value is OptionalCalendar.NotPresent
        override val isValid: Boolean
            get() = value !is OptionalCalendar.NotValidated
    }

    data class TimeValue(val value: OptionalCalendar) : BuilderValue() {
        override val isEmpty: Boolean
            get() = value is OptionalCalendar.NotPresent
        override val isValid: Boolean
            get() = value !is OptionalCalendar.NotValidated
    }

    data class DateTimeValue(val value: OptionalCalendar): BuilderValue() {
        /**
         * Unlike date and time values, a raw string here also counts as empty, so a NotValidated
         * date-time is both empty and invalid.
         */
        override val isEmpty: Boolean
            get() = value is OptionalCalendar.NotPresent || value is OptionalCalendar.NotValidated
        override val isValid: Boolean
            get() = value !is OptionalCalendar.NotValidated
    }

    data class FileValue(val value: OptionalFile) : BuilderValue() {
        /**
         * Deleted and missing files count as empty, while kept and newly picked files do not.
         */
        override val isEmpty: Boolean
            get() = value is OptionalFile.NotExistedFile || value is OptionalFile.DeletedFile
    }

    data class CollectionValue(val value: Set<ItemRef>) : BuilderValue() {
        override val isEmpty: Boolean
            get() = value.isEmpty()
    }

    data class BuilderSpinnerObject(
        override val uuid: String,
        override val name: String): BuilderValue(), SpinnerItem {
        override val isEmpty: Boolean
            get() = this == empty()
        override val isValid: Boolean
            get() = true

        companion object {
            // Placeholder object standing for "nothing selected"
            fun empty() = BuilderSpinnerObject("-1", "-1")
        }
    }

}
