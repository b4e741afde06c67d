/*
 * Writers call the set, update, notify and delete methods, and readers subscribe to the matching
 * observables. This lets the point list, the plan and the 3D screen exchange events without
 * holding references to each other. Every relay is exposed only through hide(), so readers cannot
 * push values into it.
 */
package com.torvinix.domain.event

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint

import io.reactivex.Observable

import javax.inject.Inject

/**
 * Shared by the screens of one room: carries the point creation mode between the point list and
 * the plan, the coordinates of the point being placed, deleted point ids, and which graphic screen
 * is open. Events (modes, coordinates, deletions) reach only current subscribers; states (screen
 * type, link, graphics) are replayed to late subscribers.
 */
class PointCreatingChannel @Inject constructor() {

    /**
     * These are publish relays: a mode, coordinate or deletion sent while nobody is subscribed is
     * lost.
     */
    private val creatingModeRelay = PublishRelay.create<NewPoint>()
    private val coordinatesRelay = PublishRelay.create<CreatedPoint>()
    private val deletedPointsRelay = PublishRelay.create<String>()
    /**
     * This relay has no default: a subscriber to screenType gets nothing until setScreenType is
     * first called, and after that it gets the latest type.
     */
    private val screenTypeRelay = BehaviorRelay.create<ScreenType>()
    /**
     * This relay also has no default, so hasLinkForExplication stays silent until the first
     * setLinkForExplication call.
     */
    private val linkForExplicationRelay = BehaviorRelay.create<Boolean>()
    /**
     * Starts as false, so subscribers get an answer at once. notifyHasGraphics only ever sets it
     * to true, and nothing in this class sets it back.
     */
    private val hasGraphicsRelay = BehaviorRelay.createDefault(false)

    val screenType: Observable<ScreenType>
        get() = screenTypeRelay.hide()

    fun setCreatingMode(mode: NewPoint) {
        creatingModeRelay.accept(mode)
    }

    fun creatingActions(): Observable<NewPoint> = creatingModeRelay.hide()

    fun updateCoordinates(point: CreatedPoint) {
        coordinatesRelay.accept(point)
    }

    fun getCoordinatesChanges(): Observable<CreatedPoint> = coordinatesRelay.hide()

    fun setScreenType(type: ScreenType) {
        screenTypeRelay.accept(type)
    }

    fun setLinkForExplication(hasLink: Boolean) {
        linkForExplicationRelay.accept(hasLink)
    }

    fun hasLinkForExplication(): Observable<Boolean> = linkForExplicationRelay.hide()

    fun notifyHasGraphics() {
        hasGraphicsRelay.accept(true)
    }

    fun hasGraphics(): Observable<Boolean> = hasGraphicsRelay.hide()

    fun deletePoint(id: String) {
        deletedPointsRelay.accept(id)
    }

    fun pointDeletions(): Observable<String> = deletedPointsRelay.hide()

    /**
     * IO and RO start placing a new point of that kind; the others end the creation.
     */
    sealed class NewPoint {
        object IO : NewPoint()
        object RO : NewPoint()
        object Close : NewPoint()
        object CloseWithNoChanges : NewPoint()
        object Reload : NewPoint()
        data class Saved(val point: CreatedPoint) : NewPoint()
    }

    enum class ScreenType {
        EXPLICATION,
        THREE_DIMENSIONS
    }
}
