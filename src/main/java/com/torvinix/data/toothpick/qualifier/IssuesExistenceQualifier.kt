package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the channel telling whether the room has issues.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IssuesExistenceQualifier
