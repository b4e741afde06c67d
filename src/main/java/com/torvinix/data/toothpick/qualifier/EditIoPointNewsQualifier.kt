package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the news channel of IO point editing.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class EditIoPointNewsQualifier
