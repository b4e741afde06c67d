package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the licence expiry date.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class LicenseDate
