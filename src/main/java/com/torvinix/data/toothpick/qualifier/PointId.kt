package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the id of the point being edited.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class PointId
