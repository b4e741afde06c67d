/*
 * Builds the search request that finds the execution records of one issue: a filter on the
 * execution entity id plus a condition matching the linking attribute against the issue id.
 */
package com.torvinix.data.service.synchronization.collisions

import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Condition
import com.torvinix.data.models.apiRequestModels.Filter

/**
 * entityId goes into the filter, while attrId and issueId go into the condition, so swapping
 * arguments changes the query.
 */
internal fun issueCompletionSearchFilter(
    issueId: String,
    attrId: String,
    entityId: String
) = ApiSearchFilter(
    filters = listOf(
        Filter(
            type = 5,
            value = entityId
        )
    ), conditions = listOf(
        Condition(
            direction = 1,
            attribute = attrId,
            operator = 1,
            logic = 0,
            type = 1,
            value = issueId
        )
    )
)
