package com.torvinix.domain.entity.tasks.list

/**
 * Survey kind chosen by the user. stringId is the string resource of its title; the lists hold the
 * task, issue and issue-execution entity ids it covers, and uuid is the task entity id (empty for
 * a filter that covers several task kinds).
 */
data class GlobalFilterType(
    val stringId: Int,
    val types: List<String>,
    val issueTypes: List<String>,
    val executionTypes: List<String>,
    val uuid: String
)
