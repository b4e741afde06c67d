/*
 * Keeps the server endpoint in connection preferences and reports whether a sync has finished. The
 * getters wrap values read at call time in Single.just, so later preference changes never reach a
 * Single that already exists. saveNewEndpoint writes both preference entries, then pushes a
 * NewEndpoint operation to the shared relay.
 */
package com.torvinix.data.service.auth.setting

import com.torvinix.data.storage.prefs.NetworkPrefsProvider
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.repository.auth.setting.SettingConnectionRepository
import com.torvinix.domain.system.logging.NewEndpointResult
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import io.reactivex.Single
import javax.inject.Inject

class PrefsSettingConnectionService @Inject constructor(
    private val settingPrefs: SettingConnectionPrefsProvider,
    private val networkPrefs: NetworkPrefsProvider,
    private val resourceRepository: ResourceRepository,
    private val logsOperationRelay: OperationRelay
) : SettingConnectionRepository {

    /**
     * The stored collection is copied into a List when this method is called, not on subscription.
     */
    override fun getAboveSavedEndpointList(): Single<List<String>> {
        return Single.just(settingPrefs.listOldUsedConnectionEndpoint.toList())
    }

    override fun currentEndpoint(): Single<String> {
        return Single.just(settingPrefs.currentServerPath)
    }

    override fun hasBeenSynchronized(): Single<Boolean> {
        // Any non-empty lastSyncEnd value counts as synchronized.
        return Single.just(networkPrefs.lastSyncEnd.isNotEmpty())
    }

    override fun saveNewEndpoint(url: String) {
        // Read before overwriting so the logged change text carries both the previous and the new
        // address.
        val oldServerPath = settingPrefs.currentServerPath

        settingPrefs.currentServerPath = url
        settingPrefs.setPrefsConnectionEndpoint(url)

        Operation.NewEndpoint(
            NewEndpointResult.Success(resourceRepository.getResultSuccess()),
            resourceRepository.getLogNewEndpointOperation()
        )
            .withAdditionalData(resourceRepository.logEndpointChange(oldServerPath, url))
            .also { logsOperationRelay.pushOperation(it) }
    }
}
