package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the LoadingNotifier of the issue details screen.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class DetailsLoading
