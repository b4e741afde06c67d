/*
 * Supplies localized texts to the domain layer, including measure names, unit names, status
 * messages and operation log lines. It looks up each string resource through ResourceManager on
 * every call, and this class caches nothing. Getters without parameters return the plain string.
 * Methods that take arguments pass them to the resource as format arguments, so each string's
 * placeholders must match the count and order given.
 */
package com.torvinix.data.service

import com.torvinix.data.R
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.repository.ResourceRepository

import javax.inject.Inject

class ResourceService @Inject constructor(private val resourceManager: ResourceManager) : ResourceRepository {

    override fun getMedGammaMeasureName() = resourceManager.getString(R.string.medGammaMeasureName)

    override fun getAlphaParticlesMeasureName() =
            resourceManager.getString(R.string.alphaParticlesMeasureName)

    override fun getBetaParticlesMeasureName() =
            resourceManager.getString(R.string.betaParticlesMeasureName)

    override fun getSwabMeasureName() = resourceManager.getString(R.string.swabMeasureName)

    /**
     * It reads the samplingMeasureNameOne resource, not a resource named samplingMeasureName.
     */
    override fun getSamplingMeasureName() = resourceManager.getString(R.string.samplingMeasureNameOne)

    override fun getNotSet() = resourceManager.getString(R.string.notSet)

    override fun getMetersName() = resourceManager.getString(R.string.metersName)

    override fun getCentimetersName() = resourceManager.getString(R.string.centimetersName)

    override fun getTypeNotChosen() = resourceManager.getString(R.string.typeNotChosen)

    override fun getResultSuccess() = resourceManager.getString(R.string.resultSuccess)

    override fun getResultUnSuccess() = resourceManager.getString(R.string.resultUnSuccess)

    override fun getNoInternetExceptionText() =
            resourceManager.getString(R.string.noInternetExceptionText)

    override fun getAccessDeniedExceptionText() =
            resourceManager.getString(R.string.accessDeniedExceptionText)

    /**
     * Only this getter declares String as its return type, while the others infer theirs from
     * getString.
     */
    override fun getIncorrectPasswordExceptionText(): String =
            resourceManager.getString(R.string.incorrectPasswordExceptionText)

    override fun getWatchProtocolOnServer() =
            resourceManager.getString(R.string.watchProtocolOnServer)

    override fun getLogOutTryLocal() = resourceManager.getString(R.string.logOutTryLocal)

    override fun getLogOutTryServer() = resourceManager.getString(R.string.logOutTryServer)

    override fun getLogInTryLocal() = resourceManager.getString(R.string.logInTryLocal)

    override fun getLogInTryServer() = resourceManager.getString(R.string.logInTryServer)

    override fun getSynchronizationText() = resourceManager.getString(R.string.synchronizationText)

    override fun getSettingPasswordDevice() =
            resourceManager.getString(R.string.settingPasswordDevice)

    override fun getChangingPasswordDevice() =
            resourceManager.getString(R.string.changingPasswordDevice)

    override fun getLogJournalClosing() = resourceManager.getString(R.string.logJournalClosing)

    override fun getLogJournalOpening() = resourceManager.getString(R.string.logJournalOpening)

    override fun getLogJournalDeleted() = resourceManager.getString(R.string.logJournalDeleted)

    /**
     * The date string is inserted as the first format argument, and no date formatting happens
     * here.
     */
    override fun logJournalDeletedAdditionalText(date: String) =
            resourceManager.getString(R.string.logJournalDeletedAdditionalMessage, date)

    /**
     * It reads the logNewUrlOperation resource even though the method speaks of an endpoint.
     */
    override fun getLogNewEndpointOperation() =
            resourceManager.getString(R.string.logNewUrlOperation)

    /**
     * oldUrl and newUrl are passed in that order, so the resource's first placeholder receives the
     * old value.
     */
    override fun logEndpointChange(oldUrl: String, newUrl: String) =
            resourceManager.getString(R.string.logNewUrl, oldUrl, newUrl)

    override fun getLogOperationWifiAlreadyConnected() =
            resourceManager.getString(R.string.wifi_already_connected_operation_log)

    override fun getLogOperationWifiAlreadyEnabled() =
            resourceManager.getString(R.string.wifi_already_enabled_operation_log)

    override fun getNetworkNotConnected() =
            resourceManager.getString(R.string.network_not_connected)

    /**
     * The network name is the resource's first format argument.
     */
    override fun logWifiAlreadyConnectedNetwork(network: String) =
            resourceManager.getString(R.string.wifi_already_connected_log, network)

    override fun getLogOperationWifiDisabled() =
            resourceManager.getString(R.string.wifi_disabled_log)

    /**
     * It uses the auto variant of the Wi-Fi disabled log text, with the network as its first
     * format argument.
     */
    override fun logWifiDisabled(network: String) =
            resourceManager.getString(R.string.wifi_disabled_log_additional_info_auto, network)

    /**
     * This message carries no network name, unlike logWifiDisabled.
     */
    override fun getWifiDisabledMessage() = resourceManager.getString(R.string.wifi_disabled)

    override fun getFlashlightOff() =
            resourceManager.getString(R.string.flashlight_off)

    override fun getFlashlightOffOperation() =
            resourceManager.getString(R.string.flashlight_off_operation)

    /**
     * Like the other getters, it returns whatever the auto resource holds in the current
     * configuration.
     */
    override fun getAuto() =
            resourceManager.getString(R.string.auto)

}
