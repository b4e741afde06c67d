package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the key of the user who opened the screen.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class UserInitialised
