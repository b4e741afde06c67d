/*
 * Immutable snapshot of a synchronization status, a cancellation flag and four phase durations,
 * each duration exposed as a string through timeFromSeconds on every read.
 */
package com.torvinix.domain.entity.synchronization

import com.torvinix.domain.timeFromSeconds

data class PendingViewState(
    val status: SynchronizationStatus = SynchronizationStatus.Started,
    val canceled: Boolean = false,
    val pendingTime: Long = 0,
    val dischargingTime: Long = 0,
    val rollBackTime: Long = 0,
    val loadingTime: Long = 0
) {
    val pendingTimeStr: String
        get() = pendingTime.timeFromSeconds()
    val dischargingTimeStr: String
        get() = dischargingTime.timeFromSeconds()
    val loadingTimeStr: String
        get() = loadingTime.timeFromSeconds()
    val rollBackTimeStr: String
        get() = rollBackTime.timeFromSeconds()
    /**
     * Sums the four raw durations before formatting, so this is one formatted value rather than a
     * join of the four strings.
     */
    val totalTime: String
        get() = (pendingTime + dischargingTime + loadingTime + rollBackTime).timeFromSeconds()
}
