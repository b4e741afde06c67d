package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the server path the data scope was opened with.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class DefaultServerPath
