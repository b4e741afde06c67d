package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the RoomInfo of the opened room.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class RoomInfoQualifier
