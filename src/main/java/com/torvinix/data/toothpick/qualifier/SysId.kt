package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the device system id.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SysId
