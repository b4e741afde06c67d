/*
 * Fetches two journal objects from the protected API and stores their names in app preferences.
 */
package com.torvinix.data.storage.database.repository.synchronization

import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.ATTRIBUTES_JOURNAL_OBJECT_UUID
import com.torvinix.data.service.uuids.DEVICES_JOURNAL_OBJECT_UUID
import com.torvinix.data.storage.prefs.AppPrefsProvider
import io.reactivex.Completable
import javax.inject.Inject

class JournalsNameLoader @Inject constructor(
    private val prefs: AppPrefsProvider,
    private val api: ProtectedNetworkApi
) {

    fun loadJournalNames(): Completable {
        // andThen starts the attributes request only after the devices name is stored. If the
        // first request fails, the second never runs and the error is passed on.
        return loadDevicesJournalName()
            .andThen(loadAttributesJournalName())
    }

    private fun loadDevicesJournalName(): Completable = api
        .getObject(DEVICES_JOURNAL_OBJECT_UUID)
        .doOnSuccess { prefs.setLastSyncJournalName(it.name) }
        .ignoreElement()

    private fun loadAttributesJournalName(): Completable = api
        .getObject(ATTRIBUTES_JOURNAL_OBJECT_UUID)
        .doOnSuccess { prefs.setLastSyncAttributeJournalName(it.name) }
        .ignoreElement()
}
