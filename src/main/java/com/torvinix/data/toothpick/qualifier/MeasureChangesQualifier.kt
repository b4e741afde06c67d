package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the news channel announcing changed measures (point ids).
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class MeasureChangesQualifier
