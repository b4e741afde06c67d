/*
 * onStartCommand either cancels or starts the foreground notification and the sync. startSync
 * loads journal names, then runs the manager's stages until the load ends, then requests attribute
 * pages in a feedback loop and finishes the sync. Every status reaches onStatus on the UI
 * scheduler, which publishes it, records success or failure in prefs and stops the service on a
 * final status. syncDisposable is the one piece of shared state: while it is live a new start is
 * ignored, and stop and onDestroy dispose it. onCreate must inject the fields before any command
 * is handled, which Android ensures by calling it first.
 */
package com.torvinix.data.service.synchronization

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.torvinix.data.R
import com.torvinix.data.service.synchronization.managers.SyncProcessManager
import com.torvinix.data.storage.database.repository.synchronization.JournalsNameLoader
import com.torvinix.data.storage.prefs.NetworkPrefsProvider
import com.torvinix.data.system.ServiceSyncMessage
import com.torvinix.data.toothpick.DI
import com.torvinix.data.toothpick.module.SyncModule
import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

import javax.inject.Inject

import org.joda.time.DateTime

import timber.log.Timber

import toothpick.Toothpick

/**
 * Compared with the incoming intent's action, so a start intent carrying this action cancels
 * instead of starting.
 */
private const val ACTION_CANCEL = "com.torvinix.presentation.ACTION_CANCEL"
private const val NOTIFICATION_CHANNEL_ID = "synchronization"
private const val NOTIFICATION_ID = 1
/**
 * Attributes checked per page after the download.
 */
private const val ATTRIBUTES_STEP = 1000

/**
 * Foreground service that runs one synchronization: pending in the queue, rollback, discharge,
 * download, processing of the loaded attributes and the final status update. Every status goes to
 * ServiceSyncMessage, which SynchronizationService hands to the screen. The sync classes live in
 * their own scope with SyncModule, closed with the service.
 */
class SynchronizationAndroidService : Service() {

    /**
     * The fields are filled by Toothpick.inject in onCreate, and until then reading them throws.
     */
    @Inject
    lateinit var syncProcessManager: SyncProcessManager

    @Inject
    lateinit var schedulersProvider: SchedulersProvider

    @Inject
    lateinit var prefs: NetworkPrefsProvider

    @Inject
    lateinit var syncMessage: ServiceSyncMessage

    @Inject
    lateinit var journalNameLoader: JournalsNameLoader

