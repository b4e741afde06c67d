/*
 * Drops each whole group that holds a real point with that uuid.
 */
@file:JvmName("FakePointKt")

package com.torvinix.domain.entity.rooms.detail.room3d.points.explication

fun List<FakePoint>.removeById(id: String) =
    filterNot { point -> point.realList.map { it.uuid }.contains(id) }
