/*
 * Routes a collision check for one object attribute to a solver picked by the stored object's
 * entity id. The object is first loaded from the local database. Its entity id is then tested
 * against the task list, the PREO list and the room folder id, in that order. Anything else falls
 * back to NoCollisionSolver.
 */
package com.torvinix.data.service.synchronization.collisions

import com.torvinix.data.storage.database.dao.ObjectDao

import io.reactivex.Single

import javax.inject.Inject

class CollisionSolver @Inject constructor(
    private val objectDao: ObjectDao,
    private val noCollisionSolver: NoCollisionSolver,
    private val taskSolver: TaskIOROCollisionSolver,
    private val preoSolver: TaskPREOCollisionSolver,
    private val roomRoFolderCollisionSolver: RoomRoFolderCollisionSolver,
) {

    fun solve(objectId: String, attrId: String): Single<CollisionResult> {
        return objectDao.getObjectById(objectId).flatMap {
            with(it.entityId) {
                when {
                    // The checks run in order, so an entity id found in more than one list goes to
                    // the first matching solver. The task solver gets the loaded object, while the
                    // others get only its id.
                    TaskIOROCollisionSolver.entityIdList.contains(this) -> taskSolver.solve(it, attrId)
                    TaskPREOCollisionSolver.entityIdList.contains(this) -> {
                        preoSolver.solve(it.id, attrId)
                    }
                    this == RoomRoFolderCollisionSolver.entityId -> {
                        roomRoFolderCollisionSolver.solve(it.id, attrId)
                    }
                    else -> noCollisionSolver.solveWithoutCollision(objectId, attrId)
                }
            }
        }
    }
}
