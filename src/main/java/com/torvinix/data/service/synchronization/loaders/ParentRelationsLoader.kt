/*
 * Walks the tree of objects under a parent through the API and records each child's parent id in
 * the local database. After updating a parent's children, it recurses into every child flagged as
 * having children, so each branch ends at children without that flag.
 */
package com.torvinix.data.service.synchronization.loaders

import com.torvinix.data.models.searchModels.Child
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.storage.database.dao.ObjectDao
import io.reactivex.Completable
import io.reactivex.Flowable
import javax.inject.Inject

class ParentRelationsLoader @Inject constructor(
    private val api: ProtectedNetworkApi,
    private val objectDao: ObjectDao
) {

    /**
     * The parent update runs in doOnSuccess, before any child request starts, and the recursive
     * calls are subscribed without waiting for each other.
     */
    fun loadChildrenRelationsForObject(parentId: String): Completable {
        return api.getObjectChildren(parentId)
            .doOnSuccess { setParent(it, parentId) }
            .map { it.filter { obj -> obj.hasChildren } }
            .map { it.map { obj -> obj.id } }
            .flatMapCompletable { getChildrenRelationsForList(it) }
    }



    private fun getChildrenRelationsForList(ids: List<String>): Completable {
        return if(ids.isEmpty()) {
            Completable.complete()
        } else
            Flowable.fromIterable(ids)
            .flatMapCompletable { loadChildrenRelationsForObject(it) }
    }

    // Updates the parent in chunks of 100 ids.
    private fun setParent(children: List<Child>, parentId: String) {
        // For example, 250 children give chunks of 100, 100 and 50, which means three DAO calls;
        // no children means no call.
        var idsList = children.map { it.id }
        val listOfChildrenId = mutableListOf<List<String>>()
        while(idsList.isNotEmpty()) {
            listOfChildrenId.add(idsList.take(100))
            idsList = idsList.drop(100)
        }
        listOfChildrenId.forEach { chunk ->
            objectDao.setParent(chunk, parentId)
        }
    }
}
