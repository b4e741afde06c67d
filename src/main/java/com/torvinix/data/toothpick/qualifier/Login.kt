package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the login of the user being synchronised.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Login
