/*
 * Two states, as emitted by IssueFlowRepository.getPreoTaskStatus.
 */
package com.torvinix.domain.repository.issues

/**
 * Completion state of the preliminary (PREO) survey of the room.
 */
enum class PreoTaskStatus {
    COMPLETED,
    NOT_COMPLETED
}
