/*
 * Reads objects the DAO counts as created and checks them by id, either reactively through Single
 * or with blocking calls.
 */
package com.torvinix.data.storage.database.repository.synchronization

import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import io.reactivex.Single
import javax.inject.Inject

class ObjectDischargeRepository @Inject constructor(
    private val objectDao: ObjectDao,
    private val mapper: DatabaseObjectMapper
) {

     fun getCreatedObjects(): Single<List<ObjectInfo>> {
        // Each emitted row is mapped through the mapper, so an empty result emits an empty list.
        return objectDao.getCreatedObjects().map {items->
            items.map {
                mapper.toObjectInfo(it)
            }
        }
    }

     fun hasCreatedParent(parentId:String):Boolean{
        // Calls the DAO directly rather than through Single, so the count is read on the caller's
        // thread; any count above zero means true.
        return objectDao.isCreated(parentId)>0
    }

     fun hasNotDischargedCreated(): Single<Boolean> {
        return objectDao.countCreatedNotDischarged().map { it > 0 }
    }

    fun stillNeedsToDischarge(info: ObjectInfo): Boolean {
        // Same check as hasCreatedParent, but keyed by the object's own id.
        return objectDao.isCreated(info.id) > 0
    }
}
