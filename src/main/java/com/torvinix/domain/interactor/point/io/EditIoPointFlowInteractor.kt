/*
 * Backs the editing flow for an existing Io point. It can drop the current selection, react to a
 * pending result-format card check, and save either a card with its pattern and attributes or the
 * point itself. Each save is a repository completion mapped to one PointSaved item. When a save's
 * preconditions fail, it returns an empty stream that completes without items. Repository errors
 * are not caught here and reach the subscriber.
 */
package com.torvinix.domain.interactor.point.io

import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditIoPointPartialViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.SelectedPoint
import com.torvinix.domain.repository.AddPointCardDataRepository
import com.torvinix.domain.repository.Room3dRepository
import com.torvinix.domain.repository.points.EditPointIoRepository

import io.reactivex.Observable

import javax.inject.Inject

class EditIoPointFlowInteractor @Inject constructor(
    private val room3dRepository: Room3dRepository,
    private val addPointCardRepository: AddPointCardDataRepository,
    private val editPointRepository: EditPointIoRepository
) {
    fun cancel() {
        // Cancelling only resets the edited point in the 3D room repository to PointNotSelected.
        room3dRepository.editPoint(SelectedPoint.PointNotSelected)
    }

    fun checkCard(): Observable<EditIoPointPartialViewState> {
        // Only true results pass, and each becomes one IssueResultFormatForPoint item; false
        // results emit nothing.
        return addPointCardRepository.checkPointCard()
            .filter { it }
            .map { EditIoPointPartialViewState.IssueResultFormatForPoint.partial() }
    }

    fun saveCard(
        card: CardShort?,
        pattern: PatternEntity?,
        attributes: Map<String, BuilderValue>,
        point: PointIoCreation?,
        needToSave: Boolean
    ): Observable<EditIoPointPartialViewState> {
        // All four conditions must hold, while attributes may be empty and are passed as given.
        return if (card != null && needToSave && point != null && pattern != null) {
            addPointCardRepository.saveCard(
                card,
                pattern,
                attributes,
                point
            ).andThen(
                Observable.just(
                    EditIoPointPartialViewState.PointSaved.partial()
                )
            )
        } else Observable.empty()
    }

    fun savePoint(
        point: PointIoCreation?,
        needToSave: Boolean
    ): Observable<EditIoPointPartialViewState> {
        return if (point != null && needToSave) {
            editPointRepository.savePoint(point)
                .andThen(
                    Observable.just(
                        EditIoPointPartialViewState.PointSaved.partial()
                    )
                )
        } else Observable.empty()
    }
}
