/*
 * Runs a sync as four chained phases (pending, error handling, discharging and loading), each
 * built from the previous phase's stream. starSync merges all four into one status stream, fills a
 * user message into errors, and stops pinging on statuses that end the process. Setup, finish and
 * cancel calls are passed straight to the loading and pending managers.
 */
package com.torvinix.data.service.synchronization.managers

import com.torvinix.data.R
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.system.disposables.DataDisposables
import com.torvinix.data.system.disposables.DisposablesProvider
import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import io.reactivex.Observable
import javax.inject.Inject
import retrofit2.HttpException

class SyncProcessManager @Inject constructor(
    private val pendingManager: PendingManager,
    private val errorsManager: ErrorsManager,
    private val dischargingManager: DischargingManager,
    private val loadingManager: LoadingManager,
    private val resourceManager: ResourceManager
): DisposablesProvider by DataDisposables() {

    /**
     * The ping subscription made by the pending phase goes into this class's compositeDisposable,
     * which doOnDispose clears when the merged stream is disposed. Statuses from every phase
     * appear in the output, interleaved as they arrive.
     */
    fun starSync(): Observable<SynchronizationStatus> {
        val pendingProcess =
            pendingManager.getPendingProcessObservable(compositeDisposable)
        val rollBackProcess =
            errorsManager.getErrorHandlingProcessObservable(pendingProcess)
        val dischargeProcess =
            dischargingManager.getDischargingProcessObservable(rollBackProcess)
        val loadingProcess =
                loadingManager.getLoadingProcessObservable(dischargeProcess)
        return Observable.mergeArray(
            pendingProcess,
            rollBackProcess,
            dischargeProcess,
            loadingProcess
        )
            .map {
                if (it is SynchronizationStatus.Error){
                    // HTTP errors carry the server's error body, anything else is reported as a timeout
                    it.copy(additionalUserMessage =  it.exception.run {
                        // For an HttpException the message is the response's error body text, or
                        // an empty string when there is no response or body.
                        if (this is HttpException){
                            response()?.errorBody()?.string() ?: ""
                        } else {
                            resourceManager.getString(R.string.error_timeout_text)
                        }
                    })
                } else {
                    it
                }
            }
            .doOnNext { status ->
                if (
                    status is SynchronizationStatus.HasUnhandledErrors ||
                    status is SynchronizationStatus.Error ||
                    status is SynchronizationStatus.LoadFinish
                ) {
                    // Pinging stops here, but the stream is not ended, so later statuses from
                    // other phases still pass through.
                    pendingManager.stopPing()
                }
            }.doOnDispose { clear() }
    }

    /**
     * Delegates to the loading manager's setup stream, passing offset, the nullable total and step
     * unchanged.
     */
    fun startProcessing(
        offset: Int,
        total: Int?,
        step: Int
    ): Observable<SynchronizationStatus>
            = loadingManager.getSetupProcessObservable(offset, total, step)

    fun finishSync(): Observable<SynchronizationStatus>
            = loadingManager.updateSyncStatus()


    /**
     * Stops pinging first, then cancels sync on the pending service.
     */
    fun cancelPending(){
        pendingManager.cancelPending()
    }
}
