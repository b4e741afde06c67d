package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the news channel announcing a change of the default measure faults.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class DefaultFaultChanged
