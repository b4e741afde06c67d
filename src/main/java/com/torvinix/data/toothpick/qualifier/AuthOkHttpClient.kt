package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the OkHttpClient used for the unauthenticated auth API.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class AuthOkHttpClient