    /**
     * Non-null and not disposed means a sync is running.
     */
    private var syncDisposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()
        // The scopes are opened as a chain, and SyncModule is installed on the last one; onDestroy
        // closes only that scope.
        val scope = Toothpick.openScopes(DI.APP_SCOPE, DI.DATA_SCOPE, DI.LOADER_SCOPE)
        scope.installModules(SyncModule())
        Toothpick.inject(this, scope)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_CANCEL) {
            cancel()
        } else {
            // The service enters the foreground before the sync starts.
            startForeground(NOTIFICATION_ID, createNotification())
            startSync()
        }
        // A killed service is not restarted, so an interrupted sync is not resumed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The stream is disposed before its scope closes, so no stage keeps running on injected
        // objects from a closed scope.
        syncDisposable?.dispose()
        Toothpick.closeScope(DI.LOADER_SCOPE)
        super.onDestroy()
    }

    private fun startSync() {
        // A second start while a sync runs changes nothing.
        if (syncDisposable?.isDisposed == false) return

        // The start time is saved as a DateTime string even if the sync later fails.
        prefs.lastSyncStart = DateTime.now().toString()
        syncMessage.statusChanged(SynchronizationStatus.Started)
        // A failure while loading journal names is only logged, and the sync goes on. A failure
        // later becomes one Error status, which onStatus treats as final.
        syncDisposable = journalNameLoader.loadJournalNames()
            .doOnError { Timber.e(it) }
            .onErrorComplete()
            // Deferred: the pending stage starts only when its statuses are listened to.
            .andThen(Observable.defer { synchronize() })
            .onErrorReturn { SynchronizationStatus.Error(exception = it) }
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { status -> onStatus(status) },
                { error -> Timber.e(error) },
                { stop() }
            )
    }

    /**
     * The manager's stream ends at the load end or at an error; the attributes are then processed
     * page by page and the sync is finished.
     */
    private fun synchronize(): Observable<SynchronizationStatus> =
        syncProcessManager.starSync()
            .takeUntil { it.isFinal() || it is SynchronizationStatus.LoadFinish }
            .concatMap { status ->
                if (status is SynchronizationStatus.LoadFinish) {
                    // LoadFinish is sent on before the page processing starts.
                    Observable.just<SynchronizationStatus>(status)
                        .concatWith(processAttributes(status.totalAttributes))
                } else {
                    Observable.just(status)
                }
            }

    private fun processAttributes(total: Int): Observable<SynchronizationStatus> {
        // The first request is offset 0 of total, in steps of 1000. Each status from the manager
        // that is not the last page is fed back as the next request. For example, if the manager
        // returns offset 1000 of 2500, that is requested next, and a returned offset of 3000 ends
        // the loop.
        val pages = BehaviorSubject.createDefault(
            SynchronizationStatus.ProcessingAttributes(0, total, ATTRIBUTES_STEP)
        )
        return pages
            .concatMap { page ->
                syncProcessManager.startProcessing(page.offset, page.total, page.step).take(1)
            }
            .doOnNext { status ->
                if (status is SynchronizationStatus.ProcessingAttributes && !status.isLastPage()) {
                    // Emitting here queues the next page; concatMap subscribes to it only after
                    // the current page has completed.
                    pages.onNext(status)
                }
            }
            .takeUntil { status ->
                status !is SynchronizationStatus.ProcessingAttributes || status.isLastPage()
            }
            .concatMap { status ->
                if (status is SynchronizationStatus.ProcessingAttributes && status.isLastPage()) {
                    // Only the last page is followed by finishSync. A status of another type, such
                    // as an error, ends the loop through takeUntil without finishing.
                    Observable.just<SynchronizationStatus>(status)
                        .concatWith(syncProcessManager.finishSync())
                } else {
                    Observable.just(status)
                }
            }
    }

    private fun onStatus(status: SynchronizationStatus) {
        // Every status is published before prefs change, final ones included.
        syncMessage.statusChanged(status)
        when (status) {
            SynchronizationStatus.EndStatus -> {
                // lastSyncEnd is written only for a successful end.
                prefs.lastSyncSuccess = true
                prefs.lastSyncEnd = DateTime.now().toString()
            }
            is SynchronizationStatus.Error,
            SynchronizationStatus.HasUnhandledErrors -> prefs.lastSyncSuccess = false
            else -> Unit
        }
        // Completion of the stream also calls stop, so stop can run twice.
        if (status.isFinal()) stop()
    }

    private fun cancel() {
        // Pending work is cancelled in the manager before the service stops itself.
        if (::syncProcessManager.isInitialized) syncProcessManager.cancelPending()
        stop()
    }

    private fun stop() {
        syncDisposable?.dispose()
        // From API 24 the flag constant removes the notification; older versions use the boolean
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        stopSelf()
    }

    /**
     * The channel is created before build, because on API 26 and later a notification needs an
     * existing channel.
     */
    private fun createNotification() =
        NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.synchronizationText))
            .setOngoing(true)
            .setProgress(0, 0, true)
            .also { createNotificationChannel() }
            .build()

    private fun createNotificationChannel() {
        // Creating a channel that already exists with the same id is allowed, so this can run on
        // every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.synchronizationText),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    /**
     * Exactly these three statuses end the sync and stop the service.
     */
    private fun SynchronizationStatus.isFinal() =
        this == SynchronizationStatus.EndStatus ||
                this == SynchronizationStatus.HasUnhandledErrors ||
                this is SynchronizationStatus.Error

    /**
     * A null total counts as 0, so any offset, 0 included, is the last page and only one page is
     * processed.
     */
    private fun SynchronizationStatus.ProcessingAttributes.isLastPage() = offset >= (total ?: 0)
}
