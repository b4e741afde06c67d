/*
 * Issue-list filter offered as a spinner item; its uuid reuses the name, so filters with equal
 * names share a uuid.
 */
package com.torvinix.domain.entity.rooms.detail.issue.list

import com.torvinix.domain.entity.common.SpinnerItem

data class IssueFilter(
    override val name: String,
    val type: FilterType
): SpinnerItem {
    override val uuid: String = name

    enum class FilterType { IN_WORK, NOT_COMPLETED, COMPLETED, ALL, RO, IO }
}
