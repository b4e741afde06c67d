package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the cache consumer of the IO point being edited.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class PointIoCacheQualifier
