package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the app files directory path.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class FilesDir
