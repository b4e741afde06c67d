package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the interceptor that authorises protected requests.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SuccessInterceptor
