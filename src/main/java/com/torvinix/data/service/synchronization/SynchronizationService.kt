/*
 * Drives a separate Android service with intents to implement the synchronization repository.
 * synchronize starts the service and returns the status stream from the shared sync message
 * notifier, and cancel sends a cancel action to the same service.
 */
package com.torvinix.data.service.synchronization

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import com.torvinix.data.system.ServiceSyncMessage
import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import com.torvinix.domain.repository.SynchronizationRepository

import io.reactivex.Observable

import javax.inject.Inject

class SynchronizationService @Inject constructor(
    private val context: Context,
    private val syncMessage: ServiceSyncMessage
) : SynchronizationRepository {

    override fun cancel() {
        val intent = Intent(context, SynchronizationAndroidService::class.java)
        intent.action = "com.torvinix.presentation.ACTION_CANCEL"
        context.startService(intent)
    }

    override fun synchronize(): Observable<SynchronizationStatus> {
        startService()
        // distinctUntilChanged drops consecutive equal statuses, so a status published twice in a
        // row reaches subscribers once.
        return syncMessage.notifier
            .distinctUntilChanged()
    }

    private fun startService() {
        val intent = Intent(context, SynchronizationAndroidService::class.java)
        // From Android O, background service starts are restricted, so the foreground variant is
        // used, and the started service must then call startForeground in time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }

}
