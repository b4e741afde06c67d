package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the relay carrying measure-in-point changes.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class FaultQualifier
