/*
 * Binds Room3dRepository to Room3dRepositoryImpl, and binds EditedPointProvider and
 * ElementNotifier to their own classes, all as singletons of the scope this module is installed
 * into.
 */
package com.torvinix.presentation.toothpick.module

import com.torvinix.data.service.preview.Room3dRepositoryImpl
import com.torvinix.data.service.preview.provider.EditedPointProvider
import com.torvinix.domain.entity.rooms.model3D.ElementNotifier
import com.torvinix.domain.repository.Room3dRepository

import toothpick.config.Module

class PointEditPanelModule: Module() {
    init {
        bind(Room3dRepository::class.java).to(Room3dRepositoryImpl::class.java).singleton()
        bind(EditedPointProvider::class.java).singleton()
        bind(ElementNotifier::class.java).singleton()


    }
}
