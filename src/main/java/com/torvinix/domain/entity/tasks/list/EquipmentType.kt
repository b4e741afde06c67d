package com.torvinix.domain.entity.tasks.list

import com.torvinix.domain.entity.common.SpinnerItem

/**
 * Measuring equipment a task or an issue can be filtered by; an empty uuid means no filter.
 */
data class EquipmentType(
    override val name: String,
    override val uuid: String
) : SpinnerItem
