package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the TaskInfo of the opened task.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class TaskInfoQualifier
