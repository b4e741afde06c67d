/*
 * Read by AuthInteractor.goSync, which branches on it to drop or start a synchronization.
 */
package com.torvinix.domain.event

/**
 * Answer to the synchronization request: skip it or synchronize now.
 */
enum class SyncEventClick {
    CANCEL,
    PERFORM
}
