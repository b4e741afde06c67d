/*
 * Holds one IssueExecutionShort as the room flow view's state.
 */
package com.torvinix.domain.entity.rooms.detail

import com.torvinix.domain.entity.rooms.IssueExecutionShort

class RoomFlowViewState(
    val issueExecution: IssueExecutionShort
)
