/*
 * Declares the intents that the room information screen sends to its presenter, plus the render
 * callback that receives each reduced state.
 */
package com.torvinix.presentation.presention.rooms.description

import com.hannesdorfmann.mosby3.mvp.MvpView
import io.reactivex.Observable

interface RoomInformationView : MvpView {
    /**
     * By default this emits once, immediately, so the presenter starts loading the room on bind.
     */
    fun initialLoad(): Observable<Unit> = Observable.just(Unit)
    fun render(state: com.torvinix.domain.entity.rooms.detail.RoomInformationViewState)
    fun notifyCantShowPreview(): Observable<String>
    fun photoAdded(): Observable<Unit>
    fun deletePhotoIntent(): Observable<com.torvinix.domain.entity.rooms.detail.photo.RoomPhoto>
    fun addIoDataClick(): Observable<Unit>
    fun closeAndSavePreo(): Observable<Unit>
    fun resumeIntent(): Observable<Unit>
}
