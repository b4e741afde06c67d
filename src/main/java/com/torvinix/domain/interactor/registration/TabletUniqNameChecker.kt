package com.torvinix.domain.interactor.registration

/**
 * Rejects a name another tablet already has on the server.
 */
interface TabletUniqNameChecker : TabletNameChecker
