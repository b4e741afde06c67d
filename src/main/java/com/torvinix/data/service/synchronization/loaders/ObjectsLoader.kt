/*
 * Downloads the stored objects for each model id that the whitelist allows, and saves them
 * locally. The loader checks the model ids from the pattern table one by one and collects the
 * allowed ones into a list. It then fetches each id with its own filter, in pages of 5000. Old
 * completions are stripped from every page before it is saved, and the next page is requested only
 * after that save finishes.
 */
package com.torvinix.data.service.synchronization.loaders

import com.torvinix.data.extension.alsoPrintDebug
import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Filter
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.synchronization.filters.EntitiesWhiteList
import com.torvinix.data.service.synchronization.intercepters.OldCompletionsRemover
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.repository.synchronization.DatabaseSyncObjectRepository
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import javax.inject.Inject

class ObjectsLoader @Inject constructor(
    private val api: ProtectedNetworkApi,
    private val repository: DatabaseSyncObjectRepository,
    private val patternDao: PatternDao,
    private val whiteList: EntitiesWhiteList,
    private val oldCompletionsRemover: OldCompletionsRemover
) {


    fun loadObjects(): Completable = Completable.defer {
        patternDao.findAllModelId()
            .flattenAsFlowable { it }
            .flatMapMaybe { entityId: String -> filterPermissions(entityId) }
            .toList()
            .flatMapCompletable { list -> syncByList(list) }
    }

    /**
     * Emits the id only when the whitelist answers true; a false answer yields an empty Maybe,
     * which drops the id from the list.
     */
    private fun filterPermissions(entityId: String): Maybe<String> =
        whiteList.canLoadEntity(entityId)
            .filter { canLoad: Boolean -> canLoad }
            .map { entityId }

    /**
     * flatMapCompletable subscribes to every entity's download without waiting for the previous
     * one, so entities are not loaded in list order; an empty list completes at once.
     */
    private fun syncByList(entitiesId: List<String>): Completable = Completable.defer {
        return@defer Flowable.fromIterable(entitiesId)
            .flatMapCompletable { entityId: String -> getObjectsForEntity(entityId) }
    }

    private fun getObjectsForEntity(entityId: String): Completable = Completable.defer {
        val printedEntityId = entityId alsoPrintDebug "Getting Entity"
        val filters = filter(listOf(printedEntityId))
        return@defer getObjects(filters)
    }

    /**
     * The first page starts at offset 0, and its size and the server's total decide whether more
     * pages are fetched.
     */
    private fun getObjects(filter: List<Filter>): Completable = Completable.defer {
        return@defer api.searchObjects(
            ApiSearchFilter(filter),
            0,
            5000
        ).flatMapCompletable {
            repository.saveSearchResult(
                oldCompletionsRemover.removeOldCompletionsFromSearch(it)
            ).andThen(
                getMoreObjectsIfNeeded(
                    ApiSearchFilter(filter),
                    it.result.size,
                    it.total
                )
            )
        }
    }

    // Keeps paging until the loaded count reaches the total or a page comes back empty.
    private fun getMoreObjectsIfNeeded(
        filter: ApiSearchFilter,
        prevResultSize: Int,
        expectedTotal: Int
    ): Completable {
        // The count so far is also the offset for the next request. For example, with a total of
        // 12000, pages of 5000, 5000 and 2000 give counts of 5000, 10000 and 12000, and the last
        // count stops the paging here.
        return if (prevResultSize == expectedTotal) {
            return Completable.complete()
        } else {
            api.searchObjects(
                filter,
                prevResultSize,
                5000 alsoPrintDebug "Taking more"
            ).flatMapCompletable { searchResult ->
                if (searchResult.result.isNotEmpty()) {
                    repository.saveSearchResult(
                        oldCompletionsRemover.removeOldCompletionsFromSearch(searchResult)
                    ).andThen(
                        getMoreObjectsIfNeeded(
                            filter,
                            searchResult.result.size + prevResultSize,
                            searchResult.total
                        )
                    )
                } else {
                    // An empty page ends the paging even when the count is still below the total.
                    Completable.complete()
                }
            }
        }
    }


    private fun filter(entityIdList: List<String>) = entityIdList.map {
        Filter(
            IN_ENTITIES_FILTER,
            it
        )
    }

    companion object {
        private const val IN_ENTITIES_FILTER = 5
    }

}
