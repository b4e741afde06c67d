/*
 * Describes a selection as an element, one of its fragments and a point id, with a shared empty
 * value meaning nothing is selected.
 */
package com.torvinix.domain.entity.rooms.model3D

data class SelectedElementAndFragment(
    val element: Element,
    val elementFragment: ElementFragment,
    val pointId: String
) {
    /**
     * Data-class equality compares every field, so any instance with blank strings and empty id
     * lists counts as empty, not just this one.
     */
    fun isEmpty() = this == empty
    fun isNotEmpty() = !isEmpty()

    data class Element(
        val elementId: String,
        val elementName: String,
        val elementLinksIds: List<Int>
    ) {
        companion object {
            val empty = Element("", "", emptyList())
        }
    }

    data class ElementFragment(
        val fragmentId: String,
        val fragmentName: String,
        val fragmentLinksIds: List<Int>
    ) {
        companion object {
            val empty = ElementFragment("", "", emptyList())
        }
    }

    companion object {
        /**
         * Built from both nested empty values, so isEmpty needs every field to match.
         */
        val empty = SelectedElementAndFragment(
            Element.empty,
            ElementFragment.empty,
            ""
        )
    }
}
