/*
 * Broadcasts selections: accept pushes into a PublishRelay and hide exposes it read-only, so
 * subscribers receive only items emitted after they subscribe.
 */
package com.torvinix.domain.entity.rooms.model3D

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import javax.inject.Inject

class ElementNotifier @Inject constructor() {
    private val relay = PublishRelay.create<SelectedElementAndFragment>()
    fun accept(item: SelectedElementAndFragment) = relay.accept(item)
    fun hide(): Observable<SelectedElementAndFragment> = relay.hide()
}
