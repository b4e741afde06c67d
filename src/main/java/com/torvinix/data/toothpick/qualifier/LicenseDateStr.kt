package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the licence expiry date as display text.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class LicenseDateStr
