package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the channel carrying the preo task status.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class PreoTaskStatusQualifier
