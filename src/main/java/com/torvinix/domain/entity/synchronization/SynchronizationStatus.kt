/*
 * Progress events of one synchronization run, sent in sequence so observers can follow each stage.
 * Several stages pass the run's SyncParams forward, and Error keeps the stage it interrupted.
 */
package com.torvinix.domain.entity.synchronization

/**
 * Stages of a synchronization run in the order they are reported: pending in the queue, rollback
 * of an earlier failed run, discharging local changes, downloading, processing the loaded
 * attributes and the end. Error and HasUnhandledErrors stop the run.
 */
sealed class SynchronizationStatus {

    /**
     * Sent before any stage and carries no data.
     */
    object Started : SynchronizationStatus()

    /**
     * Waiting in the queue; tabletsBeforeCount is null until the first count arrives, and 0 means
     * the queue is passed.
     */
    data class PendingStatus(
        val syncParams: SyncParams,
        val tabletsBeforeCount: Int? = null,
        val cancelled: Boolean = false
    ) : SynchronizationStatus()

    object RollBackStatus : SynchronizationStatus()

    /**
     * Carries the run's parameters once the rollback has finished.
     */
    data class RollBackCompletedStatus(val syncParams: SyncParams) : SynchronizationStatus()

    object DischargingStatus : SynchronizationStatus()

    data class DownloadStatus(val syncParams: SyncParams) : SynchronizationStatus()

    /**
     * totalAttributes is the number of attributes loaded, reported before their processing starts.
     */
    data class LoadFinish(val totalAttributes: Int) : SynchronizationStatus()

    /**
     * Progress of the processing of loaded attributes: offset of the processed ones, the expected
     * total when known and the page size.
     */
    data class ProcessingAttributes(
        val offset: Int,
        val total: Int?,
        val step: Int
    ) : SynchronizationStatus()

    object EndStatus : SynchronizationStatus()

    /**
     * Unlike Error, this carries no exception object.
     */
    object HasUnhandledErrors : SynchronizationStatus()

    /**
     * step is the status reported before the error, null when not known; additionalUserMessage is
     * shown to the user when not empty.
     */
    data class Error(
        val step: SynchronizationStatus? = null,
        val exception: Throwable,
        val additionalUserMessage: String = ""
    ) : SynchronizationStatus()
}
