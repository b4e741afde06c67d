package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the pictures directory path.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class PicturesDir
