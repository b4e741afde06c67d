/*
 * Declares a callable that turns a JournalRecord into a rollback Completable.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.models.syncModels.JournalRecord

import io.reactivex.Completable

interface RecordRollBackFactory {
    operator fun invoke(journalRecord: JournalRecord): Completable
}
