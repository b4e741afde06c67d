/*
 * Asks the server whether any sync record matches two conditions at once, and emits true when at
 * least one does. The first condition ties the sync-allowed attribute to one referenced object.
 * The second ties the device sync status attribute to the discharge error object. Both conditions
 * go into one ApiSearchFilter, limited by a Filter to the sync record entity, and only the count
 * of matches is used.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Condition
import com.torvinix.data.models.apiRequestModels.Filter
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.SYNC_ALLOWED_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SYNC_RECORD_ENTITY_UUID
import com.torvinix.data.service.uuids.NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.service.uuids.DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID

import io.reactivex.Single

import javax.inject.Inject

class UnhandledSyncErrorsChecker @Inject constructor(
    private val api: ProtectedNetworkApi
) {

    fun checkForSyncErrors(): Single<Boolean> {
        val allowedObjectCondition = Condition(
            attribute = SYNC_ALLOWED_ATTRIBUTE_UUID,
            operator = 12,
            conditions = listOf(
                Condition(
                    operator = 1,
                    type = 15,
                    value = NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID
                )
            ),
            type = 1
        )

        // This condition differs from the allowed one only in its attribute and referenced object,
        // plus logic = 2.
        val errorObjectCondition = Condition(
            attribute = DEVICE_SYNC_STATUS_ATTRIBUTE_UUID,
            operator = 12,
            logic = 2,
            conditions = listOf(
                Condition(
                    operator = 1,
                    type = 15,
                    value = DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID
                )
            ),
            type = 1
        )

        // Only the result's total is read and the records are ignored, so a total of 0 gives false
        // and any positive total gives true.
        return api.searchObjects(
            ApiSearchFilter(
                filters = listOf(
                    Filter(
                        5,
                        SYNC_RECORD_ENTITY_UUID
                    )
                ),
                conditions = listOf(
                    allowedObjectCondition,
                    errorObjectCondition
                )
            )
        ).map { it.total > 0 }
    }
}
