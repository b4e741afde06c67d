/*
 * Groups an issue's entity id and id with a list of room strings.
 */
package com.torvinix.data.service.synchronization.collisions

class IssueWithRooms(
    val issueEntityId: String,
    val issueId: String,
    val rooms: List<String>
)
