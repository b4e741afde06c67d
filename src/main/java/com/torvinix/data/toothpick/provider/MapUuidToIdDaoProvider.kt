/*
 * Returns the MapUuidToIdDao from the injected AppDatabase, so consumers get the DAO through
 * injection rather than from the database.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.storage.database.AppDatabase
import com.torvinix.data.storage.database.dao.MapUuidToIdDao

import javax.inject.Inject
import javax.inject.Provider

class MapUuidToIdDaoProvider @Inject constructor(
    private val database: AppDatabase
) : Provider<MapUuidToIdDao> {

    override fun get(): MapUuidToIdDao = database.mapUuidToIdDao()
}
