package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the news channel of point card editing.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class EditCardNewsQualifier
