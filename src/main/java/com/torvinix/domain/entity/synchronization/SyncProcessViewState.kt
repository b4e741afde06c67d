/*
 * Holds an immutable snapshot of a synchronization run as five stage states: pending, rollback,
 * discharging, loading and processing. A new snapshot starts with pending IN_PROCESS and the other
 * four PENDING. Callers get an updated copy through changeCurrentState, and the totals add up the
 * five stage times.
 */
package com.torvinix.domain.entity.synchronization

import com.torvinix.domain.timeFromSeconds

/**
 * State View for synchronization process activity
 */

data class SyncProcessViewState(
    val startTime: Long,
    val startText: String,
    val processStateHint: String,
    val status: SynchronizationStatus = SynchronizationStatus.Started,
    val pendingState: StageState = StageState(step = Step.IN_PROCESS),
    val rollBackState: StageState = StageState(),
    val dischargingState: StageState = StageState(),
    val loadingState: StageState = StageState(),
    val processingState: StageState = StageState(),
    val canceled: Boolean = false
) {

    /**
     * A default startTime reads the clock when the StageState is built, so the stages created by
     * SyncProcessViewState defaults all share that construction time.
     */
    data class StageState(
        val startTime: Long = System.currentTimeMillis(),
        val time: Long = 0,
        val step: Step = Step.PENDING,
        val devicesBefore: Int = 0,
        val totalAttributes: Int? = null,
        val processedAttributes: Int? = null
    ) {
        val timeStr
            get() = time.timeFromSeconds()
    }

    enum class Step {
        PENDING, IN_PROCESS, COMPLETED, ERROR
    }

    private val totalTime
        get() = pendingState.time + rollBackState.time + dischargingState.time + loadingState.time + processingState.time

    val totalTimeStr
        get() = totalTime.timeFromSeconds()

    /**
     * Applies change to only the first IN_PROCESS stage, checked in field order, so an earlier
     * stage wins if two are active. If no stage is active, it returns this unchanged.
     */
    fun changeCurrentState(change: (StageState) -> StageState): SyncProcessViewState {
        return when {
            pendingState.step == Step.IN_PROCESS -> copy(pendingState = change(pendingState))
            rollBackState.step == Step.IN_PROCESS -> copy(rollBackState = change(rollBackState))
            dischargingState.step == Step.IN_PROCESS -> copy(dischargingState = change(dischargingState))
            loadingState.step == Step.IN_PROCESS -> copy(loadingState = change(loadingState))
            processingState.step == Step.IN_PROCESS -> copy(processingState = change(processingState))
            else -> this
        }
    }
}
