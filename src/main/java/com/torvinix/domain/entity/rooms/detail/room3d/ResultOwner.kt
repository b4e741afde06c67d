/*
 * Defines exactly two singleton cases, Point and Room; sealing lets `when` expressions cover them
 * without an else branch.
 */
package com.torvinix.domain.entity.rooms.detail.room3d

sealed class ResultOwner {
    object Point : ResultOwner()
    object Room : ResultOwner()
}
