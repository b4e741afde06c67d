/*
 * Turns each ExplicationParams pushed through the drawing-qualified relay into navigation to the
 * explication draw screen. The presenter renders no state, so it is typed with StubView and Unit.
 */
package com.torvinix.presentation.presention.rooms.explication.flow

import com.torvinix.data.toothpick.qualifier.DrawingQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ExplicationParams
import com.torvinix.domain.entity.rooms.detail.drawing.RelayWrapper
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.presention.base.StubView
import com.torvinix.presentation.ui.Screens
import ru.terrakok.cicerone.Router
import javax.inject.Inject

class RoomExplicationFlowPresenter @Inject constructor(
    private val router: Router,
    @DrawingQualifier private val relayWrapper: RelayWrapper<ExplicationParams>
) : BaseMviPresenter<StubView, Unit>() {

    override fun bindIntents() {
        // Every emission navigates with no deduplication, so pushing the same params twice opens
        // the draw screen twice.
        val subscription = relayWrapper.wrappedRelay
            .subscribe { router.navigateTo(Screens.ExplicationDrawScreen(it)) }
        bind(subscription)
    }
}
