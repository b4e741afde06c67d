/*
 * Reports a naming clash when a proposed tablet name is already used by a tablet object on the
 * server.
 */
package com.torvinix.data.service

import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Filter
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.TABLET_ENTITY_UUID
import com.torvinix.domain.entity.registration.TabletNameFail
import com.torvinix.domain.entity.registration.TabletUniqNameFail
import com.torvinix.domain.interactor.registration.TabletUniqNameChecker
import io.reactivex.Maybe
import javax.inject.Inject

class TabletUniqNameCheckerImpl @Inject constructor(
    val api: ProtectedNetworkApi
) : TabletUniqNameChecker {
    /**
     * Streams every object returned by the tablet-entity search and emits TabletUniqNameFail as
     * soon as one name matches; it completes empty when none match. Search errors pass through
     * unchanged.
     */
    override fun checkName(name: String): Maybe<out TabletNameFail> {
        return api.searchObjects(
            ApiSearchFilter(
                listOf(Filter(5, TABLET_ENTITY_UUID))
            )
        ).flattenAsFlowable { it.result }
            .any {
                // Both sides are trimmed but case is kept, so " Tab1 " clashes with "Tab1" while
                // "tab1" does not.
                it.objectInfo.name.trim() == name.trim()
            }
            .flatMapMaybe { if (it) return@flatMapMaybe Maybe.just(TabletUniqNameFail) else Maybe.empty<TabletUniqNameFail>() }
    }
}
