/*
 * A swab kind offered in a spinner, identified by uuid and shown by name.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

import com.torvinix.domain.entity.common.SpinnerItem

data class SwabType(
    override val uuid: String,
    override val name: String
) : SpinnerItem
