/*
 * Returns the LatestRoomsDao, obtained through latestRoomDao() on the injected AppDatabase, so
 * consumers get it through injection.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.storage.database.AppDatabase
import com.torvinix.data.storage.database.dao.LatestRoomsDao

import javax.inject.Inject
import javax.inject.Provider

class LatestRoomProvider @Inject constructor(
    private val database: AppDatabase
) : Provider<LatestRoomsDao> {

    override fun get(): LatestRoomsDao = database.latestRoomDao()
}
