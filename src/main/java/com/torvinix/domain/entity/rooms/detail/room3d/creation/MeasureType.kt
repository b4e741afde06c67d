/*
 * Spinner item with uuid and name, plus an optional figure from six shapes, each with a fixed
 * number.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.creation

import com.torvinix.domain.entity.common.SpinnerItem

data class MeasureType(override val uuid: String, override val name: String) : SpinnerItem {

    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore figure.
     */
    var figure: Figure? = null

    enum class Figure(val value: Int) {
        SPHERE(1),
        TETRAHEDRON(2),
        OCTAHEDRON(3),
        STAR(4),
        CROSS(5),
        DIAMOND(6)
    }

    companion object {

        fun empty(name: String) = MeasureType("0", name)
    }
}
