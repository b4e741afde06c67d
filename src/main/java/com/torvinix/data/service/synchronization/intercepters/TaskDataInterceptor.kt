/*
 * Appends the date from an object's date-until attribute to its name, saves that name locally and
 * emits a renamed copy; when the attribute or its value is absent the name stays as it is but is
 * still written.
 */
package com.torvinix.data.service.synchronization.intercepters

import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.service.uuids.DATE_TIME_UNTIL_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_DATA_ENTITY_UUID
import com.torvinix.data.service.uuids.PRELIMINARY_SURVEY_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_DATA_ROOM_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import io.reactivex.Single
import javax.inject.Inject
import org.joda.time.format.DateTimeFormat

class TaskDataInterceptor @Inject constructor(
    private val objectDao: ObjectDao
) {
    companion object {
        val entityIdList = listOf(
            IO_DATA_ENTITY_UUID,
            RO_DATA_ROOM_ENTITY_UUID,
            PRELIMINARY_SURVEY_ENTITY_UUID,
        )
    }

    fun interceptData(obj: ObjectInfo): Single<ObjectInfo> {
        return objectDao.getObjectWithAttributesById(obj.id)
            .map { it.attrById(DATE_TIME_UNTIL_ATTRIBUTE_UUID)?.valueDateTime ?: "" }
            .map {
                // The stored value must match yyyy-MM-dd'T'HH:mm:ss or parsing throws and the
                // Single fails; the time is dropped and the date is appended after a space as
                // day.month.year.
                if (it.isEmpty()) obj.name
                else "${obj.name} " + DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
                    .parseDateTime(it)
                    .toString("dd.MM.yyyy")
            }
            .map { obj.copy(name = it) }
            .doOnSuccess { objectDao.updateName(it.id, it.name) }
    }
}
