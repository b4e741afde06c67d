/*
 * startPing returns a Completable whose ticks start after one DELAY and are numbered from 0. The
 * pings run one after another, and a tick that comes while a ping is still running waits its turn.
 * The stopSubject is shared: stopPing ends every subscribed ping stream, and it has no effect on a
 * stream subscribed later.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.TIMEOUT_INDICATOR_ATTRIBUTE_UUID

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import timber.log.Timber

/**
 * Keeps the own sync record alive while a sync runs: every DELAY ms the timeout indicator of the
 * record is written, which moves the record's ModificationDate on the server. Other tablets treat
 * a record unchanged for 60 s as timed out.
 */
class SyncPingService @Inject constructor(
    private val api: ProtectedNetworkApi
) {
    /**
     * A PublishSubject does not replay, so a stopPing sent before the ping is subscribed is lost.
     */
    private val stopSubject = PublishSubject.create<Unit>()

    /**
     * Completes when stopPing is called. A failed ping is logged and the next one is still sent.
     */
    fun startPing(syncRecordId: String): Completable =
        Observable.interval(DELAY, DELAY, TimeUnit.MILLISECONDS, Schedulers.io())
            .takeUntil(stopSubject)
            .concatMapCompletable { tick -> ping(syncRecordId, tick) }

    /**
     * The stream completes as soon as the subject emits; a ping that is already being sent is
     * disposed with it.
     */
    fun stopPing() {
        stopSubject.onNext(Unit)
    }

    // The value alternates so that every write is a real change of the attribute.
    private fun ping(syncRecordId: String, tick: Long): Completable =
        api.putAttributes(
            syncRecordId,
            listOf(
                AttributeInfo(
                    TIMEOUT_INDICATOR_ATTRIBUTE_UUID,
                    "forvalidation",
                    6,
                    if (tick % 2 == 0L) " " else "",
                    false
                )
            )
        )
            .doOnError { Timber.e(it) }
            .onErrorComplete()
}
