/*
 * Every member is synchronous and returns a finished String, so callers can use them inline while
 * building measure names, units and log entries. No member returns a stream.
 */
package com.torvinix.domain.repository

/**
 * Localized strings the domain and data layers need: measure names, units and log texts.
 * Members taking arguments fill them into the string's format placeholders, in order.
 */
interface ResourceRepository {
    fun getMedGammaMeasureName(): String

    fun getAlphaParticlesMeasureName(): String

    fun getBetaParticlesMeasureName(): String

    fun getSwabMeasureName(): String

    fun getSamplingMeasureName(): String

    fun getNotSet(): String

    fun getMetersName(): String

    fun getCentimetersName(): String

    fun getTypeNotChosen(): String

    fun getResultSuccess(): String

    fun getResultUnSuccess(): String

    fun getNoInternetExceptionText(): String

    fun getAccessDeniedExceptionText(): String

    fun getIncorrectPasswordExceptionText(): String

    fun getWatchProtocolOnServer(): String

    fun getLogOutTryLocal(): String

    fun getLogOutTryServer(): String

    fun getLogInTryLocal(): String

    fun getLogInTryServer(): String

    fun getSynchronizationText(): String

    fun getSettingPasswordDevice(): String

    fun getChangingPasswordDevice(): String

    fun getLogJournalClosing(): String

    fun getLogJournalOpening(): String

    fun getLogJournalDeleted(): String

    /**
     * Takes the date as a ready String, not a Calendar.
     */
    fun logJournalDeletedAdditionalText(date: String): String

    fun getLogNewEndpointOperation(): String

    /**
     * oldUrl fills the first placeholder and newUrl the second, so swapping the arguments swaps
     * them in the text.
     */
    fun logEndpointChange(oldUrl: String, newUrl: String): String

    fun getLogOperationWifiAlreadyConnected(): String

    fun getLogOperationWifiAlreadyEnabled(): String

    fun getNetworkNotConnected(): String

    /**
     * Inserts the network argument into the text as given.
     */
    fun logWifiAlreadyConnectedNetwork(network: String): String

    fun getLogOperationWifiDisabled(): String

    /**
     * Fills in network the same way as logWifiAlreadyConnectedNetwork.
     */
    fun logWifiDisabled(network: String): String

    fun getWifiDisabledMessage(): String

    fun getFlashlightOff(): String

    fun getFlashlightOffOperation(): String

    fun getAuto(): String
}
