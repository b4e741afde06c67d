package com.torvinix.data.toothpick.qualifier

import javax.inject.Qualifier

/**
 * Names the temporary photo/drawing file uri.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class TempPhotoUri
