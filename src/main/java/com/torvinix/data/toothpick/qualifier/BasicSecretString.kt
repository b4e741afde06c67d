package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the basic-auth secret string used for token requests.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class BasicSecretString
