/*
 * A building offered as a spinner item, with a reserved all-buildings uuid.
 */
package com.torvinix.domain.entity.rooms.list

import com.torvinix.domain.entity.common.SpinnerItem

data class Building(
    override val uuid: String,
    override val name: String
) : SpinnerItem {
    companion object {
        const val ALL_BUILDINGS_UUID = ""
    }
}
