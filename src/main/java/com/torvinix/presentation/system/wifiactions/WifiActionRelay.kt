/*
 * Lets code push Wi-Fi actions into a PublishRelay and subscribe to them; subscribers receive only
 * actions pushed after they subscribe.
 */
package com.torvinix.presentation.system.wifiactions

import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observable

class WifiActionRelay(private val relay: PublishRelay<WifiAction>) {

    fun pushAction(action: WifiAction) {
        relay.accept(action)
    }

    fun get(): Observable<WifiAction> {
        return relay.hide()
    }
}
