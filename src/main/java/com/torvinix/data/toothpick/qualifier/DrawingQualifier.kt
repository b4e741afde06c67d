package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the relay carrying explication drawing parameters.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class DrawingQualifier
