package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the OkHttpClient used for the protected API.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SuccessOkHttpClient
