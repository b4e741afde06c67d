/*
 * An issue with its room and task ids and per-room results, queried for completion.
 */
package com.torvinix.domain.entity.rooms.list

data class IssueWithRefs(
    val uuid: String,
    val issueEntityId: String,
    val rooms: List<String>,
    val tasks: List<String>,
    val results: List<IssueResult>
) {
    /**
     * True as soon as any single result is completed, not only when all are.
     */
    fun getCompleted() = results.any { it.completed }

    fun completedForRoom(roomId: String) =
        results.any { it.roomId == roomId && it.completed }

    /**
     * True when the executor finished in this room but confirmation is still pending.
     */
    fun notConfirmedForRoom(roomId: String) =
        results.any { it.roomId == roomId && it.executorCompleted && !it.confirmed }
}
