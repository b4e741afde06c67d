/*
 * Immutable value holder for one task's detail, carried by the task information states.
 */
package com.torvinix.domain.entity.tasks.detail

import com.torvinix.domain.entity.tasks.list.GlobalFilterType

/**
 * Planned dates are kept as unparsed strings; nothing here validates them.
 */
data class Task(
        val name: String,
        val userTypeName: String,
        val startDatePlan: String,
        val endDatePlan: String,
        val completionPercent: Int,
        val pointsNumber: Int,
        val roomsNumber: Int,
        val filterType: GlobalFilterType,
        val equipment: List<String>,
        val protection: List<String>
)
