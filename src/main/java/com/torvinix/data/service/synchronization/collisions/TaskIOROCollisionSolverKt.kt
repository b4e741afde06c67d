package com.torvinix.data.service.synchronization.collisions

import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Condition
import com.torvinix.data.models.apiRequestModels.Filter

/**
 * Searches objects of the completion entity whose reference attribute points at the given issue.
 */
internal fun issueCompletionSearchFilter(
    issueId: String,
    attrId: String,
    entityId: String
) = ApiSearchFilter(
    entitySearch = listOf(
        Filter(
            comparison = 5,
            entityId = entityId
        )
    ), conditions = listOf(
        Condition(
            attrType = 1,
            attrId = attrId,
            formulaOp = 1,
            valueOp = 0,
            valueSearch = 1,
            refObjectId = issueId
        )
    )
)
