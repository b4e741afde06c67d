/*
 * Turns room-detail repository calls into streams of RoomInformationPartialState values. init
 * merges the room, its photos and the I/O-data permission into one stream bracketed by
 * Loading(true) and Loading(false), while each other public method maps one repository action or
 * check to states. Every call builds a new stream, and the only shared state is the two injected
 * repositories.
 */
package com.torvinix.domain.interactor.rooms

import com.torvinix.domain.entity.rooms.detail.NotCorrectCardType
import com.torvinix.domain.entity.rooms.detail.RoomInformationPartialState
import com.torvinix.domain.entity.rooms.detail.photo.RoomPhoto
import com.torvinix.domain.repository.PhotoRepository
import com.torvinix.domain.repository.RoomInformationRepository

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import javax.inject.Inject

class RoomInformationInteractor @Inject constructor(
    private val repository: RoomInformationRepository,
    private val photoRepository: PhotoRepository
) {

    /**
     * Loading(true) comes first and the three sources then interleave in arrival order. An error
     * from any source ends the whole merge, and onErrorReturn turns it into one Error.
     * Loading(false) still follows, so a failed load emits Loading(true), perhaps some data,
     * Error, then Loading(false).
     */
    fun init(roomId: String): Observable<RoomInformationPartialState> {
        return repository.getRoom(roomId)
            .map { RoomInformationPartialState.RoomLoaded(it).partial() }
            .mergeWith(getPhotos())
            .mergeWith(canAddIoData())
            .startWith(RoomInformationPartialState.Loading(true))
            .onErrorReturn { RoomInformationPartialState.Error(it) }
            .concatWith(Single.just(RoomInformationPartialState.Loading(false)))
    }

    private fun getPhotos(): Observable<RoomInformationPartialState> {
        return photoRepository.getPhotos()
            .map { RoomInformationPartialState.PhotosLoaded(it) }
    }

    /**
     * Emits CanAddIoData only for true values; a false result emits nothing, so no state ever says
     * the data cannot be added.
     */
    private fun canAddIoData(): Observable<RoomInformationPartialState> {
        return repository.userExecuteIOTask()
            .filter { it }
            .map { RoomInformationPartialState.CanAddIoData }
    }

    /**
     * Both checks run together for each card, and the general check wins: false/false gives
     * GenerallyIncorrect, true/false gives NotCorrectForSurveyType, and true/true gives
     * AddIoDataScreenOpened. No card at all also counts as GenerallyIncorrect, and errors are not
     * caught here.
     */
    fun addIoDataToIssue(): Observable<RoomInformationPartialState> {
        return repository.getCard()
            .flatMapSingle { card ->
                Single.zip(
                    repository.cardGenerallyCorrect(card),
                    repository.cardCorrectForExecution(card),
                    BiFunction { isGenerallyCorrect: Boolean, isCorrectForExecution: Boolean ->
                        return@BiFunction when {
                            !isGenerallyCorrect ->
                                RoomInformationPartialState.CardNotCorrect(NotCorrectCardType.GenerallyIncorrect)
                            !isCorrectForExecution ->
                                RoomInformationPartialState.CardNotCorrect(NotCorrectCardType.NotCorrectForSurveyType)
                            else -> RoomInformationPartialState.AddIoDataScreenOpened
                        }
                    }
                )
            }
            .switchIfEmpty(Observable.just(RoomInformationPartialState.CardNotCorrect(NotCorrectCardType.GenerallyIncorrect)))
    }

    /**
     * PhotoDeleted is emitted only after the delete finishes; a failed delete passes its error on
     * and emits no state.
     */
    fun deletePhoto(roomPhoto: RoomPhoto): Observable<RoomInformationPartialState> {
        return photoRepository.deletePhoto(roomPhoto.id)
            .andThen(Observable.just(RoomInformationPartialState.PhotoDeleted(roomPhoto.id).partial()))
    }

    fun closePreoTask(): Observable<RoomInformationPartialState> {
        return repository.closePreoTask()
            .andThen(Observable.just(RoomInformationPartialState.CloseFlow.partial()))
    }

    fun hasChanges(): Observable<RoomInformationPartialState> {
        return repository.hasChanges()
            .map { RoomInformationPartialState.HasUnsavedChanges(it) }
    }

}
