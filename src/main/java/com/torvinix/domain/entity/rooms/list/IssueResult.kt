/*
 * Result of an issue in one room; it counts as completed only when the executor finished it and it
 * is confirmed.
 */
package com.torvinix.domain.entity.rooms.list

data class IssueResult(
    val roomId: String,
    val issueId: String,
    val confirmed: Boolean,
    val executorCompleted: Boolean
) {
    val completed get() = executorCompleted && confirmed
}
