/*
 * Normalizes the state of locally stored tasks. All tasks are loaded once. Tasks whose state
 * attribute does not reference a permitted state are deleted, and the rest have their state
 * attribute marked through updateAttributeSync. Tasks in the given state are then switched to in
 * work: first in the local attributes, then on the server, one task per putAttributes call.
 */
package com.torvinix.data.service.synchronization.loaders

import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.COMPLETED_OBJECT_UUID
import com.torvinix.data.service.uuids.GIVEN_OBJECT_UUID
import com.torvinix.data.service.uuids.IN_WORK_OBJECT_UUID
import com.torvinix.data.service.uuids.STATE_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.system.utils.profile

import io.reactivex.Completable
import io.reactivex.Single

import javax.inject.Inject

class TaskStatusCorrector @Inject constructor(private val objectDao: ObjectDao,
                                              private val mapper: DatabaseObjectMapper,
                                              private val api: ProtectedNetworkApi){

    private companion object {
        // Task states that are kept locally; tasks in any other state are deleted
        val permittedList = listOf(COMPLETED_OBJECT_UUID, GIVEN_OBJECT_UUID, IN_WORK_OBJECT_UUID)
    }

    /**
     * Lazy: nothing is read, deleted or sent until the returned Completable is subscribed.
     */
    fun correctTasksStatuses(): Completable = getAllTasksObjects()

    /**
     * A task with no state attribute yields a null reference, which is not in the permitted list,
     * so that task is deleted too.
     */
    private fun getAllTasksObjects() = objectDao.getAllTasks()
            .doOnSuccess { deleteTasksWithWrongStatus(it) }
            .map { it.filter { permittedList.contains(it.attrById(STATE_ATTRIBUTE_UUID)?.referencedObjectId) } }
            .doOnSuccess(this::markStatusesUpdated)
            .flatMapCompletable {
                profile(changeGivenToInWorkLocalAndServer(it), "change given to in work ${it.joinToString(",")}")
            }

    private fun deleteTasksWithWrongStatus(tasks: List<ObjectWithAttributeInfo>){
        // Uses the same test as the filter in getAllTasksObjects, so each loaded task is either
        // deleted here or kept there.
        tasks.filter { !permittedList.contains(it.attrById(STATE_ATTRIBUTE_UUID)?.referencedObjectId)  }
                .forEach { objectDao.deleteById(it.objectEntity.id) }
    }

    private fun markStatusesUpdated(tasks: List<ObjectWithAttributeInfo>){
        tasks.forEach { objectDao.updateAttributeSync(it.objectEntity.id, STATE_ATTRIBUTE_UUID) }
    }

    /**
     * With no given tasks the Flowable is empty and completes without any server call, but the
     * in-work object is still looked up.
     */
    private fun changeGivenToInWorkLocalAndServer(l: List<ObjectWithAttributeInfo>) =
            l.filter { it.attrById(STATE_ATTRIBUTE_UUID)?.referencedObjectId == GIVEN_OBJECT_UUID }
                    .let { dd -> getInWorkObject().map { inWorkObject -> dd.map { it.setAttribute(STATE_ATTRIBUTE_UUID, 8, inWorkObject)} } }
                    .flattenAsFlowable { it }
                    .map{ it.objectEntity.id to listOfNotNull(it.attrById(STATE_ATTRIBUTE_UUID)) }
                    .doOnNext { objectDao.insertAttributes(it.second) }
                    .map { it.first to mapper.toListObjectAttribute(it.second).map { it.second } }
                    .map { it.first to it.second.map { it.copy(name = "forvalidation") } }
                    .flatMapCompletable {
                        profile(api.putAttributes(it.first, it.second), "put attributes ${it.first}, ${it.second}")
                    }


    private fun getInWorkObject(): Single<ModelRef> =
            objectDao.getObjectById(IN_WORK_OBJECT_UUID).map { ModelRef(it.id, it.name, listOf()) }
}
