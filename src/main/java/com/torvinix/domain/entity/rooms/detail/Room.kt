/*
 * Immutable room snapshot that keeps its measurements and labels as display strings, its issue and
 * point counts as integers, and one GlobalFilterType.
 */
package com.torvinix.domain.entity.rooms.detail

import com.torvinix.domain.entity.tasks.list.GlobalFilterType

/**
 * completedPercent is stored as given and is not derived here from completedIssuesNumber and
 * issuesNumber.
 */
data class Room(
    val name: String,
    val category: String,
    val number: String,
    val buildingName: String,
    val square: String,
    val markName: String,
    val zoning: String,
    val wallsSquare: String,
    val volume: String,
    val perimeter: String,
    val pointsNumber: Int,
    val issuesNumber: Int,
    val completedIssuesNumber: Int,
    val notApprovedIssuesNumber: Int,
    val completedPercent: Int,
    val filterType: GlobalFilterType
)
